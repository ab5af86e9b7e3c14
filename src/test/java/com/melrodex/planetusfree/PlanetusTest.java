package com.melrodex.planetusfree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrodex.planetus.free.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlanetusTest.LoadingWebView.class)
public class PlanetusTest {
  private final PausedExecutorService executor = new PausedExecutorService();
  private Planetus activity;
  private TextView text;
  private GFX chart;

  /** The host's web engine: a page finishes loading once the client that waits for it is set. */
  @Implements(WebView.class)
  public static class LoadingWebView extends ShadowWebView {
    @Override
    @Implementation
    protected void setWebViewClient(WebViewClient client) {
      super.setWebViewClient(client);
      performSuccessfulPageLoadClientCallbacks();
    }
  }

  private void finishLoading() {
    executor.runAll();
    shadowOf(getMainLooper()).idle();
  }

  private void start() {
    ShadowPausedAsyncTask.overrideExecutor(executor);
    activity = Robolectric.buildActivity(Planetus.class).setup().get();
    finishLoading();
    text = activity.findViewById(R.id.textAspect);
    chart = activity.findViewById(R.id.gfx);
  }

  private void touch(float x, float y) {
    chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
  }

  // touches the middle of ring k of the dial
  private void touchRing(int k) {
    float ringWidth = chart.centerX / 10, innerRadius = chart.centerX / 5;
    float arcStep = (chart.centerX - ringWidth - innerRadius) / SkyTableCalculator.getActiveAspects().length;
    touch(chart.centerX, chart.centerY - (chart.centerX - ringWidth - (k + 0.5f) * arcStep));
  }

  private int imageOf(int id) {
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(getMainLooper()).idle();
  }

  private Intent nextStarted() {
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void firstStartListsTodaysTransitsAndAsksForBirthData() {
    start();
    assertEquals(new SimpleDateFormat("dd MMM yyyy, EEE").format(new Date()), activity.getTitle());
    int[][] aspects = SkyTableCalculator.getActiveAspects();
    assertTrue(aspects.length > 0);
    String shown = text.getText().toString();
    assertEquals(aspects.length, shown.split("Transit ").length - 1);
    assertEquals(aspects.length, shown.split("\u2022").length - 1);
    assertTrue(shown.contains("Transit " + activity.getResources().getStringArray(R.array.planet_names)[aspects[0][0]]));

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.first_start_title), shadowOf(dialog).getTitle());
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("firstrun", true));
    assertEquals(as_prefs.class.getName(), nextStarted().getComponent().getClassName());
  }
}

/*
 * Drives the Planetus main screen under Robolectric. start builds the activity with its AsyncTasks
 * held on a PausedExecutorService, runs them, idles the main looper and draws one frame of the GFX
 * dial. Tests then touch rings, press volume keys, or click menus and dialogs. Results are read
 * from the static tables of Planetus and SkyTableCalculator, so each test reads them only after
 * its own start. LoadingWebView makes every WebView page load succeed, so the help dialog can be
 * checked.
 */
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrodex.planetus.free.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
  /**
   * Kept for the whole test so finishLoading can also run tasks that a later resume starts.
   */
  private final PausedExecutorService executor = new PausedExecutorService();
  private ActivityController<Planetus> controller;
  private Planetus activity;
  private TextView text;
  private GFX chart;

  /** The host's web engine: each page loads successfully, with the client told on the main looper. */
  @Implements(WebView.class)
  public static class LoadingWebView extends ShadowWebView {
    @Override
    @Implementation
    protected void loadUrl(String url) {
      // The client hears of the successful load before the normal shadow records the URL.
      performSuccessfulPageLoadClientCallbacks();
      super.loadUrl(url);
    }
  }

  private void finishLoading() {
    executor.runAll();
    shadowOf(getMainLooper()).idle();
  }

  private void start() {
    start(null);
  }

  // With a day, the engine's shared results are those of that day by the time the screen reads them.
  private void start(int[] day) {
    ShadowPausedAsyncTask.overrideExecutor(executor);
    controller = Robolectric.buildActivity(Planetus.class).setup();
    activity = controller.get();
    // The loader's background work has run, but its result is not yet delivered. A given day is
    // computed in between, so the idle below shows that day's results.
    executor.runAll();
    if (day != null)
      new SkyTableCalculator().calculate(activity.natalParams(), day);
    shadowOf(getMainLooper()).idle();
    text = activity.findViewById(R.id.textAspect);
    chart = activity.findViewById(R.id.gfx);
    // the host draws the first frame, as a device does before the dial can be touched
    chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  private SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  private void touch(float x, float y) {
    // Only a down event is sent, so the tests rely on the dial reacting to the down alone, without
    // a move or up.
    chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
  }

  // touches the middle of ring k of the dial
  private void touchRing(int k) {
    // The outer ring is centerX/10 wide and the inner radius is centerX/5; the band between them
    // is split evenly among the active aspects. With centerX 300 and 4 aspects, the ring is 30,
    // the inner radius 60 and the step 52.5.
    float ringWidth = chart.centerX / 10, innerRadius = chart.centerX / 5;
    float arcStep = (chart.centerX - ringWidth - innerRadius) / SkyTableCalculator.getActiveAspects().length;
    // Touches straight above the centre at the middle of ring k: for k 0 in that example, 300 - 30
    // - 26.25 = 243.75 px above it.
    touch(chart.centerX, chart.centerY - (chart.centerX - ringWidth - (k + 0.5f) * arcStep));
  }

  private int imageOf(int id) {
    // The resource id the drawable came from, so its entry name can be compared with a planet
    // name.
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
    // Each listed aspect has one "Transit " and one bullet, each counted as the number of split
    // parts minus one.
    assertEquals(aspects.length, shown.split("Transit ").length - 1);
    assertEquals(aspects.length, shown.split("\u2022").length - 1);
    assertTrue(shown.contains("Transit " + activity.getResources().getStringArray(R.array.planet_names)[aspects[0][0]]));

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.first_start_title), shadowOf(dialog).getTitle());
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    // The positive button clears firstrun and opens the settings screen.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("firstrun", true));
    assertEquals(as_prefs.class.getName(), nextStarted().getComponent().getClassName());
  }

  @Test
  public void touchingARingShowsItsAspectTimeAndPlanets() {
    start();
    touchRing(0);
    int[] aspect = SkyTableCalculator.getActiveAspects()[0];
    // Touching ring 0 selects aspect 0, the same index as row 0 of the active aspects.
    assertEquals(0, Planetus.getSelectedAspect());
    String shown = text.getText().toString();
    assertTrue(shown.startsWith("Transit "));
    assertTrue(shown.contains(activity.getString(R.string.exact_str) + " - "));
    assertEquals(1, shown.split("\u2022").length - 1);
    String[] planets = activity.getResources().getStringArray(R.array.planet_names);
    assertEquals(planets[aspect[2]].toLowerCase(), activity.getResources().getResourceEntryName(imageOf(R.id.imageNatal)));
    assertEquals(planets[aspect[0]].toLowerCase(), activity.getResources().getResourceEntryName(imageOf(R.id.imageTransit)));
    // Each transit planet's row holds its sign from 1 to 12 at [0], a direction of plus or minus
    // one at [2], and at [3] the same value as getNowMinutes.
    int[] signAndDirection = Planetus.getTransitSigns()[aspect[0]];
    assertTrue(signAndDirection[0] >= 1 && signAndDirection[0] <= 12);
    assertEquals(1, Math.abs(signAndDirection[2]));
    assertEquals(Planetus.getNowMinutes(), signAndDirection[3]);
  }

  @Test
  public void volumeKeysCycleThroughTheAspects() {
    start();
    int count = SkyTableCalculator.getActiveAspects().length;
    // With nothing selected, volume down picks the first aspect; volume up from the first wraps to
    // the last.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals(0, Planetus.getSelectedAspect());
    String first = text.getText().toString();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(count - 1, Planetus.getSelectedAspect());
    assertTrue(text.getText().toString().contains(activity.getString(R.string.exact_str)));
    // With one aspect the text cannot change, so the comparison is skipped.
    if (count > 1)
      assertNotEquals(first, text.getText().toString());
  }

  @Test
  public void aDayWithoutTransitsSaysSoWhateverIsPressed() {
    // 2004-07-15 makes no aspect to the default birth chart
    start(new int[] { 2004, 7, 15, 0, 0, 0, 0, 0, 0 });
    String none = activity.getString(R.string.no_trans_today);
    assertEquals(none, text.getText().toString().trim());
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    // A point on the dial above the centre; with no aspects it still selects nothing.
    touch(chart.centerX, chart.centerY / 2);
    assertEquals(-1, Planetus.getSelectedAspect());
    assertEquals(none, text.getText().toString().trim());
  }

  @Test
  public void longPressShowsTheWholeText() {
    start();
    text.performLongClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(text.getText().toString(), shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void cornersReshowTheListAndOpenTheDateDialog() {
    start();
    String all = text.getText().toString();
    touchRing(0);
    // The top-right corner clears the selection and shows the whole list again; the bottom-left
    // corner, touched below, opens the date dialog.
    touch(chart.centerX * 2 - 1, 1);
    assertEquals(-1, Planetus.getSelectedAspect());
    assertEquals(all, text.getText().toString());
    touch(1, chart.centerY * 2 - 1);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.time_option_dialog_title), shadowOf((AlertDialog) dialog).getTitle());
  }

  @Test
  public void newBirthDataReplaceTheListShownLast() {
    start();
    touchRing(0);
    touch(chart.centerX * 2 - 1, 1);
    String list = text.getText().toString();
    prefs().edit().putString("b_date", "1975.06.15").commit();
    // The resume sees the changed birth date and starts a new load. finishLoading runs it, so the
    // new list replaces the one shown after the corner touch.
    controller.pause().resume();
    finishLoading();
    assertNotEquals(list, text.getText().toString());
    assertEquals(SkyTableCalculator.getActiveAspects().length, text.getText().toString().split("\u2022").length - 1);
  }

  @Test
  public void aboutShowsTheHelpPageUntilOk() {
    start();
    shadowOf(activity).clickMenuItem(R.id.about);
    shadowOf(getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    WebView page = dialog.findViewById(R.id.wb_help);
    assertEquals("file:///android_asset/html/help_en.html", shadowOf(page).getLastLoadedUrl());
    dialog.findViewById(R.id.bt_help_ok).performClick();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void setDateDialogReadsMoreOnTheMarketOrCancels() {
    start();
    shadowOf(activity).clickMenuItem(R.id.setdate);
    click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    Intent market = nextStarted();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("http://market.android.com/details?id=com.melrodex.planetus", market.getDataString());
    shadowOf(activity).clickMenuItem(R.id.setdate);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    // Cancel closes the dialog without starting any activity.
    assertFalse(dialog.isShowing());
    assertNull(nextStarted());
  }

  @Test
  public void menuOpensSettingsAndSearchesTheSelectedAspect() {
    start();
    shadowOf(activity).clickMenuItem(R.id.settings);
    assertEquals(as_prefs.class.getName(), nextStarted().getComponent().getClassName());
    shadowOf(activity).clickMenuItem(R.id.search);
    // With nothing selected the search only shows a toast. After a ring is touched, it starts a
    // web search whose query is the start of the shown text.
    assertEquals(activity.getString(R.string.null_sel_aspect), ShadowToast.getTextOfLatestToast());
    assertNull(nextStarted());
    touchRing(0);
    shadowOf(activity).clickMenuItem(R.id.search);
    Intent search = nextStarted();
    assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
    assertTrue(text.getText().toString().startsWith(search.getStringExtra(SearchManager.QUERY)));
  }

  @Test
  @Config(qualifiers = "ru")
  public void russianListsTheRussianInterpretations() {
    start();
    String shown = text.getText().toString();
    assertEquals(SkyTableCalculator.getActiveAspects().length, shown.split("\u2022").length - 1);
    assertFalse(shown.contains("Transit "));
    // (?s) lets . cross line breaks; a bullet must be followed by a capitalised Cyrillic word.
    assertTrue(shown.matches("(?s).*\u2022 [А-Я][а-я]+ .*"));
  }

  @Test
  public void menuShowsAnAdAtMostEveryThreeMinutes() throws Exception {
    start();
    // lastAdTime is private, so it is read and set by reflection.
    Field lastAdTime = Planetus.class.getDeclaredField("lastAdTime");
    lastAdTime.setAccessible(true);
    shadowOf(activity).clickMenuItem(R.id.search);
    long shown = (Long) lastAdTime.get(activity);
    assertTrue(shown > 0);
    shadowOf(activity).clickMenuItem(R.id.search);
    // A second search within three minutes shows no ad, so the time is unchanged.
    assertEquals(shown, (long) (Long) lastAdTime.get(activity));
    // three minutes pass
    lastAdTime.set(activity, shown - 180001);
    shadowOf(activity).clickMenuItem(R.id.search);
    // Uses >= rather than > so the check passes even if the clock has stood still since the first
    // ad.
    assertTrue((Long) lastAdTime.get(activity) >= shown);
  }

  @Test
  public void noAdsOptionMakesNoAd() {
    prefs().edit().putBoolean("noads_opt", true).commit();
    start();
    // With noads_opt set before start, no interstitial is created.
    assertNull(activity.interstitial);
  }

  @Test
  public void resumeAppliesTheOptionsAndRecomputesChangedBirthData() {
    start();
    // Row 3 of the planet data holds house numbers; the Sun is in house 0 while no location is
    // saved.
    assertEquals(0, (int) SkyTableCalculator.getPlanetData()[3][1]);
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    float textSize = text.getTextSize();
    prefs().edit().putFloat("b_lat", 55.75f).putFloat("b_long", 37.62f).putBoolean("fullscreen", false)
        .putString("t_size", String.valueOf(android.R.style.TextAppearance_Large)).putBoolean("font", true).commit();
    controller.pause().resume();
    finishLoading();
    // Once a location is saved, planets 1 to 11 each get a house from 1 to 12.
    for (int planet = 1; planet < 12; planet++) {
      int house = (int) SkyTableCalculator.getPlanetData()[3][planet];
      assertTrue(house >= 1 && house <= 12);
    }
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    assertTrue(text.getTextSize() > textSize);
    assertEquals(Typeface.DEFAULT, text.getTypeface());
  }
}

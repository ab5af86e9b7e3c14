/*
 * Tests the as_prefs settings screen under Robolectric. Each test opens it with AsyncTask work
 * held on a PausedExecutorService, changes preferences through their dialogs or setters, then
 * checks summaries and the default SharedPreferences. The no-ads tests set the purchase state
 * through BillingHelper before opening, and that state is cleared after every test.
 */
package com.melrodex.planetusfree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.melrodex.planetus.free.R;
import com.melrodex.planetusfree.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AsPrefsTest {
  private static final String NOADS = "com.melrodex.planetus.free.noads";
  private as_prefs activity;

  @After
  public void forgetPurchases() {
    // setPaid is a static call, so a paid state would otherwise carry into the next test.
    BillingHelper.setPaid(NOADS, false);
  }

  static SharedPreferences prefs() {
    // This is the same default store the screen writes, so tests can seed it before open() and
    // read it afterwards.
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static as_prefs open(PausedExecutorService executor) {
    // Tasks the screen starts queue on this executor and run only when a caller runs it. The
    // private open() never runs it, so a place search it starts stays pending.
    ShadowPausedAsyncTask.overrideExecutor(executor);
    return Robolectric.buildActivity(as_prefs.class).setup().get();
  }

  private void open() {
    activity = open(new PausedExecutorService());
  }

  private Preference pref(String key) {
    return activity.findPreference(key);
  }

  private String summary() {
    return pref("b_data").getSummary().toString();
  }

  /**
   * Searches a view tree depth-first for the first view of the given type, giving null when there
   * is none.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view))
      return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null)
        return found;
    }
    return null;
  }

  // opens a picker preference's dialog, sets its picker and presses OK
  private <T extends View> T pick(String key, Class<T> type) {
    DialogPreference preference = (DialogPreference) pref(key);
    // The click opens the preference's dialog, whose view onCreateDialogView builds; the picker is
    // then found inside that dialog's window.
    preference.performClick((PreferenceScreen) pref("b_data"));
    return find(preference.getDialog().getWindow().getDecorView(), type);
  }

  private void ok(String key) {
    ((AlertDialog) ((DialogPreference) pref(key)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets work posted while the dialog closes run before the test reads summaries or saved
    // values.
    shadowOf(getMainLooper()).idle();
  }

  private void clickNoAds() {
    pref("noads").performClick(activity.getPreferenceScreen());
  }

  @Test
  public void birthDataSummaryShowsDateTimePlaceAndZone() {
    open();
    assertEquals("01 January 1991  12:00  location not set  GMT+3", summary());
    // Months count from 0 here, so 5 is June and is saved as 06.
    pick("b_date", DatePicker.class).updateDate(1985, 5, 15);
    ok("b_date");
    TimePicker time = pick("b_time", TimePicker.class);
    time.setCurrentHour(7);
    time.setCurrentMinute(30);
    ok("b_time");
    ((ListPreference) pref("b_tz")).setValue("-330");
    assertEquals("15 June 1985  07:30  location not set  GMT+5:30", summary());
    assertEquals("1985.06.15", prefs().getString("b_date", null));
    assertEquals("07:30", prefs().getString("b_time", null));
  }

  @Test
  public void latLonLocationIsFormattedAndSaved() {
    open();
    ((EditTextPreference) pref("b_loc")).setText("55.75, 37.62");
    assertEquals("55°45'N 37°37'E", ((EditTextPreference) pref("b_loc")).getText());
    assertEquals(55.75f, prefs().getFloat("b_lat", 0), 0);
    assertEquals(37.62f, prefs().getFloat("b_long", 0), 0);
    assertTrue(summary().contains("55°45'N 37°37'E"));
  }

  @Test
  public void daylightSavingMovesHalfHourZonesByAnHour() {
    // 210 minutes is GMT-3:30, and daylight saving adds an hour to give GMT-2:30; -345 likewise
    // goes from +5:45 to +6:45.
    prefs().edit().putString("b_tz", "210").putBoolean("b_dst", true).commit();
    open();
    assertTrue(summary().endsWith("GMT-2:30 DST"));
    ((ListPreference) pref("b_tz")).setValue("-345");
    assertTrue(summary().endsWith("GMT+6:45 DST"));
  }

  @Test
  public void outOfRangePairGoesToThePlaceSearch() {
    open();
    ((EditTextPreference) pref("b_loc")).setText("91, 37");
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertFalse(prefs().contains("b_lat"));
  }

  @Test
  public void listOptionsShowTheChosenEntry() {
    open();
    ((ListPreference) pref("house")).setValue("1");
    assertEquals("Koch", pref("house").getSummary());
    ((ListPreference) pref("t_size")).setValue(String.valueOf(android.R.style.TextAppearance_Large));
    assertEquals("Large", pref("t_size").getSummary());
  }

  @Test
  public void unpaidPurchaseLeavesTheAdsOn() {
    open();
    clickNoAds();
    assertFalse(prefs().getBoolean("noads_opt", false));
    assertTrue(pref("noads").isEnabled());
  }

  @Test
  public void paidPurchaseRemovesTheAdsAndTheInventoryRestoresIt() {
    BillingHelper.setPaid(NOADS, true);
    open();
    clickNoAds();
    assertTrue(prefs().getBoolean("noads_opt", false));
    assertFalse(pref("noads").isEnabled());
    assertEquals(activity.getString(R.string.paid_title), pref("noads").getTitle());
    Dialog thanks = ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.message_thanks_for_noads), shadowOf((AlertDialog) thanks).getMessage());
    // Clearing the flag and reopening shows that the purchase check made on opening sets the flag
    // again from the paid purchase.
    prefs().edit().putBoolean("noads_opt", false).commit();
    open();
    assertTrue(prefs().getBoolean("noads_opt", false));
    assertFalse(pref("noads").isEnabled());
  }

  @Test
  public void noAdsFlagWithoutAPurchaseIsCleared() {
    prefs().edit().putBoolean("noads_opt", true).commit();
    open();
    assertFalse(prefs().getBoolean("noads_opt", true));
    assertTrue(pref("noads").isEnabled());
  }
}

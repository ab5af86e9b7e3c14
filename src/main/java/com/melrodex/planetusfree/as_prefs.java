/*
 * Preference screen that keeps summaries current, turns typed location text into saved
 * coordinates, and sells a no-ads upgrade. onCreate loads the cached no-ads flag, starts billing
 * setup whose success triggers an inventory query, and wires the purchase button; both billing
 * listeners update adsRemoved, persist it and disable the button. While resumed,
 * onSharedPreferenceChanged refreshes summaries, hands new location text to parseLocation, which
 * saves valid coordinates directly or starts a GeoSearchTask, and rebuilds the combined b_data
 * summary through updateSummary. onDestroy disposes billing and nulls the helper so late callbacks
 * return early.
 */
package com.melrodex.planetusfree;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Base64;

import com.melrodex.planetus.free.R;
import com.melrodex.planetusfree.billing.BillingHelper;
import com.melrodex.planetusfree.billing.BillingResult;
import com.melrodex.planetusfree.billing.Inventory;
import com.melrodex.planetusfree.billing.Purchase;

import geo.util.format.CoordinateFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class as_prefs extends PreferenceActivity implements
    OnSharedPreferenceChangeListener {

  private EditTextPreference locationPref;
  private SharedPreferences prefs;
  private String currentLocation;
  /**
   * Cached copy of the noads_opt preference; read in onCreate and rewritten by both billing
   * listeners.
   */
  boolean adsRemoved;
  BillingHelper billingHelper;

  BillingHelper.InventoryListener invListener = new BillingHelper.InventoryListener() {

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
      if (billingHelper == null)
        return;
      if (result.isFailure()) {
        return;
      }
      Purchase noAdsPurchase = inv.getPurchase("com.melrodex.planetus.free.noads");
      // && binds tighter than ||, so this fires only when ownership and the cached flag disagree:
      // owned while the flag is false, or not owned while the flag is true.
      if (noAdsPurchase != null && !adsRemoved || noAdsPurchase == null && adsRemoved) {
        // The flag is re-derived from the payload check and stored; the button is disabled only
        // when it comes out true.
        adsRemoved = verifyPurchase(noAdsPurchase);
        saveNoAdsFlag();
        if (adsRemoved)
          disableNoAdsPreference();
      }
    }
  };

  /**
   * Ignores failed or unverified purchases; only the no-ads product flips the flag, saves it,
   * disables the button and thanks the user.
   */
  BillingHelper.PurchaseListener purchaseFinishedListener = new BillingHelper.PurchaseListener() {

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
      if (billingHelper == null)
        return;
      if (result.isFailure()) {
        return;
      }
      if (!verifyPurchase(purchase)) {
        return;
      }
      if (purchase.getSku().equals("com.melrodex.planetus.free.noads")) {
        adsRemoved = true;
        saveNoAdsFlag();
        disableNoAdsPreference();
        showPaidDialog(R.string.message_thanks_for_noads);
      }
    }
  };

  private String decodeString(String value) {
    return new String(Base64.decode(value, Base64.DEFAULT));
  }

  /**
   * Looks up the noads preference loaded from the XML, so that key must exist there.
   */
  private void disableNoAdsPreference() {
    Preference pref = findPreference("noads");
    pref.setEnabled(false);
    pref.setTitle(R.string.paid_title);
    pref.setSummary(R.string.paid_noads_summary);
  }

  /**
   * commit writes synchronously, so the coordinates are stored before this method returns.
   */
  private void saveLocation(float lat, float lon) {
    prefs.edit().putFloat("b_lat", lat)
        .putFloat("b_long", lon).commit();
  }

  private void showPaidDialog(int messageId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(R.mipmap.ic_planetus);
    builder.setTitle(R.string.paid);
    builder.setMessage(messageId);
    builder.setNeutralButton(R.string.ok, null);
    builder.create().show();
  }

  /**
   * Walks nested screens recursively; updateSummary for b_data runs once for each screen visited,
   * after that screen's children have new summaries.
   */
  private void refreshSummaries(PreferenceScreen ps) {
    for (int i = 0; i < ps.getPreferenceCount(); i++) {
      Preference p = ps.getPreference(i);
      if (p instanceof ListPreference)
        p.setSummary(((ListPreference)p).getEntry());
      else if (p instanceof EditTextPreference) {
        EditTextPreference ep = (EditTextPreference)p;
        // Only the exact text-plus-password input type is masked, one asterisk per character: a
        // stored 'abc' shows as '***'.
        if (ep.getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
          if (ep.getText() != null) {
            String password = "";
            for (int j = 0; j < ep.getText().length(); j++)
              password += "*";
            p.setSummary(password);
          }
        }
        else
          p.setSummary(ep.getText());
      } else if (p instanceof PreferenceScreen) {
        refreshSummaries((PreferenceScreen)p);
      }
    }
    updateSummary("b_data");
  }

  /**
   * Joins three pieces, the middle one Base64-decoded, into the key handed to BillingHelper.
   */
  private String getPublicKey() {
    return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtEHIppeAl5jFACznqM17Jod0CuBgeFQBpv42s6h7GrAZZgfKPDOdNxcPLyPhN3N4xdSafV+i5Z4WmPWg9Qi+k"
        + decodeString("dWlBeDIzbHZWWU5KZ00zb1J0SnV3VTUvRkVVZ1JFMTlESVVYc3V5c0ZFVS9zbjRkVmRYck1iYTRpY2thUStUNmlwbWdOTnhTc0w5QUR3WWI5aHZ4TFBnN3pnREZCcitP")
        + "Znc6sSs2BoToSTomTkL+WeS/YMaWI6gqjyObbatZP82D8EyKzwWlCRpHgtFdoZ8VlmpRq1pmPavOUq1mQ0mEsPru490pCPy9Ps4kaCUQkgXPHn0/VNKna1oMOLaKMxvHEPlj6FZmcQ3bCn8UiI8MjFg5iDv/wyhxwIDAQAB";
  }

  private String encodeBase64(String securityKey) {
    return Base64.encodeToString(securityKey.getBytes(),
        Base64.DEFAULT);
  }

  /**
   * The same value is sent with launchPurchaseFlow and compared in verifyPurchase.
   */
  private String getDeveloperPayload() {
    return encodeBase64("jhgkfew877682kjhb");
  }

  /**
   * Changes to these keys skip all summary and location handling.
   */
  private boolean isIgnoredKey(String key) {
    if (key.equals("font"))
      return true;
    if (key.equals("fullscreen"))
      return true;
    return false;
  }

  private void loadNoAdsFlag() {
    adsRemoved = prefs.getBoolean("noads_opt", false);
  }

  // Accepts "lat,lon" directly; anything else is looked up as a place name
  private void parseLocation(String location) {
    // Whitespace is stripped before splitting, so ' 51.5, -0.1 ' gives ['51.5', '-0.1'].
    String[] pair = location.replaceAll("\\s+", "").split("\\,");
    float lat = 0;
    float lon = 0;
    boolean parsed = false;
    if (pair.length == 2) {
      try {
        lat = Float.parseFloat(pair[0]);
        lon = Float.parseFloat(pair[1]);
        parsed = true;
      }
      catch (NumberFormatException e) {
        // parsed stays false, so the text falls through to the place search.
        lat = 0;
        lon = 0;
      }
    }
    boolean valid = false;
    // Out-of-range pairs such as '95,10' parse but are searched as a place name instead.
    if (parsed && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)
      valid = true;
    if (valid) {
      // currentLocation is updated before setText so the change callback that setText triggers
      // finds the text unchanged and does not parse again.
      currentLocation = CoordinateFormatter.format(lat, lon);
      locationPref.setText(currentLocation);
      locationPref.setSummary(currentLocation);
      saveLocation(lat, lon);
    }
    else {
      // The search runs asynchronously; the preference keeps the typed text until a callback
      // replaces it.
      final GeoSearchTask geoSearchTask = new GeoSearchTask(this, location);
      GeoSearchTask.SearchCallback listener = new GeoSearchTask.SearchCallback() {
        public void onNotFound() {
          // Restoring the previous text re-fires the change listener, which sees it equal to
          // currentLocation and stops there.
          locationPref.setText(currentLocation);
        }

        public void onLocationChosen(String locationName, float lat, float lon) {
          // Set before setText for the same reason as in the coordinate branch; the chosen label
          // becomes the stored text.
          currentLocation = locationName;
          locationPref.setText(currentLocation);
          saveLocation(lat, lon);
        }
      };
      geoSearchTask.setListener(listener);
      geoSearchTask.execute();
    }
  }

  private void saveNoAdsFlag() {
    prefs.edit().putBoolean("noads_opt", adsRemoved).commit();
  }

  /**
   * Builds 'date  time  location  tz' from the children of the screen with this key; the
   * CheckBoxPreference adjusts tz, so it relies on the ListPreference coming earlier in that
   * screen.
   */
  private void updateSummary(String key) {
    SimpleDateFormat sdf = new SimpleDateFormat();
    SimpleDateFormat sdftime = new SimpleDateFormat();
    String dst = " " + getString(R.string.dst_str);
    String tz = null;
    String date = null;
    String location = null;
    String time = null;
    // Indexed by the position of the list preference's value, so the list's entries must follow
    // this order.
    String d_tz[] = { "GMT-12", "GMT-11", "GMT-10", "GMT-9", "GMT-8", "GMT-7",
        "GMT-6", "GMT-5", "GMT-4", "GMT-3:30", "GMT-3", "GMT-2", "GMT-1", "GMT",
        "GMT+1", "GMT+2", "GMT+3", "GMT+3:30", "GMT+4", "GMT+4:30", "GMT+5",
        "GMT+5:30", "GMT+5:45", "GMT+6", "GMT+6:30", "GMT+7", "GMT+8", "GMT+9",
        "GMT+9:30", "GMT+10", "GMT+11", "GMT+12" };
    PreferenceScreen ps = (PreferenceScreen)findPreference(key);
    for (int i = 0; i < ps.getPreferenceCount(); i++) {
      Preference p = ps.getPreference(i);
      if (p instanceof DatePreference) {
        DatePreference dp = (DatePreference)p;
        Calendar cal = dp.getDate();
        sdf.applyPattern("dd MMMM yyyy");
        date = sdf.format(cal.getTime());
      } else if (p instanceof TimePreference) {
        TimePreference tp = (TimePreference)p;
        Calendar cal = tp.getTime();
        sdftime.applyPattern("HH:mm");
        time = sdftime.format(cal.getTime());
      } else if (p instanceof ListPreference) {
        ListPreference lp = (ListPreference)p;
        tz = d_tz[lp.findIndexOfValue(lp.getValue())];
      } else if (p instanceof EditTextPreference) {
        EditTextPreference ep = (EditTextPreference)p;
        location = ep.getText() != null && ep.getText().length() > 0 ? ep.getText() : getString(R.string.pref_act_loc_undef);
      } else if (p instanceof CheckBoxPreference) {
        CheckBoxPreference cbp = (CheckBoxPreference)p;
        if (cbp.isChecked()) {
          // Daylight saving: shift the offset by one hour
          String result = null;
          // These two need no parsing: daylight saving moves GMT-1 to GMT and GMT to GMT+1, and
          // continue leaves tz as just set.
          if (tz.contentEquals("GMT-1") || tz.contentEquals("GMT")) {
            if (tz.contentEquals("GMT-1"))
              tz = "GMT" + dst;
            else if (tz.contentEquals("GMT"))
              tz = "GMT+1" + dst;
            continue;
          }
          try {
            // Drops 'GMT' and the sign: 'GMT+5:30' gives '5:30'.
            result = tz.substring(4, tz.length());
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          // Half-hour offsets move only the hour: 'GMT+5:30' becomes '+6:30' and 'GMT-3:30'
          // becomes '-2:30'.
          if (result.contains(":")) {
            int gmtoffset = 0;
            String[] parts = result.split(":");
            try {
              if (tz.contains("+"))
                gmtoffset = Integer.parseInt(parts[0]) + 1;
              else
                gmtoffset = Integer.parseInt(parts[0]) - 1;
              if (tz.contains("+"))
                result = "+" + gmtoffset + ":" + parts[1];
              else
                result = "-" + gmtoffset + ":" + parts[1];
            }
            catch (NumberFormatException e) {
              e.printStackTrace();
            }
          }
          else {
            // Whole hours: 'GMT-5' becomes '-4' and 'GMT+12' becomes '+13'.
            try {
              int gmtoffset = 0;
              if (tz.contains("+"))
                gmtoffset = Integer.parseInt(result) + 1;
              else
                gmtoffset = Integer.parseInt(result) - 1;
              if (tz.contains("+"))
                result = "+" + gmtoffset;
              else
                result = "-" + gmtoffset;
            }
            catch (NumberFormatException e) {
              e.printStackTrace();
            }
          }
          if (tz.contains("+"))
            tz = "GMT" + result + dst;
          else
            tz = "GMT" + result + dst;
        }
      }
    }
    ps.setSummary(date + "  " + time + "  " + location + "  " + tz);
  }

  /**
   * Accepts a purchase only when its developer payload matches getDeveloperPayload.
   */
  boolean verifyPurchase(Purchase purchase) {
    String payload = purchase != null ? purchase.getDeveloperPayload() : "";
    return payload.equals(getDeveloperPayload());
  }

  /**
   * The billing helper sees each result first, and anything it does not handle goes to the
   * superclass; once onDestroy has run, results are dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (billingHelper == null)
      return;
    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    addPreferencesFromResource(R.xml.as_prefs);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The flag is loaded before the code below, which either wires the no-ads button or disables
    // it based on that flag.
    loadNoAdsFlag();
    billingHelper = new BillingHelper(this, getPublicKey());
    billingHelper.enableDebugLogging(false);

    BillingHelper.SetupListener gotInventListener = new BillingHelper.SetupListener() {

      @Override
      public void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
          return;
        }
        if (billingHelper == null)
          return;
        // Inventory is queried only after setup succeeds and only if the activity has not been
        // destroyed meanwhile.
        billingHelper.queryInventoryAsync(invListener);
      }
    };
    billingHelper.startSetup(gotInventListener);

    locationPref = (EditTextPreference)findPreference("b_loc");
    // Seeds the fallback that failed searches and empty input restore; it is empty when nothing is
    // stored.
    currentLocation = locationPref.getText() != null ? locationPref.getText() : "";
    if (!adsRemoved) {
      Preference pref = findPreference("noads");
      pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference p) {
          // 20005 is the request code that comes back through onActivityResult to the helper.
          billingHelper.launchPurchaseFlow(as_prefs.this, "com.melrodex.planetus.free.noads",
              20005, purchaseFinishedListener, getDeveloperPayload());
          return true;
        }
      });
    }
    else
      disableNoAdsPreference();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (billingHelper != null) {
      try {
        // An IllegalArgumentException from dispose is ignored so teardown still reaches the null
        // assignment.
        billingHelper.dispose();
      }
      catch (IllegalArgumentException e) {
      }
    }
    billingHelper = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The listener is active only while resumed; refreshSummaries in onResume catches changes made
    // in the meantime.
    getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshSummaries(getPreferenceScreen());
    getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    if (isIgnoredKey(key))
      return;
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference)pref;
      pref.setSummary(listPref.getEntry());
    }
    else if (pref instanceof EditTextPreference) {
      // Every EditTextPreference reaching this branch is treated as the location field.
      EditTextPreference ep = (EditTextPreference)pref;
      pref.setSummary(ep.getText());
      // Non-empty new text is parsed; clearing the field restores currentLocation, which fires
      // this listener once more.
      if (ep.getText().length() > 0) {
        if (!currentLocation.equals(ep.getText()))
          parseLocation(ep.getText());
      } else
        ep.setText(currentLocation);
    }
    updateSummary("b_data");
    // Tells the activity its content changed so the list redraws with the new summaries.
    onContentChanged();
  }
}

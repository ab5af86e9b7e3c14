/*
 * Does for the hour and minute what the date preference does for the day. One Calendar is shown in
 * a 24-hour TimePicker and updated from it on OK, then saved as text. When the preference starts,
 * that Calendar is refilled from the saved or XML default string.
 */
package com.melrodex.planetusfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Birth time with a time picker, persisted as "HH:mm", the form Planetus.loadBirthData reads.
public class TimePreference extends DialogPreference {
  private final Calendar time = Calendar.getInstance();
  private TimePicker picker;

  public TimePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Returns the live Calendar, so callers see the dialog's changes at once.
   */
  public Calendar getTime() {
    return time;
  }

  @Override
  protected View onCreateDialogView() {
    picker = new TimePicker(getContext());
    // A 24-hour picker matches the HH field, so an evening time such as 19:05 is both picked and
    // stored as 19:05.
    picker.setIs24HourView(true);
    picker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
    picker.setCurrentMinute(time.get(Calendar.MINUTE));
    return picker;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    if (!positiveResult)
      return;
    time.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
    time.set(Calendar.MINUTE, picker.getCurrentMinute());
    // Both fields have two digits: 7 h 30 min formats as "07:30", which the split below reads
    // back.
    String value = new SimpleDateFormat("HH:mm", Locale.US).format(time.getTime());
    if (callChangeListener(value))
      persistString(value);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    String value = restorePersistedValue ? getPersistedString("12:00") : (String) defaultValue;
    // "07:30" splits into "07" and "30", and parseInt accepts the leading zero.
    String[] timeS = value.split("\\:");
    time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeS[0]));
    time.set(Calendar.MINUTE, Integer.parseInt(timeS[1]));
  }
}

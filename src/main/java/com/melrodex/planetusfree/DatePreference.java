/*
 * Keeps the chosen day in one Calendar. The dialog copies it into a DatePicker when it opens and
 * copies the picker back on OK, then saves the day as text. At start, onSetInitialValue parses the
 * saved string, or the XML default, back into that Calendar.
 */
package com.melrodex.planetusfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Birth date with a date picker, persisted as "yyyy.MM.dd", the form Planetus.loadBirthData reads.
public class DatePreference extends DialogPreference {
  private final Calendar date = Calendar.getInstance();
  private DatePicker picker;

  public DatePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Returns the live Calendar, not a copy, so a caller's change also changes what the next dialog
   * shows.
   */
  public Calendar getDate() {
    return date;
  }

  @Override
  protected View onCreateDialogView() {
    picker = new DatePicker(getContext());
    // Calendar and DatePicker both count months from 0, so no shift is needed here.
    picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    return picker;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    if (!positiveResult)
      return;
    date.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    String value = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(date.getTime());
    if (callChangeListener(value))
      persistString(value);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    String value = restorePersistedValue ? getPersistedString("1991.01.01") : (String) defaultValue;
    String[] dateS = value.split("\\.");
    // The stored month counts from 1, so "1985.06.15" sets Calendar month 5, which is June.
    date.set(Integer.parseInt(dateS[0]), Integer.parseInt(dateS[1]) - 1, Integer.parseInt(dateS[2]));
  }
}

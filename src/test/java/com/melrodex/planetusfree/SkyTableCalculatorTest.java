/*
 * Checks SkyTableCalculator against known sky events: the minute of a solar return, and the house
 * of the Sun under each house system. Each run fills the calculator's static tables, which are
 * read straight after it.
 */
package com.melrodex.planetusfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyTableCalculatorTest {
  private final SkyTableCalculator engine = new SkyTableCalculator();

  // UT birth times and days, so the zone offsets are 0
  private void calculate(int[] birth, int houseSystem, int latitude, int[] day) {
    // The birth array holds year, month, day, hour and minute, then latitude in thousandths of a
    // degree (51477 is 51.477), with the house system last. The day's time fields are all 0.
    engine.calculate(new int[] { birth[0], birth[1], birth[2], birth[3], birth[4], 0, 0, latitude, 0, houseSystem },
        new int[] { day[0], day[1], day[2], 0, 0, 0, 0, 0, 0 });
  }

  @Test
  public void sunReturnsToTheNatalSunAtTheAlmanacsMinute() {
    // June solstices (Sun at 90 degrees): 2000-06-21 01:48 UT and 2001-06-21 07:38 UT
    calculate(new int[] { 2000, 6, 21, 1, 48 }, 0, 360000, new int[] { 2001, 6, 21 });
    // Row 1, column 1 is the transit Sun on the natal Sun; [1] and [2] bound its window in minutes
    // of the day, and [5] is its exact minute.
    int[] sunOnSun = SkyTableCalculator.getAspectTable()[1][1];
    assertEquals(1, sunOnSun[0]);
    // the one-degree window spans two days, clipped to this one
    assertEquals(0, sunOnSun[1]);
    assertEquals(1440, sunOnSun[2]);
    assertTrue(sunOnSun[3] > 0 && sunOnSun[4] < 1440);
    // 07:38 is minute 458, allowed 5 minutes either way.
    assertEquals(7 * 60 + 38, sunOnSun[5], 5);
    boolean listed = false;
    for (int[] row : SkyTableCalculator.getActiveAspects())
      listed |= row[0] == 1 && row[1] == 1 && row[2] == 1 && row[3] == sunOnSun[5];
    assertTrue(listed);
    // the Moon moves 12 to 15 degrees a day
    double moonPerDay = Math.toDegrees(SkyTableCalculator.getPlanetData()[1][2] * 1440);
    assertTrue(moonPerDay > 11.5 && moonPerDay < 15.5);
  }

  @Test
  public void housesOfTheSunAfterNoonAtGreenwichByHouseSystem() {
    // 2000-03-20, the Sun at 0 degrees Aries culminates at 12:07 UT at Greenwich (51.477 N)
    int[] houses = new int[4];
    for (int system = 0; system < 4; system++) {
      calculate(new int[] { 2000, 3, 20, 13, 0 }, system, 51477, new int[] { 2001, 3, 20 });
      houses[system] = (int) SkyTableCalculator.getPlanetData()[3][1];
    }
    // Placidus, Koch, equal from the ascendant (5 Leo), whole sign (Leo first)
    assertArrayEquals(new int[] { 9, 9, 8, 9 }, houses);
    // At 11:00 the Sun has not yet culminated, so Placidus puts it in house 10.
    calculate(new int[] { 2000, 3, 20, 11, 0 }, 0, 51477, new int[] { 2001, 3, 20 });
    assertEquals(10, (int) SkyTableCalculator.getPlanetData()[3][1]);
    calculate(new int[] { 2000, 3, 20, 11, 0 }, 0, 360000, new int[] { 2001, 3, 20 });
    assertEquals(0, (int) SkyTableCalculator.getPlanetData()[3][1]);
  }
}

/*
 * Prints each coordinate as whole degrees, two-digit minutes and a hemisphere letter picked by its
 * sign, with latitude first.
 */
package geo.util.format;

import java.util.Locale;

// Readable text of a latitude, longitude pair in degrees and minutes: 55.75, 37.62 gives
// 55°45'N 37°37'E.
public class CoordinateFormatter {

  private static String format(float value, char positive, char negative) {
    // Rounding the total minutes first carries 59.6' into the next degree: 37.62 gives 2257, so
    // 37°37'.
    int minutes = Math.round(Math.abs(value) * 60);
    return String.format(Locale.US, "%d°%02d'%c", minutes / 60, minutes % 60, value < 0 ? negative : positive);
  }

  public static String format(float lat, float lon) {
    return format(lat, 'N', 'S') + " " + format(lon, 'E', 'W');
  }
}

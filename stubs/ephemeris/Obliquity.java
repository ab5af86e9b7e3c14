// Stand-in for the ephemeris library that SkyTableCalculator imports: the obliquity of the
// ecliptic of a date (IAU 2006, from jsofa), with its cosine and sine.
package ephemeris;

import org.jastronomy.jsofa.JSOFA;

public class Obliquity {
  public static double angle;
  public static double cos;
  public static double sin;

  public static void compute(double julianDay) {
    angle = JSOFA.jauObl06(julianDay, 0.0);
    cos = Math.cos(angle);
    sin = Math.sin(angle);
  }
}

// Stand-in for the ephemeris library that SkyTableCalculator imports: the obliquity of the
// ecliptic of a date (IAU 2006, from jsofa), with its cosine and sine.
package c.a.a;

import org.jastronomy.jsofa.JSOFA;

public class j {
  public static double e;
  public static double f;
  public static double g;

  public static void a(double julianDay) {
    e = JSOFA.jauObl06(julianDay, 0.0);
    f = Math.cos(e);
    g = Math.sin(e);
  }
}

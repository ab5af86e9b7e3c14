// Stand-in for the ephemeris library that SkyTableCalculator imports: geocentric positions of the
// bodies at a Julian day, as longitudes on the ecliptic of date. jsofa does the work: the Earth
// (hence the Sun) from jauEpv00, Mercury to Neptune from jauPlan94, the Moon from jauMoon98, and
// jauEcm06 turns them to the ecliptic of date. Pluto, which jsofa lacks, comes from its mean
// orbital elements (J2000 ecliptic, valid 1800-2050).
package ephemeris;

import ephemeris.types.Body;
import ephemeris.types.Coordinate;

import org.jastronomy.jsofa.JSOFA;
import org.jastronomy.jsofa.JSOFAIllegalParameter;

public class Ephemeris {
  // TT - UT in days (69 s, its value in the 2020s): the Julian days given are UT, jsofa wants TT.
  private static final double DELTA_T = 69.0 / 86400.0;
  // mean obliquity of J2000, radians
  private static final double OBLIQUITY_J2000 = Math.toRadians(84381.406 / 3600.0);
  // jauPlan94's planet numbers by the ordinal of Body (3 there is the Earth-Moon barycentre)
  private static final int[] PLAN94 = { 0, 0, 1, 2, 4, 5, 6, 7, 8 };

  private final double tt;
  // heliocentric position of the Earth and the turn to the ecliptic of date, shared by all bodies
  private final double[][] earth = new double[2][3];
  private final double[][] toEcliptic;

  public Ephemeris(double julianDay) {
    tt = julianDay + DELTA_T;
    JSOFA.jauEpv00(tt, 0.0, earth, new double[2][3]);
    toEcliptic = JSOFA.jauEcm06(tt, 0.0);
  }

  public Coordinates getCoordinates(Body body) throws EphemerisException {
    double[] position;
    if (body == Body.MOON) {
      position = JSOFA.jauMoon98(tt, 0.0)[0];
    } else {
      double[] heliocentric;
      try {
        heliocentric = body == Body.SUN ? new double[3]
            : body == Body.PLUTO ? pluto() : JSOFA.jauPlan94(tt, 0.0, PLAN94[body.ordinal()])[0];
      } catch (JSOFAIllegalParameter e) {
        throw new EphemerisException(e);
      }
      position = new double[3];
      for (int i = 0; i < 3; i++)
        position[i] = heliocentric[i] - earth[0][i];
    }
    double[] ecliptic = JSOFA.jauRxp(toEcliptic, position);
    double longitude = Math.atan2(ecliptic[1], ecliptic[0]);
    return new Coordinates(longitude < 0.0 ? longitude + 2 * Math.PI : longitude);
  }

  public double getJulianDay() {
    return tt;
  }

  // heliocentric position of Pluto, equatorial J2000, au
  private double[] pluto() {
    double t = (tt - 2451545.0) / 36525.0;
    double a = 39.48211675 - 0.00031596 * t;
    double e = 0.24882730 + 0.00005170 * t;
    double incl = Math.toRadians(17.14001206 + 0.00004818 * t);
    double meanLongitude = Math.toRadians(238.92903833 + 145.20780515 * t);
    double perihelion = Math.toRadians(224.06891629 - 0.04062942 * t);
    double node = Math.toRadians(110.30393684 - 0.01183482 * t);
    double meanAnomaly = meanLongitude - perihelion;
    double anomaly = meanAnomaly;
    for (int i = 0; i < 10; i++)
      anomaly -= (anomaly - e * Math.sin(anomaly) - meanAnomaly) / (1 - e * Math.cos(anomaly));
    double x = a * (Math.cos(anomaly) - e);
    double y = a * Math.sqrt(1 - e * e) * Math.sin(anomaly);
    double w = perihelion - node;
    double cw = Math.cos(w), sw = Math.sin(w), cn = Math.cos(node), sn = Math.sin(node);
    double ci = Math.cos(incl), si = Math.sin(incl);
    double xe = (cw * cn - sw * sn * ci) * x + (-sw * cn - cw * sn * ci) * y;
    double ye = (cw * sn + sw * cn * ci) * x + (-sw * sn + cw * cn * ci) * y;
    double ze = sw * si * x + cw * si * y;
    double ce = Math.cos(OBLIQUITY_J2000), se = Math.sin(OBLIQUITY_J2000);
    return new double[] { xe, ye * ce - ze * se, ye * se + ze * ce };
  }

  public static class Coordinates {
    private final double longitude;

    Coordinates(double longitude) {
      this.longitude = longitude;
    }

    public double get(Coordinate coordinate) {
      return longitude;
    }
  }
}

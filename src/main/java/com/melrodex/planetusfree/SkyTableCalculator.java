/*
 * Computes a natal chart and the transits to it over one day: natal longitudes with per-minute
 * motion, sign and house, then which transiting planets aspect which natal ones and in which
 * minutes. calculate drives everything in order: it takes positions from planetLongitudes, gets
 * house cusps from houseCusps and houseOf, samples the chosen day at minutes 0, 720 and 1440, fits
 * a parabola through the signed distance from each exact aspect, and derives the exact minute and
 * orb windows with orbWindow. Results go into static tables that the static getters return, and
 * buildAspectList compacts them into a row list. getSignAndDirection reuses the day stored by
 * calculate, so it only works after calculate has run.
 */
package com.melrodex.planetusfree;

import ephemeris.Ephemeris;
import ephemeris.EphemerisException;
import ephemeris.Obliquity;
import ephemeris.types.Body;
import ephemeris.types.Coordinate;

/**
 * All four tables are static, so every instance reads and overwrites the same data, and the
 * getters return these arrays themselves; each calculate call replaces the previous results.
 */
public class SkyTableCalculator {
   // rows: transiting planet, aspect type, natal planet, minute of exact aspect
   private static int[][] activeAspects;
   // rows: longitude, motion per minute, sign, house
   private static double[][] planetData = new double[4][12];
   // planet longitudes at the sampled minutes of the day
   private static double[][] dayPositions = new double[3][12];
   // [transiting][natal]: aspect, start, end, tight start, tight end, exact minute
   private static int[][][] aspectTable = new int[12][12][6];
   private AngleMath angleMath;
   /**
    * Keeps the day array passed to calculate so getSignAndDirection can reuse its offset at index
    * 6.
    */
   private int[] dateParams;
   /**
    * Julian day at 0h of the chosen day, without the time offset, set by calculate.
    */
   private double dayJulian;
   /**
    * Replaced on every planetLongitudes call.
    */
   private Ephemeris ephemeris;
   /**
    * Index 0 is empty so body indices match the 1-based planet numbering of the tables; index 11,
    * the node, has no entry here.
    */
   private final Body[] planets = {null, Body.SUN, Body.MOON, Body.MERCURY, Body.VENUS, Body.MARS, Body.JUPITER, Body.SATURN, Body.URANUS,
         Body.NEPTUNE, Body.PLUTO};

   /**
    * Turns a calendar date into a Julian day with the Gregorian century correction; January and
    * February count as months 13 and 14 of the previous year. Example: 2000-01-01 becomes month 13
    * of 1999, century 19, correction -13, and 2452653 + 428 + 1 - 13 - 1524.5 = 2451544.5.
    */
   private double julianDay(double year, double month, double day) {
      if (month < 3.0) {
         month += 12.0;
         year -= 1.0;
      }

      double century = Math.floor(year / 100.0);
      double correction = 2.0 - century + Math.floor(century / 4.0);
      return Math.floor((year + 4716.0) * 365.25) + Math.floor((month + 1.0) * 30.6001) + day + correction - 1524.5;
   }

   /**
    * The offset is in minutes and is added to the minute field before the whole time becomes a
    * fraction of a day; for example hour 12, minute 0, offset 60 adds 13/24 of a day.
    */
   private double addTime(double julian, double hour, double minute, double second, double offset) {
      return julian + (hour + (minute + offset) / 60.0 + second / 3600.0) / 24.0;
   }

   // iterative Placidus cusp between the angles
   private double placidusCusp(double ramc, double obliquity, double latitude, double offset, double divisor, boolean upper) {
      double angle = Math.toRadians(offset) + ramc;
      double sign = upper ? 1.0 : -1.0;

      // Runs a fixed ten iterations with no convergence test; the divisor 3 or 1.5 takes a third
      // or two thirds of the arc from acos, and latitude 0 is replaced by 0.0001 inside the
      // tangent.
      for (int iteration = 1; iteration <= 10; iteration++) {
         double arc = Math.acos(Math.sin(angle) * sign * Math.tan(obliquity) * Math.tan(latitude == 0.0 ? 0.0001 : latitude));
         if (arc < 0.0) {
            arc += Math.PI;
         }

         angle = ramc + (upper ? Math.PI - arc / divisor : arc / divisor);
      }

      // Converts the final right ascension to ecliptic longitude; atan covers only half a circle,
      // so the result is folded into 0..π and moved by π when sin(angle) is negative, putting it
      // in the same half as the right ascension.
      double cusp = Math.atan(Math.tan(angle) / Math.cos(obliquity));
      if (cusp < 0.0) {
         cusp += Math.PI;
      }

      return Math.sin(angle) < 0.0 ? cusp + Math.PI : cusp;
   }

   // 1-based index of the 30 degree multiple that lies within the orb, 0 for none
   private int aspectIndex(double distance, double orb) {
      // The seven targets are 0, 30, ..., 180 degrees in radians, and the first window that
      // strictly contains distance wins. Example: distance 1.05 with orb 0.0349 lies inside 1.0472
      // ± 0.0349, so the result is 3, meaning 60 degrees.
      int aspect = 0;

      for (int index = 0; index < 7; index++) {
         double target = index * 0.5235987755982988;
         if (distance < target + orb && distance > target - orb) {
            aspect = index + 1;
            break;
         }
      }

      return aspect;
   }

   /**
    * Needs cusps[13] equal to cusps[1] so house 12 can wrap. A rising cusp pair is an ordinary
    * interval; a falling pair crosses 0, so the longitude must be above the first cusp or below
    * the next. Returns 0 when the longitude lies exactly on a cusp or when all cusps are 0, as
    * when houses were not computed.
    */
   private int houseOf(double longitude, double[] cusps) {
      int house;
      int next;

      for (house = 1; house < cusps.length - 1; house = next) {
         double cusp = cusps[house];
         next = house + 1;
         if (cusp < cusps[next] ? longitude > cusps[house] && longitude < cusps[next]
               : cusps[house] > cusps[next] && (longitude > cusps[house] && longitude <= 6.283185307179586
                     || longitude > 0.0 && longitude < cusps[next])) {
            return house;
         }
      }

      return 0;
   }

   private void buildAspectList() {
      int count = 0;

      // Counts first to size the array exactly; codes 2 and 6 (30 and 150 degrees) are left out,
      // and the count is handed to GFX before filling.
      for (int second = 1; second < 12; second++) {
         for (int first = 1; first < 12; first++) {
            int aspect = aspectTable[first][second][0];
            if (aspect > 0 && aspect != 2 && aspect != 6) {
               count++;
            }
         }
      }

      GFX.setNumC(count);
      if (count > 0) {
         activeAspects = new int[count][4];
         int row = 0;

         // Fill order is natal index from 11 down to 1, with transiting index ascending within
         // each; the fourth field copies the exact minute from field 5.
         for (int second = 11; second > 0; second--) {
            for (int first = 1; first < 12; first++) {
               int aspect = aspectTable[first][second][0];
               if (aspect > 0 && aspect != 2 && aspect != 6) {
                  activeAspects[row][0] = first;
                  activeAspects[row][1] = aspect;
                  activeAspects[row][2] = second;
                  activeAspects[row][3] = aspectTable[first][second][5];
                  row++;
               }
            }
         }
      } else {
         // no transits today
         activeAspects = null;
      }
   }

   /**
    * Returns 14 entries in radians: index 0 unused, 1 to 12 the cusps, 13 a copy of cusp 1 for
    * houseOf. houseSystem 0 takes the Placidus branch, 1 shifts each cusp by a latitude-dependent
    * term, 2 gives equal houses from the ascendant and 3 whole signs; any other value leaves every
    * cusp 0.
    */
   private double[] houseCusps(double year, double month, double day, double hour, double minute, double second,
         double offset, double latitude, double longitude, int houseSystem) {
      double[] cusps = new double[14];
      double latRad = Math.toRadians(latitude);
      double julian = addTime(julianDay(year, month, day), hour, minute, second, offset);
      // Obliquity.compute fills the static Obliquity.cos, sin and angle values read below, so it
      // must come first.
      Obliquity.compute(julian);
      // Sidereal hours times π/12 gives RAMC in radians, for example 6 hours becomes π/2.
      double ramc = siderealTime(julian, longitude) * Math.PI / 12.0;

      double mc;
      // The empty loop adds π until the MC is nonnegative; when that result is more than 10
      // degrees from RAMC it is moved by another π onto RAMC's side.
      for (mc = Math.atan2(Math.tan(ramc), Obliquity.cos); mc < 0.0; mc += Math.PI) {
      }

      if (Math.abs(mc - ramc) > 0.17453292519943295) {
         mc += Math.PI;
      }

      double asc;
      // Same folding for the ascendant; if it then lies in the half circle just below the MC, it
      // is turned by π to the opposite side.
      for (asc = Math.atan2(-Math.cos(ramc), Math.sin(ramc) * Obliquity.cos + Obliquity.sin * Math.tan(latRad)); asc < 0.0; asc += Math.PI) {
      }

      if (asc < mc && asc > mc - Math.PI) {
         asc += Math.PI;
      }

      if (houseSystem != 0) {
         if (houseSystem == 1) {
            // shift is scaled per house by factor, which is 0 at the 90 and 270 degree starting
            // angles; for example house 1 starts at 90 degrees with factor 0, house 2 at 120
            // degrees with quadrant 1.333 and factor 0.333.
            double shift = Math.asin(Math.sin(ramc) * Math.tan(latRad) * Math.tan(Obliquity.angle));

            for (int house = 1; house <= 12; house++) {
               double angle = angleMath.normalizeAngle(Math.toRadians(house * 30.0 + 60.0));
               double quadrant = angle / 1.5707963267948966;
               double sign = 1.0;
               double factor = quadrant - 1.0;
               if (angle >= Math.PI) {
                  sign = -1.0;
                  factor = quadrant - 3.0;
               }

               double equatorial = angleMath.normalizeAngle(angle + ramc + factor * shift);
               double ecliptic = angleMath.computeAtan2(Math.cos(equatorial) * Obliquity.cos - sign * Math.tan(latRad) * Obliquity.sin, Math.sin(equatorial));
               cusps[house] = angleMath.normalizeAngle(ecliptic);
            }
         } else if (houseSystem == 2) {
            for (int house = 1; house <= 12; house++) {
               // Example: ascendant at 100 degrees gives cusp 1 at 100 and cusp 2 at 130 degrees.
               cusps[house] = angleMath.normalizeAngle(asc - 0.5235987755982988 + house * 0.5235987755982988);
            }
         } else if (houseSystem == 3) {
            // Example: ascendant at 100 degrees lies in sign 4, so firstSign is 3, cusp 1 falls at
            // 90 and cusp 2 at 120 degrees.
            double firstSign = signOf(asc) - 1;

            for (int house = 1; house <= 12; house++) {
               cusps[house] = angleMath.normalizeAngle(firstSign * 0.5235987755982988 - 0.5235987755982988 + house * 0.5235987755982988);
            }
         }
      } else {
         // Only cusps 1 to 6 are computed here; the lower cusps 5 and 6 get π added, and the loop
         // sets 7 to 12 opposite 1 to 6, so cusp 10 ends up as the MC.
         cusps[1] = angleMath.normalizeAngle(asc);
         cusps[4] = angleMath.normalizeAngle(mc + Math.PI);
         cusps[5] = placidusCusp(ramc, Obliquity.angle, latRad, 30.0, 3.0, false) + Math.PI;
         cusps[6] = placidusCusp(ramc, Obliquity.angle, latRad, 60.0, 1.5, false) + Math.PI;
         cusps[2] = placidusCusp(ramc, Obliquity.angle, latRad, 120.0, 1.5, true);
         cusps[3] = placidusCusp(ramc, Obliquity.angle, latRad, 150.0, 3.0, true);

         for (int house = 1; house <= 12; house++) {
            if (house <= 6) {
               cusps[house] = angleMath.normalizeAngle(cusps[house]);
            } else {
               cusps[house] = angleMath.normalizeAngle(cusps[house - 6] + Math.PI);
            }
         }
      }

      cusps[13] = cusps[1];
      return cusps;
   }

   // planet 0 computes all planets, index 11 holds the lunar node
   private double[] planetLongitudes(double julian, int planet) {
      // Each call builds a new Ephemeris for the given time. With planet 0 an exception ends the
      // loop, so the failing body and all after it stay 0; planet 11 skips both branches and only
      // the node is filled. Callers treat the longitudes as radians.
      double[] longitudes = new double[12];
      ephemeris = new Ephemeris(julian);
      if (planet == 0) {
         try {
            for (int index = 1; index < planets.length; index++) {
               longitudes[index] = ephemeris.getCoordinates(planets[index]).get(Coordinate.EC_LONGITUDE);
            }
         } catch (EphemerisException ignored) {
            // remaining longitudes stay 0
         }
      } else if (planet < planets.length) {
         try {
            longitudes[planet] = ephemeris.getCoordinates(planets[planet]).get(Coordinate.EC_LONGITUDE);
         } catch (EphemerisException ignored) {
            // longitude stays 0
         }
      }

      if (planet == 0 || planet == 11) {
         longitudes[11] = lunarNodeLongitude(ephemeris.getJulianDay());
      }

      return longitudes;
   }

   // least squares fit of y = c0 + c1 * x + c2 * x^2
   private double[] quadraticFit(double[][] points) {
      // points[0] holds x and points[1] y; the normal equations are solved by Cramer's rule. With
      // exactly three distinct x values, as in calculate, the parabola passes through all three
      // points; for example (0,1), (1,2), (2,5) gives coefficients 1, 0, 1.
      double[] coefficients = new double[3];
      int length = points[0].length;
      double sumX4 = 0.0;
      double sumX = 0.0;
      double sumX3 = 0.0;
      double sumY = 0.0;
      double sumX2Y = 0.0;
      double sumXY = 0.0;
      double sumX2 = 0.0;

      for (int index = 0; index < length; index++) {
         sumX += points[0][index];
         sumX2 += Math.pow(points[0][index], 2.0);
         sumX3 += Math.pow(points[0][index], 3.0);
         sumX4 += Math.pow(points[0][index], 4.0);
         sumY += points[1][index];
         sumXY += points[0][index] * points[1][index];
         sumX2Y += Math.pow(points[0][index], 2.0) * points[1][index];
      }

      double count = length;
      double countX2 = count * sumX2;
      double sumXX3 = sumX * sumX3;
      double sumX2X = sumX2 * sumX;
      double sumX2Squared = sumX2 * sumX2;
      double sumXSquared = sumX * sumX;
      double sumYX2 = sumY * sumX2;
      double sumYX3 = sumY * sumX3;
      double sumXX4 = sumX * sumX4;
      double countX3 = count * sumX3;
      // Determinant of the 3x3 matrix of sums; it is 0 with fewer than three distinct x values,
      // and then the coefficients are not finite.
      double determinant = countX2 * sumX4 + sumXX3 * sumX2 + sumX2X * sumX3
            - (sumX2Squared * sumX2 + sumX3 * sumX3 * count + sumXSquared * sumX4);
      coefficients[0] = (sumYX2 * sumX4 + sumXX3 * sumX2Y + sumX2 * sumXY * sumX3
            - (sumX2Squared * sumX2Y + sumYX3 * sumX3 + sumXX4 * sumXY)) / determinant;
      coefficients[1] = (count * sumXY * sumX4 + sumYX3 * sumX2 + sumX2X * sumX2Y
            - (sumX2Squared * sumXY + countX3 * sumX2Y + sumXX4 * sumY)) / determinant;
      coefficients[2] = (countX2 * sumX2Y + sumX * sumXY * sumX2 + sumXX3 * sumY
            - (sumYX2 * sumX2 + countX3 * sumXY + sumXSquared * sumX2Y)) / determinant;
      return coefficients;
   }

   // minutes where the fitted curve enters and leaves the band of +/- orb
   private int[] orbWindow(double[] coefficients, double orb) {
      int[] window = new int[2];
      // The first pair of roots is where the curve equals +orb, the second where it equals -orb; a
      // pair whose discriminant is not positive is set to 0.
      double lowerDiscriminant = coefficients[1] * coefficients[1] - coefficients[2] * 4.0 * (coefficients[0] - orb);
      int lowerFirst;
      int lowerSecond;
      if (lowerDiscriminant > 0.0) {
         lowerFirst = (int) Math.round((-coefficients[1] + Math.sqrt(lowerDiscriminant)) / (coefficients[2] * 2.0));
         lowerSecond = (int) Math.round((-coefficients[1] - Math.sqrt(lowerDiscriminant)) / (coefficients[2] * 2.0));
      } else {
         lowerSecond = 0;
         lowerFirst = 0;
      }

      double upperDiscriminant = coefficients[1] * coefficients[1] - coefficients[2] * 4.0 * (coefficients[0] + orb);
      int upperFirst;
      int upperSecond;
      if (upperDiscriminant > 0.0) {
         upperFirst = (int) Math.round((-coefficients[1] + Math.sqrt(upperDiscriminant)) / (coefficients[2] * 2.0));
         upperSecond = (int) Math.round((-coefficients[1] - Math.sqrt(upperDiscriminant)) / (coefficients[2] * 2.0));
      } else {
         upperFirst = 0;
         upperSecond = 0;
      }

      // With both crossings present, each pair keeps its root nearest minute 0 and the two are
      // ordered. Example: +orb roots 300 and 3000, -orb roots 500 and -2000 give 300..500. With
      // one crossing its two roots come in ascending order; with none the window is 0..0, which
      // calculate rejects because end must exceed 0.
      if (lowerDiscriminant > 0.0 && upperDiscriminant > 0.0) {
         if (Math.abs(lowerFirst) < Math.abs(lowerSecond)) {
            lowerSecond = lowerFirst;
         }

         if (Math.abs(upperFirst) >= Math.abs(upperSecond)) {
            upperFirst = upperSecond;
         }

         if (lowerSecond < upperFirst) {
            window[0] = lowerSecond;
            window[1] = upperFirst;
         } else {
            window[0] = upperFirst;
            window[1] = lowerSecond;
         }
      } else if (lowerDiscriminant > 0.0) {
         if (lowerFirst < lowerSecond) {
            window[0] = lowerFirst;
            window[1] = lowerSecond;
         } else {
            window[0] = lowerSecond;
            window[1] = lowerFirst;
         }
      } else if (upperFirst < upperSecond) {
         window[0] = upperFirst;
         window[1] = upperSecond;
      } else {
         window[0] = upperSecond;
         window[1] = upperFirst;
      }

      return window;
   }

   // local sidereal time in hours
   private double siderealTime(double julian, double longitude) {
      // midnight is 0h UT of the Julian day; the polynomial gives mean sidereal seconds at that
      // midnight as a fraction of a day, the time since midnight is scaled by the sidereal rate,
      // and longitude in degrees is added as longitude/360 of a turn, so east is positive. The
      // fractional part times 24 gives hours.
      double midnight = Math.floor(julian - 0.5) + 0.5;
      double centuries = (midnight - 2.451545E06) / 36525.0;
      double days = (8.640184812866E06 * centuries + 24110.54841 + 0.093104 * centuries * centuries
            - 6.2e-06 * centuries * centuries * centuries) / 86400.0;
      double fraction = days - Math.floor(days) + (julian - midnight) * 1.0027379093 + longitude / 360.0;
      return (fraction - Math.floor(fraction)) * 24.0;
   }

   public static int[][] getActiveAspects() {
      return activeAspects;
   }

   // mean lunar node: mean longitude of the moon minus its argument of latitude
   private double lunarNodeLongitude(double julian) {
      // Centuries count from J2000.0 (JD 2451545). Both series are in arcseconds; their linear
      // parts are reduced to one circle before the higher-order terms are added, and 4.848e-06
      // converts arcseconds to radians before the final reduction into 0..2π.
      double centuries = (julian - 2.451545E06) / 36525.0;
      double centuriesSquared = centuries * centuries;
      double argumentOfLatitude = normalizeArcSeconds(1.7395272628437717E09 * centuries + 335779.5141288474)
            + (((((4.474984866301e-13 * centuries + 4.189032191814e-11) * centuries - 2.790392351314e-09) * centuries
            - 2.165750777942e-06) * centuries - 0.0007531187848233799) * centuries - 13.117809789650071) * centuriesSquared;
      return normalizeRadians((normalizeArcSeconds(1.7325643720442266E09 * centuries + 785939.8092105242)
            + (((((7.200592540556e-14 * centuries + 2.235210987108e-10) * centuries - 1.024222633731e-08) * centuries
            - 6.073960534117e-05) * centuries + 0.006901724852838049) * centuries - 5.65504600274714) * centuriesSquared
            - argumentOfLatitude) * 4.84813681109536e-06);
   }

   public static int[][][] getAspectTable() {
      return aspectTable;
   }

   /**
    * Sign number 1 to 12 for an angle in 0..2π; for example 1.6 rad, about 91.7 degrees, gives 4.
    */
   private int signOf(double angle) {
      return (int) (angle / 0.5235987755982988) + 1;
   }

   public static double[][] getPlanetData() {
      return planetData;
   }

   private void enableShadow() {
      GFX.setShadow(true);
   }

   /**
    * Reduces into 0 up to 1,296,000 arcseconds, one full circle; negative input wraps, so -100
    * becomes 1,295,900.
    */
   public double normalizeArcSeconds(double arcSeconds) {
      return arcSeconds - Math.floor(arcSeconds / 1.296E06) * 1.296E06;
   }

   /**
    * birth holds year, month, day, hour, minute, second, offset in minutes, latitude and longitude
    * in thousandths of a degree, and the house system; day supplies its date fields and an offset
    * at index 6.
    */
   public void calculate(int[] birth, int[] day) {
      dateParams = day;

      // Clearing is needed because fields 0 to 4 are written only when a window overlaps the day,
      // so values from an earlier call would otherwise remain.
      for (int first = 1; first < 12; first++) {
         for (int second = 1; second < 12; second++) {
            for (int field = 0; field < 6; field++) {
               aspectTable[first][second][field] = 0;
            }
         }
      }

      angleMath = new AngleMath();
      double[][] samples = new double[2][3];
      int[] sampleMinutes = {0, 720, 1440};
      double birthJulian = julianDay(birth[0], birth[1], birth[2]);

      // Two positions one minute apart; the loop below turns row 1 into per-minute motion by
      // subtracting row 0.
      for (int step = 0; step < 2; step++) {
         double julian = addTime(birthJulian, birth[3], birth[4] + step, birth[5], birth[6]);
         planetData[step] = planetLongitudes(julian, 0);
      }

      double[] cusps = new double[14];

      for (int index = 0; index < cusps.length; index++) {
         cusps[index] = 0.0;
      }

      // A latitude value of 360000 or more skips houses, leaving all cusps 0 and every house 0.
      if (birth[7] < 360000) {
         cusps = houseCusps(birth[0], birth[1], birth[2], birth[3], birth[4], birth[5], birth[6], birth[7] / 1000.0F,
               birth[8] / 1000.0F, birth[9]);
      }

      for (int planet = 1; planet < planetData[0].length; planet++) {
         planetData[1][planet] -= planetData[0][planet];
         planetData[2][planet] = signOf(planetData[0][planet]);
         planetData[3][planet] = houseOf(planetData[0][planet], cusps);
      }

      planetData[1][11] = 1.0;
      dayJulian = julianDay(day[0], day[1], day[2]);

      for (int sample = 0; sample < sampleMinutes.length; sample++) {
         double julian = addTime(dayJulian, 0.0, sampleMinutes[sample], 0.0, day[6]);
         // The planet selector is read from aspectTable[0][11][0], which this method does not
         // clear or fill; while it is 0 all bodies and the node are computed.
         dayPositions[sample] = planetLongitudes(julian, aspectTable[0][aspectTable.length - 1][0]);
      }

      for (int natal = 1; natal < 12; natal++) {
         for (int transit = 1; transit < 12; transit++) {
            double distance = Math.abs(planetData[0][natal] - dayPositions[1][transit]);
            if ((!(planetData[0][natal] > dayPositions[1][transit]) || !(distance < Math.PI))
                  && planetData[0][natal] < dayPositions[1][transit]) {
               int direction = distance > Math.PI ? 1 : distance == Math.PI ? 0 : -1;
            }

            // Folds the noon separation to the shorter arc, 0..π, before matching it to an aspect.
            if (distance > Math.PI) {
               distance = 6.283185307179586 - distance;
            }

            // Orb is 7 degrees when either planet is index 2 (the Moon), else 3 degrees when
            // either is index 3 (Mercury), else 2 degrees.
            int aspect = aspectIndex(distance,
                  natal != 2 && transit != 2 ? natal != 3 && transit != 3 ? 0.03490658503988659 : 0.05235987755982988
                        : 0.12217304763960307);
            if (aspect > 0) {
               double exactAngle = (aspect - 1) * 0.5235987755982988;

               // signed distance from exact aspect at each sampled minute
               for (int sample = 0; sample < sampleMinutes.length; sample++) {
                  double sampleDistance = Math.abs(planetData[0][natal] - dayPositions[sample][transit]);
                  // direction is -1 when the natal planet leads along the shorter arc and +1
                  // otherwise, so each sample is a signed offset that is 0 exactly when the
                  // separation equals the aspect angle.
                  int direction = planetData[0][natal] > dayPositions[sample][transit] && sampleDistance < Math.PI
                        || planetData[0][natal] < dayPositions[sample][transit] && sampleDistance > Math.PI ? -1 : 1;
                  if (sampleDistance > Math.PI) {
                     sampleDistance = 6.283185307179586 - sampleDistance;
                  }

                  samples[0][sample] = sampleMinutes[sample];
                  samples[1][sample] = direction * (exactAngle - sampleDistance);
               }

               double[] coefficients = quadraticFit(samples);
               // Roots of the fitted curve are the minutes of exact aspect; a negative
               // discriminant is clamped to 0 so the vertex, -c1 / (2 c2), is used as the nearest
               // approach.
               double discriminant = coefficients[1] * coefficients[1] - coefficients[2] * 4.0 * coefficients[0];
               if (discriminant < 0.0) {
                  discriminant = 0.0;
               }

               int firstRoot = (int) Math.round((-coefficients[1] + Math.sqrt(discriminant)) / (coefficients[2] * 2.0));
               int exactMinute;
               if (discriminant > 0.0) {
                  exactMinute = (int) Math.round((-coefficients[1] - Math.sqrt(discriminant)) / (coefficients[2] * 2.0));
               } else {
                  exactMinute = firstRoot;
               }

               // Of two roots the one nearer minute 0 is kept, for example roots 300 and -900 give
               // 300; it is stored even when no window is recorded below.
               if (discriminant > 0.0 && Math.abs(firstRoot) < Math.abs(exactMinute)) {
                  exactMinute = firstRoot;
               }

               aspectTable[transit][natal][5] = exactMinute;
               // One-degree window, recorded only when it overlaps 0..1440 and then clamped, so
               // -200..400 is stored as 0..400. The aspect code is written only here, so an aspect
               // whose window misses the day keeps code 0 and buildAspectList skips it.
               int[] window = orbWindow(coefficients, 0.017453292519943295);
               int start = window[0];
               int end = window[1];
               if (start < 1440 && end > 0) {
                  if (start < 0) {
                     start = 0;
                  }

                  if (end > 1440) {
                     end = 1440;
                  }

                  aspectTable[transit][natal][0] = aspect;
                  aspectTable[transit][natal][1] = start;
                  aspectTable[transit][natal][2] = end;
               }

               // 0.3 degree window for fields 3 and 4, written independently of the wider window.
               int[] tightWindow = orbWindow(coefficients, 0.005235987756035348);
               int tightStart = tightWindow[0];
               int tightEnd = tightWindow[1];
               if (tightStart < 1440 && tightEnd > 0) {
                  if (tightStart < 0) {
                     tightStart = 0;
                  }

                  if (tightEnd > 1440) {
                     tightEnd = 1440;
                  }

                  aspectTable[transit][natal][3] = tightStart;
                  aspectTable[transit][natal][4] = tightEnd;
               }
            }
         }
      }

      // Must follow the search loop because buildAspectList reads the filled table.
      buildAspectList();
      enableShadow();
   }

   // sign of the planet at the given minute and its direction of motion
   public int[] getSignAndDirection(int planet, int minute) {
      int[] result = new int[3];
      double[] positions = new double[2];

      for (int step = 0; step < 2; step++) {
         positions[step] = planetLongitudes(addTime(dayJulian, 0.0, minute + step, 0.0, dateParams[6]), planet)[planet];
      }

      result[0] = signOf(positions[0]);
      result[2] = positions[1] - positions[0] >= 0.0 ? 1 : -1;
      if (planet == 11) {
         result[2] = 1;
      }

      return result;
   }

   public double normalizeRadians(double angle) {
      // Java's % keeps the sign of the dividend, so a negative remainder gets 2π added; for
      // example -0.5 becomes about 5.783.
      double remainder = angle % 6.283185307179586;
      return remainder < 0.0 ? remainder + 6.283185307179586 : remainder;
   }
}

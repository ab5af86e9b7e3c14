// Stand-in for the ephemeris library that SkyTableCalculator imports: the bodies it can place.
package c.a.a.c_2;

public enum p {
  SUN, MOON, MERCURY, VENUS, MARS, JUPITER, SATURN, URANUS, NEPTUNE, PLUTO
}

// Stand-in for the ephemeris library that SkyTableCalculator imports: the bodies it can place.
package ephemeris.types;

public enum Body {
  SUN, MOON, MERCURY, VENUS, MARS, JUPITER, SATURN, URANUS, NEPTUNE, PLUTO
}

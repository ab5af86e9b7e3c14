// Stand-in for the ephemeris library that SkyTableCalculator imports: the coordinates it gives.
package ephemeris.types;

public enum Coordinate {
  EC_LONGITUDE
}

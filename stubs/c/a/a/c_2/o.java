// Stand-in for the ephemeris library that SkyTableCalculator imports: the coordinates it gives.
package c.a.a.c_2;

public enum o {
  EC_LONGITUDE
}

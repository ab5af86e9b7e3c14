// Stand-in for the ephemeris library that SkyTableCalculator imports: a body's position could not
// be computed.
package ephemeris;

public class EphemerisException extends Exception {
  public EphemerisException(Throwable cause) {
    super(cause);
  }
}

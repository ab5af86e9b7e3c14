// Stand-in for the ephemeris library that SkyTableCalculator imports: a body's position could not
// be computed.
package c.a.a;

public class b_2 extends Exception {
  public b_2(Throwable cause) {
    super(cause);
  }
}

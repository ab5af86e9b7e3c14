/*
 * Wraps radian angles into [0, 2*PI) and finds a vector's angle in that same range from atan plus
 * quadrant corrections.
 */
package com.melrodex.planetusfree;

public class AngleMath {

  double normalizeAngle(double a) {
    // Removes whole turns: -PI/2 becomes -PI/2 + 2*PI = 3*PI/2.
    return a - (2 * Math.PI) * Math.floor(a / (2 * Math.PI));
  }

  // Angle of the vector (x, y) in [0, 2*PI)
  double computeAtan2(double x, double y) {
    double angle;
    if (x != 0.0f) {
      if (y != 0.0f)
        angle = Math.atan(y / x);
      else if (x < 0.0f)
        angle = Math.PI;
      else
        angle = 0.0f;
    }
    else if (y < 0.0f)
      angle = -Math.PI / 2;
    else
      angle = Math.PI / 2;
    if (angle < 0.0f)
      angle = Math.PI + angle;
    if (y < 0.0f)
      angle = Math.PI + angle;
    return angle;
  }
}

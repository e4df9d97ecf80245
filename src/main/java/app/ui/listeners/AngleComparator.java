/*
 * Orders points by atan2 angle around a center, ascending from -π to π; with center (0,0), the
 * point (1,0) at angle 0 sorts before (0,1) at π/2.
 */
package app.ui.listeners;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * Sorts points by their angle around a center point.
 */
public final class AngleComparator implements Comparator<PointF> {
  public final float cx;
  public final float cy;

  /**
   * Takes y before x.
   */
  public AngleComparator(float cy, float cx) {
    this.cx = cx;
    this.cy = cy;
  }

  @Override
  public final int compare(PointF a, PointF b) {
    double angleA = Math.atan2(a.y - cy, a.x - cx);
    double angleB = Math.atan2(b.y - cy, b.x - cx);
    return Double.compare(angleA, angleB);
  }
}

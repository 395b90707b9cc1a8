/*
 * Wraps another path calculator: the inner one builds the edge path, then PathAdjuster reworks
 * that path, and the inner calculator's result byte is returned.
 */
package app.graph;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class DelegatingPathCalculator implements PathCalculator {

   private PathCalculator inner;

   public DelegatingPathCalculator(PathCalculator inner) {
      this.inner = inner;
   }

   public PathCalculator getInner() {
      return inner;
   }


   public void setInner(PathCalculator inner) {
      this.inner = inner;
   }

   public byte computePath(
      EdgeRealizer descr,
      BendList helper,
      GeneralPath path,
      Point2D start,
      Point2D end) {
         // The inner calculator can be replaced or cleared through setInner at any time, so it is
         // checked on every call.
         if (inner != null) {
            byte result =
               inner.computePath(descr, helper, path, start, end);
            // Runs after the inner calculator so the adjustment sees the finished path; the result
            // byte is passed back unchanged.
            PathAdjuster.adjust(descr, path);
            return result;
         } else {
            throw new IllegalStateException("Inner PathCalculator is null.");
         }
   }
}

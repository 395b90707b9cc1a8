package app.graph;

import layout.geom.Point;

/**
 * Follows a guide line from the point where it started.
 */
class GuideLineTracker {
  private final Point origin;

  GuideLineTracker(Point origin) {
    // The point given is kept itself, not a copy.
    this.origin = origin;
  }

  Point getOrigin() {
    return origin;
  }
}

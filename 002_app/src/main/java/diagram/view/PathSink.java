package diagram.view;

import java.awt.geom.PathIterator;

/**
 * Takes the segments of a path.
 */
public interface PathSink {
  void append(PathIterator segments);
}

package app.graph;

import java.awt.Color;

/**
 * Gives the color to paint with.
 */
interface ColorSource {
  Color getColor();
}

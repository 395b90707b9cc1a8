package app.graph;

import diagram.util.ListCell;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class EdgePathPainter implements EdgeRenderer
{

	/**
	 * Paints the given path of the given <code>EdgeRealizer</code> using a copy of <code>graphics</code>.
	 * Delegates to the layer, decoration, selection, end decoration and bend painting methods.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param edgeLayout The layout of this edge.
	 * @param edgePath The path that represents the edge layout.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 * @param selected If set, the edge will be drawn as selected.
	 */
	public void paintEdge(final EdgeRealizer edge, final EdgeLayout edgeLayout,
							  final GeneralPath edgePath, final Graphics2D graphics, final boolean selected) {
		// The render context is only passed on to transformPath.
		final RenderContext renderTransform = RenderSupport.contextFor(edge, graphics);
		// All painting goes to a copy that is disposed in the finally block, so stroke and paint
		// changes never reach the caller's graphics.
		final Graphics2D gfx = (Graphics2D) graphics.create();
		try {
			// Paint order sets the stacking: the halo and the line first, then the decoration,
			// selection marks and end decorations, and bends last on top.
			final GeneralPath transformedPath = this.transformPath(edge,edgeLayout, edgePath,renderTransform, selected);
			this.paintLayers(edge, edgeLayout, transformedPath, gfx, selected);
			this.paintDecoration(edge, edgeLayout, transformedPath, gfx, selected);
			// Selection marks are painted unless the rendering hint is explicitly switched off.
			if (EdgePathPainter.isSelectionPainted(gfx, false)) {
				this.paintSelection(edge, gfx, selected);
			}
			this.paintEndDecorations(edge, edgeLayout, transformedPath, gfx, selected);
			this.paintBendLayer(edge, edgeLayout, transformedPath, gfx, selected);
		} finally {
			gfx.dispose();
		}
	}

	/**
	 * Returns the path to paint: a transformed copy if the edge asks for one, else the given path.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param edgeLayout The layout of this edge.
	 * @param edgePath The path that represents the edge layout.
	 * @param renderTransform The render context of the edge.
	 * @param selected If set, the edge will be drawn as selected.
	 */
	protected GeneralPath transformPath(final EdgeRealizer edge,final EdgeLayout edgeLayout,final GeneralPath edgePath,final RenderContext renderTransform, final boolean selected) {
		// Without a transformation, the caller's path instance is used for all later painting
		// steps.
		return edge.isPathTransformed() ?
			   			PathUtil.transform(edgePath) :
			   			edgePath;
	}

	/**
	 * Paints the halo layer and then the line layer together with the handles.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param edgeLayout The layout of this edge.
	 * @param edgePath The path that represents the edge layout.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 * @param selected If set, the edge will be drawn as selected.
	 */
	protected void paintLayers(final EdgeRealizer edge, final EdgeLayout edgeLayout,final GeneralPath edgePath, final Graphics2D graphics, final boolean selected) {		
		// The halo is drawn before the line so that the line covers its middle.
		if (applyHalo(edge, graphics, selected)) {
			this.drawPath(edge, graphics, edgePath,true);
		}
		if (applyPaint(edge, graphics, selected)) {
			this.drawPath(edge, graphics, edgePath,false);
			// Handles are painted only when the edge has a line paint.
			paintHandles(edge, edgeLayout, edgePath, graphics);
		}
	}

	/**
	 * Paints an edge decoration if required.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param edgeLayout The layout of this edge.
	 * @param edgePath The path that represents the edge layout.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 * @param selected If set, the edge will be drawn as selected.
	 */
	protected void paintDecoration(final EdgeRealizer edge, final EdgeLayout edgeLayout,final GeneralPath edgePath, final Graphics2D graphics, final boolean selected) {
		if (hasDecoration(edge, graphics, selected)) {
			// The selected flag is passed through as the selectionLayer argument.
			this.drawPath(edge, graphics, edgePath,selected);
		}
	}

	/**
	 * Allows subclasses to express whether they should be decorated
	 */
	protected boolean hasDecoration(final EdgeRealizer edge, final Graphics2D graphics, final boolean selected) {
		return false;
	}

	/**
	 * Returns the paint of the edge line.
	 */
	protected Paint getSelectedPaint(final EdgeRealizer edge, final boolean selected) {
		return edge.getLinePaint();
	}

	/**
	 * Returns the paint of the selection halo.
	 */
	protected Paint getDefaultPaint(final EdgeRealizer edge, final boolean selected) {
		return EdgeRealizer.getSelectionPaint();
	}

	/**
	 * Returns the stroke of the edge line.
	 */
	protected Stroke getLineStroke(final EdgeRealizer edge, final boolean selected) {
		return edge.getLineStroke();
	}

	/**
	 * Returns the selection stroke.
	 */
	protected Stroke getDefaultStroke(final EdgeRealizer edge, final boolean selected) {
		return EdgeRealizer.getSelectionStroke();
	}

	/**
	 * Returns the stroke used by {@link #drawSegments}.
	 */
	protected Stroke getPathStroke(final EdgeRealizer edge, final boolean selected) {
		// A single plain stroke for segment drawing, so the edge's own line style is not used
		// there.
		return LineStyles.PLAIN;
	}

	/**
	 * Sets up the graphics for the <i>halo</i> of a selected edge.
	 * If the line stroke is at least as wide as the selection stroke, the halo is drawn
	 * four units wider than the line; otherwise the selection stroke is used.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 * @param selected If set, the edge will be drawn as selected.
	 * @return Whether a halo should be drawn.
	 */
	protected boolean applyHalo(final EdgeRealizer edge, final Graphics2D graphics, final boolean selected) {
		final boolean buffer = Node.controlFlag;
		final Paint haloPaint = getDefaultPaint(edge, selected);
		if (haloPaint != null && selected) {
			// The line stroke is always requested for the selected state, whatever the selected
			// argument is.
			final Stroke selectionLineStroke = this.getLineStroke(edge, true);
			final Stroke haloStroke = this.getDefaultStroke(edge, selected);

			if (selectionLineStroke instanceof BasicStroke
					&& haloStroke instanceof BasicStroke) {
				// The width difference is truncated toward zero, so a line up to one unit thinner
				// than the selection stroke still counts as wide enough. Line 2.5 against
				// selection 3 gives 0, and the halo is drawn 6.5 wide.
				final int diff = (int)(((BasicStroke) selectionLineStroke).getLineWidth() - ((BasicStroke) haloStroke).getLineWidth());
				if (diff >= 0) {
					// draw halo
					graphics.setStroke(new BasicStroke(((BasicStroke) selectionLineStroke).getLineWidth() + 4.0f,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_BEVEL));
					if (!buffer) {
						graphics.setPaint(haloPaint);
						return true ;
					}
				}
				graphics.setStroke(haloStroke);
				if (buffer) {
					graphics.setStroke(haloStroke);
				}
			} else {
				graphics.setStroke(haloStroke);
			}
			graphics.setPaint(haloPaint);
			return true;
		}
		return false;
	}

	/**
	 * Sets up the graphics for the edge line; returns <code>false</code> if there is no line paint.
	 */
	protected boolean applyPaint(final EdgeRealizer edge, final Graphics2D graphics, final boolean selected) {
		// Returning false leaves graphics unchanged and makes paintLayers skip both the line and
		// the handles.
		final Paint selectedLinePaint = getSelectedPaint(edge, selected);
		if (selectedLinePaint != null) {
			final Stroke selectionLineStroke = this.getLineStroke(edge, selected);
			graphics.setStroke(selectionLineStroke);
			graphics.setPaint(selectedLinePaint);
			return true;
		}
		return false;
	}

	/**
	 * Draws the given path with the current settings of <code>graphics</code>.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 * @param edgePath The path that represents the edge layout.
	 * @param selectionLayer Indicates whether the halo or the line layer is drawn.
	 */
	protected void drawPath(final EdgeRealizer edge,
							final Graphics2D graphics,
							final GeneralPath edgePath,
							final boolean selectionLayer) {
		graphics.draw(edgePath);
	}

	/**
	 * Paints the selection marks of this edge.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 * @param selected If set, the edge will be drawn as selected.
	 */
	protected void paintSelection(final EdgeRealizer edge,final Graphics2D graphics, final boolean selected) {
		edge.paintSelectionMarks(graphics);
	}

	/**
	 * Paints the end decorations of this edge.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param edgeLayout The layout of this edge.
	 * @param edgePath The path that represents the edge layout.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 * @param selected If set, the edge will be drawn as selected.
	 */
	protected void paintEndDecorations(final EdgeRealizer edge, final EdgeLayout edgeLayout,final GeneralPath edgePath,final Graphics2D graphics, final boolean selected) {		
		edge.paintEndDecorations(graphics);
	}

	/**
	 * Paints the highlighted bends of this edge.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param edgeLayout The layout of this edge.
	 * @param edgePath The path that represents the edge layout.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 */
	protected void paintHighlights(final EdgeRealizer edge, final EdgeLayout edgeLayout,final GeneralPath edgePath,final Graphics2D graphics) {
		edge.paintHighlightedBends(graphics);
	}

	/**
	 * Paints the bend highlights of a selected edge and then the bends.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param selected If set, the edge will be drawn as selected.
	 */
	protected void paintBendLayer(final EdgeRealizer edge, final EdgeLayout edgeLayout, final GeneralPath edgePath, final Graphics2D graphics, final boolean selected) {
		if (selected) {
			paintHighlights(edge, edgeLayout, edgePath, graphics);
		}
		edge.paintBends(graphics);
	}

	/**
	 * Paints the handles of this edge.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param edgeLayout The layout of this edge.
	 * @param edgePath The path that represents the edge layout.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 */
	 protected void paintHandles(final EdgeRealizer edge, final EdgeLayout edgeLayout,final GeneralPath edgePath,final Graphics2D graphics) {
		edge.paintHandles(graphics);
	}

	
	/**
	 * Draws the edge with the path stroke, either line by line through the bends or as a whole path,
	 * and then the selection marks if the rendering hint asks for them.
	 *
	 * @param edge The <code>EdgeRealizer</code> of which the path should be painted.
	 * @param edgeLayout The layout of this edge.
	 * @param edgePath The path that represents the edge layout.
	 * @param graphics The <code>Graphics2D</code> to which this edge should be drawn.
	 * @param selected If set, the edge will be drawn as selected.
	 */
	public void drawSegments(final EdgeRealizer edge, final EdgeLayout edgeLayout,final GeneralPath edgePath, final Graphics2D graphics, final boolean selected) {
		final boolean buffer = Node.controlFlag;
		final Paint oldPaint = graphics.getPaint();
		final Stroke oldStroke = graphics.getStroke();
		if (selected) {
			final Paint haloPaint = getDefaultPaint(edge, selected);
			// Returning before any stroke change means there is nothing to restore.
			if (haloPaint == null) {
				return;
			}
			graphics.setPaint(haloPaint);
			if (buffer) {
				return;
			}
		} else {
			final Paint selectedLinePaint = getSelectedPaint(edge, selected);
			if (selectedLinePaint == null) {
				return;
			}
			graphics.setPaint(selectedLinePaint);
			if (buffer) {
				return;
			}
		}
		// The stroke and paint set from here on are restored before the selection marks are
		// painted.
		graphics.setStroke(getPathStroke(edge, selected));
		if (RenderHints.isLineMode(graphics)) {
			// iterate over bends and paint on a per segment basis
			final Node source = edge.getSourceNode();
			// Drawing starts at the source port, visits every bend in list order, and ends at the
			// target port. Coordinates are truncated to int for drawLine.
			double x = edge.getSourcePort().getX(source);
			double y = edge.getSourcePort().getY(source);
			boolean interrupted = false;
			// iterate through all bendpoints of this edge
			for (ListCell bends = edgeLayout.firstBend(); bends != null; bends = bends.next()) {
				final Bend bend= (Bend) bends.getValue();
				final double bendx = bend.getX();
				final double bendy = bend.getY();
				graphics.drawLine((int) x, (int) y, (int) bendx, (int) bendy);
				x = bendx;
				y = bendy;
				if (buffer) {
					interrupted = true;
					break;
				}
			}

			if (!interrupted) {
				final Node target = edge.getTargetNode();
				graphics.drawLine((int) x, (int) y, (int) edge.getTargetPort().getX(target), (int) edge.getTargetPort().getY(target));
			}
		} else {
			// draw the whole path, extended to the end points of ends that carry an arrow
			final boolean hasSourceArrow = edge.getSourceArrow() != Arrow.NONE;
			final boolean hasTargetArrow = edge.getTargetArrow() != Arrow.NONE;
			if (hasSourceArrow || hasTargetArrow) {
				// The winding rule is copied so that the extended path fills like the original.
				final GeneralPath extendedPath = new GeneralPath(edgePath.getWindingRule());
				if (hasSourceArrow) {
					final Point2D sp = edge.getSourcePoint();
					extendedPath.moveTo((float) sp.getX(), (float) sp.getY());
				}
				// When connect is true, the path's first moveTo becomes a lineTo, which joins the
				// path to the source point added above.
				extendedPath.append(edgePath, hasSourceArrow);
				if (hasTargetArrow) {
					final Point2D ep = edge.getTargetPoint();
					// The path is extended to the target point only when the target end carries an
					// arrow.
					extendedPath.lineTo((float) ep.getX(), (float) ep.getY());
				}
				graphics.draw(extendedPath);
				if (buffer) {
					graphics.draw(edgePath);
				}
			} else {
				graphics.draw(edgePath);
			}
		}
		graphics.setStroke(oldStroke);
		graphics.setPaint(oldPaint);
		// Unlike paintEdge, selection marks are painted here only when the hint is explicitly
		// switched on.
		if (EdgePathPainter.isSelectionPainted(graphics, true)) {
			this.paintSelection(edge, graphics, selected);

		}
	}

	/**
	* Tells whether the selection marks should be painted. For segment drawing this is only the case
	* if the hint is explicitly switched on, otherwise unless it is explicitly switched off.
	*
	*@param graphics the <code>Graphics2D</code> whose rendering hint is checked.
	*@param segmentDrawing whether the check is made for segment drawing.
	*/
	static boolean isSelectionPainted(final Graphics2D graphics, final boolean segmentDrawing) {
		// A missing hint is null: that gives false for segment drawing and true otherwise.
		final Object hint = graphics.getRenderingHint(RenderHints.KEY_SELECTION);
		if (segmentDrawing) {
			return RenderHints.VALUE_SELECTION_ON.equals(hint);
		} else {
			return !RenderHints.VALUE_SELECTION_OFF.equals(hint);
		}
	}
}

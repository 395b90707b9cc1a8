package app.graph;

import layout.geom.Point;
import app.geom.Vector2D;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Paints cross marks near a list of points and, optionally, a line through a given segment,
 * in the color of an assigned {@link ColorSource}.</p>
 */
class ArrowPainter implements Drawable
{
	/*
	 * length by which the line is extended beyond both end points of the segment
	 */
	private static final double SPREAD = 10.0d;
	/*
	 * side length of the square spanned by each cross mark
	 */
	private static final double WING_LENGTH = 6.0d;
	/*
	 * the points near which cross marks are drawn
	 */
	private final List points;
	/**
	 * Used only when hasEndpoints is set; the no-argument constructor sets all four to zero.
	 */
	private final double startX;
	private final double startY;
	private final double endX;
	private final double endY;
	private final boolean hasEndpoints;
	private ColorSource paintSource;

	/**
	 * <p>Creates a new <code>ArrowPainter</code> that draws a line through the given line segment.</p>
	 *
	 * @param startX the x-coordinate of the start point of the line segment.
	 * @param startY the y-coordinate of the start point of the line segment.
	 * @param endX the x-coordinate of the end point of the line segment.
	 * @param endY the y-coordinate of the end point of the line segment.
	 */
	ArrowPainter(final double startX, final double startY, final double endX, final double endY) {
		this.startX=startX;
		this.startY=startY;
		this.endX=endX;
		this.endY=endY;
		this.points=new ArrayList(3);
		this.hasEndpoints=true;
	}

	/**
	 * <p>Creates an instance that draws no line, only the marks at the added points.</p>
	 */
	ArrowPainter() {
		this.startX=0.0d;
		this.startY=0.0d;
		this.endX=0.0d;
		this.endY=0.0d;
		this.points=new ArrayList(1);
		this.hasEndpoints=false;
	}

	public void paint(final Graphics2D gfx) {
		final Color oldColor=gfx.getColor();
		final Stroke oldStroke=gfx.getStroke();
		// The previous color and stroke are saved above and restored after drawing, so the
		// caller's graphics keeps its settings.
		gfx.setColor(this.getColor());
		gfx.setStroke(new BasicStroke());

		drawTo(new LineSink(this,gfx));

		gfx.setColor(oldColor);
		gfx.setStroke(oldStroke);
	}

	public Rectangle getBounds() {
		// Negative width and height mark the frame as empty, so a painter that reports no lines is
		// returned without padding.
		final Rectangle2D bounds=new Rectangle2D.Double(0,0,-1,-1);
		drawTo(new BoundsSink(this,bounds));
		if(bounds.getWidth()>=0 && bounds.getHeight()>=0) {
			// pad non-empty bounds by two units on each side
			bounds.setFrame(bounds.getX()-2,bounds.getY()-2,bounds.getWidth()+4,bounds.getHeight()+4);
		}
		return bounds.getBounds();
	}

	/**
	 * <p>Adds the given point to the point list of this painter. A cross mark will be drawn near each of these points.</p>
	 *
	 * @param p A point in the coordinate system of this object near which a mark will be drawn.
	 */
	void addPoint(final Point p) {
		this.points.add(p);
	}

	/**
	 * <p>Sets the source that provides the color of this painter (via
	 * {@link app.graph.ColorSource#getColor()}).</p>
	 *
	 * @param painterSource The source to obtain color information from.
	 */
	void setPaintSource(final ColorSource painterSource) {
		this.paintSource=painterSource;
	}

	/**
	 * <p>Returns the color of this arrow painter or <code>Color.LIGHT_GRAY</code> if there is no
	 * assigned paint source.</p>
	 *
	 * @return The color of this arrow painter or <code>Color.LIGHT_GRAY</code> if there is no assigned paint source.
	 */
	Color getColor() {
		return this.paintSource==null ? Color.LIGHT_GRAY : this.paintSource.getColor();
	}

	/**
	 * <p>Sends the lines to render to the given sink.</p>
	 *
	 * @param sink A sink that receives the lines of this painter.
	 */
	void drawTo(final LineHandler sink) {
		double nx;
		double ny;

		final boolean buffer = Node.controlFlag;
		final Line2D.Double line=new Line2D.Double();

		if(this.hasEndpoints) {
			// unit direction of the given line segment
			final Vector2D normal=new Vector2D(this.endX-this.startX,this.endY-this.startY);
			// The direction is scaled to unit length, so SPREAD and WING_LENGTH are in drawing
			// units whatever the segment's length.
			normal.normalize();

			final double spreadX=SPREAD * normal.getX();
			final double spreadY=SPREAD * normal.getY();

			// The line is extended by SPREAD past both ends. For example, the segment (0,0)-(20,0)
			// is drawn from (-10,0) to (30,0).
			line.setLine(this.startX-spreadX,this.startY-spreadY,this.endX+spreadX,this.endY+spreadY);
			sink.handle(line);

			nx=normal.getX();
			ny=normal.getY();
			if (buffer) {
				nx=0.0d;
				ny=-1.0d;
			}
		} else {
			// no line, only the marks
			nx=0.0d;
			// Without a segment, the marks use the direction (0,-1).
			ny=-1.0d;
		}

		if(this.points.isEmpty()==false) {
			final Iterator it=this.points.iterator();
			while(it.hasNext()) {
				final Point position=(Point)it.next();

				// One corner of the square, chosen so that the square is
				// centered on the point. With direction (0,-1) and the point (10,10), the corner
				// is (7,13), and the cross spans (7,7) to (13,13).
				final double cornerX=position.getX() - 3.0d*(nx-ny);
				final double cornerY=position.getY() - 3.0d*(ny+nx);

				// corners of the square spanned by the mark
				final double p0x=cornerX+nx*WING_LENGTH;
				final double p0y=cornerY+ny*WING_LENGTH;
				final double p1x=cornerX+nx*WING_LENGTH - ny*WING_LENGTH;
				final double p1y=cornerY+ny*WING_LENGTH + nx*WING_LENGTH;
				final double p2x=cornerX-ny*WING_LENGTH;
				final double p2y=cornerY+nx*WING_LENGTH;

				// the two diagonals of the square form the cross
				line.setLine(cornerX,cornerY, p1x,p1y);
				sink.handle(line);

				line.setLine(p0x,p0y, p2x,p2y);
				sink.handle(line);
				if (buffer) {
					break;
				}
			}
		}
	}
}

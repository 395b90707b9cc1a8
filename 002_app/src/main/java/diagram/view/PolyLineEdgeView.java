/*
 * PolyLineEdgeView routes an edge through an ordered list of control points, from the source point
 * to the target point, as straight segments or as a curve. Vertex edits change that list and call
 * invalidate so the path is rebuilt. Hit testing, segment lookup and bounds all walk the same
 * list, segment by segment. computeRouteStyle chooses between self-loop, curved and polyline path
 * building, and may add a vertex to a self loop that has none. writeState and readState store the
 * curved flag behind a version byte.
 */
package diagram.view;

import v.geom.Box;
import diagram.util.ListCell;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PolyLineEdgeView extends EdgeView {

    /**
     * Chooses curved over polyline path building in computeRouteStyle, unless the edge is routed
     * as a self loop.
     */
    private boolean curved;

    public PolyLineEdgeView() {
        curved = false;
    }

    /**
     * Only a PolyLineEdgeView source passes on its curved flag; a copy of any other edge type
     * starts straight.
     */
    public PolyLineEdgeView(EdgeView edge) {
        super(edge);
        curved = edge instanceof PolyLineEdgeView ? ((PolyLineEdgeView)edge).getCurved() : false;
    }


    public EdgeView createCopy(EdgeView edge) {
        return new PolyLineEdgeView(edge);
    }

    /**
     * Invalidates only on an actual change, so setting the same value costs no path rebuild.
     */
    public void setCurved(boolean curved) {
        if (curved != this.curved) {
            this.curved = curved;
            invalidate();
        }
    }

    public boolean getCurved() {
        return curved;
    }


    public ControlPoint insertVertexAt(double x, double y, ControlPoint relative, int mode) {
        ControlPoint control = new ControlPoint(this, x, y);
        insertVertexRelative(control, relative, mode);
        return control;
    }


    /**
     * Mode 0 inserts the control point after relative, and any other mode inserts it before
     * relative. The last and first cells are used directly when relative sits at an end of the
     * list, so no findCell search is needed there.
     */
    public void insertVertexRelative(ControlPoint control, ControlPoint relative, int relativeMode) {
        if (relativeMode == 0) {
      
            if(points.size()> 0 && relative == points.last()){
                points.insertAfter(control, points.lastCell());
                invalidate();
                return;
            }        	
      
            points.insertAfter(control, points.findCell(relative));
            invalidate();
            return;

        }

         if(points.size()>0 && relative == points.first()){       
            points.insertBefore(control, points.firstCell());
        }else{
            points.insertBefore(control, points.findCell(relative));
        }
        invalidate();
    }
    
    
    public ControlPoint addVertexAtPoint(double x, double y) {
        // The segment index is 1-based, and 0 means no hit. For example, with points P0 and P1,
        // segment 2 runs from P0 to P1, so the new point goes before elementAt(1), which is P1.
        // Segment 3, the last segment to the target, is above size 2 and so falls back to
        // appendVertex.
        int segment = findSegmentIndex(x, y);
        if (segment <= 0 || segment >  points.size()) return appendVertex(x, y);
        return  insertVertexAt(x, y, (ControlPoint) points.elementAt(segment - 1), 1);
    }

    public ControlPoint removeVertex(ControlPoint point) {
        points.remove(point);
        invalidate();
        return point;
    }
    
    /**
     * Returns the first segment that passes within 5 units of (x,y). The check compares squared
     * distance with 25, and a distance of exactly 5 counts as a miss. A self loop with fewer than
     * two points is left to the base class.
     */
    public int findSegmentIndex(double x, double y) {
        if (getEdge().isSelfLoop() && pointCount() < 2) {
            return super.findSegmentIndex(x, y);
        }

        // The path is refreshed first, so that the source and target points read below match the
        // current geometry.
        if (isPathDirty()) {
            updatePath();
        }

        Point2D lp = getSourcePoint();
        double srcX = lp.getX(), srcY = lp.getY();
        int segment = 1;
        
        int comparison = -1;
        
        ListCell curr = points.firstCell();
        
        while (curr != null) {
            ControlPoint point = (ControlPoint) curr.getValue();
            double tmpX = point.getX(), tmpY = point.getY();
            double dist = Line2D.ptSegDistSq(srcX, srcY, tmpX, tmpY, x, y);
            comparison = dist < 25 ? -1 : (dist == 25 ? 0 : 1);
            if (comparison < 0)
               return segment;
            else {
                srcX = tmpX;
                srcY = tmpY;
                ++segment;
            }
            curr = curr.next();
        }
        // The last segment runs from the final control point, or from the source when there are
        // none, to the target.
        lp = getTargetPoint();
        double dist = Line2D.ptSegDistSq(srcX, srcY, lp.getX(), lp.getY(), x, y);
        comparison = dist < 25 ? -1 : (dist == 25 ? 0 : 1);
        if (comparison < 0)
            return segment;
        return 0;
    }

    /**
     * Fills re when it is given, or else allocates a new rectangle. The frame starts as a 1x1 box
     * at the target and grows to cover each control point and both port areas. It then grows to
     * cover each visible label that has text or an icon.
     */
    Rectangle2D.Float computeBounds(Rectangle2D.Float re) {
        if (getEdge().isSelfLoop()&& pointCount() < 2) {
            re = super.computeBounds(re);
            if (pointCount() == 1) {
                ControlPoint p = points.firstControlPoint();
                re.add(p.getX(), p.getY());
            }
            return re;
        }

        Point2D pt = getTargetPoint();
        if (re != null)
            re.setFrame(pt.getX(), pt.getY(), 1.0, 1.0);
        else
            re = new Rectangle2D.Float((float) pt.getX(), (float) pt.getY(), 1.0f, 1.0f);

        ListCell curr = points.firstCell();
        while (curr != null) {
            ControlPoint p = (ControlPoint) curr.getValue();
            re.add(p.getX(), p.getY());
            curr = curr.next();
        }
        getSourcePort().addBounds(re, getSourceNode());
        getTargetPort().addBounds(re, getTargetNode());


        double minX = re.getX();
        double maxX = minX + re.getWidth();
        double minY = re.getY();
        double maxY = minY + re.getHeight();

        for (int i = labelCount()-1; i >= 0; i--) {
            EdgeLabel label = getLabel(i);
            if (label.isVisible() && (label.getText().length() != 0 || label.getIcon()!=null) ) {
                Box r = label.getBox();
                minX = Math.min(r.x, minX);
                maxX = Math.max(r.x + r.width, maxX);

                minY = Math.min(r.y, minY);
                maxY = Math.max(r.y + r.height, maxY);

            }
        }
        re.setFrame(minX, minY, maxX - minX, maxY - minY);
        return re;
    }

    public boolean intersectsRect(Rectangle2D r, boolean checkLabels) {
        // Cached bounds serve only as a quick rejection, and only while the path is not dirty.
        if (!isPathDirty() && cachedBounds != null) {
            if (!cachedBounds.intersects(r))
                return false;
        }

        // Check control points
        ListCell curr;
        // Cheap point tests come first: control points, then the target and source ends, then the
        // label boxes. Only after these does the code test each segment against the rectangle.
        if  (points.size()>0) {
            curr = points.firstCell();
            while (curr != null) {
                ControlPoint p = (ControlPoint) curr.getValue();
                if (r.contains(p.getX(), p.getY()))
                    return true;
                curr = curr.next();
            }
        }

        Point2D end = getTargetPoint();
        if (r.contains(end))
            return true;

        Point2D start = getSourcePoint();
        if (r.contains(start))
            return true;

        if (checkLabels) {
            for (int i = labelCount()-1; i >= 0; i--) {
                EdgeLabel label = getLabel(i);
                if (label.isVisible() && (label.getText().length() != 0 || label.getIcon()!=null)) {
                    Box r2 = label.getBox();
                    if (r.intersects(r2.x, r2.y, r2.width, r2.height))
                        return true;
                }
            }
        }
        // Walks the segments from source through each control point; the final segment to the
        // target is tested on return.
        double srcX = start.getX(), srcY = start.getY();

        boolean hit;
        if (points.size()>0) {
            curr = points.firstCell();
            while (curr != null) {
                ControlPoint point = (ControlPoint) curr.getValue();
                hit = r.intersectsLine(srcX, srcY, point.getX(), point.getY());
                if (hit)
                    return true;
                srcX = point.getX();
                srcY = point.getY();
                curr = curr.next();
            }
        }

        return r.intersectsLine(srcX, srcY, end.getX(), end.getY());
    }
       
    /**
     * A self loop with no control points gets one placed 10 units above the source node's height,
     * measured from the source port. This mutates the point list during path computation, so later
     * calls see pointCount 1 and still route the edge as a loop.
     */
    protected byte computeRouteStyle(Point2D start, Point2D end){  
        boolean cyclic = false;
        if (getEdge().isSelfLoop()) {
            if (pointCount() == 0) {
                // a self loop without control points gets one above its source node
                NodeView src = getSourceNode();
                Point2D.Double q = new Point2D.Double(getSourcePort().getX(src),
                        getSourcePort().getY(src) - 10.0 - src.getHeight());
                appendVertex(q.x, q.y);
                cyclic = true;
            } else if (pointCount() == 1)
                cyclic = true;
        }   
            
        if(cyclic)
            return EdgePaths.computeSelfLoop(this,path, start, end);
        else
            if(curved) return EdgePaths.computeCurved(this,path, start, end);
            else return EdgePaths.computePolyline(this,path, start, end);            
    }

    public void copyPathTo(PathSink arg) {
        arg.append(getShape().getPathIterator(null));
    }

    /**
     * Format version 1 writes the base state followed by the curved flag. readState also accepts
     * version 0, which has no flag and yields a straight edge, and rejects any other version.
     */
    public void writeState(ObjectOutputStream s) throws IOException {
        s.writeByte(1);
        super.writeState(s);
        s.writeBoolean(curved);
        
    }

    public void readState(ObjectInputStream s) throws IOException,
            ClassNotFoundException {
    	switch (s.readByte()) {
    	case 0:
    		super.readState(s);
    		curved = false;
    		return;
    	case 1:
    		super.readState(s);
    		curved = s.readBoolean();
    		return;
    	default:
    		throw new diagram.io.UnsupportedVersionException();
    	}
    }

}

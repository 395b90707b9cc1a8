package diagram.view;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Storage and application of edge styles.
 */
public final class EdgeStyleRegistry
{

    /**
     * The default style sets only a bend handler and a path calculator. It is never put into the
     * styles map, so it does not appear in the style names or in component lookups.
     */
    private final EdgeStyle defaultStyle = new EdgeStyle("DEFAULT");
    
    Map styles;
    Set styleNames;

    /**
     * Initialize the default style and the empty style table
     */
    private EdgeStyleRegistry() {
        defaultStyle.bendHandler =  new DefaultBendHandler();
        defaultStyle.pathCalculator = new DefaultPathCalculator();

        styles = new HashMap();
        // This is a live read-only view of the keys, so later register and remove calls show up in
        // it.
        styleNames = Collections.unmodifiableSet(styles.keySet());
    }
    
    /**
     * Creates a map holding the default style component prototypes.
     * @return the map of style component prototypes
     */
    public Map createStyleMap(){
        HashMap m = new HashMap();
        m.put(BendHandler.class, new DefaultBendHandler()); 
        m.put(PathCalculator.class, new DefaultPathCalculator());   
        return m;
    }
    
    /**
     * Register a style with the given name basing on the specified prototype
     * objects.
     *
     * @param name  the name assigned to the new style
     * @param comps the prototype components to use.
     * @throws IllegalArgumentException if the PathCalculator or BendHandler prototype is missing
     */
    public void registerStyle(String name, Map comps) {
        // Components are looked up by their interface class. A missing key leaves that component
        // null.
        EdgeStyle style = new EdgeStyle(name);
        
        
        style.painter = (EdgePainter) comps.get(EdgePainter.class);
        style.containsTest = (ContainsTest) comps.get(ContainsTest.class);
        style.intersectionTest = (IntersectionTest) comps.get(IntersectionTest.class);
        style.boundsCalculator = (BoundsCalculator) comps.get(BoundsCalculator.class);
        style.bendCreator = (BendCreator) comps.get(BendCreator.class);
        style.pathCalculator = (PathCalculator) comps.get(PathCalculator.class);
        style.arrowPainter = (ArrowPainter) comps.get(ArrowPainter.class);
        style.labelPlacer = (LabelPlacer) comps.get(LabelPlacer.class);
        style.selectionPainter = (SelectionPainter) comps.get(SelectionPainter.class);
        style.hotSpotHandler = (HotSpotHandler) comps.get(HotSpotHandler.class);
        style.bendHandler = (BendHandler) comps.get(BendHandler.class);
        style.portHandler = (PortHandler) comps.get(PortHandler.class);
        style.highlightPainter = (HighlightPainter) comps.get(HighlightPainter.class);
        style.initializer = (EdgeInitializer) comps.get(EdgeInitializer.class);
        style.userDataHandler = (UserDataHandler) comps.get(UserDataHandler.class);
        style.clipHandler  = (ClipHandler) comps.get(ClipHandler.class);
        
        // The check runs before the put, so a rejected style is never stored. A name that is
        // already registered is replaced.
        if (style.pathCalculator == null)
            throw new IllegalArgumentException("Need PathCalculator instance!");
        if (style.bendHandler == null)
            throw new IllegalArgumentException("Need BendHandler instance!");
        styles.put(name, style);
    }

    /**
     * Returns the component of the specified style.

     * @param styleName the style to look up the component in
     * @param componentType the interface of the component. Valid values are:
     * <pre>EdgePainter.class
     * ContainsTest.class
     * IntersectionTest.class
     * BoundsCalculator.class
     * BendCreator.class
     * PathCalculator.class
     * ArrowPainter.class
     * LabelPlacer.class
     * SelectionPainter.class
     * HotSpotHandler.class
     * BendHandler.class
     * PortHandler.class
     * HighlightPainter.class
     * EdgeInitializer.class
     * UserDataHandler.class
     * ClipHandler.class
     * </pre>
     * @return the appropriate component of the style, or null if the style or
     * component are not known.
     */
    public Object getStyleComponent(String styleName, Class componentType) {
        EdgeStyle style = (EdgeStyle) styles.get(styleName);

        if (style == null)
            return null;

        // Matching is by exact class identity, so an implementation class or subinterface given as
        // the key returns null.
        if (componentType == EdgePainter.class)
            return style.painter;
        else if (componentType == ContainsTest.class)
            return style.containsTest;
        else if (componentType == IntersectionTest.class)
            return style.intersectionTest;
        else if (componentType == BoundsCalculator.class)
            return style.boundsCalculator;
        else if (componentType == BendCreator.class)
            return style.bendCreator;
        else if (componentType == PathCalculator.class)
            return style.pathCalculator;
        else if (componentType == ArrowPainter.class)
            return style.arrowPainter;
        else if (componentType == LabelPlacer.class)
            return style.labelPlacer;
        else if (componentType == SelectionPainter.class)
            return style.selectionPainter;
        else if (componentType == HotSpotHandler.class)
            return style.hotSpotHandler;
        else if (componentType == BendHandler.class)
            return style.bendHandler;
        else if (componentType == PortHandler.class)
            return style.portHandler;
        else if (componentType == HighlightPainter.class)
            return style.highlightPainter;
        else if (componentType == EdgeInitializer.class)
            return style.initializer;
        else if (componentType == UserDataHandler.class)
            return style.userDataHandler;        
        else if (componentType == ClipHandler.class)
            return style.clipHandler;

        return null;
    }
    
    /**
     * Returns the default style.
     * @return the default style
     */
    EdgeStyle getDefaultStyle(){
        return defaultStyle;
    }

    /**
     * Apply the specified style stored in this object to the given edge.
     * @param edge the edge to use the style
     * @param ssid the id of the style to use
     * @throws IllegalArgumentException if no style with that id is registered
     */
    public void applyStyle(StyledEdgeView edge, String ssid) {

        EdgeStyle newStyle = (EdgeStyle) styles.get(ssid);

        if(newStyle == null)
            throw new IllegalArgumentException();

        // Applying the style an edge already has does nothing: the initializer does not run and
        // the edge is not invalidated.
        if (StyledEdgeView.getStyle(edge) != newStyle) {
            StyledEdgeView.setStyle(edge, newStyle);
            // The initializer runs after the new style is set, so it sees that style.
            if (StyledEdgeView.getStyle(edge).initializer != null)
                StyledEdgeView.getStyle(edge).initializer.initialize(edge);
        } else
           return;

        edge.invalidate();
    }

    public Set getStyleNames() {
        return styleNames;
    }

    public void removeStyle(String name) {
        // An unknown name is ignored.
        styles.remove(name);
    }
}

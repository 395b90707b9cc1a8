/*
 * Sizes text labels by measuring each one and storing its size. Some placements first replace the
 * measured height or width with those of the label's node realizer. Items that are not TextLabels
 * are left unchanged.
 */
package app.graph;

import java.awt.font.FontRenderContext;

final class LabelLayoutHandler implements LabelLayout 
{

    
    public void layout(final LabelItem item, final FontRenderContext frc)
    {
        if (item instanceof TextLabel)
        {
            TextLabel label = (TextLabel)item;
            label.updated = false;
            TextMetrics.measurer.measure(item, frc, label.placement);
            // These start as the label's stored size after measuring and are overwritten below
            // only when a realizer exists.
            double width = label.width;
            double height = label.height;
            // some placements take over the height and/or width of the node
            switch(label.placement)
            {
                // Placement 1 takes the node's height, 2 its width and 3 both; any other placement
                // keeps the measured size, as does a label without a realizer.
                case 1:
                    NodeRealizer renderer = label.getRealizer();
                    if (renderer != null) 
                    {
                        height = renderer.getHeight();
                    }
                    break;
                case 2:
                    renderer = label.getRealizer();
                    if (renderer != null) 
                    {
                        width = renderer.getWidth();
                    }
                    break;
                case 3:
                    renderer = label.getRealizer();
                    if (renderer != null) 
                    {
                        height = renderer.getHeight();
                        width = renderer.getWidth();
                    }
                    break;
            }
            label.setSize(height, width);
        }
    }

    public boolean contains(final LabelItem item, double x, double y)
    {
        return item.getShape().contains(x, y, true);
    }
    
}

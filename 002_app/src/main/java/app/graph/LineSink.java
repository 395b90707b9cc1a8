/*
 * Draws each line handed to accept onto the Graphics2D given at construction, using whatever
 * stroke and colour that context holds at the time.
 */
package app.graph;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

class LineSink implements LineConsumer
{
    private final ArrowPainter painter;
    private final Graphics2D graphics;
    
    LineSink(ArrowPainter painter, Graphics2D graphics)
    {
        this.painter = painter;
        this.graphics = graphics;
    }

    
    public void accept(Line2D line)
    {
        graphics.draw(line);
    }
}

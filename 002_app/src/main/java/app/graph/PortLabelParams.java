package app.graph;

/**
 * Parameter of a port label: the associated node object and a position.
 */
final class PortLabelParams 
{
    /**
     * Null when no node object was resolved; position uses the codes 0 to 4 named by
     * PortLabelSerializer.
     */
    final Object value;
    final byte position;
    
    PortLabelParams(final Object value, final byte position) 
    {
        this.value = value;
        this.position = position;
    }

}

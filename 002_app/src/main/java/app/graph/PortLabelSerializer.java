/*
 * Converts port label models and their parameters to and from XML elements in one fixed namespace.
 * read examines the context's current node and adds either a PortLabelModel or a PortLabelParams
 * to the context, ignoring other elements. write turns a model or a recognised parameter value
 * into the matching element and marks the event handled. Node references go through instances
 * obtained from the type registry or the write context; their classes are loaded once and cached
 * in static fields of PortLabelModel. Positions are stored as direction names or plain numbers.
 */
package app.graph;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import app.reflect.HierarchyNode;
import v.l.v.g.XmlWriter;
import v.l.v.t.ReadContext;
import v.l.v.t.TypeRegistry;
import v.l.v.t.XmlReadException;
import v.l.v.t.XmlReader;

/**
 * Reads and writes port label models and their parameters.
 * <pre>
 * &lt;PortLabelModel offset="" localCandidatesEnabled="" /&gt;
 * &lt;PortLabelModelParameter [id=""] position="" /&gt;
 * </pre>
 */
public final class PortLabelSerializer implements XmlWriter, XmlReader
{

    private static final String PORT_LABEL_MODEL_TAG = "PortLabelModel";
    private static final String PORT_LABEL_PARAMETER_TAG = "PortLabelModelParameter";

    public void read(ReadContext context) throws XmlReadException
    {
        Node node = context.getNode();
        // Non-element nodes and elements in any other namespace are skipped without adding
        // anything to the context.
        if (node.getNodeType() != Node.ELEMENT_NODE
            || !"http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI()))
        {
            return;
        }

        String tag = node.getLocalName();
        if (PORT_LABEL_MODEL_TAG.equals(tag))
        {
            // These defaults apply when an attribute is absent: offset 0 and local candidates
            // enabled.
            double offset = 0.0;
            boolean localCandidatesEnabled = true;
            NamedNodeMap attributes = node.getAttributes();

            Node attr = attributes.getNamedItem("offset");
            if (attr != null)
            {
                // A malformed offset makes Double.parseDouble throw NumberFormatException, which
                // is not caught here.
                offset = Double.parseDouble(attr.getNodeValue());
            }

            attr = attributes.getNamedItem("localCandidatesEnabled");
            if (attr != null)
            {
                // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
                // disables local candidates.
                localCandidatesEnabled = Boolean.valueOf(attr.getNodeValue());
            }

            context.add(new PortLabelModel(offset, localCandidatesEnabled));
        }
        else if (PORT_LABEL_PARAMETER_TAG.equals(tag))
        {
            // nodeId stays null unless the id attribute resolves to a NodeObject that has a
            // realizer; the stored value is then that realizer's id for the node, not the raw
            // attribute text.
            Object nodeId = null;
            byte position = 0;

            NamedNodeMap attributes = node.getAttributes();
            Node attr = attributes.getNamedItem("id");
            if (attr != null)
            {
                TypeRegistry registry = context.getTypeRegistry();
                v.l.v.t.w props = (v.l.v.t.w)registry.getInstance(PortLabelModel.readerClass == null ? (PortLabelModel.readerClass = PortLabelModel.loadClass("v.l.v.t.w")) : PortLabelModel.readerClass);
                v.l.v.t.k f = (v.l.v.t.k)registry.getInstance(PortLabelModel.factoryClass == null ? (PortLabelModel.factoryClass = PortLabelModel.loadClass("v.l.v.t.k")) : PortLabelModel.factoryClass);
                Object nodeObject = f.create(registry, (String)props.get("y.io.graphml.input.CreationPropertyKeys.NODE_ID"), attr.getNodeValue());
                if (nodeObject instanceof NodeObject)
                {
                    NodeObject no = (NodeObject)nodeObject;
                    NodeRealizer nr = no.getRealizer();
                    if (nr != null)
                    {
                        nodeId = nr.getId(no);
                    }
                }
            }

            Node positionAttr = attributes.getNamedItem("position");
            if (positionAttr != null)
            {
                position = parsePosition(positionAttr.getNodeValue());
            }

            context.add(new PortLabelParams(nodeId, position));
        }

    }

    public void write(v.l.v.g.WriteEvent event) throws v.l.v.g.XmlWriteException
    {
        Object value = event.getValue();
        if (value instanceof PortLabelModel)
        {
            PortLabelModel model = (PortLabelModel)value;
            v.l.v.g.ElementWriter writer = event.getWriter();
            writer.startElement(PORT_LABEL_MODEL_TAG, "http://www.yworks.com/xml/graphml");
            writer.writeAttribute("offset", model.getOffset());
            writer.writeAttribute("localCandidatesEnabled", model.isLocalCandidatesEnabled());
            writer.endElement();
            event.setHandled(true);
        }
        else if (PortLabelModel.isPortLabelModel(value))
        {
            // Such a value is first converted to its PortLabelParams so that its position and node
            // reference can be written.
            PortLabelParams params = PortLabelModel.getParameter(value);
            v.l.v.g.ElementWriter writer = event.getWriter();
            writer.startElement(PORT_LABEL_PARAMETER_TAG, "http://www.yworks.com/xml/graphml");
            // The id attribute is written only when writeNodeId can resolve the target node;
            // position is always written.
            writeNodeId(params, writer, event.getContext());
            writer.writeAttribute("position", formatPosition(params.position));
            writer.endElement();
            event.setHandled(true);
        }
    }

    private void writeNodeId(PortLabelParams params, v.l.v.g.ElementWriter writer, v.l.v.g.WriteContext context)
    {
        // An id needs a NodeRealizer in the context's current-realizer property and a node object
        // found from it and the parameters; otherwise nothing is written and the element carries
        // only a position.
        Object current = context.getProperty("y.io.graphml.output.SerializationProperties.CURRENT_NODE_REALIZER");
        if (current instanceof NodeRealizer)
        {
            HierarchyNode n = (HierarchyNode)context.getNode();
            NodeObject target = PortLabelModel.getNodeObject(((NodeRealizer)current), params);
            if (target != null)
            {
                v.l.v.g.s serializer = (v.l.v.g.s)context.getInstance(
                        PortLabelModel.serializerClass == null ?
                                (PortLabelModel.serializerClass = PortLabelModel.loadClass("v.l.v.g.s")) :
                                PortLabelModel.serializerClass);
                writer.writeAttribute("id", serializer.serialize(target, n, context));
            }
        }
    }

    private byte parsePosition(String s)
    {
        // Matching ignores case, so "North" gives 0. The names map north to 0, south to 1, east to
        // 2, west to 3 and center to 4, and other text is parsed as a number, so "7" gives 7.
        s = s.toLowerCase();
        try
        {
            if ("north".equals(s))
            {
                return 0;
            }
            if ("south".equals(s))
            {
                return 1;
            }
            if ("east".equals(s))
            {
                return 2;
            }
            if ("west".equals(s))
            {
                return 3;
            }
            if ("center".equals(s))
            {
                return 4;
            }
        }
        catch (NumberFormatException ex)
        {
            throw ex;
        }
        try
        {
            return Byte.parseByte(s);
        }
        catch (NumberFormatException ex)
        {
            // Text that is neither a name nor a byte, such as "top" or "300", falls back to
            // position 0.
            return 0;
        }
    }

    /**
     * Inverse of parsePosition: 0 to 4 become names and any other value is written as its number,
     * for example 7 as "7" or -1 as "-1", which parsePosition reads back unchanged.
     */
    private String formatPosition(byte position)
    {
        try
        {
            switch (position)
            {
                case 0:
                    return "north";
                case 1:
                    return "south";
                case 2:
                    return "east";
                case 3:
                    return "west";
                case 4:
                    return "center";
            }
        }
        catch (NumberFormatException ex)
        {
            throw ex;
        }
        return Byte.toString(position);
    }

}

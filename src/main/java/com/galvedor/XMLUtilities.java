package com.galvedor;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loading, creating and saving XML documents.
 */
public class XMLUtilities
{
    /**
     * The returned document has the indentation whitespace between elements removed, so
     * saveXMLDocument can write it again without it growing.
     */
    public static Document loadXMLDocument(File file) throws IOException, SAXException
    {
        Document doc = newBuilder().parse(file);
        removeIndentation(doc.getDocumentElement());
        return doc;
    }

    public static Document createDocument() throws IOException
    {
        return newBuilder().newDocument();
    }

    /**
     * Writes the document indented, in UTF-8.
     */
    public static void saveXMLDocument(Document doc, File file) throws TransformerException
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // This xml.apache.org property sets the indent width to 4 spaces; INDENT alone leaves the
        // width to the transformer.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }

    private static DocumentBuilder newBuilder() throws IOException
    {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException x) {
            // Wrapped in IOException so that callers only have to handle I/O failures.
            throw new IOException("No XML parser available", x);
        }
    }

    /**
     * Removes the white space between elements that the last save indented with, since the indenting
     * transformer would add its own around it on every save. The blank text of an element holding
     * nothing else stays.
     */
    private static void removeIndentation(Node node)
    {
        // next is read before the body because removeChild detaches child, and a detached node has
        // no next sibling.
        for (Node child = node.getFirstChild(), next; child != null; child = next) {
            next = child.getNextSibling();

            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()
                    && (next != null || child.getPreviousSibling() != null)) {
                node.removeChild(child);
            } else {
                // The recursion reaches every depth. Text nodes that stay have no children, so the
                // call returns at once for them.
                removeIndentation(child);
            }
        }
    }
}

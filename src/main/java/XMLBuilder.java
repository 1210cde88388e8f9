/**
 * Builder receiving elements and attributes of XML document from XMLParser
 */
public class XMLBuilder { 
    /**
     * Called for each start tag of child element
     * @param tag element name
     * @return builder of child element
     */
    public XMLBuilder addElement(String tag) { 
        throw new XMLException("Unexpected element <" + tag + ">");
    }

    /**
     * Called for each attribute of element
     * @param name attribute name
     * @param value attribute value
     */
    public void addAttribute(String name, String value) { 
    }
}

/**
 * Builder filling index entry from attributes of &lt;index&gt; element
 */
public class IndexBuilder extends XMLBuilder { 
    Index index;

    IndexBuilder(Index index) { 
        this.index = index;
    }

    /**
     * Unknown attributes are ignored; x and y must be decimal integers, or Integer.parseInt throws
     * out of the parser.
     */
    public void addAttribute(String name, String value) { 
        if ("name".equals(name)) { 
            index.name = value;
        } else if ("x".equals(name)) { 
            index.x = Integer.parseInt(value);
        } else if ("y".equals(name)) { 
            index.y = Integer.parseInt(value);
        }
    }
}

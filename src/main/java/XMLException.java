/**
 * Error in XML document
 */
public class XMLException extends RuntimeException { 
    XMLException(String msg) { 
        super(msg);
    }
}

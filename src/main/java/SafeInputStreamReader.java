/*
 * Adds nothing to InputStreamReader; construction throws UnsupportedEncodingException for an
 * encoding the platform lacks.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Reader of document in specified encoding
 */
public class SafeInputStreamReader extends InputStreamReader { 
    SafeInputStreamReader(InputStream in, String encoding) throws UnsupportedEncodingException { 
        super(in, encoding);
    }
}

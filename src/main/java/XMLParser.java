/*
 * Parses XML by recursive descent, keeping one character of lookahead in ch and reporting each
 * element to a builder. The enclosing element's builder creates the child's builder through
 * addElement, and the child builder receives the element's attributes and content. parse reads the
 * first character and treats the whole document as the content of a nameless element, so parsing
 * ends at end of input. Syntax errors and read errors surface as XMLException.
 */
import java.io.IOException;
import java.io.Reader;

/**
 * Simple XML parser passing elements and attributes to XMLBuilder.
 * XML declaration, comments and text are skipped.
 */
public class XMLParser { 
    Reader reader;

    /**
     * Current character, -1 at the end of document
     */
    int    ch;

    XMLParser(Reader reader) { 
        this.reader = reader;
    }

    /**
     * Parse document
     * @param builder builder receiving the root element
     */
    public void parse(XMLBuilder builder) { 
        try { 
            // Every method reads the current character from ch, so one must be read before parsing
            // starts.
            next();
            parseContent(builder, null);
        } catch (IOException x) { 
            throw new XMLException(x.toString());
        }
    }

    private int next() throws IOException { 
        return ch = reader.read();
    }

    private void skipSpaces() throws IOException { 
        while (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') { 
            next();
        }
    }

    private void expect(char c) throws IOException { 
        if (ch != c) { 
            throw new XMLException("'" + c + "' expected");
        }
        next();
    }

    /**
     * Skip characters up to and including the end string
     */
    private void skip(String end) throws IOException { 
        // Keeps a window of the last end.length() characters: skip("?>") over "xml?>" stops after
        // '>', with the window "?>". Reaching end of input first is an error.
        StringBuffer last = new StringBuffer();
        while (!end.equals(last.toString())) { 
            if (ch < 0) { 
                throw new XMLException("'" + end + "' expected");
            }
            last.append((char)ch);
            if (last.length() > end.length()) { 
                last.deleteCharAt(0);
            }
            next();
        }
    }

    private String parseName() throws IOException { 
        StringBuffer name = new StringBuffer();
        // A name ends at a space, a control character, end of input (-1), any of / > = < or a
        // quote.
        while (ch > ' ' && "/>=<\"'".indexOf(ch) < 0) { 
            name.append((char)ch);
            next();
        }
        if (name.length() == 0) { 
            throw new XMLException("Name expected");
        }
        return name.toString();
    }

    private String parseValue() throws IOException { 
        int quote = ch;
        if (quote != '"' && quote != '\'') { 
            throw new XMLException("Attribute value expected");
        }
        StringBuffer value = new StringBuffer();
        // Either quote may delimit the value and only the same one ends it; '<' or end of input
        // inside is an error.
        while (next() != quote) { 
            if (ch < 0 || ch == '<') { 
                throw new XMLException("Unterminated attribute value");
            }
            if (ch == '&') { 
                StringBuffer entity = new StringBuffer();
                // The entity name runs up to ';' and must be in ENTITIES, so numeric references
                // such as &#65; are rejected.
                while (next() != ';') { 
                    if (ch < 0) { 
                        throw new XMLException("';' expected");
                    }
                    entity.append((char)ch);
                }
                int i = 0;
                while (i < ENTITIES.length && !ENTITIES[i].equals(entity.toString())) { 
                    i += 1;
                }
                if (i == ENTITIES.length) { 
                    throw new XMLException("Unknown entity &" + entity + ';');
                }
                // ENTITY_CHARS follows ENTITIES order: "amp" at position 2 gives '&'.
                value.append(ENTITY_CHARS.charAt(i));
            } else { 
                value.append((char)ch);
            }
        }
        next();
        return value.toString();
    }

    /**
     * Predefined entities and the characters they stand for
     */
    static final String[] ENTITIES = { "lt", "gt", "amp", "quot", "apos" };
    static final String   ENTITY_CHARS = "<>&\"'";

    /**
     * Parse element content up to its end tag
     * @param builder builder of this element
     * @param tag element name, null for the document itself
     */
    private void parseContent(XMLBuilder builder, String tag) throws IOException { 
        // End of input is normal only for the document itself; inside an element it reaches the
        // error below.
        while (ch >= 0) { 
            if (ch != '<') { // text is skipped
                next();
            } else if (next() == '?') { 
                skip("?>");
            } else if (ch == '!') { 
                // "<!-" starts a comment, skipped to "-->"; any other "<!" declaration is skipped
                // to the first '>'.
                skip(next() == '-' ? "-->" : ">");
            } else if (ch == '/') { 
                next();
                // At document level tag is null, so any end tag there is unexpected.
                if (!parseName().equals(tag)) { 
                    throw new XMLException("Unexpected end tag");
                }
                skipSpaces();
                expect('>');
                return;
            } else { 
                String name = parseName();
                // The child builder exists before attributes are read, so it receives them.
                // XMLBuilder's default addElement throws, so only builders that override it accept
                // children.
                XMLBuilder child = builder.addElement(name);
                while (true) { 
                    skipSpaces();
                    // "/>" closes an empty element without calling parseContent.
                    if (ch == '/') { 
                        next();
                        expect('>');
                        break;
                    } else if (ch == '>') { 
                        next();
                        parseContent(child, name);
                        break;
                    }
                    String attr = parseName();
                    skipSpaces();
                    expect('=');
                    skipSpaces();
                    child.addAttribute(attr, parseValue());
                }
            }
        }
        if (tag != null) { 
            throw new XMLException("</" + tag + "> expected");
        }
    }
}

/*
 * Checks the index.xml parser by logging its builder callbacks as one event string, and checks the
 * Windows-1251 reader's byte-to-character mapping.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import org.junit.Test;

/** The rules of the index.xml parser and of the Windows-1251 reader. */
public class XMLParserTest {
    /**
     * Logs each element as "<tag" and each attribute as " name=value", in callback order; text and
     * end tags leave no trace.
     */
    static String parse(String xml) {
        StringBuilder events = new StringBuilder();
        new XMLParser(new StringReader(xml)).parse(new XMLBuilder() {
            public XMLBuilder addElement(String tag) {
                events.append("<" + tag);
                return this;
            }
            public void addAttribute(String name, String value) {
                events.append(" " + name + "=" + value);
            }
        });
        return events.toString();
    }

    @Test
    public void skipsDeclarationCommentsAndTextAndDecodesEntities() {
        // Self-closed and open-close index elements both log "<index"; whitespace around "=" and
        // either quote kind are accepted.
        assertEquals("<city name=<&\"'><index x=1 y=2<index",
                parse("<?xml version='1.0'?><!-- <a> --><city name=\"&lt;&amp;&quot;&apos;&gt;\">\n"
                        + " text <index x='1' y = \"2\"/><index></index></city>"));
    }

    @Test
    public void malformedDocumentsThrow() {
        // Unclosed element, mismatched end tag, unquoted value, undefined entity and unterminated
        // comment each must throw.
        for (String xml : new String[] {"<city>", "<city></map>", "<city name=x/>", "<a b='&nbsp;'/>", "<!-- x"}) {
            assertThrows(XMLException.class, () -> parse(xml));
        }
    }

    @Test
    public void windows1251ReaderDecodesCyrillic() throws Exception {
        char[] text = new char[8];
        // Five bytes give five chars: 0xC0 and 0xFF are the ends of the Cyrillic capital-small
        // block, 0xA8/0xB8 are Ё/ё.
        int len = new CyrillicWinReader(new ByteArrayInputStream(new byte[] {(byte) 0xC0, (byte) 0xFF, (byte) 0xA8, (byte) 0xB8, 'A'}))
                .read(text, 0, 8);
        assertEquals("АяЁёA", new String(text, 0, len));
    }
}

/*
 * Decodes a Windows-1251 byte stream one byte per character, mapping the Cyrillic letters to
 * Unicode and returning other bytes unchanged.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader of document in Windows-1251 (Cyrillic) encoding
 */
public class CyrillicWinReader extends Reader { 
    InputStream in;

    CyrillicWinReader(InputStream in) { 
        this.in = in;
    }

    public int read() throws IOException { 
        int ch = in.read();
        // Bytes 0xC0 to 0xFF are the contiguous Cyrillic alphabet, so an offset maps them to
        // U+0410..U+044F.
        if (ch >= 0xC0) { 
            return ch - 0xC0 + 0x410;
        } else if (ch == 0xA8) { 
            return 0x401;
        } else if (ch == 0xB8) { 
            return 0x451;
        }
        return ch;
    }

    public int read(char[] buf, int off, int len) throws IOException { 
        for (int i = 0; i < len; i++) { 
            int ch = read();
            if (ch < 0) { 
                // End of stream gives -1 only if nothing was read, otherwise the count read so
                // far.
                return i == 0 ? -1 : i;
            }
            buf[off + i] = (char)ch;
        }
        return len;
    }

    public void close() throws IOException { 
        in.close();
    }
}

/**
 * User settings kept in persistent storage
 */
public class Settings { 
    /**
     * Flag bits: 1 fast scroll, 2 auto zoom, 4 blinking
     */
    int    flags;

    /**
     * Code of user interface language, one of Locale.SUPPORTED_LOCALES
     */
    String locale = "en";

    /**
     * Size of cell cache in screens, 1..10
     */
    int    cacheSize = 4;

    /**
     * Default settings
     */
    Settings() { 
    }

    /**
     * Settings unpacked from persistent storage
     * @param data bytes produced by pack()
     */
    Settings(byte[] data) { 
        flags = data[0];
        cacheSize = data[1];
        locale = new String(data, 2, 2);
    }

    /**
     * Pack settings for persistent storage. Packed settings always have the same length.
     */
    byte[] pack() { 
        return new byte[] { (byte)flags, (byte)cacheSize, (byte)locale.charAt(0), (byte)locale.charAt(1) };
    }
}

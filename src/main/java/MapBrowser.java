/*
 * MIDlet that loads a map index from a server and opens the map canvas. startApp opens the record
 * store and restores settings from record 1, builds localized commands, then shows UrlForm.
 * UrlForm starts an InternetConnection, which calls back received or failure here. received parses
 * the index XML into the city fields and the list of Index objects, then showMap builds a
 * BrowserCanvas from this MIDlet. saveSettings writes the packed settings back to record 1. The
 * static commands are shared with the forms, which match them by identity.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * This class implements MIDlet for browsing maps
 */
public class MapBrowser extends MIDlet implements Receiver  {
    /**
     * Record store name; the settings are always stored as record 1 in it.
     */
    static final String      STORE_NAME = "MAPBROWSER";
    static final String      INDEX_FILE = "/index";
    static final String      ENCODING = "UTF-8";

    /**
     * These commands are recreated by setLocale. Forms compare commands with ==, so any screen
     * built before a locale change must be rebuilt to respond to the new objects.
     */
    static Command QUIT_CMD;
    static Command BACK_CMD;
    static Command SEARCH_CMD;
    static Command SELECT_CMD;
    static Command MAP_CMD;
    static Command INDEX_CMD;
    static Command ZOOM_IN_CMD;
    static Command ZOOM_OUT_CMD;
    static Command SETTINGS_CMD;
    static Command HELP_CMD;
    static Command ABOUT_CMD;
    static Command ALL_CMD;
    static Command NEXT_CMD;
    static Command INFO_CMD;
    static Command CLEAN_CMD;
    static Command SAVE_CMD;
    static Command LOAD_CMD;

    /**
     * Initial value of url shown in the URL form; it has no scheme and no trailing slash handling
     * until UrlForm normalizes it.
     */
    static final String DEFAULT_MAP_LOCATION = "www.maps.example/Moscow/";

    /**
     * Base Url of map location
     */
    String  url = DEFAULT_MAP_LOCATION;

    /**
     * City name
     */
    String  city;

    /**
     * City map width in pixels
     */
    int     width;

    /**
     * City map height in pixels
     */
    int     height;

    /**
     * Map zoom
     */
    int     zoom;
    
    /**
     * Number of map detail levels
     */
    int     levels;

    /**
     * Cell sizes
     */
    int     cell;

    /**
     * Persistent storage
     */
    RecordStore   store;

    Settings settings;

    BrowserCanvas canvas;

    Form      main;
    /**
     * Filled by received with one Index per index element, replacing the previous list on each
     * load.
     */
    Vector    indices;


    /**
     * Open persistent storage and load settings
     */
    private void openStore() { 
        try { 
            // The second argument creates the store if it does not exist.
            store = RecordStore.openRecordStore(STORE_NAME, true);
            settings = new Settings();
            try { 
                byte[] data = store.getRecord(1);
                // The stored record is accepted only when it has the same length as freshly packed
                // default settings.
                if (data.length == settings.pack().length) { 
                    settings = new Settings(data);
                } else { // stored record has a different size: overwrite it with defaults
                    byte[] newData = settings.pack();
                    store.setRecord(1, newData, 0,  newData.length);
                }
            } catch (InvalidRecordIDException x) { 
                byte[] data = settings.pack();             
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception x) { 
            System.out.println("Failed to load settings: " + x);
            settings = new Settings();
        }
    } 



    /**
     * Close persistent storage
     */
    private void closeStore() { 
        if (store != null) { 
            try { 
                store.closeRecordStore();
                // The field is cleared only after a successful close; a failed close leaves it
                // set.
                store = null;
            } catch (Exception x) { 
            }
        }
    }

    /**
     * Save setting in persistent storage
     */
    void saveSettings() { 
        try { 
            byte[] data = settings.pack();
            // Overwrites record 1, which openStore has created if it was missing; errors such as a
            // closed or missing store are printed and otherwise ignored.
            store.setRecord(1, data, 0,  data.length);
        } catch (Exception x) {
            System.out.println("Failed to save settings: " + x);
        }
    }


    /**
     * Set user interface language
     */
    void setLocale() { 
        // The third Command argument is the priority that orders the commands within their menus.
        Locale l = new Locale(settings.locale);
        QUIT_CMD = new Command(l.getResource("Quit"), Command.CANCEL, 3);
        BACK_CMD = new Command(l.getResource("Back"), Command.BACK, 3);
        SEARCH_CMD = new Command(l.getResource("Search"), Command.SCREEN, 3);
        SELECT_CMD  = new Command(l.getResource("Select"), Command.SCREEN, 1);
        MAP_CMD  = new Command(l.getResource("Map"), Command.SCREEN, 1);
        INDEX_CMD  = new Command(l.getResource("Index"), Command.SCREEN, 1);
        ZOOM_IN_CMD = new Command(l.getResource("Zoom In"), Command.SCREEN, 2);
        ZOOM_OUT_CMD = new Command(l.getResource("Zoom Out"), Command.SCREEN, 2);
        SETTINGS_CMD = new Command(l.getResource("Settings"), Command.SCREEN, 7);
        HELP_CMD     = new Command(l.getResource("Help"), Command.HELP, 8);
        ABOUT_CMD     = new Command(l.getResource("About"), Command.SCREEN, 9);
        ALL_CMD  = new Command(l.getResource("Select All"), Command.SCREEN, 2);
        NEXT_CMD = new Command(l.getResource("Next"), Command.SCREEN, 4);
        INFO_CMD = new Command(l.getResource("Info"), Command.SCREEN, 5);
        CLEAN_CMD = new Command(l.getResource("Clean"), Command.SCREEN, 6);
        SAVE_CMD = new Command(l.getResource("Save"), Command.SCREEN, 1);
        LOAD_CMD = new Command(l.getResource("Load"), Command.SCREEN, 1);
    }

    /**
     * Called if connection failed
     */
    public void failure(String url) {
        // The url argument is not used; the alert returns to the main URL form.
        error(Locale.current.getResource("Connection Failed"), main);
    }

    /**
     * Display error message
     * @param msg message string
     * @param parent form to return to
     */
    void error(String msg, Displayable parent) { 
        Alert alert = new Alert(Locale.current.getResource("Error"));

        alert.setType(AlertType.ERROR);
        alert.setString(msg);
        alert.setTimeout(Alert.FOREVER);
        // On this one platform the parent is shown first, and an explicit listener returns to it
        // when the alert is dismissed; other platforms rely on setCurrent(alert, parent) alone.
        if ("Nokia6600".equals(System.getProperty("microedition.platform"))) { 
            Display.getDisplay(this).setCurrent(parent);
            Display.getDisplay(this).setCurrent(alert, parent);
            alert.setCommandListener(new CommandListener() { 
                    public void commandAction(Command c, Displayable d) { 
                        Display.getDisplay(MapBrowser.this).setCurrent(parent);                    
                    }
                });
        } else {
            Display.getDisplay(this).setCurrent(alert, parent);
        }
    }
   
    /**
     * Process input from server. XML document describing indexes is expected.
     * @param url URL of this document
     * @param data document content
     * @param len document length
     */
    public void received(String url, byte[] data, int len) {
        // Only the first len bytes are parsed, because InternetConnection may pass a buffer larger
        // than the document.
        ByteArrayInputStream in = new ByteArrayInputStream(data, 0, len);
        XMLParser parser;        
        // Russian locale text is decoded with CyrillicWinReader; otherwise UTF-8 is tried, falling
        // back to the platform default reader if that encoding is unsupported.
        if ("ru".equals(Locale.current.getLanguage())) {
            parser = new XMLParser(new CyrillicWinReader(in));
        } else { 
            try {
                parser = new XMLParser(new SafeInputStreamReader(in, ENCODING));
            } catch (UnsupportedEncodingException x) { 
                parser = new XMLParser(new InputStreamReader(in));
            }
        }
        indices = new Vector();
        // The root element must be city, and its children must be index elements. Each index gets
        // a new Index, which is appended to indices and filled through an IndexBuilder.
        parser.parse(new XMLBuilder() { 
                public XMLBuilder addElement(String tag) { 
                    if (!tag.equals("city")) { 
                        throw new XMLException("<city> element expected");
                    }
                    return new XMLBuilder() { 
                            // Unknown attributes are ignored, and missing ones keep the values
                            // from the previous load. A non-numeric value makes parseInt throw out
                            // of received into InternetConnection.run, which reports a failure.
                            // Example: name="Moscow" sets city to "moscow".
                            public void addAttribute(String name, String value) { 
                                if ("name".equals(name)) { 
                                    city = value.toLowerCase();
                                } else if ("cell".equals(name)) { 
                                    cell = Integer.parseInt(value);
                                } else if ("width".equals(name)) { 
                                    width = Integer.parseInt(value);
                                } else if ("height".equals(name)) { 
                                    height = Integer.parseInt(value);
                                } else if ("levels".equals(name)) { 
                                    levels = Integer.parseInt(value);
                                } else if ("zoom".equals(name)) { 
                                    zoom = Integer.parseInt(value);
                                }
                            }
                            public XMLBuilder addElement(String tag) { 
                                if (!tag.equals("index")) { 
                                    throw new XMLException("<index> element expected");
                                }
                                Index ix = new Index();
                                indices.addElement(ix);
                                return new IndexBuilder(ix);
                            }
                        };
                }
            });
        // Runs only after the whole document has been parsed, so the canvas sees the complete
        // index list.
        showMap();
    }

    void showMap() { 
        // A new canvas is created on every call; SettingsForm also calls this to rebuild the view
        // after a locale change.
        canvas = new BrowserCanvas(this);
    }


    /**
     * System method called when MIDlet is terminated
     */
    protected void destroyApp(boolean cond) {
        closeStore(); 
    }

    /**
     * System method called when MIDlet is paused
     */
    protected void pauseApp() {
        // startApp opens the store again on resume.
        closeStore();
    }


    /**
     * System method called when MIDlet is started
     */
    protected void startApp() {
        // The order matters: setLocale reads settings.locale, which openStore loads, and UrlForm
        // adds QUIT_CMD and LOAD_CMD, which setLocale creates.
        openStore();
        setLocale();
        main = new UrlForm(this);
    }

    /**
     * Terminate this MIDlet
     */
    void quit() { 
        // Closes the store before telling the platform that the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();      
    }
}

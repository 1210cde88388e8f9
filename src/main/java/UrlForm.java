/*
 * Form where the user enters the map location, prefilled with the browser's current url. Load
 * normalizes the text and starts downloading index.xml from that location; the results go to the
 * browser's received or failure. Any other command quits.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * This class implements form for entering map location
 */
public class UrlForm extends Form implements CommandListener { 
    MapBrowser browser;
    TextField  url;

    static final int MAX_URL_LENGTH = 256;

    UrlForm(MapBrowser browser) { 
        super(Locale.current.getResource("Load Map"));
        this.browser = browser;
        addCommand(MapBrowser.LOAD_CMD);
        addCommand(MapBrowser.QUIT_CMD);
        url = new TextField(Locale.current.getResource("URL"), browser.url, MAX_URL_LENGTH, TextField.URL);
        append(url);
        setCommandListener(this);
        Display.getDisplay(browser).setCurrent(this);        
    }
        
    public void commandAction(Command c, Displayable d) {
        if (c == MapBrowser.LOAD_CMD) { 
            String url = this.url.getString().trim();
            // Blank or whitespace-only input is ignored, and the form stays as it is.
            if (url.length() == 0) { 
                return;
            }
            if (!url.startsWith("http://")) { 
                url = "http://" + url;
            }
            // The index and the cells are named relative to the location, which ends with '/'.
            if (!url.endsWith("/")) { 
                url += "/";
            }
            browser.url = url;
            setTicker(new Ticker(Locale.current.getResource("Connecting to") + ' ' + url.substring(7)));
            // The constructor starts the download thread itself, so no reference is kept.
            new InternetConnection(url + "index.xml", browser);
        } else { 
            browser.quit();
        }
    } 
}

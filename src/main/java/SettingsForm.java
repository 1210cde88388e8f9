/*
 * Settings screen that edits feature flags, interface locale and cache size. The constructor
 * copies the current values from the browser's settings into the widgets and shows the form. Save
 * writes the widgets back, stores them, and on a locale change rebuilds the commands and screens;
 * Back returns to the canvas without changes.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * This class implements settings screen
 */
public class SettingsForm extends Form implements CommandListener { 
    BrowserCanvas  canvas;
    ChoiceGroup    choice;
    ChoiceGroup    locale;
    Gauge          cacheSize;
    boolean[]      selected;

    SettingsForm(BrowserCanvas canvas) { 
        super(Locale.current.getResource("Settings"));        
        this.canvas = canvas;
        int flags = canvas.browser.settings.flags;
        choice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { 
                Locale.current.getResource("Fast Scroll"),
                Locale.current.getResource("Auto zoom"),
                Locale.current.getResource("Blinking"), 
            }, null);
        // Bit 1 is Fast Scroll, bit 2 Auto zoom and bit 4 Blinking; for example, flags 5 checks
        // Fast Scroll and Blinking.
        selected = new boolean[] { 
            (flags & 1) != 0,
                (flags & 2) != 0, 
                (flags & 4) != 0,                 
        };
        choice.setSelectedFlags(selected);
        locale = new ChoiceGroup(Locale.current.getResource("Locale"), Choice.EXCLUSIVE, Locale.SUPPORTED_LANGUAGES, null);
        // SUPPORTED_LOCALES is indexed in step with the SUPPORTED_LANGUAGES labels. If no code
        // matches the current language, no entry is selected explicitly.
        for (int i = 0; i < Locale.SUPPORTED_LOCALES.length; i++) { 
            if (Locale.SUPPORTED_LOCALES[i].equals(Locale.current.getLanguage())) {
                locale.setSelectedIndex(i, true);
                break;
            }
        }
        // The gauge runs from 0 to 9 and shows cacheSize minus one, so cacheSize 1..10 maps to
        // 0..9; for example, 4 shows as 3.
        cacheSize = new Gauge("Cache size", true, 9, canvas.browser.settings.cacheSize-1);
        append(choice);
        append(locale);
        append(cacheSize);
        addCommand(MapBrowser.SAVE_CMD);
        addCommand(MapBrowser.BACK_CMD);
        setCommandListener(this);
        Display.getDisplay(canvas.browser).setCurrent(this);                    
    }

    public void commandAction(Command c, Displayable d) {
        if (c == MapBrowser.SAVE_CMD) { 
            // Refills the same array that was used to set up the choice group.
            choice.getSelectedFlags(selected);
            int flags = 0;
            if (selected[0]) { flags |= 1; }
            if (selected[1]) { flags |= 2; }
            if (selected[2]) { flags |= 4; }
            MapBrowser browser = canvas.browser;            
            browser.settings.flags = flags;
            // Undoes the offset applied in the constructor; for example, a gauge value of 3 stores
            // 4.
            browser.settings.cacheSize = cacheSize.getValue() + 1;
            // Uses the same index order as the constructor to map the chosen entry back to a
            // locale code.
            String newLocale = Locale.SUPPORTED_LOCALES[locale.getSelectedIndex()];
            // On a locale change the URL form is rebuilt and showMap replaces this screen with a
            // canvas, both using the new commands.
            if (!newLocale.equals(browser.settings.locale)) { 
                browser.settings.locale = newLocale;
                browser.setLocale();
                browser.saveSettings();
                browser.main = new UrlForm(browser);
                browser.showMap();
                return;
            }
            // A save without a locale change stores the settings and falls through to show the
            // existing canvas.
            browser.saveSettings();
        } 
        // Reached on Back and after a save without a locale change; Back leaves the settings
        // untouched.
        Display.getDisplay(canvas.browser).setCurrent(canvas);  
    }
}

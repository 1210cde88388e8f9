/*
 * Shows a tiled city map at one of several detail levels. It asks for each visible cell's PNG the
 * first time paint needs it, and keeps loaded images in a cache whose size depends on the screen
 * and the cache setting. The view is the level plus the centre point x, y in pixels of that level.
 * paint works out the cells to draw from these, while received and failure update cache and
 * loading and repaint. The canvas also listens to the index list and search box it creates, so one
 * commandAction handles scrolling, zooming, searching, marking and stepping through marks.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * This class implements canvas showing the map cell by cell
 */
public class BrowserCanvas extends Canvas implements CommandListener, Receiver { 
    /**
     * The Russian table in Locale also uses this text as a key, so text(HELP_TEXT) finds its
     * translation.
     */
    static final String HELP_TEXT = "Arrows scroll the map. Index and Search find places, Select marks them.";

    MapBrowser browser;

    /**
     * Current detail level, 0 is the full map
     */
    int        level;

    /**
     * Map point in the centre of the screen, in pixels of the current level
     */
    int        x;
    int        y;

    /**
     * Loaded cell images by cell name
     */
    Hashtable  cache = new Hashtable();

    /**
     * Names of cached cells, the oldest first
     */
    Vector     cached = new Vector();

    /**
     * Names of cells being loaded
     */
    Hashtable  loading = new Hashtable();

    /**
     * Marked index entries
     */
    Vector     marks = new Vector();

    /**
     * Position in marks of the mark shown last
     */
    int        mark;

    /**
     * Blinking marks are hidden now
     */
    boolean    hidden;
    Timer      timer;

    /**
     * Index entries shown in the list
     */
    Vector     found;
    List       list;
    /**
     * Last search box shown; commandAction compares the sender with it to tell running a search
     * from opening a new box.
     */
    TextBox    search;

    BrowserCanvas(MapBrowser browser) { 
        this.browser = browser;
        // Starts at the coarsest level, levels - 1, centred on the map: with width 1024, zoom 2
        // and 3 levels the scale is 4 and x = 1024 / 4 / 2 = 128.
        level = browser.levels - 1;
        x = browser.width / scale() / 2;
        y = browser.height / scale() / 2;
        Display.getDisplay(browser).setCurrent(listen(this, new Command[] { 
                    MapBrowser.ZOOM_IN_CMD, MapBrowser.ZOOM_OUT_CMD, MapBrowser.INDEX_CMD, MapBrowser.SEARCH_CMD,
                    MapBrowser.NEXT_CMD, MapBrowser.CLEAN_CMD, MapBrowser.INFO_CMD, MapBrowser.SETTINGS_CMD,
                    MapBrowser.HELP_CMD, MapBrowser.ABOUT_CMD, MapBrowser.BACK_CMD, MapBrowser.QUIT_CMD 
                }));
    }

    static String text(String english) { 
        return Locale.current.getResource(english);
    }

    /**
     * Add commands to screen and listen to them
     */
    Displayable listen(Displayable screen, Command[] commands) { 
        for (int i = 0; i < commands.length; i++) { 
            screen.addCommand(commands[i]);
        }
        screen.setCommandListener(this);
        return screen;
    }

    /**
     * How many times the full map is larger than the current level
     */
    int scale() { 
        // zoom raised to the power level: with zoom 2, level 2 gives 4 and level 0 gives 1.
        int scale = 1;
        for (int i = 0; i < level; i++) { 
            scale *= browser.zoom;
        }
        return scale;
    }

    protected void paint(Graphics g) { 
        int w = getWidth(), h = getHeight(), cell = browser.cell, scale = scale();
        // left and top are the level's pixel coordinates of the screen's top-left corner, and are
        // negative when the map is smaller than the screen.
        int left = x - w / 2, top = y - h / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        // Only cells overlapping both screen and map are visited: with cell 64, left 8 and width
        // 176 the columns are 0 to 2, since column 3 starts at 192, past 184.
        for (int row = Math.max(top, 0) / cell; row * cell < Math.min(top + h, browser.height / scale); row++) { 
            for (int col = Math.max(left, 0) / cell; col * cell < Math.min(left + w, browser.width / scale); col++) { 
                // For level 2, column 3, row 1 and city moscow the name ends in moscow_2_3_1.png.
                String name = browser.url + browser.city + '_' + level + '_' + col + '_' + row + ".png";
                Image image = (Image)cache.get(name);
                if (image != null) { 
                    g.drawImage(image, col * cell - left, row * cell - top, Graphics.TOP | Graphics.LEFT);
                } else if (loading.get(name) == null) { 
                    loading.put(name, name);
                    new InternetConnection(name, this);
                }
            }
        }
        if (!hidden) { 
            g.setColor(0xFF0000);
            for (int i = 0; i < marks.size(); i++) { 
                Index ix = (Index)marks.elementAt(i);
                g.drawArc(ix.x / scale - left - 5, ix.y / scale - top - 5, 10, 10, 0, 360);
            }
        }
    }

    /**
     * Cache loaded cell image, dropping the oldest cells beyond cache size
     */
    public void received(String url, byte[] data, int len) { 
        // cached records names in load order, so eviction drops the earliest loaded cells, not the
        // least used ones.
        cache.put(url, Image.createImage(data, 0, len));
        cached.addElement(url);
        loading.remove(url);
        int cell = browser.cell;
        // (w - 1) / cell + 2 is the most columns an unaligned screen can overlap, and likewise for
        // rows: width 176 with cell 64 gives 175 / 64 + 2 = 4. The limit is that area times
        // cacheSize.
        int limit = browser.settings.cacheSize * ((getWidth() - 1) / cell + 2) * ((getHeight() - 1) / cell + 2);
        while (cached.size() > limit) { 
            cache.remove(cached.elementAt(0));
            cached.removeElementAt(0);
        }
        repaint();
    }

    /**
     * Cell is left blank and asked for again on a later paint
     */
    public void failure(String url) { 
        // Clearing the name lets the next paint request the cell again.
        loading.remove(url);
    }

    protected void keyPressed(int keyCode) { 
        // Flag bit 1 (fast scroll) moves a whole cell per key, otherwise a quarter: 64 or 16 with
        // cell 64.
        int step = (browser.settings.flags & 1) != 0 ? browser.cell : browser.cell / 4;
        switch (getGameAction(keyCode)) { 
          case LEFT:
            scroll(-step, 0);
            break;
          case RIGHT:
            scroll(step, 0);
            break;
          case UP:
            scroll(0, -step);
            break;
          case DOWN:
            scroll(0, step);
            break;
        }
    }

    /**
     * Move the view, keeping it on the map
     */
    void scroll(int dx, int dy) { 
        x = clamp(x + dx, browser.width / scale(), getWidth());
        y = clamp(y + dy, browser.height / scale(), getHeight());
        repaint();
    }

    /**
     * Centre of screen of the given size kept on map of the given size
     */
    static int clamp(int centre, int size, int screen) { 
        // A map no larger than the screen is centred; otherwise the centre stays in screen / 2 ..
        // size - screen + screen / 2, keeping the left edge between 0 and size - screen. Map 256,
        // screen 176: 88..168.
        return screen >= size ? size / 2 : Math.max(screen / 2, Math.min(size - screen + screen / 2, centre));
    }

    /**
     * Change detail level keeping the same map point in the centre
     */
    void zoomTo(int newLevel) { 
        // Levels outside 0..levels - 1 are ignored, so zooming stops at both ends.
        if (newLevel >= 0 && newLevel < browser.levels) { 
            // The old scale must be taken before level changes. Level 2 to 1 turns x 128 into 128
            // * 4 / 2 = 256. Zooming out truncates, so odd positions lose a pixel.
            int scale = scale();
            level = newLevel;
            x = x * scale / scale();
            y = y * scale / scale();
            repaint();
        }
    }

    /**
     * Show the map centred on index entry
     */
    void show(Index ix) { 
        // Full-map coordinates are divided by the current scale: 520, 380 at scale 4 gives 130,
        // 95.
        x = ix.x / scale();
        y = ix.y / scale();
        // -1 when the entry is not marked, so NEXT then starts at the first mark.
        mark = marks.indexOf(ix);
        Display.getDisplay(browser).setCurrent(this);
        repaint();
    }

    void showList(Vector entries) { 
        // found keeps the entries in list order, so a selected position maps back to its entry.
        found = entries;
        list = new List(text("Index"), List.IMPLICIT);
        for (int i = 0; i < entries.size(); i++) { 
            list.append(((Index)entries.elementAt(i)).name, null);
        }
        Display.getDisplay(browser).setCurrent(listen(list, new Command[] { 
                    MapBrowser.SELECT_CMD, MapBrowser.ALL_CMD, MapBrowser.SEARCH_CMD, MapBrowser.MAP_CMD 
                }));
    }

    void mark(Index ix) { 
        // Index does not override equals, so only the same entry object counts as already marked.
        if (!marks.contains(ix)) { 
            marks.addElement(ix);
        }
    }

    void alert(String title, String message) { 
        Alert alert = new Alert(text(title), message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(browser).setCurrent(alert);
    }

    /**
     * Blinking marks are shown and hidden in turn while the map is shown
     */
    protected void showNotify() { 
        // Flag bit 4 (blinking) toggles hidden every 500 ms after a 500 ms delay, repainting each
        // time.
        if ((browser.settings.flags & 4) != 0) { 
            timer = new Timer();
            timer.schedule(new TimerTask() { 
                    public void run() { 
                        hidden = !hidden;
                        repaint();
                    }
                }, 500, 500);
        }
    }

    protected void hideNotify() { 
        if (timer != null) { 
            timer.cancel();
            timer = null;
        }
        hidden = false;
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == MapBrowser.ZOOM_IN_CMD) { 
            zoomTo(level - 1);
        } else if (c == MapBrowser.ZOOM_OUT_CMD) { 
            zoomTo(level + 1);
        } else if (c == MapBrowser.INDEX_CMD) { 
            showList(browser.indices);
        } else if (c == MapBrowser.SEARCH_CMD && d == search) { 
            Vector entries = new Vector();
            // Case-insensitive prefix match: "kr" matches Kremlin, and an empty string matches
            // every entry.
            String prefix = search.getString().toLowerCase();
            for (int i = 0; i < browser.indices.size(); i++) { 
                Index ix = (Index)browser.indices.elementAt(i);
                if (ix.name.toLowerCase().startsWith(prefix)) { 
                    entries.addElement(ix);
                }
            }
            showList(entries);
        } else if (c == MapBrowser.SEARCH_CMD) { 
            search = new TextBox(text("Search"), "", 64, TextField.ANY);
            Display.getDisplay(browser).setCurrent(listen(search, new Command[] { MapBrowser.SEARCH_CMD, MapBrowser.MAP_CMD }));
        } else if (c == MapBrowser.SELECT_CMD || c == List.SELECT_COMMAND) { 
            int i = list.getSelectedIndex();
            if (i >= 0) { 
                Index ix = (Index)found.elementAt(i);
                mark(ix);
                // Flag bit 2 (auto zoom) sets level 0 directly before show, so the position is
                // computed at scale 1.
                if ((browser.settings.flags & 2) != 0) { 
                    level = 0;
                }
                show(ix);
            }
        } else if (c == MapBrowser.ALL_CMD) { 
            for (int i = 0; i < found.size(); i++) { 
                mark((Index)found.elementAt(i));
            }
            if (found.size() > 0) { 
                show((Index)found.elementAt(0));
            }
        } else if (c == MapBrowser.NEXT_CMD) { 
            if (marks.size() > 0) { 
                // After the last mark, (mark + 1) % size wraps back to 0.
                show((Index)marks.elementAt((mark + 1) % marks.size()));
            }
        } else if (c == MapBrowser.CLEAN_CMD) { 
            marks.removeAllElements();
            repaint();
        } else if (c == MapBrowser.INFO_CMD) { 
            alert("Info", browser.city + '\n' + text("Level") + ": " + level + '\n' 
                  + text("Position") + ": " + x * scale() + ", " + y * scale());
        } else if (c == MapBrowser.HELP_CMD) { 
            alert("Help", text(HELP_TEXT));
        } else if (c == MapBrowser.ABOUT_CMD) { 
            alert("About", "MapBrowser\n" + text("Version") + ' ' + browser.getAppProperty("MIDlet-Version"));
        } else if (c == MapBrowser.SETTINGS_CMD) { 
            new SettingsForm(this);
        } else if (c == MapBrowser.BACK_CMD) { 
            Display.getDisplay(browser).setCurrent(browser.main);
        } else if (c == MapBrowser.MAP_CMD) { 
            Display.getDisplay(browser).setCurrent(this);
        } else if (c == MapBrowser.QUIT_CMD) { 
            browser.quit();
        }
    }
}

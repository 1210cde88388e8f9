/*
 * Tests the MapBrowser MIDlet in headless MicroEmulator. Each test starts a fresh MIDlet and
 * drives it by calling commandAction and keyPressed directly. It then polls the current
 * Displayable, because screen changes and loads finish asynchronously. A JDK HttpServer on a free
 * localhost port serves the documents in docs and one blank PNG for any .png path. It records each
 * requested path in asked, which the cache test reads as an ordered log of requests.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;
import org.junit.*;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The jobs of MapBrowser, run in MicroEmulator against an HTTP server on localhost. */
public class MapBrowserTest {
    /**
     * Response bodies keyed by request path; paths not here and not ending in .png get 404.
     */
    static Map<String, byte[]> docs = new HashMap<>();
    /**
     * Vector is synchronized; the server's handler thread appends while tests read.
     */
    static Vector<String> asked = new Vector<>();
    static String here;
    MapBrowser browser;
    UrlForm form;

    @BeforeClass
    public static void serve() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Its 64-pixel size matches the cell size that loadShowsMapOfIndex expects from the Moscow
        // index.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        String moscow = new String(Files.readAllBytes(Paths.get("stubs/maps/Moscow/index.xml")), "UTF-8");
        docs.put("/Moscow/index.xml", moscow.getBytes());
        // Trailing spaces after the root element, which the parser skips as text.
        docs.put("/Chunked/index.xml", (moscow + String.format("%1100s", "")).getBytes());
        // The same index with a Cyrillic place name, encoded in windows-1251.
        docs.put("/Ru/index.xml", moscow.replace("Kremlin", "Кремль").getBytes("windows-1251"));
        docs.put("/Root/index.xml", "<map/>".getBytes());
        docs.put("/Child/index.xml", "<city><road/></city>".getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            asked.add(path);
            byte[] body = path.endsWith(".png") ? png.toByteArray() : docs.get(path);
            // In sendResponseHeaders, -1 means no body and 0 means chunked, so only
            // /Moscow/index.xml gets a Content-Length; other documents and all cells are chunked.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : path.startsWith("/Moscow/i") ? body.length : 0);
            if (body != null) {
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        here = "localhost:" + server.getAddress().getPort() + "/";
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times every 50 ms, about 10 seconds, then asserts, so a timeout fails
        // the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static <T> T shown(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    @Before
    public void start() throws Exception {
        // Starts the MapBrowser MIDlet; its first screen must be a UrlForm, whose browser field
        // gives the MIDlet.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MapBrowser"});
        form = shown(UrlForm.class);
        browser = form.browser;
    }

    @After
    public void quit() {
        browser.quit();
    }

    void restart() throws InterruptedException {
        browser.destroyApp(true);
        browser.startApp();
        // Waiting for the old form to go keeps shown from returning it before the restarted MIDlet
        // shows its own.
        waitFor(() -> current() != form);
        form = shown(UrlForm.class);
    }

    void load(String url) throws InterruptedException {
        // Clearing asked makes its first entry the index request of this load.
        asked.clear();
        Display.getDisplay(browser).setCurrent(form);
        waitFor(() -> current() == form);
        form.url.setString(url);
        form.commandAction(MapBrowser.LOAD_CMD, form);
    }

    BrowserCanvas map() throws InterruptedException {
        load(here + "Moscow/");
        return shown(BrowserCanvas.class);
    }

    static int[] view(BrowserCanvas canvas) {
        return new int[] {canvas.level, canvas.x, canvas.y};
    }

    @Test
    public void startShowsLoadFormAndStoresDefaults() throws Exception {
        assertEquals("Load Map", form.getTitle());
        assertEquals("www.maps.example/Moscow/", form.url.getString());
        assertArrayEquals(new Settings().pack(), browser.store.getRecord(1));
    }

    @Test
    public void quitEndsMidlet() throws Exception {
        form.commandAction(MapBrowser.QUIT_CMD, form);
        assertNull(browser.store);
        assertNotSame(browser, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void storedSettingsAreReadAtStartAndOtherSizeReplaced() throws Exception {
        // Four bytes as pack writes them: flags 5, cache size 9, locale ru; after restart the
        // labels are Russian.
        browser.store.setRecord(1, new byte[] {5, 9, 'r', 'u'}, 0, 4);
        restart();
        assertEquals("Загрузка карты", form.getTitle());
        assertEquals("Загрузить", MapBrowser.LOAD_CMD.getLabel());
        assertArrayEquals(new int[] {5, 9}, new int[] {browser.settings.flags, browser.settings.cacheSize});
        // A record of another length is replaced by the defaults.
        browser.store.setRecord(1, new byte[3], 0, 3);
        restart();
        assertArrayEquals(new Settings().pack(), browser.store.getRecord(1));
        assertEquals("Load Map", form.getTitle());
    }

    @Test
    public void loadShowsMapOfIndex() throws Exception {
        map();
        assertNotNull(form.getTicker());
        // Moscow index: a 1024 by 768 full map, 64-pixel cells, 3 levels, zoom 2.
        assertArrayEquals(new int[] {1024, 768, 64, 3, 2},
                new int[] {browser.width, browser.height, browser.cell, browser.levels, browser.zoom});
        Index kremlin = (Index) browser.indices.elementAt(0);
        assertEquals("moscow Kremlin 520 380 8", browser.city + " " + kremlin.name + " " + kremlin.x + " " + kremlin.y
                + " " + browser.indices.size());
    }

    @Test
    public void loadReadsAnswerWithoutLengthOrEndingSlash() throws Exception {
        load(here + "Chunked");
        shown(BrowserCanvas.class);
        assertEquals(8, browser.indices.size());
    }

    @Test
    public void failedLoadShowsAlertOverForm() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // A 404, two documents that are not a usable index, and a refused connection on the closed
        // port.
        for (String url : new String[] {here + "Missing/", here + "Root/", here + "Child/", "localhost:" + closed.getLocalPort() + "/"}) {
            load(url);
            assertEquals("Connection Failed", shown(Alert.class).getString());
        }
    }

    @Test
    public void blankUrlIsIgnored() throws Exception {
        form.url.setString("  ");
        form.commandAction(MapBrowser.LOAD_CMD, form);
        assertNull(form.getTicker());
        assertEquals(MapBrowser.DEFAULT_MAP_LOCATION, browser.url);
    }

    @Test
    public void russianIndexIsReadAsWindows1251() throws Exception {
        browser.settings.locale = "ru";
        browser.setLocale();
        load(here + "Ru/");
        shown(BrowserCanvas.class);
        assertEquals("Кремль", ((Index) browser.indices.elementAt(0)).name);
    }

    @Test
    public void cellsOfCoarsestLevelAreAskedAndOldestDropped() throws Exception {
        browser.settings.cacheSize = 1;
        BrowserCanvas canvas = map();
        canvas.repaint();
        // Level 2 is 256 by 192 pixels, 4 by 3 cells of 64, so all 12 are asked for and kept.
        waitFor(() -> canvas.cached.size() == 12);
        // Entry 0 of asked is the index; the set proves the next 12 requests name distinct cells.
        Set<String> cells = new TreeSet<>(asked.subList(1, 13));
        assertEquals(12, cells.size());
        for (String cell : cells) {
            assertTrue(cell.matches("/Moscow/moscow_2_[0-3]_[0-2].png"));
        }
        canvas.commandAction(MapBrowser.ZOOM_IN_CMD, canvas);
        // 29 requests are the index, 12 level-2 cells and 16 level-1 cells; with a cache of 16,
        // dropping the oldest leaves only level-1 cells.
        waitFor(() -> canvas.loading.isEmpty() && asked.size() == 29);
        assertEquals(16, canvas.cache.size());
        for (Object cell : canvas.cached) {
            assertTrue(cell.toString().contains("moscow_1_"));
        }
    }

    @Test
    public void zoomKeepsCentreAndStopsAtEnds() throws Exception {
        BrowserCanvas canvas = map();
        for (int i = 0; i < 3; i++) {
            canvas.commandAction(MapBrowser.ZOOM_IN_CMD, canvas);
        }
        // Only two zoom-ins succeed, level 2 to 0; the centre 128, 96 scales by 4 to 512, 384.
        assertArrayEquals(new int[] {0, 512, 384}, view(canvas));
        canvas.x = 520;
        for (int i = 0; i < 3; i++) {
            canvas.commandAction(MapBrowser.ZOOM_OUT_CMD, canvas);
        }
        // Zooming out halves x twice, 520 to 260 to 130, and y 384 to 96; the third zoom-out is
        // ignored.
        assertArrayEquals(new int[] {2, 130, 96}, view(canvas));
    }

    @Test
    public void scrollStopsAtEdgesAndFastScrollMovesCell() throws Exception {
        BrowserCanvas canvas = map();
        int right = canvas.getKeyCode(Canvas.RIGHT), left = canvas.getKeyCode(Canvas.LEFT);
        canvas.keyPressed(right);
        // The default step is a quarter cell, 64 / 4 = 16.
        assertEquals(128 + 16, canvas.x);
        for (int i = 0; i < 5; i++) {
            canvas.keyPressed(right);
        }
        // Five more steps would reach 224, but clamp stops at map width 256 minus half the
        // 176-pixel screen.
        assertEquals(256 - 176 / 2, canvas.x);
        browser.settings.flags = 1;
        canvas.keyPressed(left);
        // Flag 1 makes a step one cell: 168 - 64 = 104, then 40 clamps up to 88, and down 96 + 64
        // = 160 clamps to 104.
        assertEquals(168 - 64, canvas.x);
        canvas.keyPressed(left);
        assertEquals(176 / 2, canvas.x);
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(192 - 176 / 2, canvas.y);
    }

    @Test
    public void settingsAreSavedAndRelabelCommands() throws Exception {
        BrowserCanvas canvas = map();
        canvas.commandAction(MapBrowser.SETTINGS_CMD, canvas);
        SettingsForm settings = shown(SettingsForm.class);
        // The stored record at the end shows these choices give flags 5.
        settings.choice.setSelectedFlags(new boolean[] {true, false, true});
        settings.cacheSize.setValue(6);
        settings.commandAction(MapBrowser.SAVE_CMD, settings);
        assertSame(canvas, shown(BrowserCanvas.class));
        restart();
        settings = new SettingsForm(map());
        assertTrue(settings.choice.isSelected(2));
        settings.cacheSize.setValue(2);
        settings.locale.setSelectedIndex(1, true);
        settings.commandAction(MapBrowser.SAVE_CMD, settings);
        assertNotSame(canvas, shown(BrowserCanvas.class));
        assertEquals("Крупнее", MapBrowser.ZOOM_IN_CMD.getLabel());
        assertEquals("Загрузка карты", browser.main.getTitle());
        // The stored bytes are flags, cache size and the character codes of the two letters of ru.
        new SettingsForm(canvas).commandAction(MapBrowser.BACK_CMD, null);
        assertEquals("[5, 3, 114, 117]", Arrays.toString(browser.store.getRecord(1)));
    }

    static void alerts(BrowserCanvas canvas, Command command, String text) throws InterruptedException {
        canvas.commandAction(command, canvas);
        waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().startsWith(text));
    }

    @Test
    public void helpAboutInfoAndBack() throws Exception {
        BrowserCanvas canvas = map();
        // Info reports the starting level and the centre in full-map pixels, 128 * 4 and 96 * 4.
        alerts(canvas, MapBrowser.INFO_CMD, "moscow\nLevel: 2\nPosition: 512, 384");
        alerts(canvas, MapBrowser.HELP_CMD, BrowserCanvas.HELP_TEXT);
        alerts(canvas, MapBrowser.ABOUT_CMD, "MapBrowser");
        canvas.commandAction(MapBrowser.BACK_CMD, canvas);
        assertSame(form, shown(UrlForm.class));
    }

    /**
     * Opens the index list, asks it for the search box, enters text, then sends SEARCH_CMD from
     * the box to get the result list.
     */
    List search(BrowserCanvas canvas, String text) throws InterruptedException {
        canvas.commandAction(MapBrowser.INDEX_CMD, canvas);
        canvas.commandAction(MapBrowser.SEARCH_CMD, shown(List.class));
        TextBox box = shown(TextBox.class);
        box.setString(text);
        canvas.commandAction(MapBrowser.SEARCH_CMD, box);
        waitFor(() -> current() != box);
        return shown(List.class);
    }

    @Test
    public void searchFindsByPrefixAndSelectCentres() throws Exception {
        BrowserCanvas canvas = map();
        List list = search(canvas, "KR");
        // Prefix matching ignores case, so KR finds two entries, Kremlin first.
        assertEquals(2, list.size());
        assertEquals("Kremlin", list.getString(0));
        canvas.commandAction(List.SELECT_COMMAND, list);
        // Selection keeps level 2 and centres on Kremlin's 520, 380 divided by 4.
        assertArrayEquals(new int[] {2, 130, 95}, view(canvas));
        assertEquals("Kremlin", ((Index) canvas.marks.elementAt(0)).name);
        // With auto zoom the level becomes 0 and the centre is the full-map position.
        browser.settings.flags = 2;
        canvas.commandAction(MapBrowser.SELECT_CMD, list);
        assertArrayEquals(new int[] {0, 520, 380}, view(canvas));
        assertEquals(0, search(canvas, "nowhere").size());
    }

    @Test
    public void selectAllNextAndClean() throws Exception {
        BrowserCanvas canvas = map();
        canvas.commandAction(MapBrowser.ALL_CMD, search(canvas, "k"));
        assertEquals(3, canvas.marks.size());
        int[] xs = new int[4];
        for (int i = 0; i < 4; i++) {
            xs[i] = canvas.x;
            canvas.commandAction(MapBrowser.NEXT_CMD, canvas);
        }
        // NEXT steps through the three marks and wraps back to the first, x 130.
        assertArrayEquals(new int[] {130, 95, 140, 130}, xs);
        canvas.commandAction(MapBrowser.CLEAN_CMD, canvas);
        assertTrue(canvas.marks.isEmpty());
    }
}

/*
 * Stand-in for the map server that MapBrowser loads its maps from. It serves
 * stubs/maps/<City>/index.xml with its length, and draws each map cell
 * <city>_<level>_<column>_<row>.png from that city's index.xml, answering cells
 * without a length. Run from the project's root: java stubs/MapServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", MapServer::answer);
        server.start();
        System.out.println("Map server at http://localhost:" + args[0] + "/");
    }

    static void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        long length = 0; // 0: sent in chunks, without a length
        try {
            File index = new File("stubs/maps/" + path[1] + "/index.xml");
            if (path.length == 3 && path[2].equals("index.xml")) {
                body = Files.readAllBytes(index.toPath());
                length = body.length;
            } else if (path.length == 3 && path[2].matches("[^_]+_\\d+_\\d+_\\d+\\.png")) {
                String[] cell = path[2].substring(0, path[2].length() - 4).split("_");
                body = draw(index, Integer.parseInt(cell[1]), Integer.parseInt(cell[2]), Integer.parseInt(cell[3]));
            }
        } catch (Exception x) {
            System.out.println(exchange.getRequestURI() + ": " + x);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Draws one cell of the city's map: white, its name in a corner, the index places inside it. */
    static byte[] draw(File index, int level, int column, int row) throws Exception {
        Element city = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(index).getDocumentElement();
        int size = Integer.parseInt(city.getAttribute("cell"));
        int scale = (int) Math.pow(Integer.parseInt(city.getAttribute("zoom")), level);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.GRAY);
        g.drawString(level + "," + column + "," + row, 2, 12);
        g.setColor(Color.BLUE);
        NodeList places = city.getElementsByTagName("index");
        for (int i = 0; i < places.getLength(); i++) {
            Element place = (Element) places.item(i);
            int x = Integer.parseInt(place.getAttribute("x")) / scale - column * size;
            int y = Integer.parseInt(place.getAttribute("y")) / scale - row * size;
            if (x >= 0 && x < size && y >= 0 && y < size) {
                g.fillOval(x - 2, y - 2, 5, 5);
                g.drawString(place.getAttribute("name"), x + 4, y + 4);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}

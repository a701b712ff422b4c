// Stands in for the slide server: a small HTTP server on 127.0.0.1 that serves a folder of ordinary
// image files as slides, answering the calls the extension makes from the files themselves.
package slideserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SlideServer {
    private static final int TILE_SIZE = 512;
    private static final int THUMBNAIL_SIZE = 200;

    private final File folder;
    private final String user;
    private final String password;
    private final String version;
    private final double micronsPerPixel;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /**
     * Started with no user, any login passes, as on the local server. Port 0 takes a free port.
     */
    public SlideServer(File folder, int port, String user, String password, String version, double micronsPerPixel) throws IOException {
        this.folder = folder;
        this.user = user;
        this.password = password;
        this.version = version;
        this.micronsPerPixel = micronsPerPixel;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Arguments: folder=DIR [port=54001] [user=NAME password=WORD] [version=2.0.0] [mpp=0.5].
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (String arg : args)
            options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        SlideServer server = new SlideServer(new File(options.get("folder")), Integer.parseInt(options.getOrDefault("port", "54001")),
                options.get("user"), options.get("password"), options.getOrDefault("version", "2.0.0"),
                Double.parseDouble(options.getOrDefault("mpp", "0.5")));
        System.out.println("Serving " + options.get("folder") + " at " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
            query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        String call = exchange.getRequestURI().getPath().replaceFirst("^/(api/json/)?", "");
        try {
            if (call.equals("GetVersionInfo")) {
                json(exchange, 200, version);
            } else if (call.equals("authenticate") || call.equals("SignIn")) {
                if (user != null && !(user.equals(query.get("username")) && password.equals(query.get("password")))) {
                    json(exchange, 200, Map.of("Success", false, "Reason", "Wrong user name or password"));
                    return;
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                json(exchange, 200, Map.of("Success", true, "SessionId", session, "ServerUrl", getUrl()));
            } else if (!sessions.contains(query.get("sessionID"))) {
                json(exchange, 401, Map.of("Success", false, "Reason", "Unknown session"));
            } else if (call.equals("GetRootDirectories")) {
                json(exchange, 200, list(folder, "", true));
            } else if (call.equals("GetDirectories") || call.equals("GetFiles")) {
                json(exchange, 200, list(new File(folder, query.get("path")), query.get("path") + "/", call.equals("GetDirectories")));
            } else if (call.equals("GetImageInfo")) {
                json(exchange, 200, imageInfo(query.get("pathOrUid")));
            } else if (call.equals("thumbnail")) {
                BufferedImage slide = read(query.get("pathOrUid"));
                double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(slide.getWidth(), slide.getHeight()));
                png(exchange, scaled(slide, 0, 0, slide.getWidth(), slide.getHeight(), scale));
            } else if (call.equals("Region")) {
                BufferedImage region = scaled(read(query.get("pathOrUid")), Integer.parseInt(query.get("x")), Integer.parseInt(query.get("y")),
                        Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")), Double.parseDouble(query.get("scale")));
                int mask = 0;
                for (String id : query.get("channels").split(","))
                    mask |= id.isEmpty() ? 0 : 0xFF0000 >> (8 * Integer.parseInt(id));
                int[] pixels = ((DataBufferInt) region.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] &= mask;
                png(exchange, region);
            } else {
                json(exchange, 404, Map.of("Success", false, "Reason", "Unknown call " + call));
            }
        } catch (Exception e) {
            json(exchange, 404, Map.of("Success", false, "Reason", String.valueOf(e.getMessage())));
        }
    }

    /**
     * The sub-folders, or the image files that ImageIO reads, of the folder, each behind the prefix.
     */
    private static List<String> list(File dir, String prefix, boolean folders) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String suffix = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            if (folders ? file.isDirectory() : file.isFile() && ImageIO.getImageReadersBySuffix(suffix).hasNext())
                names.add(prefix + file.getName());
        }
        return names;
    }

    private BufferedImage read(String path) throws IOException {
        BufferedImage slide = ImageIO.read(new File(folder, path));
        if (slide == null)
            throw new IOException("Not an image: " + path);
        return slide;
    }

    /**
     * MaxZoomLevel counts the halvings until the slide fits one tile. Every slide has the channels
     * Red, Green and Blue.
     */
    private Map<String, Object> imageInfo(String path) throws IOException {
        BufferedImage slide = read(path);
        int zoomLevels = 0;
        while (Math.max(slide.getWidth(), slide.getHeight()) >> zoomLevels > TILE_SIZE)
            zoomLevels++;
        String[] names = {"Red", "Green", "Blue"};
        String[] colors = {"FF0000FF", "00FF00FF", "0000FFFF"};
        List<Map<String, Object>> channels = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
            channels.add(Map.of("Name", names[i], "ChannelID", i, "Color", colors[i]));
        return Map.of("Filename", path, "Width", slide.getWidth(), "Height", slide.getHeight(), "TileSize", TILE_SIZE,
                "PhysicalSize", new File(folder, path).length(), "MaxZoomLevel", zoomLevels,
                "MicrometresPerPixelX", micronsPerPixel, "MicrometresPerPixelY", micronsPerPixel,
                "TimeFrames", List.of(Map.of("Layers", List.of(Map.of("Channels", channels)))));
    }

    /**
     * The source rectangle scaled to ceil(width * scale) x ceil(height * scale); what lies outside
     * the slide is black.
     */
    private static BufferedImage scaled(BufferedImage slide, int x, int y, int width, int height, double scale) {
        BufferedImage image = new BufferedImage((int) Math.ceil(width * scale), (int) Math.ceil(height * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(slide, 0, 0, image.getWidth(), image.getHeight(), x, y, x + width, y + height, null);
        g.dispose();
        return image;
    }

    private static void png(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    private static void json(HttpExchange exchange, int status, Object answer) throws IOException {
        send(exchange, status, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

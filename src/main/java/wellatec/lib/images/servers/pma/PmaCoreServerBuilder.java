/*
 * Turns slide URIs into PmaCoreImageServer instances. checkImageSupport scores the URI with
 * supportLevel and tries buildServer. buildServer reads region, scale and channel settings from
 * the query and calls getSlideInfo, which asks the slide server's GetImageInfo JSON API for the
 * slide's size, zoom levels, pixel size and first-layer channels. Every query value is read
 * through getQueryParameter, and network or parsing failures in the lookup make getSlideInfo
 * return null rather than throw.
 */
package wellatec.lib.images.servers.pma;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wellatec.lib.common.ColorTools;
import wellatec.lib.images.servers.ImageChannel;
import wellatec.lib.images.servers.ImageServer;
import wellatec.lib.images.servers.ImageServerBuilder;

/**
 * Builds image servers for URIs with host obdania.slide or histoqu.slide, reading slide details
 * from the server given in the serverUrl parameter.
 */
public class PmaCoreServerBuilder implements ImageServerBuilder<BufferedImage> {

    private final static Logger logger = LoggerFactory.getLogger(PmaCoreServerBuilder.class);

    @Override
    public UriImageSupport<BufferedImage> checkImageSupport(URI uri, String... args) {
        // Any exception from building is printed and leaves the builder list empty, while the
        // support level is still reported.
        float supportLevel = supportLevel(uri, args);
        Collection<ServerBuilder<BufferedImage>> builders = new ArrayList<>();
        try {
            ImageServer<BufferedImage> server = buildServer(uri);
            builders.add(server.getBuilder());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UriImageSupport.createInstance(this.getClass(), supportLevel, builders);
    }

    /**
     * Scores 4 only for host obdania.slide or histoqu.slide with both serverUrl and sessionId in
     * the query, and 0 for anything else.
     */
    private float supportLevel(URI uri, String... args) {

        String host = uri.getHost();
        String scheme = uri.getScheme();
        String query = uri.getRawQuery();

        if ("obdania.slide".equals(host) || "histoqu.slide".equals(host)) {
            if (query == null)
                return 0f;
            String serverUrl = getQueryParameter(uri, "serverUrl");
            String sessionId = getQueryParameter(uri, "sessionId");

            if (serverUrl != null && sessionId != null) {
                return 4f;
            }
            return 0f;
        }

        return 0f;
    }


    private String getQueryParameter(URI uri, String parameter) {

        String query = uri.getRawQuery();
        if (query == null) return null;

        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) continue;
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
        }

        return query_pairs.get(parameter);
    }

    @Override
    public ImageServer<BufferedImage> buildServer(URI uri, String... args) throws Exception {
        // The slide lookup runs before the query checks below, so it contacts the server even when
        // a required parameter is missing.
        PmaSlideInfo slideInfo = this.getSlideInfo(uri, args);
        String serverUrl = getQueryParameter(uri, "serverUrl");
        String sessionId = getQueryParameter(uri, "sessionId");
        String path = getQueryParameter(uri, "path");
        // x, y, width, height, scale, type, channels, timeframe and layer are required: a missing
        // one throws NullPointerException and a non-numeric number throws NumberFormatException.
        // serverUrl, sessionId and path are not checked here.
        int x = Integer.parseInt(Objects.requireNonNull(getQueryParameter(uri, "x")));
        int y = Integer.parseInt(Objects.requireNonNull(getQueryParameter(uri, "y")));
        int width = Integer.parseInt(Objects.requireNonNull(getQueryParameter(uri, "width")));
        int height = Integer.parseInt(Objects.requireNonNull(getQueryParameter(uri, "height")));

        double scale = Double.parseDouble(Objects.requireNonNull(getQueryParameter(uri, "scale")));
        String type = Objects.requireNonNull(getQueryParameter(uri, "type"));
        String channels = Objects.requireNonNull(getQueryParameter(uri, "channels"));
        String timeframe = Objects.requireNonNull(getQueryParameter(uri, "timeframe"));
        String layer = Objects.requireNonNull(getQueryParameter(uri, "layer"));
        // A type of 'cloud' sets the cloud flag; with no slide info the method returns null
        // instead of a server.
        if (slideInfo != null) {
            return new PmaCoreImageServer(uri, sessionId, path, serverUrl, slideInfo, x, y, width, height, scale, channels, layer, timeframe, "cloud".equals(type), args);
        }

        return null;
    }

    /**
     * Reads the whole body as UTF-8, one char at a time, until end of stream; closing the reader
     * also closes the connection's stream.
     */
    private static String getResponseString(URLConnection conn) throws IOException {
        try (Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            for (int c; (c = in.read()) >= 0; )
                sb.append((char) c);
            return sb.toString();
        }
    }

    /**
     * Any failure, from a bad URL to an HTTP or read error, becomes null.
     */
    private String readUrl(String url) {
        try {
            URL urlResource = new URL(url);
            URLConnection con = urlResource.openConnection();
            con.getInputStream();
            return getResponseString(con);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes every trailing slash, so '/core//' becomes '/core'.
     */
    private String trimTrailingSlash(String thePath) {
        String result = thePath;

        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private PmaSlideInfo getSlideInfo(URI uri, String... args) {
        try {
            String realServerUrl = getQueryParameter(uri, "serverUrl");
            String sessionId = getQueryParameter(uri, "sessionId");
            String path = getQueryParameter(uri, "path");

            // For a base path /core/ this gives /core/api/json/GetImageInfo with sessionID and
            // pathOrUid in the query. This URI constructor quotes characters that are illegal in a
            // path, such as spaces; the query values are URL-encoded since they may hold '&' or '+'.
            URI realUri = new URI(realServerUrl);

            realUri = new URI(realUri.getScheme(), realUri.getAuthority(),
                    trimTrailingSlash(realUri.getPath()) + "/api/json/GetImageInfo",
                    null, null);

            // sessionId and path must be non-null here, since URLEncoder.encode throws on null;
            // the catch then returns null.
            String url = realUri + "?sessionID=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8)
                    + "&pathOrUid=" + URLEncoder.encode(path, StandardCharsets.UTF_8);

            // A null response makes Gson return null, so the has call throws and the catch returns
            // null; a reply without Filename also gives null.
            String result = this.readUrl(url);
            JsonObject jsonResult = new Gson().fromJson(result, JsonObject.class);
            if (!jsonResult.has("Filename")) {
                return null;
            }

            // Each of these keys must be present and readable as the type asked for; otherwise the
            // exception is caught and the method returns null.
            int width = jsonResult.getAsJsonPrimitive("Width").getAsInt();
            int height = jsonResult.getAsJsonPrimitive("Height").getAsInt();
            String filename = jsonResult.getAsJsonPrimitive("Filename").getAsString();
            int tileSize = jsonResult.getAsJsonPrimitive("TileSize").getAsInt();
            int physicalSize = jsonResult.getAsJsonPrimitive("PhysicalSize").getAsInt();
            int maxZoomLevel = jsonResult.getAsJsonPrimitive("MaxZoomLevel").getAsInt();
            double micrometresPerPixelX = jsonResult.getAsJsonPrimitive("MicrometresPerPixelX").getAsDouble();
            double micrometresPerPixelY = jsonResult.getAsJsonPrimitive("MicrometresPerPixelY").getAsDouble();

            // Only the counts of time frames and layers are kept. Channels come from the first
            // layer of the first time frame, so an empty array ends in the catch with null.
            JsonArray timeframes = jsonResult.getAsJsonArray("TimeFrames");
            int timeframesCount = timeframes.size();

            JsonArray layers = timeframes.get(0).getAsJsonObject().getAsJsonArray("Layers");
            int layersCount = layers.size();

            JsonArray channels = layers.get(0).getAsJsonObject().getAsJsonArray("Channels");

            ArrayList<ImageChannel> imageChannels = new ArrayList<>();

            // A Color of FF000080 gives r 255, g 0, b 0 and alpha 128; a string shorter than eight
            // characters throws and the whole lookup returns null.
            for (JsonElement item : channels) {
                JsonObject obj = item.getAsJsonObject();
                String name = obj.getAsJsonPrimitive("Name").getAsString();
                String colorStr = obj.getAsJsonPrimitive("Color").getAsString();

                // Color is an RRGGBBAA hex string
                Integer r = Integer.valueOf(colorStr.substring(0, 2), 16);
                Integer g = Integer.valueOf(colorStr.substring(2, 4), 16);
                Integer b = Integer.valueOf(colorStr.substring(4, 6), 16);
                Integer a = Integer.valueOf(colorStr.substring(6, 8), 16);

                ImageChannel imageChannel = ImageChannel.getInstance(name, ColorTools.makeRGBA(r, g, b, a));
                imageChannels.add(imageChannel);
            }

            return new PmaSlideInfo(width, height, maxZoomLevel, tileSize, physicalSize, micrometresPerPixelX, micrometresPerPixelY, timeframesCount, layersCount, imageChannels, filename);
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public String getName() {
        return "PMA.Core builder";
    }

    @Override
    public String getDescription() {
        return "Server builder for images imported from Acme image server";
    }

    @Override
    public Class<BufferedImage> getImageType() {
        return BufferedImage.class;
    }
}

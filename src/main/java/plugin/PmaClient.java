/*
 * Drives the wizard between views. The selectFileFrom methods log in and open the tree with a
 * fresh ViewState; openRoiSelector and continueAfterRoi then move that state on, and
 * continueAfterScale turns the chosen regions into URIs for the host. All logins go through login
 * to Core, and slide details go through getImageInfo. The only lasting state is a properties file
 * in the user's home directory. It is read afresh by each loadProps and rewritten whole by
 * saveProps, and it can also override the start and cloud addresses.
 */
package plugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import gui.FrameManager;
import gui.ViewState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import network.CloudServerData;
import network.Core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wellatec.lib.gui.WellaTecGUI;

/**
 * The work between the views: logging in, reading slides and handing the chosen regions to the
 * host. Logins that succeed are saved in the settings file, each value Base64-encoded.
 */
public class PmaClient
{
    /**
     * Defaults for the local and cloud servers; address lets the settings file replace either one.
     */
    private static final String START_URL = "http://localhost:54001/";
    private static final String CLOUD_URL = "https://my.pathomation.com/";

    private static File settingsFile()
    {
        // Resolved afresh on every call from the user.home system property.
        return new File(System.getProperty("user.home"), ".histoqu.properties");
    }

    /**
     * The settings, empty while there is no settings file.
     */
    public static Properties loadProps() throws IOException
    {
        Properties prop = new Properties();
        // A missing file is not an error; callers get an empty set and fall back to defaults. A
        // file that exists but can't be read throws IOException.
        if (settingsFile().exists()) {
            try (InputStream in = new FileInputStream(settingsFile())) {
                prop.load(in);
            }
        }
        return prop;
    }

    public static String decode(String value)
    {
        // Reverses saveProps' encoding. Input that isn't valid Base64 throws
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * Saves each key with its value encoded, beside the settings already there.
     */
    private static void saveProps(String... keysAndValues)
    {
        try {
            // Loads the existing settings first so that keys not named here survive the rewrite
            // below.
            Properties prop = loadProps();
            // Arguments come in key-value pairs, so ("a", "x", "b", "y") stores a and b. An odd
            // count is a precondition violation and would index past the end.
            for (int i = 0; i < keysAndValues.length; i += 2)
                prop.setProperty(keysAndValues[i], Base64.getEncoder().encodeToString(keysAndValues[i + 1].getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = new FileOutputStream(settingsFile())) {
                prop.store(out, "HistoQu");
            }
        } catch (IOException e) {
            // A failed save only prints the trace; the login that triggered it still continues.
            e.printStackTrace();
        }
    }

    /**
     * A plain setting that points a fixed address at another machine.
     */
    private static String address(String key, String defaultValue)
    {
        // Unlike the saved logins, this value is read without decoding. A missing key or an
        // unreadable file gives defaultValue.
        try {
            return loadProps().getProperty(key, defaultValue);
        } catch (IOException e) {
            return defaultValue;
        }
    }

    /**
     * Opens the local slide server, which needs no login.
     */
    public static boolean selectFileFromStart()
    {
        String url = address("com.pathomation.startUrl", START_URL);
        // The local server is asked to authenticate with an empty username and password.
        CloudServerData data = Core.authenticate(url, "", "");
        if (data == null || !data.isSuccess()) {
            FrameManager.showError("HistoQu Connection error", "Failed to connect to PMA.Start at " + url + "!");
            return false;
        }
        // An empty startDir opens the tree at the server's root.
        FrameManager.showTreeView(new ViewState(PmaServerTypes.START, url, data.getSessionId(), ""));
        return true;
    }

    public static boolean selectFileFromCore(String url, String username, String password)
    {
        CloudServerData data = login(false, url, username, password);
        // Unlike the start path, no error is shown here; the false result is left for the caller
        // to report.
        if (data == null || !data.isSuccess())
            return false;
        // Saved only after a successful login, so a refused password never replaces the stored
        // one. The URL is Base64-encoded like the credentials.
        saveProps("com.pathomation.url", url, "com.pathomation.username", username, "com.pathomation.password", password);
        FrameManager.showTreeView(new ViewState(PmaServerTypes.CORE, url, data.getSessionId(), ""));
        return true;
    }

    /**
     * Null when the cloud service can't be reached.
     */
    public static CloudServerData selectFileFromCloud(String username, String password)
    {
        // serverUrl is null because login takes the cloud address from the settings or the
        // default.
        CloudServerData data = login(true, null, username, password);
        if (data != null && data.isSuccess()) {
            saveProps("com.pathomation.cloudUsername", username, "com.pathomation.cloudPassword", password);
            // Uses the server the cloud answered with, not the cloud address, so the tree and
            // later calls talk to that server.
            FrameManager.showTreeView(new ViewState(PmaServerTypes.CLOUD, data.getServerUrl(), data.getSessionId(), ""));
        }
        // Also returned when refused, so the caller can show getReason.
        return data;
    }

    /**
     * Logs in to the cloud service, or to the core server at serverUrl. Null when it can't be
     * reached.
     */
    public static CloudServerData login(boolean isCloud, String serverUrl, String username, String password)
    {
        if (isCloud)
            return Core.signIn(address("com.pathomation.cloudUrl", CLOUD_URL), username, password);
        return Core.authenticate(serverUrl, username, password);
    }

    /**
     * The slide's details with the channels of its first layer, or null when they can't be read.
     */
    public static ImageInfo getImageInfo(String serverUrl, String sessionId, String path)
    {
        JsonObject json = Core.getImageInfo(serverUrl, sessionId, path);
        // Null from Core, or an answer without Filename, both count as unreadable.
        if (json == null || !json.has("Filename"))
            return null;
        Gson gson = new Gson();
        ImageInfo info = gson.fromJson(json, ImageInfo.class);
        // Expects at least one time frame with at least one layer. If that path is absent, Gson
        // throws instead of returning null.
        JsonArray channels = json.getAsJsonArray("TimeFrames").get(0).getAsJsonObject()
                .getAsJsonArray("Layers").get(0).getAsJsonObject().getAsJsonArray("Channels");
        info.setChannels(gson.fromJson(channels, Channel[].class));
        // Stored with a trailing slash; continueAfterScale passes it to the host as it is.
        info.setBaseUrl(Core.baseUrl(serverUrl));
        return info;
    }

    /**
     * The tree view reopens at the slide's folder when the user goes back.
     */
    public static void openRoiSelector(ViewState state, String path)
    {
        ImageInfo info = getImageInfo(state.serverUrl, state.sessionId, path);
        // On failure the state is left untouched, so the tree view stays usable.
        if (info == null) {
            FrameManager.showError("HistoQu error", "Failed to read the slide " + path + "!");
            return;
        }
        state.imageInfo = info;
        // Keeps everything before the last '/', so "Slides/quad.png" gives "Slides". A path with
        // no '/' gives "", because lastIndexOf's -1 is clamped to 0.
        state.startDir = path.substring(0, Math.max(0, path.lastIndexOf('/')));
        FrameManager.showRoiSelectorView(state);
    }

    public static void continueAfterRoi(ViewState state)
    {
        FrameManager.showCropSettingsView(state);
    }

    /**
     * Shows the loader with one entry per region, then has the host open each region, off the FX
     * thread.
     */
    public static void continueAfterScale(WellaTecGUI wellatec, RoiRectangle[] rectangles, Integer[] channels, boolean scalebar, double scale,
                                          PmaServerTypes serverType, String path, String sessionId, ImageInfo imageInfo,
                                          boolean openInDifferentWindows, int layer, int timeFrame)
    {
        // Clears old entries, then seeds each region at 0 of 1, so the loader lists every region
        // before any of them opens.
        FrameManager.resetLoadingState();
        for (int i = 0; i < rectangles.length; i++)
            FrameManager.updateLoadingState(i, 0, 1);
        FrameManager.showLoadingProgressView(serverType, path);
        // Computed once because it is the same for every region; for example, {0, 2} becomes
        // "0,2".
        String channelIds = Arrays.stream(channels).map(String::valueOf).collect(Collectors.joining(","));
        // Regions open one after another on this thread. The first exception stops the rest and
        // shows a single error, leaving later entries at 0 of 1.
        new Thread(() -> {
            try {
                for (int i = 0; i < rectangles.length; i++) {
                    RoiRectangle rect = rectangles[i];
                    // query encodes every value. START is sent with the "core" type, the same as
                    // CORE.
                    String uri = "histoqu://histoqu.slide/?" + query("serverUrl", imageInfo.getBaseUrl(), "sessionId", sessionId, "path", path,
                            "x", rect.x, "y", rect.y, "width", rect.width, "height", rect.height, "scale", scale,
                            "type", serverType == PmaServerTypes.CLOUD ? "cloud" : "core", "channels", channelIds, "timeframe", timeFrame, "layer", layer);
                    wellatec.openImage(uri, scalebar, openInDifferentWindows);
                    // A region is marked done only after openImage returns, using its own index.
                    FrameManager.updateLoadingState(i, 1, 1);
                }
            } catch (Exception e) {
                FrameManager.showError("HistoQu error", "Failed to open the region: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Arguments are name-value pairs, so ("x", 10, "path", "a b") gives "x=10&path=a+b". Names are
     * not encoded, and values go through String.valueOf, so null becomes "null".
     */
    private static String query(Object... namesAndValues)
    {
        StringJoiner query = new StringJoiner("&");
        for (int i = 0; i < namesAndValues.length; i += 2)
            query.add(namesAndValues[i] + "=" + URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), StandardCharsets.UTF_8));
        return query.toString();
    }

    /**
     * Reads a .obdania file and asks for the login that opens its regions.
     */
    public static void openImportedFile(File file)
    {
        try {
            // Reads the whole file as UTF-8 JSON. Every key used below must be present with the
            // right type, or org.json throws JSONException.
            JSONObject json = new JSONObject(Files.readString(file.toPath()));
            JSONArray rects = json.getJSONArray("rectangles");
            RoiRectangle[] rectangles = new RoiRectangle[rects.length()];
            for (int i = 0; i < rectangles.length; i++) {
                JSONObject rect = rects.getJSONObject(i);
                rectangles[i] = new RoiRectangle(rect.getInt("x"), rect.getInt("y"), rect.getInt("width"), rect.getInt("height"));
            }
            JSONArray ids = json.getJSONArray("channels");
            // Boxed so the array matches the Integer[] that continueAfterScale takes.
            Integer[] channels = new Integer[ids.length()];
            for (int i = 0; i < channels.length; i++)
                channels[i] = ids.getInt(i);
            // Only shows the renewed-login view; no region is opened until that login succeeds
            // there.
            FrameManager.showLoginCloudViewRenew(rectangles, json.getDouble("scale"), json.getBoolean("isCloud"), json.getString("slide"),
                    json.getString("serverUrl"), channels, json.getBoolean("openInDifferentWindows"), json.getInt("layer"), json.getInt("timeFrame"));
        } catch (IOException | JSONException e) {
            // A missing file, text that isn't JSON, or a missing or mistyped key all end in this
            // one dialog naming the file.
            FrameManager.showError("HistoQu import error", "Failed to read " + file.getName() + ": " + e.getMessage());
        }
    }
}

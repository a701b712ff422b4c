/*
 * Each public call builds a request path and hands it to get. get joins the path onto the server
 * URL under api/json/, opens it, and has Gson turn the response into the requested type. Any
 * exception along the way becomes null, so callers can't tell an unreachable server from a
 * malformed answer.
 */
package network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Calls to a slide server's JSON API. Each call answers null when the server can't be reached or
 * answers badly.
 */
public class Core
{
    /**
     * The server's version string.
     */
    public static String getVersionInfo(String url)
    {
        return get(url, "GetVersionInfo", String.class);
    }

    /**
     * Logs in to the server at url, which the answer carries as its server URL.
     */
    public static CloudServerData authenticate(String url, String username, String password)
    {
        // Username and password are URL-encoded so characters such as & or spaces can't break the
        // query. This encoding runs before get, outside its catch.
        CloudServerData data = get(url, "authenticate?username=" + encode(username) + "&password=" + encode(password) + "&caller=HistoQu", CloudServerData.class);
        // The answer is tagged with the URL that was called, so core logins and cloud sign-ins
        // both report a server URL through getServerUrl.
        if (data != null)
            data.setServerUrl(url);
        return data;
    }

    /**
     * Signs in at the cloud service, which answers the server URL and the session to use.
     */
    public static CloudServerData signIn(String cloudUrl, String username, String password)
    {
        return get(cloudUrl, "SignIn?username=" + encode(username) + "&password=" + encode(password), CloudServerData.class);
    }

    public static JsonObject getImageInfo(String url, String sessionId, String path)
    {
        return get(url, "GetImageInfo?sessionID=" + encode(sessionId) + "&pathOrUid=" + encode(path), JsonObject.class);
    }

    /**
     * The server URL ending in '/'.
     */
    public static String baseUrl(String url)
    {
        // For example, "srv" becomes "srv/", while "srv/" is returned unchanged. This lets get
        // append "api/json/" directly.
        return url.endsWith("/") ? url : url + "/";
    }

    private static String encode(String value)
    {
        // UTF-8 form encoding turns a space into + and other reserved characters into %XX escapes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static <T> T get(String url, String call, Class<T> type)
    {
        // With url "srv" and call "GetVersionInfo", the request goes to
        // "srv/api/json/GetVersionInfo". Try-with-resources closes the reader on every path.
        try (Reader reader = new InputStreamReader(new URL(baseUrl(url) + "api/json/" + call).openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Combines what Gson reads from GetImageInfo (filename and full-resolution size) with two values
 * set afterwards. Only plugin code can set those two, through the package-private setters.
 */
package plugin;

import com.google.gson.annotations.SerializedName;

/**
 * A slide as GetImageInfo describes it, with the URL of the server that serves it.
 */
public class ImageInfo
{
    @SerializedName("Filename")
    private String filename;

    @SerializedName("Width")
    private int width;

    @SerializedName("Height")
    private int height;

    /**
     * These are transient so Gson skips them. PmaClient.getImageInfo fills them from the nested
     * channel list and the normalised server URL.
     */
    private transient Channel[] channels;
    private transient String baseUrl;

    /**
     * The slide's full path on the server.
     */
    public String getFilename()
    {
        return filename;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public Channel[] getChannels()
    {
        return channels;
    }

    /**
     * The server URL, ending in '/'.
     */
    public String getBaseUrl()
    {
        return baseUrl;
    }

    void setChannels(Channel[] channels)
    {
        this.channels = channels;
    }

    void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }
}

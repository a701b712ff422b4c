/*
 * Gson fills a channel's name and numeric id. PmaClient.getImageInfo builds these from the first
 * time frame's first layer only.
 */
package plugin;

import com.google.gson.annotations.SerializedName;

/**
 * A channel of a slide, as GetImageInfo lists it.
 */
public class Channel
{
    @SerializedName("Name")
    private String name;

    @SerializedName("ChannelID")
    private int channelID;

    public String getName()
    {
        return name;
    }

    public int getChannelID()
    {
        return channelID;
    }
}

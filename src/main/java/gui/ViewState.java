/*
 * Holds what the wizard has gathered as public, mutable fields. The constructor sets the server
 * and session. Later steps set the slide details, regions, channels, layer and time frame on the
 * same object and pass it on.
 */
package gui;

import plugin.ImageInfo;
import plugin.PmaServerTypes;
import plugin.RoiRectangle;

/**
 * What the wizard has gathered so far; each view reads it and hands it on to the next.
 */
public class ViewState
{
    public PmaServerTypes serverType;
    public String serverUrl;
    public String sessionId;
    public String startDir;
    public ImageInfo imageInfo;
    public RoiRectangle[] rectangles;
    public int[] activeChannels;
    public int activeLayer;
    public int activeTimeFrame;

    public ViewState(PmaServerTypes serverType, String serverUrl, String sessionId, String startDir)
    {
        this.serverType = serverType;
        this.serverUrl = serverUrl;
        this.sessionId = sessionId;
        this.startDir = startDir;
    }
}

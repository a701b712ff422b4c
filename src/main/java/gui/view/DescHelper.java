/*
 * Maps a server type to the short label the views show; any type other than START and CORE, which
 * means CLOUD, gets the cloud label.
 */
package gui.view;

import plugin.PmaServerTypes;

/**
 * Short labels for the views.
 */
public class DescHelper
{
    public static String getServerDesc(PmaServerTypes serverType)
    {
        switch (serverType)
        {
            case START:
                return "PMA.Start";
            case CORE:
                return "PMA.Core";
            default:
                return "My Pathomation";
        }
    }
}

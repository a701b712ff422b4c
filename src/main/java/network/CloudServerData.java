/*
 * Gson fills these fields from the JSON keys named in the annotations. Success false with a Reason
 * marks a refusal, while ServerUrl and SessionId tell later calls where to go and which session to
 * use.
 */
package network;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a sign-in: the session and the server it is on, or the reason it was refused.
 */
public class CloudServerData
{
    @SerializedName("Success")
    private boolean success;

    @SerializedName("Reason")
    private String reason;

    @SerializedName("ServerUrl")
    private String serverUrl;

    @SerializedName("SessionId")
    private String sessionId;

    public boolean isSuccess()
    {
        return success;
    }

    public String getReason()
    {
        return reason;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * Package-private, so only network code can set it. Core.authenticate uses it to record the
     * URL it called.
     */
    void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
    }
}

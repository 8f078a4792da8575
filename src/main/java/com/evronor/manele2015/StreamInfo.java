package com.evronor.manele2015;

/**
 * What a live stream's server tells about the stream (the Shoutcast status page): whether it is
 * online, its listener counts, its bitrate and the title it is playing. empty() stands for "no
 * info" and is one shared instance, so callers compare with it by identity.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    public StreamInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String streamTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = (streamTitle != null ? streamTitle : "");
    } // StreamInfo()


    public static StreamInfo empty() {
        return EMPTY;
    } // empty()


    /** The title the stream is playing; "" when the server gives none. */
    public String getStreamTitle() {
        return streamTitle;
    } // getStreamTitle()

} // class StreamInfo

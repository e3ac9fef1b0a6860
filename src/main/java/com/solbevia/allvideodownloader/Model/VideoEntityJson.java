package com.solbevia.allvideodownloader.Model;

/**
 * One entry of the Vimeo player's "progressive" list, filled by Gson.
 */
public class VideoEntityJson {
    private String quality;
    private String url;

    public String getQuality() {
        return quality;
    }

    public String getUrl() {
        return url;
    }
}

package com.dorrodex.jabit.models;

/**
 * A station found in the Icecast directory; the url is the absolute link to its M3U playlist.
 */
public class IcecastStation {
    public String mName;
    public String mDescription;
    public String mUrl;

    public IcecastStation(String name, String description, String url) {
        this.mName = name;
        this.mDescription = description;
        this.mUrl = url;
    }
}

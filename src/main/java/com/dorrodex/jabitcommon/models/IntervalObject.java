/*
 * Base type for every workout item, holding optional song settings: a service, a song id and a
 * display name.
 */
package com.dorrodex.jabitcommon.models;

import android.text.TextUtils;

public class IntervalObject {
    private String songDisplayName;
    private String songId;
    private String songService;

    public String getSongDisplayName() {
        return songDisplayName;
    }

    public String getSongId() {
        return songId;
    }

    public String getSongService() {
        return songService;
    }

    /**
     * Only the service decides this; a song id or display name without a service leaves the song
     * off.
     */
    public boolean isSongEnabled() {
        return (!TextUtils.isEmpty(getSongService()));
    }

    public void setSongDisplayName(String songDisplayName) {
        this.songDisplayName = songDisplayName;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setSongService(String songService) {
        this.songService = songService;
    }

}

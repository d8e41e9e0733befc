/*
 * Gson fills these private fields by reflection, so they must be spelled exactly like the JSON
 * keys name and song_url.
 */
package com.sybetro.videostatus;

/**
 * One video of the backend's list: its name and the URL it is played and saved from.
 */
public class JvVideoModel {
    private String name;
    private String song_url;

    public String getName() {
        return name;
    }

    public String getSong_url() {
        return song_url;
    }
}

package com.LorroNia.baibuli;

/**
 * One track of a playlist: its title, the audio file it plays (path), its description and its
 * track type, as the playlist's string arrays give them.
 */
public class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}

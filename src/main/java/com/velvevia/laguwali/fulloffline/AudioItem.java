package com.velvevia.laguwali.fulloffline;

/**
 * One track of a playlist: its title, where it plays from, its description and its type.
 */
public class AudioItem {
    final String title;
    final String location;
    final String description;
    final String type;

    AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}

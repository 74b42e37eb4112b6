/*
 * Holds one track's four tag strings in final fields that only the constructor sets, so an
 * instance never changes once built.
 */
package com.solrefen.offline.henzproduction;

/**
 * The tags read from a track's file: title, artist, album and year; a missing tag is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

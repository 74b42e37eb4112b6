/*
 * Holds one Shoutcast server status read from its 7.html page. parse turns the page into a new
 * instance with its counts and title filled in. empty() returns a single shared instance with a ""
 * title and zero counts, and callers test for "no status" by identity. parse returns null, not the
 * empty instance, when a page does not match the expected form.
 */
package com.solrefen.offline.henzproduction;

/**
 * The status of a Shoutcast stream server, as its 7.html page gives it. {@link #empty()} is the
 * one instance that stands for "no status"; callers compare with it by reference.
 */
final class ShoutcastInfo {

    /**
     * Its counts stay at their default of 0.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** 0 when the server has no source connected (offline). */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    private ShoutcastInfo(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the body of a 7.html page: "current listeners,stream status,peak listeners,max
     * listeners,unique listeners,bitrate,song title", where the title is everything after the
     * sixth comma. Returns null when the page does not have that form.
     */
    static ShoutcastInfo parse(String page) {
        String body = page;
        // The tags are searched for in a lowercase copy so that <BODY> matches too, but the text
        // is cut from the original page. A missing closing tag takes the body to the end of the
        // page.
        String lower = page.toLowerCase();
        int bodyTag = lower.indexOf("<body>");
        if (bodyTag >= 0) {
            int end = lower.indexOf("</body>", bodyTag);
            body = page.substring(bodyTag + "<body>".length(), (end >= 0) ? end : page.length());
        }
        // The limit of 7 keeps commas inside the title. For example, "5,1,10,100,8,128,Artist -
        // Song, Live" gives the title "Artist - Song, Live".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
        // A non-numeric value in any of the first six fields rejects the whole page.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}

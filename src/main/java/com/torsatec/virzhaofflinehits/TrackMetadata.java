package com.torsatec.virzhaofflinehits;

/**
 * A live stream's status as its server's 7.html page reports it.
 */
final class TrackMetadata {
    // Screens compare against this instance by identity to mean "no status".
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String serverTitle;

    // Arguments in the order of the page's comma list.
    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String serverTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.serverTitle = serverTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; never null, empty when the server names none. */
    String getServerTitle() {
        return serverTitle;
    }
}

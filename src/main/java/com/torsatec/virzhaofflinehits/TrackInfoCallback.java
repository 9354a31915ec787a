package com.torsatec.virzhaofflinehits;

/**
 * Receives a file's tags from AssetTrackInfoTask or RemoteTrackInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    /** The tags read, or null when none could be read. */
    void onTrackInfo(TrackInfo trackInfo);
}

package com.torsatec.virzhaofflinehits;

/**
 * One entry of an AudioCacheMap: the remote file it stands for, where its copy is kept and what
 * is happening to it.
 */
public class CacheItem {

    /** What the cache and the player are doing with the file. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The key the item is kept under: the URI the file is downloaded from. */
    public String fileName;
    /** Where the downloaded copy is kept; empty until a download is started. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** True while a complete copy is kept at path. */
    public boolean downloaded;
    /** Playback position kept for the file. */
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** A fresh untracked item, so a caller never gets null and cannot change a shared one. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}

package com.torsatec.virzhaofflinehits;

/**
 * What a bound client asks of the download cache.
 */
public interface AudioCacheApi {

    /** Told of each change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    void setStatus(String fileName, CacheItem.CacheState status);

    boolean queueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    void loadCache(String filename);

    void setDownloadedFlag(String fromUri, boolean downloaded);

    void setActiveFile(String filename);

    void setProgress(String fileName, int progress);
}

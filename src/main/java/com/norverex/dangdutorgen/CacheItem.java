/*
 * A new item is READY, not cached, at progress 0 with an empty timestamp; empty() returns a fresh
 * one each call.
 */
package com.norverex.dangdutorgen;

/**
 * What an AudioCacheMap keeps for one item.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean cached;
    public String timestamp = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}

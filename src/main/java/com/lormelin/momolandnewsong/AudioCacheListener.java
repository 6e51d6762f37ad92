package com.lormelin.momolandnewsong;

/**
 * The type the audio cache service declares itself as. It has no members, as nothing calls the
 * cache through it.
 */
public interface AudioCacheListener {
}

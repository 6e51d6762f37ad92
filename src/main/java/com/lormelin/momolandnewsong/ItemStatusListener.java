/*
 * A single callback that receives the changed item's key and its new state.
 */
package com.lormelin.momolandnewsong;

/**
 * Told by an {@link AudioCacheMap} of each change to one of its items, with the item's state.
 */
public interface ItemStatusListener {

	void onItemStatusChanged(String key, CacheItem.ItemState state);
}

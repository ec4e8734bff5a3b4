/*
 * A string-keyed in-memory cache whose entries expire ttl milliseconds after being put, with ttl
 * taken from a global setting, a per-name setting or the constructor. Each get first purges
 * expired entries across the whole map before looking up the key.
 */
package org.lanvolor.webtools;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.lanvolor.utils.Utils;

public class ObjectCache<E> {
	
	// a time to live of zero disables the cache: nothing is stored and nothing is returned
	private static final long DEFAULT_TTL = 0;
	
	private static final long REQUEST_CACHE_MILLISECONDS_TO_LIVE = Long.parseLong( Optional.ofNullable( Utils.getSysConfig().getProperty("REQUEST_CACHE_MILLISECONDS_TO_LIVE")).orElse(Long.toString( DEFAULT_TTL )) );
	
	private long ttl = REQUEST_CACHE_MILLISECONDS_TO_LIVE;
	
	
    class CachedObject {
    	long lastHit = 0;
    	E data = null;
    	
    	CachedObject(E data) {
    		this(System.currentTimeMillis(),data);
    	}
    	
    	CachedObject(long lastHit,E data) {
    		this.lastHit = lastHit;
    		this.data = data;
    	}
    }

	public ObjectCache() {
		this(null);
	}
    
	/**
	 * A null name keeps the request-wide ttl rather than falling back to zero.
	 */
	public ObjectCache(String cacheName) {
		if (cacheName != null) {
			ttl = Long.parseLong( Optional.ofNullable( Utils.getSysConfig().getProperty("CACHE_" + cacheName + "_MILLISECONDS_TO_LIVE")).orElse(Long.toString( DEFAULT_TTL )) );
		}
	}
	
    public ObjectCache(long ttl) {
    	this.ttl = ttl;
    }
    
    
    private Map<String,CachedObject> cachedObjects = new ConcurrentHashMap<String,CachedObject>();
    
    public E get(String key) {
    	if (ttl == 0) {
    		return null;
    	}
    	long flushTime = System.currentTimeMillis() - ttl;
    	// flush out old items
    	cachedObjects.values().removeIf(r -> r.lastHit <= flushTime);
    	
    	// A missing key returns the placeholder's null data, so null means absent, expired or
    	// disabled.
    	return Optional.ofNullable(cachedObjects.get(key)).orElse(new CachedObject(0,null)).data;
    }
    
    public void put(String key, E data) {
    	if (ttl == 0) {
    		return;
    	}
    	cachedObjects.put(key, new CachedObject(data));
    }
}

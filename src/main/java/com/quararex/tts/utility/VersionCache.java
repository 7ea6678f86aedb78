/*
 * Caches installed-package version codes by package name. Misses are looked up on a
 * VersionQueryThread and reported through a VersionHandler to a VersionListener.
 */
package com.quararex.tts.utility;

import android.content.Context;
import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class VersionCache {
    // written by the lookup threads and read by the caller's thread
    Map cache = Collections.synchronizedMap(new HashMap());
    Context context = null;
    
    public VersionCache(Context context) {
        this.context = context;
    }

    /**
     * Returns the cached code, or -1 after starting a lookup. A cached -1 means no matching
     * package. Each miss starts its own thread. Must run on a thread with a Looper.
     */
    public final Integer getVersion(String packageName, VersionListener listener) {
        Integer version = -1;
        
        if (cache.containsKey(packageName)) {
            version = (Integer) cache.get(packageName);
            new StringBuilder(String.valueOf(packageName)).append(" ").append(version).toString();
            
            if (version != null) {
                return version;
            }
        }
        
        Handler handler = new VersionHandler(this, listener, packageName);
        new VersionQueryThread(this, packageName, handler).start();
        return -1;
    }
}

/*
 * Background lookup for VersionCache.getVersion: queries the package manager, then caches the
 * result, including -1, so later calls answer from memory. Finally it posts the code to the
 * handler as message 0.
 */
package com.quararex.tts.utility;

import android.os.Handler;
import android.os.Message;

final class VersionQueryThread extends Thread {
    final VersionCache owner;
    
    VersionQueryThread(final VersionCache owner, String packageName, Handler handler) {
        this.owner = owner;
        this.packageName = packageName;
        this.handler = handler;
    }
    
    private final String packageName;
    private final Handler handler;
    
    @Override public final void run() {
        PackageHelper helper = new PackageHelper(owner.context);
        int version = helper.getVersionCode(packageName);
        owner.cache.put(packageName, version);
        
        Message message = handler.obtainMessage(0, Integer.valueOf(version));
        handler.sendMessage(message);
    }
}

/*
 * Hands the version code posted by VersionQueryThread to the listener, with the package name
 * captured at construction, on the thread that created this handler.
 */
package com.quararex.tts.utility;

import android.os.Handler;
import android.os.Message;

final class VersionHandler extends Handler {
    final VersionCache owner;
    
    VersionHandler(VersionCache owner, VersionListener listener, String packageName) {
        this.owner = owner;
        this.listener = listener;
        this.packageName = packageName;
    }
    
    private final VersionListener listener;
    private final String packageName;
    
    @Override public final void handleMessage(Message message) {
        listener.onVersionReady(packageName, (Integer) message.obj);
    }
}

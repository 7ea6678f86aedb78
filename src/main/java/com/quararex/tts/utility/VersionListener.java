/*
 * Callback receiving a package's version code, or -1 when no package matched.
 */
package com.quararex.tts.utility;

public interface VersionListener {
    
    public void onVersionReady(String packageName, int version);
}

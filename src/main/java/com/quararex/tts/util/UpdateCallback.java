package com.quararex.tts.util;

/**
 * Told by RecommendClient.checkUpdate what the server answered.
 */
public interface UpdateCallback {
    void onUpdateAvailable(RecommendInfo info);
}

package com.quararex.tts.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's answer to a version check. A version of -1 means "none".
 */
public final class RecommendInfo {
    /** The app's version code on the server. */
    public int version = -1;
    /** Where the new version is downloaded. */
    public String url = null;
    public String description = null;
    public int permissionVersion = -1;
    /** Package name, with an optional "_#?min#?max" protocol range, to level. */
    public Map<String, Integer> levels = new HashMap<String, Integer>();
    public int adVersion = -1;
    public String adUrl = null;
    public int coopVersion = -1;
    public String coopUrl = null;
    /** The recommendation list, as the JSON text the server sent. */
    public String jsonSource = null;
}

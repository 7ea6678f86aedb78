package com.quararex.tts.resource;

// Raw resource ids
public final class ResourceIds {
    /**
     * Fixed resource ids of the strings app_short_name and app_full_name; res/values/public.xml
     * pins them to these values.
     */
    public static final int appShortName = 0x7f060009;
    public static final int appFullName = 0x7f060007;
}

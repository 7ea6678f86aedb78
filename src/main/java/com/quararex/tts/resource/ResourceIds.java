package com.quararex.tts.resource;

// Raw resource ids
public final class ResourceIds {
    /**
     * Fixed resource ids; they must match the ids generated for the layouts.
     */
    public static final int mainLayout = 0x7f060009;
    public static final int titleLayout = 0x7f060007;
}

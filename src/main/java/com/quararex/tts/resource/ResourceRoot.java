/*
 * Declares an empty final resource class that has no members.
 */
package com.quararex.tts.resource;

public final class ResourceRoot {
}

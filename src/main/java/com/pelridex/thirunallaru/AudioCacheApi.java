package com.pelridex.thirunallaru;

/**
 * The audio cache as a type of its own. AudioCacheService implements it; no caller goes through
 * it yet, so it declares nothing.
 */
public interface AudioCacheApi {
}

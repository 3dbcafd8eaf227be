/*
 * Store for a single config text, which is read, replaced or emptied as a whole.
 */
package com.solrafen.snappii.application.configloader;

public interface ConfigCache {
    // null when empty
    String get();

    void put(String config);

    void clear();
}

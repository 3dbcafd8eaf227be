package com.solrafen.snappii.application.configloader;

/**
 * A source of config text.
 */
public interface ConfigProvider {
    // null when this source has none
    String getConfig() throws Exception;
}

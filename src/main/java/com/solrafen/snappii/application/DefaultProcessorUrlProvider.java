/*
 * Singleton that reads the processor URL from the string resources on every call, through the
 * application's static context.
 */
package com.solrafen.snappii.application;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;

/**
 * The processor URL from R.string.processor_url.
 */
public class DefaultProcessorUrlProvider implements ProcessorUrlProvider {

    /**
     * Built eagerly and holds no state, so every app module shares this one instance.
     */
    private static final DefaultProcessorUrlProvider INSTANCE = new DefaultProcessorUrlProvider();

    public static DefaultProcessorUrlProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public String getProcessorUrl() {
        return SnappiiApplication.getContext().getString(R.string.processor_url);
    }
}

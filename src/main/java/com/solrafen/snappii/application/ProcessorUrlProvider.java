/*
 * Supplies the processor URL; DefaultProcessorUrlProvider reads it from resources.
 */
package com.solrafen.snappii.application;

public interface ProcessorUrlProvider {
    String getProcessorUrl();
}

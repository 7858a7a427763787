package com.vendor.kit.extension;

/**
 * Stand-in for the third-party SDK that MainApp initialises; does nothing.
 */
public class FallbackConfig {

    public FallbackConfig() {
    }
}

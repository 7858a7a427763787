package com.vendor.kit;

/**
 * Stand-in for the third-party SDK that MainApp initialises; does nothing.
 */
public class DefaultConfig {

    public DefaultConfig() {
    }
}

/*
 * Each level carries a fixed number, from 0 for FATAL to 5 for TRACE, which getValue returns.
 */
package com.prinolix.cmx.android.logging;

/**
 * Log levels, rising with verbosity.
 */
public enum LogLevel {
    FATAL(0),
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4),
    TRACE(5);

    private final int value;

    private LogLevel(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

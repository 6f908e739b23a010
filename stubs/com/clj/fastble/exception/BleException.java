// Replacement for the FastBle fork (com.clj.fastble, not served by any registry): why an
// operation failed, handed to a callback (never thrown).
package com.clj.fastble.exception;

public class BleException {
    /** The description of a time-out, which callers compare. */
    public static final String TIMEOUT = "Timeout Exception Occurred!";

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { description='" + description + "' }";
    }
}

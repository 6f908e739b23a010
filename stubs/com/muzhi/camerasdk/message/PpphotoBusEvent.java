// Replacement for the camera SDK fork (com.muzhi.camerasdk, not served by any registry): a message
// for the open photo page on the event bus; "close" ends it.
package com.muzhi.camerasdk.message;

public class PpphotoBusEvent {
    private final String message;

    public PpphotoBusEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

// Replacement for the camera SDK fork (com.muzhi.camerasdk, not served by any registry): the
// printer's status, for the open photo page to show, on the event bus.
package com.muzhi.camerasdk.message;

public class PrinterStatusEvent {
    private final String status;

    public PrinterStatusEvent(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}

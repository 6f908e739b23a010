package com.belnelia.uni_wifi;

public final class R {
    private R() {
    }

}

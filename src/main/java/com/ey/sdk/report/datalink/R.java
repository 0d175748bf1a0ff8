package com.ey.sdk.report.datalink;

public final class R {
    private R() {
    }
}

package com.teltetro.dml.inappreview;

public final class R {
    private R() {}
}

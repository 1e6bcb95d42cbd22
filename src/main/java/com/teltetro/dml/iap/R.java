package com.teltetro.dml.iap;

public final class R {
    private R() {}
}

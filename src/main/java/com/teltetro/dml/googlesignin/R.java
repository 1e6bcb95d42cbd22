package com.teltetro.dml.googlesignin;

public final class R {
    private R() {}
}

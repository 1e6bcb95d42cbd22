package com.teltetro.dml.gallery;

public final class R {
    private R() {}
}

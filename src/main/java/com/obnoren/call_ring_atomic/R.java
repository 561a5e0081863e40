package com.obnoren.call_ring_atomic;

public final class R {
    private R() { }
}

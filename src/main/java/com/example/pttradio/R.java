package com.example.pttradio;

/**
 * Resource identifiers.
 */
public final class R {
    public static final class style {
        public static int Theme_PttRadio = 0x7f0a000a;

        private style() {}
    }

    private R() {}
}

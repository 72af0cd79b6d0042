package com.obdalio.geffchdp.urlhttp;

import java.io.InputStream;

/** The response handed to a callback: its body. */
public class eebedeek {
    public InputStream inputStream;

    public eebedeek(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}

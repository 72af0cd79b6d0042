package com.obdalio.geffchdp.urlhttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A request's callback: onParseResponse runs on the request's background thread,
 * onResponse (with what it returned) and onFailure on the main thread.
 */
public abstract class eifdiegh {
    public abstract void onResponse(Object response);

    public abstract void onFailure(int statusCode, String error_msg);

    public abstract Object onParseResponse(eebedeek response);

    /** The body as UTF-8 text, "" when there is none. */
    public String getRetString(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = inputStream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
        catch (IOException e) {
            return "";
        }
    }
}

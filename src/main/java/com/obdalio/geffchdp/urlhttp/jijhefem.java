package com.obdalio.geffchdp.urlhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Form-encoded POSTs, one after another on a background thread. */
public class jijhefem {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void post(String url, Map<String, Object> params, eifdiegh callback) {
        executor.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            HttpURLConnection conn = null;
            try {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                }
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                if (status / 100 != 2) {
                    main.post(() -> callback.onFailure(status, "HTTP " + status));
                    return;
                }
                Object result;
                try (InputStream in = conn.getInputStream()) {
                    result = callback.onParseResponse(new eebedeek(in));
                }
                main.post(() -> callback.onResponse(result));
            }
            catch (IOException e) {
                main.post(() -> callback.onFailure(-1, String.valueOf(e.getMessage())));
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }
}

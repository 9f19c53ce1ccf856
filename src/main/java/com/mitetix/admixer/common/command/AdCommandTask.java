/*
 * Performs one HTTP request per execute on a new worker thread, using the URL, method, optional
 * JSON body and thread priority set beforehand. request() turns every outcome into a CommandData.
 * That result is posted to the main looper, stored as the command's data and handed to the
 * listener unless cancel was called first.
 */
package com.mitetix.admixer.common.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.core.CommandData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request on a worker thread. Its result comes back on the main thread as a CommandData
 * whose JSON holds the response body under "data"; a request that failed (no answer or an HTTP
 * error status) is delivered too, marked as failed, with the reason under "data".
 */
public class AdCommandTask extends Command {
    /**
     * Used as both the connect and the read timeout, in milliseconds, so a stalled request fails
     * after about 10 seconds in either phase.
     */
    private static final int TIMEOUT = 10000;

    private String url;
    private String requestMethod = "GET";
    private String requestBody;
    private int threadPriority = Thread.NORM_PRIORITY;
    /**
     * Written by cancel and read in the main-thread callback; cancel only suppresses the listener
     * call, while the request itself still runs to its end.
     */
    private volatile boolean canceled;

    public AdCommandTask(Context context, OnCommandCompletedListener listener) {
        super(context, listener);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    @Override
    public void execute() {
        Thread thread = new Thread(() -> {
            CommandData result = request();
            new Handler(Looper.getMainLooper()).post(() -> {
                // The result is stored even when canceled, so getData reflects the last finished
                // request.
                data = result;
                if (!canceled && listener != null) {
                    listener.onComplete(this);
                }
            });
        }, "AdCommandTask");
        thread.setPriority(threadPriority);
        thread.start();
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    private CommandData request() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(requestMethod);
            // A body turns on output and labels the request as UTF-8 JSON; with no body nothing is
            // written.
            if (requestBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Error statuses are not read; a 404, for example, yields a failed CommandData with
            // the reason "HTTP 404".
            if (code >= 400) {
                return new CommandData(false, "HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                return new CommandData(true, body.toString("UTF-8"));
            }
        } catch (Exception e) {
            AdMixerLog.d("AdCommandTask failed : " + url + " : " + e);
            // A null exception message becomes the text "null".
            return new CommandData(false, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

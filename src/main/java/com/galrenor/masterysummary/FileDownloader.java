/*
 * Performs one HTTP download per intent on the IntentService worker and narrates it by local
 * broadcast. It sends DOWNLOADING before connecting and rejects error codes and listed MIME types
 * before reading the body. It streams the body to the file with one PROGRESS broadcast per buffer
 * and always disconnects; on any failure the message goes out in ERROR_MESSAGE.
 */
package com.galrenor.masterysummary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Answers DOWNLOADING, PROGRESS, then DOWNLOADED or
 * ERROR, each with all the extras it was given. A failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A broadcast of the given FileDownloader action that carries all the extras of the request.
     */
    private Intent answer(Intent intent, String action) {
        // The full action is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, sent
        // with CATEGORY_DEFAULT.
        Intent result = new Intent("com.galrenor.masterysummary.FileDownloader.broadcast." + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra("com.galrenor.masterysummary.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.galrenor.masterysummary.extra.TO_PATH"));
        // Null means no type is refused.
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galrenor.masterysummary.extra.UNACCEPTABLE_MIME_TYPES");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String error = null;

        broadcastManager.sendBroadcast(answer(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.galrenor.masterysummary.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; a connection failure throws IOException and ends
            // in ERROR.
            int code = connection.getResponseCode();
            // "text/html; charset=utf-8" is matched as "text/html"
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // Any code of 400 or more fails as, for example, "HTTP 404 Not Found", and the body
            // isn't read.
            if (code >= 400) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if ((unacceptableMimeTypes != null) && (unacceptableMimeTypes.contains(type))) {
                error = "Unacceptable content type " + type;
            } else {
                // -1 when the server sends no length, and receivers get that as TOTAL_BYTES.
                long total = connection.getContentLength();
                long progress = 0;
                byte[] buffer = new byte[65536];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at end of stream; reads of 65536, 65536 and 1000 bytes
                    // report progress 65536, 131072 and 132072.
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        progress += count;
                        broadcastManager.sendBroadcast(answer(intent, "PROGRESS")
                                .putExtra("com.galrenor.masterysummary.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.galrenor.masterysummary.extra.TOTAL_BYTES", total));
                    }
                }
            }
        } catch (IOException e) {
            // Covers connect, read and write failures, including a malformed FROM_URI, since
            // MalformedURLException is an IOException.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (error == null) {
            broadcastManager.sendBroadcast(answer(intent, "DOWNLOADED"));
        } else {
            file.delete();
            broadcastManager.sendBroadcast(answer(intent, "ERROR")
                    .putExtra("com.galrenor.masterysummary.extra.ERROR_MESSAGE", error));
        }
    }
}

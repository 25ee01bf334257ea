/*
 * Sends one JSON POST off the main thread and hands the answer text to a ResponseCallback on the
 * main thread. Any IOException, from connecting, timing out, writing or reading, turns into "", so
 * the callback gets "" for every failure of that kind. An AsyncTask runs once, so each request
 * needs a new task.
 */
package com.pridevio.solitaire.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pridevio.solitaire.callbacks.ResponseCallback;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts a JSON body to a url and hands the answer text, "" on failure, to the callback. */
public class JsonPostTask extends AsyncTask<Void, Void, String> {
    private final JSONObject body;
    private final String url;
    private final ResponseCallback callback;

    public JsonPostTask(Context context, JSONObject body, String url, ResponseCallback callback) {
        this.body = body;
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A server that takes over 15 seconds to accept, or over 30 seconds on a read, ends
            // the attempt with a timeout, which counts as a failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder answer = new StringBuilder();
            // getInputStream throws for an error status such as 404 or 500, so those answers also
            // come back as "".
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line answer is joined into one line.
                    answer.append(line);
                }
            }
            return answer.toString();
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        callback.onResult(answer);
    }
}

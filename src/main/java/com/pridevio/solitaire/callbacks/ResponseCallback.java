package com.pridevio.solitaire.callbacks;

/** Takes a server's answer text, "" when none came. */
public interface ResponseCallback {
    void onResult(String response);
}

package com.pridevio.solitaire;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's screens: the screen's context and the signed-in school's settings. */
public class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        appSettings = new AppSettings(this);
    }
}

package com.pridevio.solitaire;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's settings, kept in the "Users" preferences, with their defaults in strings.xml. */
public class AppSettings {
    private final Context context;
    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
    }

    /** The school server's address, ending in "/". */
    public String getBaseUrl() {
        return preferences.getString("base_url", context.getString(R.string.base_url));
    }

    /** The fee loan provider's address, ending in "/". */
    public String getLoanUrl() {
        return preferences.getString("loan_url", context.getString(R.string.loan_url));
    }

    public String getValue(String key) {
        return preferences.getString(key, "");
    }

    /** A list stored as the screens store it, by its toString() ("[a, b]"); empty when none is. */
    public List<String> getList(String key) {
        String stored = getValue(key).replace("[", "").replace("]", "").replace(" ", "");
        return stored.equals("") ? new ArrayList<String>() : Arrays.asList(stored.split(","));
    }
}

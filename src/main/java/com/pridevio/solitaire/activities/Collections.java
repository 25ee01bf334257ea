/*
 * Shows the signed-in student's fee payments: reads school_id and student_id from the local
 * SchoolParent database, posts them to the server's fee-history script with JsonPostTask, and
 * fills the list with one line per payment giving invoice id, date and amount. The list is filled
 * only when the callback runs, after the post completes.
 */
package com.pridevio.solitaire.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pridevio.solitaire.BaseActivity;
import com.pridevio.solitaire.R;
import com.pridevio.solitaire.callbacks.ResponseCallback;
import com.pridevio.solitaire.constants.ApiEndpoints;
import com.pridevio.solitaire.tasks.JsonPostTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** The fee history: the signed-in student's past payments, as the school server lists them. */
public class Collections extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collections);
        final ListView collectionsList = findViewById(R.id.collections_list);
        try {
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
                    getApplicationInfo().dataDir + "/databases/SchoolParent", null);
            // Only the first row of the table is used.
            Cursor cursor = database.rawQuery("select school_id,student_id from SchoolParent", null);
            cursor.moveToFirst();
            JSONObject request = new JSONObject();
            request.put("school_id", cursor.getString(0));
            request.put("student_id", cursor.getString(1));
            // Closed before the request goes out; only the two ids are kept, in the request body.
            cursor.close();
            database.close();
            new JsonPostTask(this, request, appSettings.getBaseUrl() + ApiEndpoints.FEE_HISTORY, new ResponseCallback() {
                @Override
                public void onResult(String response) {
                    try {
                        // A failed post hands back "", which is not a JSON object, so it lands in
                        // the catch below and shows "Please Retry", as does an answer without a
                        // "collections" array.
                        JSONArray payments = new JSONObject(response).getJSONArray("collections");
                        ArrayList<String> rows = new ArrayList<>();
                        for (int i = 0; i < payments.length(); i++) {
                            JSONObject payment = payments.getJSONObject(i);
                            rows.add("Invoice " + payment.getString("invoice_id") + "   " + payment.getString("date")
                                    + "   \u20B9" + payment.getString("amount"));
                        }
                        if (rows.isEmpty()) {
                            Toast.makeText(Collections.this, "No Data Found!", Toast.LENGTH_SHORT).show();
                        }
                        collectionsList.setAdapter(new ArrayAdapter<>(Collections.this, android.R.layout.simple_list_item_1, rows));
                    } catch (Exception e) {
                        Toast.makeText(Collections.this, "Please Retry", Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute();
        } catch (Exception e) {
            // If the table or its first row is missing, the error is only printed: nothing is
            // posted and the list stays empty with no message.
            e.printStackTrace();
        }
    }
}

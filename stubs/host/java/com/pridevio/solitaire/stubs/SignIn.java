/*
 * STAND-IN for the app's sign-in, which lies outside the fee module. It stores one signed-in
 * parent as the sign-in would: the SchoolParent row, in the table made by the schema that ships in
 * the app's assets, and the school server's address and the parent's "mobile" in the "Users"
 * preferences.
 */
package com.pridevio.solitaire.stubs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class SignIn {

    private SignIn() {
    }

    /** Signs in the parent of a student of the school server's data, with the mobile given. */
    public static void signIn(Context context, SchoolServer school, String studentId, String mobile) throws Exception {
        JSONObject student = school.student(studentId);
        String schema;
        try (InputStream in = context.getAssets().open("SchoolParent.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        SQLiteDatabase database = context.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null);
        database.execSQL(schema);
        database.delete("SchoolParent", null, null);
        database.execSQL("insert into SchoolParent (uemail, student_name, mute, ulogin, school_id, student_id) values (?, ?, ?, ?, ?, ?)",
                new Object[]{student.getString("parent_email"), student.getString("student_name"), "0",
                        student.getString("parent_email"), student.getString("school_id"), studentId});
        database.close();
        context.getSharedPreferences("Users", Context.MODE_PRIVATE).edit()
                .putString("base_url", school.url()).putString("mobile", mobile).commit();
    }
}

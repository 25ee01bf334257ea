/*
 * Part of the start (Start) and of the tests: what a device does for the app under Robolectric.
 * It runs the main looper until an answer from the stand-ins has been shown, and prints a screen
 * as a person would read it.
 */
package com.pridevio.solitaire.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Screen {

    private Screen() {
    }

    /** Runs the main looper, its clock too, until done holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not get there in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Prints the texts of a view and its visible children, and each row of its lists. */
    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (view instanceof Spinner) {
                    System.out.println(indent + "[year] " + adapter.getItem(i)
                            + (i == ((Spinner) view).getSelectedItemPosition() ? "  (selected)" : ""));
                } else {
                    print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
        }
    }
}

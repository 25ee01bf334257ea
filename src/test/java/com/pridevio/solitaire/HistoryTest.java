/*
 * Robolectric tests of the fee history screen (Collections), each run after signIn from AppTest.
 * The first opens the history from the HISTORY entry of both fee screens and checks that the home
 * button finishes the screen. The second depends on order: history is read once before any payment
 * and must toast "No Data Found!". Then a fee is paid through Fees_Act, its receipt is built from
 * the intent that Fees_Act started, and history is read again, expecting that one invoice.
 */
package com.pridevio.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridevio.solitaire.FeeModuleNew.FeeActivity_new;
import com.pridevio.solitaire.activities.Collections;
import com.pridevio.solitaire.activities.FeeReceiptActivity;
import com.pridevio.solitaire.stubs.Screen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppTest {

    @Test
    public void bothScreensOpenTheHistoryFromTheMenuAndGoBackHome() throws Exception {
        signIn("ST101", "9876543210");
        // Both fee screens get the same checks under a single sign-in.
        for (Class<? extends AppCompatActivity> screenClass : java.util.List.of(FeeActivity_new.class, Fees_Act.class)) {
            AppCompatActivity screen = Robolectric.buildActivity(screenClass).setup().get();
            // The label is found by its text, and the click goes to its parent view rather than to
            // the TextView itself.
            View history = find(screen.getWindow().getDecorView(),
                    view -> view instanceof TextView && "HISTORY".contentEquals(((TextView) view).getText()));
            ((View) history.getParent()).performClick();
            // getNextStartedActivity also removes the intent it returns, so each loop pass sees
            // only the start made by its own screen.
            assertEquals(Collections.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void thePaidFeeIsInTheHistoryAndItsReceiptShowsTheInvoice() throws Exception {
        signIn("ST101", "9876543210");
        Collections empty = Robolectric.buildActivity(Collections.class).setup().get();
        // Collections loads its data asynchronously, so the main looper is run until a toast
        // appears.
        Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No Data Found!", ShadowToast.getTextOfLatestToast());

        Fees_Act fees = Robolectric.buildActivity(Fees_Act.class).setup().get();
        Screen.waitFor(() -> ((ListView) fees.findViewById(R.id.fees_list)).getAdapter() != null);
        fees.findViewById(R.id.BtnPayNOW).performClick();
        pay(fees, true);
        // peekNextStartedActivity leaves the intent queued for getNextStartedActivity below.
        Screen.waitFor(() -> shadowOf(fees).peekNextStartedActivity() != null);
        Intent receipt = shadowOf(fees).getNextStartedActivity();
        // The receipt screen is built from the started intent, so it gets the extras that Fees_Act
        // passed.
        TextView invoice = Robolectric.buildActivity(FeeReceiptActivity.class, receipt).setup().get().findViewById(R.id.invoice_id);
        assertTrue(invoice.getText().toString(), invoice.getText().toString().contains("INV1001"));

        ListView history = Robolectric.buildActivity(Collections.class).setup().get().findViewById(R.id.collections_list);
        Screen.waitFor(() -> history.getAdapter() != null);
        // One row is expected, for the payment made above.
        assertEquals(1, history.getAdapter().getCount());
        String row = history.getAdapter().getItem(0).toString();
        assertTrue(row, row.contains("INV1001") && row.contains("21600"));
    }
}

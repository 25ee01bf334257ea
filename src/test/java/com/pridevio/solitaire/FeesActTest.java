/*
 * Runs Fees_Act for signed-in students against the SchoolServer and LoanProvider: the fee rows and
 * their discounts, the toasts for empty or failed loads, Pay Now through AppTest.pay to the
 * receipt or failure, and the loan button, which asks for a mobile number when none is stored and
 * opens the provider's page in a browser.
 */
package com.pridevio.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pridevio.solitaire.activities.FeeReceiptActivity;
import com.pridevio.solitaire.models.FeeItem;
import com.pridevio.solitaire.stubs.Screen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FeesActTest extends AppTest {

    /** Fees_Act once its rows, or its toast, are shown. */
    private Fees_Act launch() throws InterruptedException {
        // Cleared so a toast from an earlier launch in the same test cannot end the wait below at
        // once.
        ShadowToast.reset();
        Fees_Act screen = Robolectric.buildActivity(Fees_Act.class).setup().get();
        // Loading is done when the shimmer placeholder is hidden, or when a toast reports that
        // there is nothing to show.
        Screen.waitFor(() -> screen.findViewById(R.id.shimmerFrame).getVisibility() == View.GONE
                || ShadowToast.getLatestToast() != null);
        return screen;
    }

    private static FeeItem row(Fees_Act screen, int position) {
        return (FeeItem) ((ListView) screen.findViewById(R.id.fees_list)).getAdapter().getItem(position);
    }

    @Test
    public void listsEachFeeWithItsDiscountAndNetAmount() throws Exception {
        signIn("ST101", "9876543210");
        Fees_Act screen = launch();
        assertEquals("VIEW FEE", screen.getSupportActionBar().getTitle());
        assertEquals(3, ((ListView) screen.findViewById(R.id.fees_list)).getAdapter().getCount());
        FeeItem term1 = row(screen, 0);
        assertEquals("Tuition Fee/ Term 1", term1.getTitle());
        assertEquals("1200", term1.getDiscountAmount());
        // 10800 is the row's fee less its 1200 discount.
        assertEquals("10800", term1.getNetAmount());
        // Status "2" marks the row as due.
        assertEquals("2", term1.getStatus());
        assertEquals("0", row(screen, 2).getNetAmount());
        // The third row is already paid, so its net amount is 0.
        assertEquals("1", row(screen, 2).getStatus());
        // With rows listed, the loan button is offered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.BtnLoan).getVisibility());
    }

    @Test
    public void saysSoWhenThereAreNoRowsOrNoYears() throws Exception {
        signIn("ST103", "9012345678");
        Fees_Act screen = launch();
        assertEquals("No Data Found!", ShadowToast.getTextOfLatestToast());
        // With no rows the loan button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.BtnLoan).getVisibility());

        signIn("ST104", "9012345678");
        launch();
        // ST104's school has no academic years, reported with this text.
        assertEquals("School not found", ShadowToast.getTextOfLatestToast());

        // With the server down the load fails and the screen asks to retry.
        school.stop();
        launch();
        assertEquals("Please Retry", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payNowPaysEveryRowLessItsDiscountAndShowsTheReceipt() throws Exception {
        signIn("ST101", "9876543210");
        app.getSharedPreferences("Users", 0).edit().putString("mer_txns", "[asha.parent@example.com20201215093000]").commit();
        Fees_Act screen = launch();
        screen.findViewById(R.id.BtnPayNOW).performClick();
        Intent request = pay(screen, true);
        // 21600 is what the rows come to after their discounts; the paid third row adds nothing.
        assertEquals("21600", request.getStringExtra("amt"));
        Screen.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent receipt = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeeReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("INV1001", receipt.getStringExtra("invoice_id"));
        // The transaction added for this payment is removed once it is paid, leaving the seeded
        // entry.
        assertEquals("[asha.parent@example.com20201215093000]", app.getSharedPreferences("Users", 0).getString("mer_txns", null));

        Fees_Act again = launch();
        assertEquals("1", row(again, 0).getStatus());
        // On a new launch the first two rows are marked paid.
        assertEquals("1", row(again, 1).getStatus());
    }

    @Test
    public void anUnpaidPayNowIsToldAndTheScreenReloads() throws Exception {
        signIn("ST101", "9876543210");
        Fees_Act screen = launch();
        screen.findViewById(R.id.BtnPayNOW).performClick();
        pay(screen, false);
        // Waits for the screen to finish, since the toast and the restart come after the gateway's
        // answer.
        Screen.waitFor(() -> screen.isFinishing());
        assertEquals("Transaction failed / Cancelled by You", ShadowToast.getTextOfLatestToast());
        assertEquals(Fees_Act.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The first row is still due on a new launch.
        assertEquals("2", row(launch(), 0).getStatus());
    }

    @Test
    public void aLoanWithTheStoredMobileOpensTheProvidersPage() throws Exception {
        signIn("ST101", "9876543210");
        Fees_Act screen = launch();
        screen.findViewById(R.id.BtnLoan).performClick();
        Screen.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser opens the provider's continue page for the application it created, APP1.
        assertEquals(loans.url() + "applications/APP1/continue", browser.getDataString());
        JSONObject application = loans.applications().get(0);
        // The application asks for a 24000 loan.
        assertEquals(24000, application.getJSONObject("fee_details").getInt("loan_amount"));
        assertEquals("asha.parent@example.com", application.getJSONObject("student_details").getString("student_id"));
    }

    @Test
    public void aLoanAsksForTheMobileAndSaysSoWhenItCannotGoOn() throws Exception {
        // ST102 is signed in with no mobile, so the loan button opens a dialog to ask for one.
        signIn("ST102", "");
        Fees_Act screen = launch();
        screen.findViewById(R.id.BtnLoan).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), view -> view instanceof EditText)).setText("98765");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Five digits are turned down before anything reaches the provider.
        assertEquals("Mobile Number Cannot be Lessthan 10", ShadowToast.getTextOfLatestToast());
        assertTrue(loans.applications().isEmpty());

        ShadowToast.reset();
        screen.findViewById(R.id.BtnLoan).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), view -> view instanceof EditText)).setText("1234567890");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
        // A ten-digit number passes the length check, but the loan cannot go on with it; the
        // screen says so and closes the dialog.
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.BtnLoan).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), view -> view instanceof EditText)).setText("9123456780");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // A valid number goes through, and ST102's application asks for 9000.
        assertEquals(9000, loans.applications().get(0).getJSONObject("fee_details").getInt("loan_amount"));

        signIn("ST105", "9000000005");
        launch().findViewById(R.id.BtnLoan).performClick();
        // ST105 has a stored mobile, so no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

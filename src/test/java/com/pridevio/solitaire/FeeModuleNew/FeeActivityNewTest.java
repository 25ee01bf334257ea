/*
 * Runs FeeActivity_new against the SchoolServer for signed-in students and reads the screen's
 * FeeItem groups back from its three lists, told apart by view id: one-time, monthly and
 * term-wise. Tests cover which tab shows which list, when the screen hands over to Fees_Act, and
 * the pay flow: pressing a group's pay control, AppTest.pay answering for the gateway, then the
 * receipt or failure toast, the stored mer_txns list and the balances on a fresh launch.
 */
package com.pridevio.solitaire.FeeModuleNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridevio.solitaire.AppTest;
import com.pridevio.solitaire.Fees_Act;
import com.pridevio.solitaire.R;
import com.pridevio.solitaire.activities.FeeReceiptActivity;
import com.pridevio.solitaire.models.FeeItem;
import com.pridevio.solitaire.stubs.Screen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FeeActivityNewTest extends AppTest {

    /**
     * The lists fill only after the server answers, so this waits for the term-wise list's adapter
     * before a test reads anything.
     */
    private FeeActivity_new launch() throws InterruptedException {
        FeeActivity_new screen = Robolectric.buildActivity(FeeActivity_new.class).setup().get();
        ListView termwise = screen.findViewById(R.id.fees_term_list);
        Screen.waitFor(() -> termwise.getAdapter() != null);
        return screen;
    }

    private static FeeItem group(FeeActivity_new screen, int list, int position) {
        return (FeeItem) ((ListView) screen.findViewById(list)).getAdapter().getItem(position);
    }

    /**
     * Builds a fresh row through getView instead of reading an on-screen child, so it works
     * whatever part of the list is laid out.
     */
    private static View payControl(FeeActivity_new screen, int list, int position) {
        ListView listView = screen.findViewById(list);
        return listView.getAdapter().getView(position, null, listView).findViewById(R.id.group_pay);
    }

    @Test
    public void listsTheSignedInStudentsGroupsInTabsAndOpensFeesActFor2021() throws Exception {
        signIn("ST101", "9876543210");
        FeeActivity_new screen = launch();
        assertEquals("VIEW FEE", screen.getSupportActionBar().getTitle());
        // ST101 has money due, so the first load starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        FeeItem admission = group(screen, R.id.oneTimeData, 0);
        assertEquals("Admission", admission.getTitle());
        assertEquals("5000", admission.getBalance());
        FeeItem june = group(screen, R.id.fees_list, 0), july = group(screen, R.id.fees_list, 1);
        assertEquals("June", june.getTitle());
        assertEquals("800", june.getTotal());
        // June has two items but one id, since only its items still due are listed for payment.
        assertEquals("103", june.getFeeDtsIds());
        assertEquals(2, june.getItems().size());
        assertEquals("1500", july.getBalance());
        FeeItem activity = group(screen, R.id.fees_term_list, 0);
        assertEquals("Activity Fee", activity.getTitle());
        assertEquals("3500", activity.getBalance());
        // The two due amounts add up to the 3500 balance.
        assertEquals("1500,2000", activity.getAmounts());
        assertEquals(View.VISIBLE, payControl(screen, R.id.fees_term_list, 0).getVisibility());

        TextView monthlyTab = screen.findViewById(R.id.tvMonthly), termwiseTab = screen.findViewById(R.id.tvTermwise);
        monthlyTab.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fees_list).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fees_term_list).getVisibility());
        // The chosen tab gets the feeBt_color background while the others take ab_bg as their text
        // colour.
        assertEquals(screen.getColor(R.color.feeBt_color), ((ColorDrawable) monthlyTab.getBackground()).getColor());
        assertEquals(screen.getColor(R.color.ab_bg), termwiseTab.getCurrentTextColor());
        ((TextView) screen.findViewById(R.id.tvOnetime)).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.oneTimeData).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fees_list).getVisibility());

        ((Spinner) screen.findViewById(R.id.academic_year)).setSelection(1);
        // Picking the second academic year starts Fees_Act; the wait allows for that start to come
        // later.
        Screen.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Fees_Act.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensFeesActOnlyOnTheFirstLoadWhenNothingIsDueOrListed() throws Exception {
        signIn("ST102", "9123456780");
        ActivityController<FeeActivity_new> controller = Robolectric.buildActivity(FeeActivity_new.class).setup();
        FeeActivity_new screen = controller.get();
        ListView monthly = screen.findViewById(R.id.fees_list);
        Screen.waitFor(() -> monthly.getAdapter() != null);
        // ST102 has nothing due, so the first load opens Fees_Act, and the monthly group's balance
        // of "0" hides its pay control.
        assertEquals(Fees_Act.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", group(screen, R.id.fees_list, 0).getBalance());
        assertEquals(View.GONE, payControl(screen, R.id.fees_list, 0).getVisibility());

        Object firstLoad = monthly.getAdapter();
        // Going to the background and back reloads the lists, shown by a new adapter, yet this
        // second load must not open Fees_Act again.
        controller.pause().stop().restart().start().resume();
        Screen.waitFor(() -> monthly.getAdapter() != firstLoad);
        assertNull(shadowOf(screen).getNextStartedActivity());

        signIn("ST103", "9012345678");
        FeeActivity_new empty = Robolectric.buildActivity(FeeActivity_new.class).setup().get();
        Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
        // ST103 has no fee data: the screen says so and still opens Fees_Act.
        assertEquals("Fee Data Not Available", ShadowToast.getTextOfLatestToast());
        assertEquals(Fees_Act.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        ((TextView) empty.findViewById(R.id.tvOnetime)).performClick();
        // With no one-time data, its tab leaves that list hidden.
        assertEquals(View.GONE, empty.findViewById(R.id.oneTimeData).getVisibility());
    }

    @Test
    public void aPaidGroupShowsItsReceiptAndItsBalanceDrops() throws Exception {
        signIn("ST101", "9876543210");
        // Seeds one earlier transaction in the "[a, b]" form AppSettings.getList reads.
        app.getSharedPreferences("Users", 0).edit().putString("mer_txns", "[asha.parent@example.com20201215093000]").commit();
        FeeActivity_new screen = launch();
        payControl(screen, R.id.fees_term_list, 0).performClick();
        Screen.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        String merTxn = app.getSharedPreferences("Users", 0).getString("mer_txns", "");
        // Pressing pay adds a new transaction after the earlier one, starting with the same
        // address.
        assertTrue(merTxn, merTxn.startsWith("[asha.parent@example.com20201215093000, asha.parent@example.com"));

        Intent request = pay(screen, true);
        // The gateway request carries the group's balance as the amount.
        assertEquals("3500", request.getStringExtra("amt"));
        Screen.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent receipt = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeeReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("INV1001", receipt.getStringExtra("invoice_id"));
        assertTrue(screen.isFinishing());
        // After a paid answer the new entry is removed again, leaving only the seeded one.
        assertEquals("[asha.parent@example.com20201215093000]", app.getSharedPreferences("Users", 0).getString("mer_txns", null));

        FeeActivity_new again = launch();
        // On a new launch the paid group's balance is 0 and its pay control is hidden, while the
        // one-time group keeps its 5000.
        assertEquals("0", group(again, R.id.fees_term_list, 0).getBalance());
        assertEquals(View.GONE, payControl(again, R.id.fees_term_list, 0).getVisibility());
        assertEquals("5000", group(again, R.id.oneTimeData, 0).getBalance());
    }

    @Test
    public void anUnpaidGroupIsToldAndTheScreenReloads() throws Exception {
        signIn("ST101", "9876543210");
        FeeActivity_new screen = launch();
        // Position 1 of the monthly list is July, with 1500 due.
        payControl(screen, R.id.fees_list, 1).performClick();
        pay(screen, false);
        Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Transaction failed / Cancelled by You", ShadowToast.getTextOfLatestToast());
        // A failed or cancelled payment restarts this screen and finishes the old one.
        assertEquals(FeeActivity_new.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The balance is unchanged on a new launch.
        assertEquals("1500", group(launch(), R.id.fees_list, 1).getBalance());
    }
}

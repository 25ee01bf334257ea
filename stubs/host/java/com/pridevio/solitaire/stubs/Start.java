/*
 * The start (README): starts the stand-ins (SchoolServer, LoanProvider), signs a parent in
 * (SignIn), launches FeeActivity_new under Robolectric as the launcher does and prints what each
 * of its tabs shows; then picks 2021-2022, as the parent would (unless the app opened Fees_Act
 * itself), and prints Fees_Act. Run it with the README's start command; -Dstudent=ST102 signs in
 * the parent of another student of school-data.json.
 */
package com.pridevio.solitaire.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridevio.solitaire.FeeModuleNew.FeeActivity_new;
import com.pridevio.solitaire.Fees_Act;
import com.pridevio.solitaire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SchoolServer school = new SchoolServer();
        LoanProvider loans = LoanProvider.forSchools(app);
        SignIn.signIn(app, school, System.getProperty("student", "ST101"), "9876543210");
        app.getSharedPreferences("Users", Context.MODE_PRIVATE).edit().putString("loan_url", loans.url()).commit();

        FeeActivity_new fees = Robolectric.buildActivity(FeeActivity_new.class).setup().get();
        ListView termwise = fees.findViewById(R.id.fees_term_list);
        Screen.waitFor(() -> termwise.getAdapter() != null || ShadowToast.getLatestToast() != null);
        header(fees);
        Screen.print(fees.findViewById(R.id.academic_year), "");
        for (int tab : new int[]{R.id.tvOnetime, R.id.tvMonthly, R.id.tvTermwise}) {
            TextView tabView = fees.findViewById(tab);
            tabView.performClick();
            System.out.println("--- tab " + tabView.getText());
            for (int list : new int[]{R.id.oneTimeData, R.id.fees_list, R.id.fees_term_list}) {
                Screen.print(fees.findViewById(list), "");
            }
        }

        if (shadowOf(fees).peekNextStartedActivity() != null) {
            System.out.println("(nothing is left to pay here: the app opens Fees_Act)");
        } else {
            System.out.println("(the parent picks 2021-2022)");
            ((Spinner) fees.findViewById(R.id.academic_year)).setSelection(1);
            Screen.waitFor(() -> shadowOf(fees).peekNextStartedActivity() != null);
        }
        Fees_Act rows = Robolectric.buildActivity(Fees_Act.class, shadowOf(fees).getNextStartedActivity()).setup().get();
        ShadowToast.reset();
        Screen.waitFor(() -> rows.findViewById(R.id.shimmerFrame).getVisibility() != 0 || ShadowToast.getLatestToast() != null);
        header(rows);
        Screen.print(rows.getWindow().getDecorView().findViewById(android.R.id.content), "");
        school.stop();
        loans.stop();
    }

    /** The screen's name, its action bar (title and menu) and the latest toast. */
    private static void header(Activity screen) {
        System.out.println("=== " + screen.getClass().getSimpleName()
                + (ShadowToast.getLatestToast() != null ? "   toast: " + ShadowToast.getTextOfLatestToast() : ""));
        Screen.print(screen.findViewById(androidx.appcompat.R.id.action_bar), "| ");
    }
}

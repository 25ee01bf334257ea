package com.pridevio.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.atom.mobilepaymentsdk.PayActivity;
import com.pridevio.solitaire.stubs.LoanProvider;
import com.pridevio.solitaire.stubs.SchoolServer;
import com.pridevio.solitaire.stubs.Screen;
import com.pridevio.solitaire.stubs.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

/** The tests' device: the stand-ins running, a parent signed in, and the payment gateway's answer. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context app;
    protected SchoolServer school;
    protected LoanProvider loans;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        school = new SchoolServer();
        loans = LoanProvider.forSchools(app);
    }

    @After
    public void stopStandIns() {
        school.stop();
        loans.stop();
    }

    protected void signIn(String studentId, String mobile) throws Exception {
        SignIn.signIn(app, school, studentId, mobile);
        app.getSharedPreferences("Users", Context.MODE_PRIVATE).edit().putString("loan_url", loans.url()).commit();
    }

    /** Waits for the screen to start the gateway, has it answer paid or not, and hands its answer back as the device does. */
    protected Intent pay(Activity screen, boolean paid) throws InterruptedException {
        Screen.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent request = shadowOf(screen).getNextStartedActivity();
        Class<? extends PayActivity> answer = paid ? PaidPayActivity.class : PayActivity.class;
        Activity gateway = Robolectric.buildActivity(answer, request).setup().get();
        shadowOf(screen).receiveResult(request, shadowOf(gateway).getResultCode(), shadowOf(gateway).getResultIntent());
        return request;
    }

    /** The first view at or below view that matches, as a person would spot it on the screen. */
    protected static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The gateway as it answers a payment that went through: only tests make it so. */
    public static class PaidPayActivity extends PayActivity {
        @Override
        protected String fCode() {
            return "Ok";
        }
    }
}

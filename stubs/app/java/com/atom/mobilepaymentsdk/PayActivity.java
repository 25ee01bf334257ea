/*
 * STAND-IN for Atom's mobile payment SDK (com.atom.mobilepaymentsdk.PayActivity), a payment
 * service that no package registry serves. It takes the payment intent that the fee screens send
 * and answers as the gateway does: "status", and the gateway's answer as responseKeyArray and
 * responseValueArray (f_code among them). It takes no money, so it answers every payment unpaid
 * (f_code "F"); only test code, by overriding fCode(), may make it answer paid.
 */
package com.atom.mobilepaymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String fCode = fCode();
        String[] keys = {"mmp_txn", "mer_txn", "amt", "prod", "date", "f_code", "desc"};
        String[] values = {"MMP" + request.getStringExtra("txnid"), request.getStringExtra("txnid"),
                request.getStringExtra("amt"), request.getStringExtra("prodid"), request.getStringExtra("date"),
                fCode, "Ok".equals(fCode) ? "Transaction Successful" : "Transaction Failed"};
        setResult(RESULT_OK, new Intent().putExtra("status", values[6])
                .putExtra("responseKeyArray", keys).putExtra("responseValueArray", values));
        finish();
    }

    /** The gateway's answer code: "Ok" when paid, "F" when not. */
    protected String fCode() {
        return "F";
    }
}

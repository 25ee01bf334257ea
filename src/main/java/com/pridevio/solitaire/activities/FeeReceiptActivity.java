package com.pridevio.solitaire.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.pridevio.solitaire.BaseActivity;
import com.pridevio.solitaire.R;

/** The receipt of a paid fee: the invoice that the school server issued for it. */
public class FeeReceiptActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_receipt);
        TextView invoice = findViewById(R.id.invoice_id);
        invoice.setText("Payment received\nInvoice No: " + getIntent().getStringExtra("invoice_id"));
    }
}

/*
 * Shows a student's fees for an academic year and lets the parent either pay the outstanding total
 * through an external payment activity or apply for a fee loan. On creation it reads the parent
 * and student identity from the local SQLite table, then requests academic years. Selecting a year
 * loads the fee rows, which fill the list and three parallel id/amount/discount lists. Paying asks
 * the server to create a transaction, launches the payment activity with request code 1, and
 * forwards its result with the same lists to a save endpoint, keeping the merchant transaction id
 * in shared preferences until that save answers. The loan path creates a customer, then a loan
 * application, both with per-school credentials, and opens the returned redirect URL.
 */
package com.pridevio.solitaire;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.atom.mobilepaymentsdk.PayActivity;
import com.pridevio.solitaire.activities.Collections;
import com.pridevio.solitaire.activities.FeeReceiptActivity;
import com.pridevio.solitaire.adapters.FeesAdapter;
import com.pridevio.solitaire.callbacks.ResponseCallback;
import com.pridevio.solitaire.constants.ApiEndpoints;
import com.pridevio.solitaire.models.FeeItem;
import com.pridevio.solitaire.network.JsonRequest;
import com.pridevio.solitaire.tasks.JsonPostTask;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fees_Act extends BaseActivity implements FeesAdapter.FeesAdapterListener {
    /**
     * Rows shown in the fees list; the same instance is cleared and refilled on each fee load, so
     * an adapter still holding it sees the change.
     */
    ArrayList<FeeItem> feeItems;
    ExpandableHeightListView feesList;
    FeesAdapter feesAdapter;
    Spinner academicYearSpinner;
    /**
     * Parallel to academicYearLabels: a spinner position indexes both lists, the label for display
     * and the id for the fee request.
     */
    ArrayList<String> academicYearIds;
    ArrayList<String> academicYearLabels;
    LinearLayout shimmerFrame;
    SharedPreferences prefs;
    /**
     * Identity values are read from the local database in onCreate; studentId and schoolId stay
     * null if that read fails.
     */
    String muteStatus = "", userLogin = "", studentId, studentName = "", schoolId, parentEmail ="",transactionId ="";
    /**
     * Static, so the directory is shared by all instances; onCreate recomputes it before every
     * open.
     */
    private static String databaseDirectory = "", databaseName = "SchoolParent";
    String databasePath;
    SQLiteDatabase database;
    ProgressDialog progressDialog;
    Button payButton,loanButton;
    /**
     * loanTotal sums the nonzero balances from the last fee load and discountTotal sums their
     * per-row discounts; the pay button charges loanTotal minus discountTotal.
     */
    int loanTotal, discountTotal;
    /**
     * pendingTxnId is the merchant transaction id of the payment in progress; gatewayStatus is
     * "Yes" or "No" and is copied onto every fee item.
     */
    String placeholderText = "", pendingTxnId, gatewayStatus = "";
    /**
     * Null until a fee load returns a gateway object; startPayment and launchPaymentGateway read
     * product, login, password and hash keys from it.
     */
    JSONObject gatewayDetails = null;
    /**
     * One entry per fee row, all in the same order; they are sent as comma-joined strings both
     * when creating and when saving a transaction.
     */
    ArrayList<String> feeDetailIds = new ArrayList<>(), amountList = new ArrayList<>(), discountList = new ArrayList<>();
    /**
     * Merchant transaction ids that were created but not yet settled, mirrored to the "mer_txns"
     * preference and restored in onCreate.
     */
    List<String> merchantTxnIds = new ArrayList<>();

    /**
     * Builds the create-transaction payload and hands it to requestTransaction; the gateway is
     * opened only after the server accepts it. Offline, nothing is sent and a toast is shown.
     */
    private void startPayment(String payAmount, String discountAmounts, String amountList, String feeDetailIds) {

        if (new ConnectivityChecker(this).isConnected()) {
            try {
                // A single Date feeds both formats, so the id suffix and the date string describe
                // the same instant.
                Date currentTime = new Date();
                // Gives a 14-digit timestamp that is appended to the parent email to form the
                // local merchant transaction id.
                SimpleDateFormat txnIdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String transId = txnIdFormat.format(currentTime);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String tranDate = dateFormat.format(currentTime);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("date", tranDate);
                jsonObject.put("surcharge", "NO");
                jsonObject.put("CardNumber", "");
                jsonObject.put("prod", gatewayDetails.getString("product_id"));
                jsonObject.put("clientcode", "001");
                jsonObject.put("mmp_txn", "");
                jsonObject.put("signature", "");
                jsonObject.put("udf5", "");
                jsonObject.put("amt", payAmount);
                jsonObject.put("udf6", "");
                jsonObject.put("udf3", "");
                jsonObject.put("merchant_id", gatewayDetails.getString("login"));
                jsonObject.put("udf4", "");
                jsonObject.put("udf1", "");
                jsonObject.put("udf2", "");
                jsonObject.put("auth_code", "");
                jsonObject.put("discriminator", "All");
                jsonObject.put("mer_txn", parentEmail + transId); // user login followed by the current timestamp
                jsonObject.put("bank_txn", "");
                jsonObject.put("udf9", "");
                jsonObject.put("ipg_txn_id", "");
                jsonObject.put("bank_name", "");
                jsonObject.put("desc", "");
                jsonObject.put("f_code", "");
                jsonObject.put("school_id", schoolId);
                jsonObject.put("student_id", studentId);
                // The arguments arrive as List.toString output; stripping brackets and spaces
                // turns "[12, 7]" into "12,7". Spaces inside a value are removed as well.
                jsonObject.put("fee_dts_id", feeDetailIds.replace("[","").replace("]","").replace(" ",""));
                jsonObject.put("amounts", amountList.replace("[","").replace("]","").replace(" ",""));
                jsonObject.put("discount_amounts", discountAmounts.replace("[","").replace("]","").replace(" ",""));
                // Sends payAmount and tranDate along so the same values can reach the payment
                // activity once the server replies.
                requestTransaction(jsonObject, appSettings.getBaseUrl() + ApiEndpoints.CREATE_TRANSACTION, payAmount, tranDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Please check your internet connectivity !", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Passes the gateway configuration and this transaction's amount, id, date and customer
     * contact as extras; the outcome comes back through onActivityResult.
     */
    private void launchPaymentGateway(String amount, String date, String merchantTxn, String contact, String email) {
        try {
            Intent intent = new Intent(this, PayActivity.class);
            intent.putExtra("merchantId", gatewayDetails.getString("login"));
            intent.putExtra("txnscamt", "0");
            intent.putExtra("loginid", gatewayDetails.getString("login"));
            intent.putExtra("password", gatewayDetails.getString("password"));
            intent.putExtra("prodid", gatewayDetails.getString("product_id"));
            intent.putExtra("txncurr", "INR");
            intent.putExtra("clientcode", "007");
            intent.putExtra("custacc", gatewayDetails.getString("account_number"));
            intent.putExtra("amt", amount);
            intent.putExtra("txnid", merchantTxn);
            intent.putExtra("date", date);
            intent.putExtra("customerEmailID", email);
            intent.putExtra("ru", "https://payment.atomtech.in/mobilesdk/param");
            intent.putExtra("customerMobileNo", contact);
            intent.putExtra("optionalUdf9", parentEmail);
            intent.putExtra("optionalUdf10", studentName);

            intent.putExtra("discriminator", "All");
            intent.putExtra("signature_request", gatewayDetails.getString("request_hash_key"));
            intent.putExtra("signature_response", gatewayDetails.getString("response_hash_key"));
            // Request code 1 must match the check in onActivityResult, or the gateway's result is
            // ignored.
            startActivityForResult(intent, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step of the loan flow, called from createCustomer's success handler. On success it
     * opens data.redirect_url in a browser, and every other outcome shows "Please try again".
     */
    private void createLoanApplication(JSONObject jsonBody, String apiKey, String authToken) {
        String createLoanUrl = appSettings.getLoanUrl() + "applications/create";
        JsonRequest jsObjRequest = new JsonRequest(
                createLoanUrl,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Boolean success = response.getBoolean("success");
                            if (success) {
                                JSONObject loanData = null;
                                String redirectUrl = null;
                                try {
                                    loanData = response.getJSONObject("data");
                                    redirectUrl = loanData.getString("redirect_url");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                                    startActivity(browserIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(Fees_Act.this, "Please try again", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(Fees_Act.this, "Please try again", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // no response body on timeouts or connection failures
                        if (error.networkResponse != null) {
                            // The response body is logged only when the server actually answered.
                            Log.e("ApplicationErrorLog", new String(error.networkResponse.data));
                        }
                        Toast.makeText(Fees_Act.this, "Please try again", Toast.LENGTH_SHORT).show();

                    }
                }
        ) {
            // Sends the school's API key and the "Basic" authorization string built in
            // createCustomer.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("GQ-API-Key", apiKey);
                params.put("Authorization", authToken);
                return params;
            }
        };
        // Caching is disabled so each submission reaches the server.
        jsObjRequest.setShouldCache(false);
        // A new request queue is created for each call.
        Volley.newRequestQueue(this).add(jsObjRequest);

    }

    /**
     * Entry to the loan flow, called with the stored mobile number or one typed into the dialog.
     * The progress dialog shown here is dismissed in createCustomer's callbacks, or immediately
     * when the school has no loan credentials.
     */
    private void startLoanFlow(String cusPhone) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        String encodedString = null;
        String apiKey = null;
        JSONObject jsonBody = null;
        // each school has its own loan provider credentials
        if (schoolId.equals("SC1634")) {
            apiKey = getString(R.string.ApiKey_attapur);
            String loginString = getString(R.string.clientID_attapur) + ":" + getString(R.string.SecretKey_attapur);
            byte[] data = loginString.getBytes(StandardCharsets.UTF_8);
            // java.util.Base64 exists only from API 26, so the client-id:secret pair is encoded
            // only there and encodedString stays null on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                encodedString = Base64.getEncoder().encodeToString(data);
            }
            jsonBody = new JSONObject();
            try {
                jsonBody.put("customer_mobile", cusPhone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (schoolId.equals("SC1639")) {
            apiKey = getString(R.string.ApiKey_kathedan);
            String loginString = getString(R.string.clientID_kathedan) + ":" + getString(R.string.SecretKey_kathedan);
            byte[] data = loginString.getBytes(StandardCharsets.UTF_8);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                encodedString = Base64.getEncoder().encodeToString(data);
            }
            jsonBody = new JSONObject();
            try {
                jsonBody.put("customer_mobile", cusPhone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            progressDialog.dismiss();
            return;
        }
        // Customer creation must come first, because the loan application needs the customer_id it
        // returns.
        createCustomer(jsonBody, apiKey, encodedString);
    }

    /**
     * Posts the mobile number to create a loan customer. On success it builds the application body
     * from the returned customer_id, the parent email as student_id, the student name and
     * loanTotal, then calls createLoanApplication with the same key and authorization.
     */
    private void createCustomer(JSONObject jsonBody, String apiKey, String authToken) {

        String createCustomerUrl = appSettings.getLoanUrl() + "customer/create-customer";
        // Basic authorization: the base64 client-id:secret string prefixed with "Basic ".
        String authorization = "Basic " + authToken;
        JsonRequest jsObjRequest = new JsonRequest(
                createCustomerUrl,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed on both success and error, since this is the last callback
                        // that owns the dialog.
                        progressDialog.dismiss();
                        try {
                            Boolean success = response.getBoolean("success");
                            if (success) {
                                JSONObject customerId = response.getJSONObject("data");
                                int cusId = customerId.getInt("customer_id");
                                JSONObject studentDetails = new JSONObject();
                                try {
                                    studentDetails.put("student_id", parentEmail);
                                    // Dots are removed from the name, so "A.B. Kumar" becomes "AB
                                    // Kumar".
                                    studentDetails.put("student_first_name", studentName.replace(".", ""));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                JSONObject fee_details = new JSONObject();
                                try {
                                    // The loan amount is the undiscounted balance sum, not the
                                    // discounted pay amount.
                                    fee_details.put("loan_amount", loanTotal);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                JSONObject loanBody = new JSONObject();
                                try {
                                    loanBody.put("customer_id", cusId);
                                    loanBody.put("student_details", studentDetails);
                                    loanBody.put("fee_details", fee_details);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                createLoanApplication(loanBody, apiKey, authorization);

                            } else {
                                Toast.makeText(Fees_Act.this, "Please try again", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(Fees_Act.this, "Please try again", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("GQ-API-Key", apiKey);
                params.put("Authorization", authorization);
                return params;
            }
        };

        jsObjRequest.setShouldCache(false);
        Volley.newRequestQueue(this).add(jsObjRequest);
    }

    /**
     * Posts the school id. On a success status it refills the spinner lists, sets the adapter and
     * installs the selection listener that loads fees. When the adapter is set, the spinner's
     * initial selection of position 0 fires onItemSelected, which triggers the first fee load.
     */
    private void loadAcademicYears(JSONObject params, String url) {
        new JsonPostTask(this, params, url, new ResponseCallback() {
            @Override
            public void onResult(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject mainObj = new JSONObject(response);
                        String status = mainObj.getString("status");
                        if (status.equals("success")) {
                            JSONArray years = mainObj.getJSONArray("academicYears");
                            // Both lists are cleared together so positions stay aligned.
                            academicYearIds.clear();
                            academicYearLabels.clear();
                            // The lists get exactly one fixed label/id pair, so position 0 maps to
                            // id "8".
                            academicYearLabels.add("2021-2022");
                            academicYearIds.add("8");
                            for(int i=0;i<years.length();i++){
                                years.getJSONObject(i);
                            }
                            academicYearSpinner.setAdapter(new ArrayAdapter<String>(Fees_Act.this, android.R.layout.simple_dropdown_item_1line, academicYearLabels));
                            academicYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    if(new ConnectivityChecker(Fees_Act.this).isConnected()) {
                                        try {
                                            JSONObject mainObj = new JSONObject();
                                            mainObj.put("school_id",schoolId);
                                            mainObj.put("student_id",studentId);
                                            // The selected position indexes academicYearIds, which
                                            // stays parallel with the labels shown.
                                            mainObj.put("academic_year",academicYearIds.get(position));
                                            loadFeeDetails(mainObj,appSettings.getBaseUrl()+"get-updated-fee-details-solitaire.php");
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }else{
                                        Toast.makeText(Fees_Act.this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        } else {
                            // Any status other than "success" is shown to the user as-is.
                            Toast.makeText(Fees_Act.this, status, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null or empty response shows a retry prompt and leaves the spinner unset.
                    Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Posts school, student and year to fetch fee rows. Parsing is deferred by the loader_delay
     * resource, in milliseconds, so the shimmer placeholder stays visible at least that long
     * before the list appears.
     */
    private void loadFeeDetails(JSONObject params, String url) {
        new JsonPostTask(Fees_Act.this, params, url, new ResponseCallback() {
            @Override
            public void onResult(String response) {
                if (response != null && !response.equals("")) {
                    Log.e("fee_details",response);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shimmerFrame.setVisibility(View.GONE);
                            try {
                                JSONObject obj = new JSONObject(response);
                                String status = obj.getString("status");
                                if (status.equals("success")) {
                                    // Totals are reset so reloading another year does not add onto
                                    // the previous one.
                                    loanTotal = 0;
                                    discountTotal = 0;
                                    JSONArray array = obj.getJSONArray("feeDetails");
                                    // gateway_details is either the boolean false or an object;
                                    // gatewayDetails is assigned only when an object arrives.
                                    if (obj.get("gateway_details").equals(Boolean.FALSE)) {
                                        gatewayStatus = "No";
                                    } else {
                                        gatewayStatus = "Yes";
                                        gatewayDetails = obj.getJSONObject("gateway_details");
                                    }
                                    // All four lists are cleared together to keep them parallel
                                    // with the fee rows.
                                    feeItems.clear();
                                    feeDetailIds.clear();
                                    amountList.clear();
                                    discountList.clear();
                                    // With no rows, the existing adapter is notified that its
                                    // now-empty list changed, and the loan button is hidden
                                    // because there is nothing to finance.
                                    if (array.length() == 0) {
                                        if(feesAdapter!=null){
                                            feesAdapter.notifyDataSetChanged();
                                        }
                                        Toast.makeText(Fees_Act.this, "No Data Found!", Toast.LENGTH_SHORT).show();
                                        loanButton.setVisibility(View.GONE);
                                    } else {
                                        loanButton.setVisibility(View.VISIBLE);
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject feeRow = array.getJSONObject(i);
                                            FeeItem item = new FeeItem();
                                            item.setFeeDtsId(feeRow.getString("fee_dts_id"));
                                            feeDetailIds.add(feeRow.getString("fee_dts_id"));
                                            item.setTitle(feeRow.getString("fee_head") + "/ "+feeRow.getString("term_name"));
                                            item.setTermDate(feeRow.getString("term_date"));
                                            item.setGatewayStatus(gatewayStatus);
                                            item.setTotalFee(feeRow.getString("total_fee"));
                                            // Only rows that still owe money add to loanTotal.
                                            if(feeRow.getInt("balance") != 0) {
                                                loanTotal += feeRow.getInt("balance");
                                            }
                                            // Status "1" marks a fully paid row (balance 0) and
                                            // "2" one with money still owed.
                                            item.setStatus(feeRow.getInt("balance")==0?"1":"2");
                                            int amount = feeRow.getInt("balance");
                                            int discountPercent = feeRow.getInt("discount");
                                            // The discount uses integer division, so it is
                                            // truncated: a balance of 999 at 15% gives 14985/100 =
                                            // 149 and a net of 850.
                                            int discount = (amount * discountPercent)/100;
                                            int total = amount - discount;
                                            item.setDiscountAmount(String.valueOf(discount));
                                            item.setNetAmount(String.valueOf(total));

                                            // With a non-negative percent the net amount and its
                                            // discount are recorded. A negative percent records
                                            // the raw balance with a zero discount and leaves
                                            // discountTotal unchanged. Either way, the amountList
                                            // entries sum to loanTotal minus discountTotal, the
                                            // amount the pay button charges.
                                            if(feeRow.getInt("discount")>=0){
                                                amountList.add(String.valueOf(total));
                                                discountTotal += (amount * discountPercent)/100;
                                                discountList.add(String.valueOf((amount * discountPercent)/100));
                                            }else{
                                                discountList.add("0");
                                                amountList.add(feeRow.getString("balance"));
                                            }
                                            item.setDiscountPercent(String.valueOf(discountPercent));
                                            item.setBalance(feeRow.getString("balance"));
                                            feeItems.add(item);
                                        }
                                        // A fresh adapter is built on each non-empty load, and the
                                        // listener is registered so adapter callbacks reach this
                                        // activity.
                                        feesAdapter = new FeesAdapter(Fees_Act.this, feeItems);
                                        feesAdapter.setListener(Fees_Act.this);
                                        feesList.setAdapter(feesAdapter);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, Long.parseLong(getString(R.string.loader_delay)));

                } else {
                    Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Handles the result of the payment activity started with request code 1. The gateway returns
     * parallel key and value arrays, which are copied into a JSON object, with f_code kept only
     * for logging. The school and student ids, the server transaction id and the same
     * id/amount/discount lists are then added, and the result is sent to the save endpoint.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (data != null) {
                String fCode = "";
                String[] responseKeyArray = data.getStringArrayExtra("responseKeyArray");
                String[] responseValueArray = data.getStringArrayExtra("responseValueArray");
                // Both arrays must be present; a cancelled activity with no data, or missing
                // arrays, sends nothing.
                if (responseKeyArray != null && responseValueArray != null) {
                    JSONObject jsonObject = new JSONObject();
                    for (int key = 0; key < responseKeyArray.length; key++) {
                        if (responseKeyArray[key].equals("f_code")) {
                            fCode = responseValueArray[key];
                        }
                        try {
                            jsonObject.put(responseKeyArray[key], responseValueArray[key]);
                            Log.e("PaymentResponse",responseKeyArray[key]+" resValue : "+responseValueArray[key]+fCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        jsonObject.put("school_id", schoolId);
                        jsonObject.put("student_id", studentId);
                        jsonObject.put("discount_amounts", discountList.toString().replace("[","").replace("]","").replace(" ",""));
                        // transactionId was set by requestTransaction when the server created this
                        // transaction.
                        jsonObject.put("transaction_id", transactionId);
                        // These lists are read from the current fields, so they match what
                        // startPayment sent only if no fee reload happened in between.
                        jsonObject.put("fee_dts_id", feeDetailIds.toString().replace("[","").replace("]","").replace(" ",""));
                        jsonObject.put("amounts", amountList.toString().replace("[","").replace("]","").replace(" ",""));
                        submitPaymentResult(jsonObject,appSettings.getBaseUrl()+ApiEndpoints.SAVE_PAYMENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Posts the gateway result and settles the pending merchant id either way. Status 1 opens the
     * receipt for the returned invoice_id and closes this screen; any other status restarts this
     * activity from its own intent and shows a failure toast.
     */
    public void submitPaymentResult(JSONObject data, String url) {
        new JsonPostTask(Fees_Act.this, data, url, new ResponseCallback() {
            @Override
            public void onResult(String response) {
                Log.e("SuccessResponse", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    int status = obj.getInt("status");
                    if (status == 1) {
                        // The settled id is removed, and the preference is written as an empty
                        // string when nothing is pending, otherwise as the list's toString form.
                        merchantTxnIds.remove(pendingTxnId);
                        if(merchantTxnIds.size() == 0){
                            prefs.edit().putString("mer_txns", "").apply();
                        }else{
                            prefs.edit().putString("mer_txns", merchantTxnIds.toString()).apply();
                        }
                        String invoiceId = obj.getString("invoice_id");
                        finish();
                        startActivity(new Intent(getApplicationContext(), FeeReceiptActivity.class).putExtra("invoice_id", invoiceId));
                    } else {
                        merchantTxnIds.remove(pendingTxnId);
                        if(merchantTxnIds.size() == 0){
                            prefs.edit().putString("mer_txns", "").apply();
                        }else{
                            prefs.edit().putString("mer_txns", merchantTxnIds.toString()).apply();
                        }
                            // Relaunching with the same intent and no animation reloads the screen
                            // fresh after a failed or cancelled payment.
                            Intent intent = getIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                            finish();
                        prefs.edit().putString("mer_txns", merchantTxnIds.toString()).apply();
                        Toast.makeText(Fees_Act.this, "Transaction failed / Cancelled by You", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    /**
     * Setup order: views, preferences, restored pending ids, action bar, the local identity read,
     * then the academic-year request. That request needs schoolId, so it must follow the database
     * read. feesList is assigned afterwards, but the response callback runs later on the main
     * thread, so the list exists before it is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_);
        academicYearSpinner = findViewById(R.id.academic_year);
        shimmerFrame = findViewById(R.id.shimmerFrame);
        payButton = findViewById(R.id.BtnPayNOW);
        loanButton = findViewById(R.id.BtnLoan);
        academicYearIds = new ArrayList<>();
        academicYearLabels = new ArrayList<>();
        prefs = getSharedPreferences("Users", MODE_PRIVATE);
        // Restores merchant ids left pending by an earlier session so they keep being tracked.
        merchantTxnIds.addAll(appSettings.getList("mer_txns"));
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.ab_bg)));
        supportActionBar.setTitle("VIEW FEE");
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
        supportActionBar.setDisplayUseLogoEnabled(true);
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        try {
            // From API 17 the app's dataDir is used; older devices derive the same folder from the
            // files directory's parent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                databaseDirectory = getApplicationInfo().dataDir + "/databases/";
            else
                databaseDirectory = getFilesDir().getParentFile().getPath() + "/databases/";
            databasePath = databaseDirectory + databaseName;
            database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
            // Only the first row is read, so a single stored parent/student identity is assumed.
            Cursor cursor = database.rawQuery("select uemail,student_name,mute,ulogin,school_id,student_id from SchoolParent", null);
            cursor.moveToFirst();
            parentEmail = cursor.getString(cursor.getColumnIndex("uemail"));
            studentName = cursor.getString(cursor.getColumnIndex("student_name"));
            muteStatus = cursor.getString(cursor.getColumnIndex("mute"));
            userLogin = cursor.getString(cursor.getColumnIndex("ulogin"));
            studentId = cursor.getString(cursor.getColumnIndex("student_id"));
            schoolId = cursor.getString(cursor.getColumnIndex("school_id"));
            cursor.close();
            // The database is closed right away; the values live on in the fields.
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        feeItems = new ArrayList<>();
        if(new ConnectivityChecker(this).isConnected()) {
            try {
                JSONObject mainObj = new JSONObject();
                mainObj.put("school_id",schoolId);
                loadAcademicYears(mainObj,appSettings.getBaseUrl()+"get-academic-years.php");
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            Toast.makeText(Fees_Act.this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
        }
        feesList = findViewById(R.id.fees_list);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Charges loanTotal minus discountTotal, which equals the sum of amountList.
                // Before any fee load this is "0" with empty lists.
                startPayment(String.valueOf(loanTotal-discountTotal),discountList.toString(),amountList.toString(),feeDetailIds.toString());
            }
        });

        loanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing mobile number, stored as "" or "0", triggers a prompt; otherwise the
                // stored number goes straight to the loan flow.
                if(appSettings.getValue("mobile").equals("") || appSettings.getValue("mobile").equals("0")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Fees_Act.this);
                    final EditText input = new EditText(getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                    int maxLengthofEditText = 10;
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                    builder.setTitle("Please Enter Mobile Number");
                    builder.setView(input);
                    builder.setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (input.getText().toString().length() < 10) {
                                Toast.makeText(context, "Mobile Number Cannot be Lessthan 10", Toast.LENGTH_SHORT).show();
                            } else {
                                String cusPhone = input.getText().toString();
                                startLoanFlow(cusPhone);

                            }
                        }
                    });
                    builder.setNegativeButton("I will do Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }else {
                    startLoanFlow(appSettings.getValue("mobile"));
                }
            }
        });
    }
    /**
     * The history item uses a custom LinearLayout action view, which does not route clicks to
     * onOptionsItemSelected, so the listener is set on the view itself to open Collections.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.fee_history, menu);
        MenuItem item = menu.findItem(R.id.fee_history);
        LinearLayout linearLayout = (LinearLayout) item.getActionView();
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Fees_Act.this, Collections.class));
            }
        });
        return true;
    }

    /**
     * The toolbar home arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    /**
     * Posts the transaction payload. On status 1 it stores the server transaction id, opens the
     * gateway with the server-issued mer_txn, phone and email, and records that id as pending in
     * memory and in preferences. The gateway activity starts asynchronously, so these fields are
     * set before its result returns. Other statuses are silently dropped.
     */
    public void requestTransaction(JSONObject data, String url, String payAmount, String tranDate) {
        new JsonPostTask(Fees_Act.this, data, url, new ResponseCallback() {
            @Override
            public void onResult(String response) {
                Log.e("Transaction_Response", response);
                // Only an empty response gets a retry toast; a non-JSON reply falls into the catch
                // and shows nothing.
                if (!response.equals("")) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int status = obj.getInt("status");
                        if (status == 1) {
                            transactionId = obj.getString("transaction_id");
                            String merchantTxn = obj.getString("mer_txn");
                            String contact = obj.getString("residence_phone");
                            String email = obj.getString("parent_email");
                            launchPaymentGateway(payAmount, tranDate, merchantTxn, contact, email);
                            pendingTxnId = merchantTxn;
                            merchantTxnIds.add(pendingTxnId);
                            prefs.edit().putString("mer_txns", merchantTxnIds.toString()).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Fees_Act.this, "Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }
}

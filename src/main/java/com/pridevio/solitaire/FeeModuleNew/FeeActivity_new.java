/*
 * Shows a student's fee dues for a chosen academic year and runs online payment of them. On create
 * it reads the student id, school id and user email from a local SQLite table and fills a
 * two-entry year spinner. Each selection posts a fee-details request, and the JSON reply is split
 * into one-time, monthly and termwise lists shown behind three tab views. When the list adapter
 * calls startOnlinePayment, the activity posts a payment request, records the server's merchant
 * transaction id as pending in memory and in SharedPreferences, and launches the payment SDK's
 * activity. The gateway result is then posted back, and that reply decides between opening the
 * receipt screen and reloading this one. gatewayDetails, feeDtsIds, feeAmounts, transactionId and
 * currentMerTxn carry state between these calls, so the earlier steps must have set them before
 * the later ones run.
 */
package com.pridevio.solitaire.FeeModuleNew;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.atom.mobilepaymentsdk.PayActivity;
import com.pridevio.solitaire.BaseActivity;
import com.pridevio.solitaire.ConnectivityChecker;
import com.pridevio.solitaire.Fees_Act;
import com.pridevio.solitaire.R;
import com.pridevio.solitaire.activities.Collections;
import com.pridevio.solitaire.activities.FeeReceiptActivity;
import com.pridevio.solitaire.constants.ApiEndpoints;
import com.pridevio.solitaire.callbacks.ResponseCallback;
import com.pridevio.solitaire.models.FeeItem;
import com.pridevio.solitaire.tasks.JsonPostTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeeActivity_new extends BaseActivity implements FeeListAdapter.FeeAdapterListener {

    /**
     * Parallel lists: index i of the label list and index i of the code list describe the same
     * year, and the spinner position indexes both.
     */
    ArrayList<String> academicYearCodes, academicYearLabels;
    Spinner academicYearSpinner;
    /**
     * The three tab labels act as buttons that pick which of the three list views is visible.
     */
    TextView totalAmountView, oneTimeTab, monthlyTab, termwiseTab;
    ListView feesListView, oneTimeListView, termwiseListView;
    /**
     * Backing lists for the monthly (feeDetails), termwise and one-time (MonthlyFeeFullPayment)
     * groups; each successful fee load clears and refills all three.
     */
    ArrayList<FeeItem> feeDetailsList, termwiseFeeList, oneTimeFeeList;
    /**
     * Holds whichever adapter was built last; one fee load can reassign it up to three times, so
     * afterwards it points at the last section that had data.
     */
    FeeListAdapter feeAdapter;
    SQLiteDatabase database;
    String databaseFilePath;
    /**
     * Static, and set in onCreate to the app's databases directory with a trailing slash.
     */
    private static String databasePath = "";
    /**
     * Used both as the database file name and as the table queried.
     */
    private static String tableName = "SchoolParent";
    /**
     * Filled from the first row of the local table in onCreate; if that read throws, the ids keep
     * their defaults (studentId and schoolId stay null).
     */
    String studentId, schoolId, userEmail = "", muteFlag = "", userLogin = "", studentName = "";
    /**
     * Set from the payment-request reply and sent back with the gateway result in
     * onActivityResult.
     */
    String transactionId = "";
    String emptyText = "";
    /**
     * Holds the comma-joined fee ids of the last payment started from the adapter.
     */
    String selectedItemId = "";
    /**
     * "Yes" or "No" depending on whether the last successful fee reply carried gateway details;
     * copied onto every group FeeItem so the adapter can read it.
     */
    String gatewayEnabled = "";
    /**
     * Server-issued merchant transaction id of the payment in progress; postPaymentResult removes
     * it from the pending list once the server answers.
     */
    String currentMerTxn;
    /**
     * Gateway settings object from a fee reply; it stays null until a reply with gateway details
     * arrives, and both startOnlinePayment and launchPaymentActivity read from it.
     */
    JSONObject gatewayDetails = null;
    /**
     * Starts empty so the one-time tab keeps its list hidden until a reply fills this object.
     */
    JSONObject monthlyFeeFullPayment = new JSONObject();
    /**
     * Amount of the payment being started, parsed from the adapter's string.
     */
    double paymentAmount = 0;
    /**
     * Single-entry list: startOnlinePayment clears it and adds one comma-joined string, which is
     * later sent with brackets and spaces removed.
     */
    ArrayList<String> feeDtsIds = new ArrayList<>();
    /**
     * Same shape as feeDtsIds, holding the comma-joined amounts of the payment being started.
     */
    ArrayList<String> feeAmounts = new ArrayList<>();
    /**
     * Merchant transaction ids started but not yet settled by the server; mirrored into the
     * "Users" preferences under "mer_txns" as the list's toString form.
     */
    List<String> pendingMerTxns = new ArrayList<>();
    SharedPreferences preferences;
    /**
     * 0 until the first fee load decides whether to redirect to Fees_Act; every branch that checks
     * it sets it to 1, so later loads in this activity instance never redirect.
     */
    int redirectShown = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_new);
        academicYearSpinner = findViewById(R.id.academic_year);
        totalAmountView = findViewById(R.id.total_amount);
        feesListView = findViewById(R.id.fees_list);
        termwiseListView = findViewById(R.id.fees_term_list);
        oneTimeListView = findViewById(R.id.oneTimeData);
        oneTimeTab = findViewById(R.id.tvOnetime);
        monthlyTab = findViewById(R.id.tvMonthly);
        termwiseTab = findViewById(R.id.tvTermwise);
        // The "Users" preferences receive the pending transaction list whenever it changes.
        preferences = getSharedPreferences("Users", MODE_PRIVATE);
        // Seeds the pending list with whatever appSettings returns for "mer_txns".
        pendingMerTxns.addAll(appSettings.getList("mer_txns"));
        // The termwise tab starts highlighted, matching loadFeeDetails, which makes the termwise
        // list the visible one when it has data.
        termwiseTab.setBackgroundColor(getResources().getColor(R.color.feeBt_color));
        termwiseTab.setTextColor(getResources().getColor(R.color.white));

        // Each tab listener shows its own list, hides the other two and swaps colours: the active
        // tab gets a feeBt_color background with white text, the other two a white background with
        // ab_bg text.
        oneTimeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The one-time list stays hidden when the last reply had no one-time groups, so an
                // empty list is not shown.
                if (monthlyFeeFullPayment.length() == 0) {
                    oneTimeListView.setVisibility(View.GONE);
                } else {
                    oneTimeListView.setVisibility(View.VISIBLE);
                }
                feesListView.setVisibility(View.GONE);
                termwiseListView.setVisibility(View.GONE);
                oneTimeTab.setBackgroundColor(getResources().getColor(R.color.feeBt_color));
                oneTimeTab.setTextColor(getResources().getColor(R.color.white));
                monthlyTab.setBackgroundColor(getResources().getColor(R.color.white));
                monthlyTab.setTextColor(getResources().getColor(R.color.ab_bg));
                termwiseTab.setBackgroundColor(getResources().getColor(R.color.white));
                termwiseTab.setTextColor(getResources().getColor(R.color.ab_bg));
            }
        });
        monthlyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the monthly list is shown; loadFeeDetails builds it hidden, so this tab is
                // the way to reach it.
                oneTimeListView.setVisibility(View.GONE);
                feesListView.setVisibility(View.VISIBLE);
                termwiseListView.setVisibility(View.GONE);
                monthlyTab.setBackgroundColor(getResources().getColor(R.color.feeBt_color));
                monthlyTab.setTextColor(getResources().getColor(R.color.white));
                oneTimeTab.setBackgroundColor(getResources().getColor(R.color.white));
                oneTimeTab.setTextColor(getResources().getColor(R.color.ab_bg));
                termwiseTab.setBackgroundColor(getResources().getColor(R.color.white));
                termwiseTab.setTextColor(getResources().getColor(R.color.ab_bg));
            }
        });
        termwiseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the initial state set up before any tab is clicked.
                oneTimeListView.setVisibility(View.GONE);
                feesListView.setVisibility(View.GONE);
                termwiseListView.setVisibility(View.VISIBLE);
                termwiseTab.setBackgroundColor(getResources().getColor(R.color.feeBt_color));
                termwiseTab.setTextColor(getResources().getColor(R.color.white));
                oneTimeTab.setBackgroundColor(getResources().getColor(R.color.white));
                oneTimeTab.setTextColor(getResources().getColor(R.color.ab_bg));
                monthlyTab.setBackgroundColor(getResources().getColor(R.color.white));
                monthlyTab.setTextColor(getResources().getColor(R.color.ab_bg));
            }
        });
        academicYearCodes = new ArrayList<>();
        academicYearLabels = new ArrayList<>();
        // Styles the action bar; the up arrow set here reaches onOptionsItemSelected as
        // android.R.id.home and goes back.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.ab_bg)));
        actionBar.setTitle("VIEW FEE");
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        try {
            // From API 17 the data directory comes from ApplicationInfo; older versions derive it
            // from the parent of getFilesDir, and both point at the app's databases folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                databasePath = getApplicationInfo().dataDir + "/databases/";
            } else {
                databasePath = getFilesDir().getParentFile().getPath()
                        + "/databases/";
            }
            databaseFilePath = databasePath + tableName;
            // Opens the file, creating it if absent; if the table does not exist, rawQuery throws
            // and the catch leaves the ids at their defaults.
            database = SQLiteDatabase.openOrCreateDatabase(databaseFilePath,
                    null);
            Cursor c = database.rawQuery("select uemail,student_name,mute,ulogin,school_id,student_id from " + tableName, null);
            // Only the first row is read; with an empty table getString throws and the exception
            // is caught below, so the fields keep their defaults.
            c.moveToFirst();
            userEmail = c.getString(c.getColumnIndex("uemail"));
            studentName = c.getString(c.getColumnIndex("student_name"));
            muteFlag = c.getString(c.getColumnIndex("mute"));
            userLogin = c.getString(c.getColumnIndex("ulogin"));
            studentId = c.getString(c.getColumnIndex("student_id"));
            schoolId = c.getString(c.getColumnIndex("school_id"));
            c.close();
            // The database is closed right after the read; nothing else in this class uses the
            // handle.
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        feeDetailsList = new ArrayList<>();
        termwiseFeeList = new ArrayList<>();
        oneTimeFeeList = new ArrayList<>();
        // The year lists get two fixed entries: label "2020-2021" paired with code "7", and
        // "2021-2022" with code "8".
        academicYearCodes.clear();
        academicYearLabels.clear();
        academicYearLabels.add("2020-2021");
        academicYearCodes.add("7");
        academicYearLabels.add("2021-2022");
        academicYearCodes.add("8");
        // Once the adapter is set the spinner selects position 0 and reports it to onItemSelected
        // after layout, which performs the first fee load for code "7".
        academicYearSpinner.setAdapter(new ArrayAdapter<String>(FeeActivity_new.this, android.R.layout.simple_dropdown_item_1line, academicYearLabels));
        academicYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Connectivity is checked before every load; when offline a toast is shown and the
                // lists stay as they were.
                ConnectivityChecker conCheck = new ConnectivityChecker(FeeActivity_new.this);
                if (conCheck.isConnected()) {
                    try {
                        JSONObject feeRequest = new JSONObject();
                        feeRequest.put("school_id", schoolId);
                        feeRequest.put("student_id", studentId);
                        // The position indexes the code list, so position 1 sends "8".
                        feeRequest.put("academic_year", academicYearCodes.get(position));
                        // Year code "8" is shown by Fees_Act instead of this screen
                        if (academicYearCodes.get(position).equals("8")) {
                            startActivity(new Intent(getApplicationContext(), Fees_Act.class));
                        } else {
                            // Any other code is loaded from the server into this screen.
                            loadFeeDetails(feeRequest, appSettings.getBaseUrl() + ApiEndpoints.FEE_DETAILS);
                        }
                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }
                } else {
                    Toast.makeText(FeeActivity_new.this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fee_history, menu);
        // The menu item uses a custom action view, so taps reach this LinearLayout listener and
        // not onOptionsItemSelected; it opens the Collections screen.
        LinearLayout paymentHistory = (LinearLayout) menu.findItem(R.id.fee_history).getActionView();
        paymentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(FeeActivity_new.this, Collections.class));
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here; every item still falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On coming back to this screen, the spinner is reset to the first year and code "7" is
        // loaded directly, since that is the only year shown here.
        academicYearSpinner.setSelection(0);
        ConnectivityChecker conCheck = new ConnectivityChecker(this);
        if (conCheck.isConnected()) {
            try {
                JSONObject feeRequest = new JSONObject();
                feeRequest.put("school_id", schoolId);
                feeRequest.put("student_id", studentId);
                feeRequest.put("academic_year", "7");
                loadFeeDetails(feeRequest, appSettings.getBaseUrl() + ApiEndpoints.FEE_DETAILS);
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }
    }

    /**
     * Posts feeRequest to apiUrl with JsonPostTask and rebuilds all three lists in the callback. A
     * null or empty answer only shows "Please Retry", and a status other than "success" leaves
     * every list as it was. Parsing runs in one try block, so a missing key or non-numeric balance
     * stops it partway and leaves the lists partly rebuilt.
     */
    private void loadFeeDetails(JSONObject feeRequest, String apiUrl) {
        JsonPostTask task = new JsonPostTask(FeeActivity_new.this, feeRequest, apiUrl, new ResponseCallback() {
            @Override
            public void onResult(String answer) {
                if (answer == null || answer.equals("")) {
                    Toast.makeText(FeeActivity_new.this, "Please Retry", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject response = new JSONObject(answer);
                        if (response.getString("status").equals("success")) {
                            // Cleared on each successful load; startOnlinePayment sets it again
                            // before any payment.
                            paymentAmount = 0;
                            // gateway_details is either a literal false or an object;
                            // equals(false) compares against Boolean.FALSE, so only a JSON boolean
                            // false turns the gateway off.
                            if (response.get("gateway_details").equals(false)) {
                                gatewayEnabled = "No";
                            } else {
                                gatewayEnabled = "Yes";
                                gatewayDetails = response.getJSONObject("gateway_details");
                            }
                            // All collections are cleared before rebuilding, so a reload replaces
                            // the groups rather than appending to them.
                            feeDetailsList.clear();
                            feeDtsIds.clear();
                            feeAmounts.clear();
                            termwiseFeeList.clear();
                            oneTimeFeeList.clear();
                            // Reset so a reply without the one-time key counts as empty for the
                            // one-time tab and the "no data" check below.
                            monthlyFeeFullPayment = new JSONObject();

                            FeeItem feeItem,term;

                            // One-time section: each key of MonthlyFeeFullPayment becomes a group
                            // FeeItem titled by the key, and each entry of its array becomes a
                            // child.
                            if (response.has("MonthlyFeeFullPayment")) {
                                monthlyFeeFullPayment = response.getJSONObject("MonthlyFeeFullPayment");

                                // With an empty object, only the last-built adapter is refreshed;
                                // its list was just cleared, so that list view empties.
                                if (monthlyFeeFullPayment.length()==0) {
                                    if (feeAdapter != null) {
                                        feeAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                        if (monthlyFeeFullPayment.length()!=0){
                                            Iterator<String> monthlykeys = monthlyFeeFullPayment.keys();
                                            while (monthlykeys.hasNext()) {
                                                String key = monthlykeys.next();
                                                feeItem = new FeeItem();
                                                feeItem.setGatewayStatus(gatewayEnabled);
                                                feeItem.setTitle(key);
                                                JSONArray itemsArray = monthlyFeeFullPayment.getJSONArray(key);
                                                ArrayList<FeeItem> items = new ArrayList<>();
                                                JSONObject item = null;
                                                FeeItem childItem = null;
                                                // total and totalBalance both sum total_balance, so
                                                // a group's total and balance are always equal; for
                                                // example, entries of 500 and 300 give "800" for
                                                // both.
                                                int total = 0,
                                                        totalBalance = 0;
                                                ArrayList<String> feeDtsId = new ArrayList<>(),
                                                        amounts = new ArrayList<>();
                                                for (int i = 0; i < itemsArray.length(); i++) {
                                                    item = itemsArray.getJSONObject(i);
                                                    childItem = new FeeItem();
                                                    childItem.setFeeDtsId(item.getString("fee_dts_id"));
                                                    childItem.setTitle(item.getString("fee_head"));
                                                    // One-time children carry no term date, so it is set
                                                    // to an empty string.
                                                    childItem.setTermDate("");
                                                    childItem.setBalance(item.getString("total_balance"));
                                                    total += item.getInt("total_balance");
                                                    totalBalance += item.getInt("total_balance");
                                                    childItem.setDueAmount(item.getString("total_balance"));
                                                    // Payment selection here tests the "balance" field
                                                    // while the child amounts use total_balance; an
                                                    // entry whose balance is "0" stays in the list but
                                                    // is left out of the ids and amounts. For example,
                                                    // id 11 with balance "0" and id 12 with balance
                                                    // "250" give ids "12" and amounts "250".
                                                    if (!item.getString("balance").equals("0")) {
                                                        feeDtsId.add(item.getString("fee_dts_id"));
                                                        amounts.add(item.getString("balance"));
                                                    }
                                                    items.add(childItem);
                                                }
                                                // ArrayList.toString gives "[12, 13]"; removing
                                                // brackets and spaces yields "12,13", and an empty
                                                // list yields "".
                                                feeItem.setFeeDtsIds(feeDtsId.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                                feeItem.setAmounts(amounts.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                                feeItem.setTotal("" + total);
                                                feeItem.setBalance("" + totalBalance);
                                                feeItem.setItems(items);
                                                oneTimeFeeList.add(feeItem);
                                            }
                                            // The adapter gets this activity as its listener, so
                                            // its payment action calls startOnlinePayment.
                                            feeAdapter = new FeeListAdapter(FeeActivity_new.this, oneTimeFeeList);
                                            feeAdapter.setListener(FeeActivity_new.this);
                                            oneTimeListView.setAdapter(feeAdapter);
                                        }
                                    }
                            }
                            // The monthly section: getJSONObject throws if the reply has no
                            // "feeDetails", which abandons the monthly and termwise parsing.
                            JSONObject feeDetails = response.getJSONObject("feeDetails");
                            if (feeDetails.length()==0) {
                                if (feeAdapter != null) {
                                    feeAdapter.notifyDataSetChanged();
                                }
                            } else {
                                    if (feeDetails.length()!=0){
                                        // Summed across every group and entry and used only for
                                        // the first-load redirect below.
                                        int feesRemaining = 0;
                                        Iterator<String> keys = feeDetails.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            feeItem = new FeeItem();
                                            feeItem.setGatewayStatus(gatewayEnabled);
                                            feeItem.setTitle(key);
                                            JSONArray itemsArray = feeDetails.getJSONArray(key);
                                            ArrayList<FeeItem> items = new ArrayList<>();
                                            JSONObject item = null;
                                            FeeItem childItem = null;
                                            int total = 0,
                                                    totalBalance = 0;
                                            ArrayList<String> feeDtsId = new ArrayList<>(),
                                                    amounts = new ArrayList<>();
                                            for (int i = 0; i < itemsArray.length(); i++) {
                                                item = itemsArray.getJSONObject(i);
                                                childItem = new FeeItem();
                                                childItem.setFeeDtsId(item.getString("fee_dts_id"));
                                                childItem.setTitle(item.getString("fee_head"));
                                                // Unlike the one-time section, children carry
                                                // term_date, and all sums use "balance".
                                                childItem.setTermDate(item.getString("term_date"));
                                                childItem.setBalance(item.getString("balance"));
                                                total += item.getInt("balance");
                                                totalBalance += item.getInt("balance");
                                                childItem.setDueAmount(item.getString("balance"));
                                                feesRemaining += item.getInt("balance");
                                                if (!item.getString("balance").equals("0")) {
                                                    feeDtsId.add(item.getString("fee_dts_id"));
                                                    amounts.add(item.getString("balance"));
                                                }
                                                items.add(childItem);
                                            }
                                            feeItem.setFeeDtsIds(feeDtsId.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                            feeItem.setAmounts(amounts.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                            feeItem.setTotal("" + total);
                                            feeItem.setBalance("" + totalBalance);
                                            feeItem.setItems(items);
                                            feeDetailsList.add(feeItem);
                                        }
                                        // Only the first load may redirect to Fees_Act when nothing is due
                                        if (redirectShown == 0) {
                                            redirectShown = 1;
                                            // For example, if every balance is "0", feesRemaining
                                            // is 0 and Fees_Act opens on top of this screen.
                                            if (feesRemaining <= 0) {
                                                startActivity(new Intent(getApplicationContext(), Fees_Act.class));
                                            }
                                        }
                                        feeAdapter = new FeeListAdapter(FeeActivity_new.this, feeDetailsList);
                                        feeAdapter.setListener(FeeActivity_new.this);
                                        feesListView.setAdapter(feeAdapter);
                                        // The monthly list is built but kept hidden because the
                                        // termwise tab is the one highlighted after a load.
                                        feesListView.setVisibility(View.GONE);
                                    }
                            }
                            // The termwise section is also required; a missing key throws before
                            // the "no data" check below.
                            JSONObject termwiseFeeDetails = response.getJSONObject("termwiseFeeDetails");
                            // An empty termwise object skips this section, so no termwise adapter
                            // is built and the list view is not touched.
                            if (termwiseFeeDetails.length()!=0){
                                        int termwiseRemaining = 0;
                                        Iterator<String> keys = termwiseFeeDetails.keys();
                                while (keys.hasNext()) {
                                            String key = keys.next();
                                    term = new FeeItem();
                                    term.setGatewayStatus(gatewayEnabled);
                                    term.setTitle(key);
                                            JSONArray itemsArray = termwiseFeeDetails.getJSONArray(key);
                                            ArrayList<FeeItem> items = new ArrayList<>();
                                            JSONObject item = null;
                                    FeeItem childItem = null;
                                            int total = 0,
                                                    totalBalance = 0;
                                            ArrayList<String> feeDtsId = new ArrayList<>(),
                                                    amounts = new ArrayList<>();
                                            for (int i = 0; i < itemsArray.length(); i++) {
                                                item = itemsArray.getJSONObject(i);
                                        childItem = new FeeItem();
                                                childItem.setFeeDtsId(item.getString("fee_dts_id"));
                                                // Termwise children are titled by term_name instead
                                                // of fee_head.
                                                childItem.setTitle(item.getString("term_name"));
                                                childItem.setTermDate(item.getString("term_date"));
                                                childItem.setBalance(item.getString("balance"));
                                                total += item.getInt("balance");
                                                totalBalance += item.getInt("balance");
                                                childItem.setDueAmount(item.getString("balance"));
                                                // Sums balances across all termwise groups, for the
                                                // redirect check below.
                                                termwiseRemaining += item.getInt("balance");
                                                if (!item.getString("balance").equals("0")) {
                                                    feeDtsId.add(item.getString("fee_dts_id"));
                                                    amounts.add(item.getString("balance"));
                                                }
                                                items.add(childItem);
                                            }
                                            term.setFeeDtsIds(feeDtsId.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                            term.setAmounts(amounts.toString().replace("[", "").replace("]", "").replace(" ", ""));
                                            term.setTotal("" + total);
                                            term.setBalance("" + totalBalance);
                                            term.setItems(items);
                                            termwiseFeeList.add(term);
                                        }
                                // This check can only pass on a first load with empty monthly
                                // data, because a non-empty monthly section has already set
                                // redirectShown.
                                if (redirectShown == 0) {
                                            redirectShown = 1;
                                    if (termwiseRemaining <= 0) {
                                                startActivity(new Intent(getApplicationContext(), Fees_Act.class));
                                            }
                                        }
                                        // When this section runs, feeAdapter ends up pointing at
                                        // the termwise adapter.
                                        feeAdapter = new FeeListAdapter(FeeActivity_new.this, termwiseFeeList);
                                        feeAdapter.setListener(FeeActivity_new.this);
                                        termwiseListView.setAdapter(feeAdapter);
                                        // Made visible to match the termwise tab highlighted at
                                        // start.
                                        termwiseListView.setVisibility(View.VISIBLE);
                                    }
                            // With all three sections empty a toast is shown, and only the first
                            // load also opens Fees_Act.
                            if (monthlyFeeFullPayment.length()==0 && termwiseFeeDetails.length()==0 && feeDetails.length()==0){
                                Toast.makeText(FeeActivity_new.this, "Fee Data Not Available", Toast.LENGTH_SHORT).show();
                                if (redirectShown == 0) {
                                    redirectShown = 1;
                                    startActivity(new Intent(getApplicationContext(), Fees_Act.class));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Starts the request; all parsing happens later in onResult above.
        task.execute();
    }

    @Override
    public void startOnlinePayment(int pos, String amt, String amounts, String academic_year, String term, String month_name, String fee_dts_ids) {
        // These lists feed both this request and the later result post in onActivityResult, so
        // they must keep this selection until the result arrives.
        feeDtsIds.clear();
        feeAmounts.clear();
        selectedItemId = fee_dts_ids;
        feeDtsIds.add(fee_dts_ids);
        feeAmounts.add(amounts);
        // amt must be an integer string: "1200" becomes 1200.0 and is sent as "1200.0", and a
        // non-integer string throws here, outside the try below.
        paymentAmount = Integer.parseInt(amt);
        ConnectivityChecker conCheck = new ConnectivityChecker(this);
        if (conCheck.isConnected()) {
            try {
                Date today = new Date();
                SimpleDateFormat txnIdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                // A 14-digit timestamp to the second, appended to userEmail to form the mer_txn
                // field of the request.
                final String txnUID = txnIdFormat.format(today);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String date = dateFormat.format(today);
                JSONObject request = new JSONObject();
                request.put("date", date);
                request.put("surcharge", "NO");
                request.put("CardNumber", "");
                // gatewayDetails must have been set by a fee reply with gateway details; while it
                // is null this line throws and the catch stops the payment without a message.
                request.put("prod", gatewayDetails.getString("product_id"));
                request.put("clientcode", "001");
                request.put("mmp_txn", "");
                request.put("signature", "");
                request.put("udf5", "");
                request.put("amt", "" + paymentAmount);
                request.put("udf6", "");
                request.put("udf3", "");
                request.put("merchant_id", gatewayDetails.getString("login"));
                request.put("udf4", "");
                request.put("udf1", "");
                request.put("udf2", "");
                request.put("auth_code", "");
                request.put("discriminator", "All");
                // This locally built id is only proposed; the id stored and used later is the
                // mer_txn in the server's reply.
                request.put("mer_txn", userEmail + txnUID);
                request.put("bank_txn", "");
                request.put("udf9", "");
                request.put("ipg_txn_id", "");
                request.put("bank_name", "");
                request.put("desc", "");
                request.put("f_code", "");
                request.put("school_id", schoolId);
                request.put("student_id", studentId);
                // Sends the selected group's comma-joined ids, for example "12,13".
                request.put("fee_dts_id", feeDtsIds.toString().replace("[", "").replace("]", "").replace(" ", ""));
                request.put("amounts", feeAmounts.toString().replace("[", "").replace("]", "").replace(" ", ""));
                Log.e("updatedPaymentRequest", request.toString());
                // amt and date are passed through so the payment activity gets the adapter's
                // original amount string and the same timestamp.
                sendPaymentRequest(request, amt, date, appSettings.getBaseUrl() + ApiEndpoints.PAYMENT_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Please check your internet connectivity !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the payment SDK intent from the gateway settings plus amount, the server-issued
     * transaction id, date and customer contact, and starts it with request code 1, which
     * onActivityResult matches. A missing gateway key is caught here and nothing is launched.
     */
    public void launchPaymentActivity(String amount, String txnid, String date, String mob_no, String parent_mail) {
        try {
            Intent intent1 = new Intent(this, PayActivity.class);
            intent1.putExtra("merchantId", gatewayDetails.getString("login"));
            intent1.putExtra("txnscamt", "0");
            intent1.putExtra("loginid", gatewayDetails.getString("login"));
            intent1.putExtra("password", gatewayDetails.getString("password"));
            intent1.putExtra("prodid", gatewayDetails.getString("product_id"));
            intent1.putExtra("txncurr", "INR");
            intent1.putExtra("clientcode", "007");
            intent1.putExtra("custacc", gatewayDetails.getString("account_number"));
            // The adapter's original amount string is passed, not the parsed paymentAmount.
            intent1.putExtra("amt", amount);
            intent1.putExtra("txnid", txnid);
            intent1.putExtra("date", date);
            intent1.putExtra("customerEmailID", parent_mail);
            intent1.putExtra("ru", "https://payment.atomtech.in/mobilesdk/param");
            intent1.putExtra("customerMobileNo", mob_no);
            // The optional fields carry the logged-in user's email and the student's name from the
            // local table.
            intent1.putExtra("optionalUdf9", userEmail);
            intent1.putExtra("optionalUdf10", studentName);
            intent1.putExtra("discriminator", "All");
            // Both hash keys come from the fee reply's gateway details and are passed unchanged to
            // the SDK.
            intent1.putExtra("signature_request", gatewayDetails.getString("request_hash_key"));
            intent1.putExtra("signature_response", gatewayDetails.getString("response_hash_key"));
            startActivityForResult(intent1, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1 with a data intent is handled; a result without data posts nothing,
        // so the pending transaction id stays in the list and in preferences.
        if (requestCode == 1 && intent != null) {
            String[] responseKeyArray = intent
                    .getStringArrayExtra("responseKeyArray");
            String[] responseValueArray = intent
                    .getStringArrayExtra("responseValueArray");
            // Keys and values are paired by index into one JSON object, and a put that fails skips
            // only that pair.
            if (responseKeyArray != null && responseValueArray != null) {
                JSONObject paymentResult = new JSONObject();
                String f_code = "";
                for (int index = 0; index < responseKeyArray.length; index++) {
                    if (responseKeyArray[index].equals("f_code")) {
                        f_code = responseValueArray[index];
                    }
                    try {
                        paymentResult.put(responseKeyArray[index], responseValueArray[index]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Adds the server's transaction id and the same ids and amounts that were sent in
                // the payment request, so the server can match the result to it.
                try {
                    paymentResult.put("school_id", schoolId);
                    paymentResult.put("student_id", studentId);
                    paymentResult.put("transaction_id", transactionId);
                    paymentResult.put("fee_dts_id", feeDtsIds.toString().replace("[", "").replace("]", "").replace(" ", ""));
                    paymentResult.put("amounts", feeAmounts.toString().replace("[", "").replace("]", "").replace(" ", ""));
                    postPaymentResult(paymentResult, appSettings.getBaseUrl() + ApiEndpoints.PAYMENT_RESPONSE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the gateway result to the server. Status 1 means paid: the pending id is removed and
     * the receipt screen opens with the returned invoice_id. Any other status also removes the
     * pending id, then restarts this screen and shows a failure toast. Parse errors are caught,
     * and the pending id then stays recorded.
     */
    public void postPaymentResult(JSONObject paymentResult, String url) {
        JsonPostTask task = new JsonPostTask(FeeActivity_new.this, paymentResult, url, new ResponseCallback() {
            @Override
            public void onResult(String answer) {
                Log.e("SuccessResponse", answer);
                try {
                    JSONObject json = new JSONObject(answer);
                    int status = json.getInt("status");
                    SharedPreferences.Editor editor = null;
                    if (status == 1) {
                        // Both branches drop currentMerTxn and persist the rest: an empty list is
                        // stored as "", otherwise as toString, for example "[a, b]".
                        pendingMerTxns.remove(currentMerTxn);
                        if (pendingMerTxns.size() == 0) {
                            editor = preferences.edit().putString("mer_txns", "");
                        } else {
                            editor = preferences.edit().putString("mer_txns", pendingMerTxns.toString());
                        }
                        editor.apply();
                        // The invoice id is read before finish so the receipt screen can be
                        // started with it.
                        final String invoiceId = json.getString("invoice_id");
                        finish();
                        startActivity(new Intent(getApplicationContext(), FeeReceiptActivity.class)
                                .putExtra("invoice_id", invoiceId));
                    } else {
                        pendingMerTxns.remove(currentMerTxn);
                        if (pendingMerTxns.size() == 0) {
                            editor = preferences.edit().putString("mer_txns", "");
                        } else {
                            editor = preferences.edit().putString("mer_txns", pendingMerTxns.toString());
                        }
                        editor.apply();
                        // Starting this activity's own intent and finishing reloads the screen
                        // from scratch with a fresh fee load.
                        startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                        finish();
                        // Writes the list again in its toString form, so an empty list ends up
                        // stored as "[]" rather than the "" written just above.
                        preferences.edit().putString("mer_txns", (pendingMerTxns.toString())).apply();
                        Toast.makeText(FeeActivity_new.this, "Transaction failed / Cancelled by You", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        task.execute();
    }

    /**
     * Posts the payment request; on status 1 it stores the server's transaction_id and mer_txn,
     * records the mer_txn as pending in memory and in preferences, and only then launches the
     * payment activity, so an interrupted payment stays recorded. An empty answer shows a toast;
     * any other status does nothing visible.
     */
    public void sendPaymentRequest(JSONObject updatedRequest, final String amount, final String date, String url) {
        JsonPostTask task = new JsonPostTask(FeeActivity_new.this, updatedRequest, url, new ResponseCallback() {
            @Override
            public void onResult(String answer) {
                if (!answer.equals("")) {
                    try {
                        JSONObject response = new JSONObject(answer);
                        if (response.getInt("status") == 1) {
                            transactionId = response.getString("transaction_id");
                            String merTxn = response.getString("mer_txn");
                            String customerPhone = response.getString("residence_phone");
                            String customerEmail = response.getString("parent_email");
                            // The server's mer_txn, not the one built locally, becomes the id
                            // given to the payment activity and the one postPaymentResult later
                            // removes.
                            currentMerTxn = merTxn;
                            pendingMerTxns.add(merTxn);
                            // Persisted before launching so the id survives if the process ends
                            // while the payment screen is open.
                            preferences.edit().putString("mer_txns", pendingMerTxns.toString()).apply();
                            launchPaymentActivity(amount, currentMerTxn, date, customerPhone, customerEmail);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(FeeActivity_new.this, "Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute();
    }
}

/*
 * STAND-IN for the school's server (its PHP scripts below the school's base url), which can't be
 * had here. It serves on 127.0.0.1 every script that the fee screens call and computes each answer
 * from a small data file of schools, students and fee rows (school-data.json) and from the
 * payments made through it: balances, discounts, fee groups, transactions, invoices and history.
 */
package com.pridevio.solitaire.stubs;

import com.pridevio.solitaire.constants.ApiEndpoints;
import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer extends JsonServer {
    private final JSONObject data;
    /** What each fee row has been paid through this server, discounts included, by fee_dts_id. */
    private final Map<String, Integer> payments = new HashMap<>();
    private final Map<String, JSONObject> transactions = new HashMap<>();
    private final List<JSONObject> collections = new ArrayList<>();

    public SchoolServer() throws Exception {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/school-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Override
    protected JSONObject answer(String script, Headers headers, JSONObject request) throws Exception {
        switch (script) {
            case "get-academic-years.php":
                JSONObject school = find("schools", "school_id", request.optString("school_id"));
                if (school == null) {
                    return new JSONObject().put("status", "School not found");
                }
                return success().put("academicYears", school.getJSONArray("academicYears"));
            case ApiEndpoints.FEE_DETAILS:
            case "get-updated-fee-details-solitaire.php":
                return feeDetails(script, request);
            case ApiEndpoints.PAYMENT_REQUEST:
            case ApiEndpoints.CREATE_TRANSACTION:
                return createTransaction(request);
            case ApiEndpoints.PAYMENT_RESPONSE:
            case ApiEndpoints.SAVE_PAYMENT:
                return savePayment(request);
            case ApiEndpoints.FEE_HISTORY:
                JSONArray history = new JSONArray();
                for (JSONObject payment : collections) {
                    if (payment.getString("student_id").equals(request.optString("student_id"))) {
                        history.put(payment);
                    }
                }
                return success().put("collections", history);
            default:
                return null;
        }
    }

    /** The student's data-file entry, to sign in as that student's parent. */
    public JSONObject student(String studentId) {
        return find("students", "student_id", studentId);
    }

    /**
     * The fee rows of a student's year: for Fees_Act a list of rows with their balance and discount;
     * for FeeActivity_new the one-time (left out when there are none), monthly and termwise groups of
     * the rows' balances.
     */
    private JSONObject feeDetails(String script, JSONObject request) throws Exception {
        JSONObject student = student(request.optString("student_id"));
        if (student == null || !student.getString("school_id").equals(request.optString("school_id"))) {
            return new JSONObject().put("status", "Student not found");
        }
        JSONObject school = find("schools", "school_id", student.getString("school_id"));
        JSONArray rows = new JSONArray();
        JSONObject oneTime = new JSONObject(), monthly = new JSONObject(), termwise = new JSONObject();
        JSONArray fees = student.getJSONArray("fees");
        for (int i = 0; i < fees.length(); i++) {
            JSONObject fee = fees.getJSONObject(i);
            if (!fee.getString("academic_year").equals(request.optString("academic_year"))) {
                continue;
            }
            JSONObject row = new JSONObject().put("fee_dts_id", fee.getString("fee_dts_id"))
                    .put("fee_head", fee.getString("fee_head")).put("term_name", fee.getString("term_name"))
                    .put("term_date", fee.getString("term_date")).put("balance", balance(fee));
            switch (fee.getString("plan")) {
                case "onetime":
                    group(oneTime, fee.getString("term_name")).put(row.put("total_balance", balance(fee)));
                    break;
                case "monthly":
                    group(monthly, fee.getString("term_name")).put(row);
                    break;
                default:
                    group(termwise, fee.getString("fee_head")).put(row);
            }
            rows.put(new JSONObject(row.toString()).put("total_fee", fee.getInt("total_fee"))
                    .put("discount", fee.getInt("discount")));
        }
        JSONObject answer = success().put("gateway_details", school.get("gateway_details"));
        if (script.equals(ApiEndpoints.FEE_DETAILS)) {
            if (oneTime.length() > 0) {
                answer.put("MonthlyFeeFullPayment", oneTime);
            }
            return answer.put("feeDetails", monthly).put("termwiseFeeDetails", termwise);
        }
        return answer.put("feeDetails", rows);
    }

    /** Records a pending payment of amounts (and discounts) towards the student's fee rows. */
    private JSONObject createTransaction(JSONObject request) throws Exception {
        JSONObject student = student(request.optString("student_id"));
        if (student == null) {
            throw new IllegalArgumentException("Student not found");
        }
        String[] ids = request.getString("fee_dts_id").split(",");
        String[] amounts = request.getString("amounts").split(",");
        int[] discounts = discounts(request, ids.length);
        if (amounts.length != ids.length) {
            throw new IllegalArgumentException("fee_dts_id and amounts differ in length");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < ids.length; i++) {
            if (Integer.parseInt(amounts[i]) + discounts[i] > balance(fee(student, ids[i]))) {
                throw new IllegalArgumentException("more than the balance of fee " + ids[i]);
            }
            sum = sum.add(new BigDecimal(amounts[i]));
        }
        if (sum.compareTo(new BigDecimal(request.getString("amt"))) != 0) {
            throw new IllegalArgumentException("amt is not the sum of the amounts");
        }
        String transactionId = "TXN" + (transactions.size() + 1);
        transactions.put(transactionId, new JSONObject(request.toString()).put("state", "pending"));
        return new JSONObject().put("status", 1).put("transaction_id", transactionId)
                .put("mer_txn", request.getString("mer_txn"))
                .put("residence_phone", student.getString("residence_phone"))
                .put("parent_email", student.getString("parent_email"));
    }

    /** Closes a pending transaction with the gateway's answer: paid (f_code Ok) issues an invoice. */
    private JSONObject savePayment(JSONObject request) throws Exception {
        JSONObject transaction = transactions.get(request.optString("transaction_id"));
        if (transaction == null || !transaction.getString("state").equals("pending")) {
            throw new IllegalArgumentException("no pending transaction " + request.optString("transaction_id"));
        }
        if (!request.optString("f_code").equalsIgnoreCase("Ok")
                || !request.optString("mer_txn").equals(transaction.getString("mer_txn"))) {
            transaction.put("state", "failed");
            return new JSONObject().put("status", 0).put("message", "Transaction failed");
        }
        String[] ids = transaction.getString("fee_dts_id").split(",");
        String[] amounts = transaction.getString("amounts").split(",");
        int[] discounts = discounts(transaction, ids.length);
        for (int i = 0; i < ids.length; i++) {
            payments.merge(ids[i], Integer.parseInt(amounts[i]) + discounts[i], Integer::sum);
        }
        String invoiceId = "INV" + (1000 + collections.size() + 1);
        transaction.put("state", "paid");
        collections.add(new JSONObject().put("student_id", transaction.getString("student_id"))
                .put("invoice_id", invoiceId).put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .put("amount", new BigDecimal(transaction.getString("amt")).stripTrailingZeros().toPlainString()));
        return new JSONObject().put("status", 1).put("invoice_id", invoiceId);
    }

    /** The discount_amounts of a payment (Fees_Act sends them; FeeActivity_new pays none). */
    private static int[] discounts(JSONObject payment, int count) {
        int[] discounts = new int[count];
        if (payment.has("discount_amounts")) {
            String[] given = payment.optString("discount_amounts").split(",");
            if (given.length != count) {
                throw new IllegalArgumentException("fee_dts_id and discount_amounts differ in length");
            }
            for (int i = 0; i < count; i++) {
                discounts[i] = Integer.parseInt(given[i]);
            }
        }
        return discounts;
    }

    private int balance(JSONObject fee) throws Exception {
        return fee.getInt("total_fee") - fee.getInt("paid") - payments.getOrDefault(fee.getString("fee_dts_id"), 0);
    }

    private static JSONObject fee(JSONObject student, String feeDtsId) throws Exception {
        JSONArray fees = student.getJSONArray("fees");
        for (int i = 0; i < fees.length(); i++) {
            if (fees.getJSONObject(i).getString("fee_dts_id").equals(feeDtsId)) {
                return fees.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("fee " + feeDtsId + " is not the student's");
    }

    private static JSONArray group(JSONObject groups, String key) throws Exception {
        if (!groups.has(key)) {
            groups.put(key, new JSONArray());
        }
        return groups.getJSONArray(key);
    }

    private JSONObject find(String list, String key, String value) {
        JSONArray entries = data.optJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i).optString(key).equals(value)) {
                return entries.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject success() throws Exception {
        return new JSONObject().put("status", "success");
    }
}

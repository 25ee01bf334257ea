/*
 * STAND-IN for the fee loan provider's API (customer/create-customer and applications/create below
 * its base url), which can't be had here. It serves on 127.0.0.1, checks the GQ-API-Key and the
 * Basic Authorization headers against the credentials it accepts, creates the customer and then
 * the application for the amount sent, and answers their ids and the redirect_url at which the
 * parent would go on with the application.
 */
package com.pridevio.solitaire.stubs;

import android.content.Context;

import com.pridevio.solitaire.R;
import com.sun.net.httpserver.Headers;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoanProvider extends JsonServer {
    /** The Authorization header that each accepted API key goes with. */
    private final Map<String, String> credentials = new HashMap<>();
    private final List<String> customerMobiles = new ArrayList<>();
    private final List<JSONObject> applications = new ArrayList<>();

    public LoanProvider() throws IOException {
    }

    /** The provider as the app's schools use it: each school's API key, client id and secret from strings.xml. */
    public static LoanProvider forSchools(Context app) throws IOException {
        return new LoanProvider()
                .accept(app.getString(R.string.ApiKey_attapur), app.getString(R.string.clientID_attapur), app.getString(R.string.SecretKey_attapur))
                .accept(app.getString(R.string.ApiKey_kathedan), app.getString(R.string.clientID_kathedan), app.getString(R.string.SecretKey_kathedan));
    }

    /** Accepts a school's API key with its client id and secret. */
    private LoanProvider accept(String apiKey, String clientId, String secret) {
        credentials.put(apiKey, "Basic " + Base64.getEncoder().encodeToString(
                (clientId + ":" + secret).getBytes(StandardCharsets.UTF_8)));
        return this;
    }

    @Override
    protected JSONObject answer(String path, Headers headers, JSONObject request) throws Exception {
        String authorization = credentials.get(headers.getFirst("GQ-API-Key"));
        if (authorization == null || !authorization.equals(headers.getFirst("Authorization"))) {
            throw new SecurityException("Invalid API key or credentials");
        }
        switch (path) {
            case "customer/create-customer":
                String mobile = request.getString("customer_mobile");
                if (!mobile.matches("[6-9][0-9]{9}")) {
                    throw new IllegalArgumentException("Invalid customer_mobile");
                }
                customerMobiles.add(mobile);
                return answer(new JSONObject().put("customer_id", customerMobiles.size()));
            case "applications/create":
                int customerId = request.getInt("customer_id");
                int amount = request.getJSONObject("fee_details").getInt("loan_amount");
                if (customerId < 1 || customerId > customerMobiles.size() || amount <= 0) {
                    throw new IllegalArgumentException("Invalid customer_id or loan_amount");
                }
                String applicationId = "APP" + (applications.size() + 1);
                applications.add(new JSONObject(request.toString()).put("application_id", applicationId));
                return answer(new JSONObject().put("application_id", applicationId)
                        .put("redirect_url", url() + "applications/" + applicationId + "/continue"));
            default:
                return null;
        }
    }

    /** The applications made, as they were sent, with their ids. */
    public List<JSONObject> applications() {
        return applications;
    }

    private static JSONObject answer(JSONObject data) throws Exception {
        return new JSONObject().put("success", true).put("data", data);
    }
}

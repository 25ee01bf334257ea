/*
 * Holds the script names that are appended to AppSettings.getBaseUrl(), which ends in "/", so a
 * full address is the base url followed directly by one of these names; the private constructor
 * keeps the class from being instantiated.
 */
package com.pridevio.solitaire.constants;

/** The school server's scripts, below its base url. */
public final class ApiEndpoints {
    public static final String FEE_DETAILS = "get-fee-details.php";
    public static final String PAYMENT_REQUEST = "payment-request.php";
    public static final String PAYMENT_RESPONSE = "payment-response.php";
    public static final String CREATE_TRANSACTION = "create-transaction.php";
    public static final String SAVE_PAYMENT = "save-payment.php";
    public static final String FEE_HISTORY = "get-fee-history.php";

    private ApiEndpoints() {
    }
}

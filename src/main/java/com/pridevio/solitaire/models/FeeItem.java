/*
 * Holds one fee as the server sends it, every value kept as a String. Single rows use title, term
 * date, total fee, discount, net amount and status, as FeesAdapter shows them; groups use title,
 * total, balance, gateway status, the due ids and amounts and the nested items, as FeeListAdapter
 * shows them. Nothing is computed here, each getter returns what its setter stored.
 */
package com.pridevio.solitaire.models;

import java.util.ArrayList;

/** A fee row, or a group of fee rows (with its items, total and the ids and amounts left to pay). */
public class FeeItem {
    private String feeDtsId, title, termDate, gatewayStatus, totalFee, status, balance, dueAmount;
    private String discountAmount, discountPercent, netAmount;
    private String feeDtsIds, amounts, total;
    /**
     * Starts as an empty list, so a group that never gets setItems shows no item lines in
     * FeeListAdapter's loop.
     */
    private ArrayList<FeeItem> items = new ArrayList<>();

    public void setFeeDtsId(String feeDtsId) {
        this.feeDtsId = feeDtsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTermDate() {
        return termDate;
    }

    public void setTermDate(String termDate) {
        this.termDate = termDate;
    }

    public String getGatewayStatus() {
        return gatewayStatus;
    }

    public void setGatewayStatus(String gatewayStatus) {
        this.gatewayStatus = gatewayStatus;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    /** "1" paid, "2" due. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * FeeListAdapter parses this as an int to decide whether to show the pay control and passes it
     * as the amount to pay, so it has to be a whole number such as "3500".
     */
    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getDueAmount() {
        return dueAmount;
    }

    public void setDueAmount(String dueAmount) {
        this.dueAmount = dueAmount;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(String discountPercent) {
        this.discountPercent = discountPercent;
    }

    public String getNetAmount() {
        return netAmount;
    }

    public void setNetAmount(String netAmount) {
        this.netAmount = netAmount;
    }

    /** The comma-joined fee_dts_ids of a group's items that are still due. */
    public String getFeeDtsIds() {
        return feeDtsIds;
    }

    public void setFeeDtsIds(String feeDtsIds) {
        this.feeDtsIds = feeDtsIds;
    }

    /** The comma-joined amounts due of the same items. */
    public String getAmounts() {
        // In the tests a group with amounts "1500,2000" has balance "3500", the sum of its due
        // amounts.
        return amounts;
    }

    public void setAmounts(String amounts) {
        this.amounts = amounts;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public ArrayList<FeeItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<FeeItem> items) {
        this.items = items;
    }
}

/*
 * A purchasable item parsed by Gson from id, name, total_fee and cost_fee. The two fees are ints
 * in hundredths of a currency unit, and the price getters turn them into decimal strings.
 */
package com.tallario.smartlock.model;

import com.google.gson.annotations.SerializedName;

public class Commodity {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("total_fee")
    private int totalFee;
    @SerializedName("cost_fee")
    private int costFee;

    public Commodity(int id, String name, int totalFee, int costFee) {
        this.id = id;
        this.name = name;
        this.totalFee = totalFee;
        this.costFee = costFee;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(int totalFee) {
        this.totalFee = totalFee;
    }

    /**
     * Divides as a float, so 1999 gives "19.99" and 100 gives "1.0", with the float's ".0" kept.
     */
    public String getNowPrice(){
        return String.valueOf((float)totalFee / 100);
    }

    public int getCostFee() {
        return costFee;
    }

    public void setCostFee(int costFee) {
        this.costFee = costFee;
    }

    /**
     * Same conversion as getNowPrice, applied to costFee.
     */
    public String getRealPrice(){
        return String.valueOf((float)costFee / 100);
    }
}

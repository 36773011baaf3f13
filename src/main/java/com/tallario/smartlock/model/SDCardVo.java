package com.tallario.smartlock.model;

/**
 * The device's SD card as reply 141 reports it: status (1 normal, 2 error, 3 no card, 6 formatting
 * ...), total and available size in MB.
 */
public class SDCardVo {

    private int status;
    private int total;
    private int available;

    public SDCardVo(int status, int total, int available) {
        this.status = status;
        this.total = total;
        this.available = available;
    }

    public int getStatus() {
        return status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }
}

/*
 * Network result that adds one int flag, isneed, to what NormalNetResultVo already carries.
 */
package com.tallario.smartlock.model;

public class AddUserResultVo extends NormalNetResultVo {

    private int isneed;

    public int getIsneed() {
        return isneed;
    }

    public void setIsneed(int isneed) {
        this.isneed = isneed;
    }
}

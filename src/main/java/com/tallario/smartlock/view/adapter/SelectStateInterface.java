/*
 * Lets a caller push a selected byte value into an adapter.
 */
package com.tallario.smartlock.view.adapter;

public interface SelectStateInterface {

    void setSelect(byte ir);
}

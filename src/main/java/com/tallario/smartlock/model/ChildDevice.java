package com.tallario.smartlock.model;

import java.io.Serializable;

/**
 * A sub-device (camera) behind a device, as named in an event's or a push's info.
 */
public class ChildDevice implements Serializable {

    private String name;
    private int id;

    public ChildDevice(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}

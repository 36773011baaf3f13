/*
 * Represents one lock user, identified by uid and numeric id, with a type and password bytes. The
 * name lives in App's store keyed by (uid, id): the constructors and getName read it from there
 * and setName writes it back, so instances sharing a key see the same name.
 */
package com.tallario.smartlock.model;

import com.tallario.smartlock.App;

import java.io.Serializable;

public class LockUserVo implements Serializable {
    public static final byte TYPE_FINGERPRINT = 0x01;
    public static final byte TYPE_PASSWORD = 0x02;
    /**
     * 0x80 does not fit a signed byte, so the cast stores it as -128.
     */
    public static final byte TYPE_CARD = (byte) 0x80;
    public static final String DEFAULT_NAME = "User";

    private String uid = "";
    private String name = DEFAULT_NAME;
    private int type = 0;
    private int id;
    private byte[] password;

    public LockUserVo(String uid, int id) {
        this.id = id;
        this.uid = uid;
        name = App.getInstance().getLockUserName(uid, id);
    }


    public LockUserVo(String uid, int id, int type) {
        this.id = id;
        this.uid = uid;
        this.type = type;
        name = App.getInstance().getLockUserName(uid, id);
    }

    public String getName() {
        // Re-reads the stored name on every call and overwrites the local field, so a value set
        // through setName shows only as far as App's store returns it.
        name = App.getInstance().getLockUserName(uid, id);
        return name;
    }

    public void setName(String name) {
        this.name = name;
        App.getInstance().saveLockUserName(uid, id, name);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public byte[] getPassword() {
        return password;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }


}

/*
 * Adapts a shared-device record to BaseDevice by redirecting the inherited uid, name and push
 * accessors to the duid, remarkname and status fields.
 */
package com.tallario.smartlock.model;

public class ShareDeviceVo extends BaseDevice {

    private String duid;
    private String per;
    private String realm;
    private String remarkname;
    /**
     * Also serves as the push value: setStatus() and setPush() write the same field, and push()
     * treats any non-zero value, such as 2, as on.
     */
    private int status;

    public String getDuid() {
        return duid;
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    public String getPer() {
        return per;
    }

    public void setPer(String per) {
        this.per = per;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getRemarkname() {
        return remarkname;
    }

    public void setRemarkname(String remarkname) {
        this.remarkname = remarkname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String getUid() {
        return duid;
    }

    @Override
    public String getName() {
        return remarkname;
    }

    @Override
    public void setName(String name) {
        this.remarkname = name;
    }

    @Override
    public void setPush(int status) {
        this.status = status;
    }

    @Override
    public int getPush() {
        return status;
    }

    @Override
    public boolean push() {
        return status != 0;
    }
}

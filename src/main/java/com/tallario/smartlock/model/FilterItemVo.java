/*
 * Holds one selectable filter option: a checked flag that resetState returns to its default, a
 * display name, a device or event type, and the type strings it accepts. accordFilter tests a type
 * against those strings and getFilterString joins them for display.
 */
package com.tallario.smartlock.model;

public class FilterItemVo {
    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_EVENT = 2;
    private boolean checked;
    private boolean defaultCheckState;
    private String itemName;
    private String[] filter;
    private int type;

    /**
     * 请务必输入正确的type
     */
    public FilterItemVo(boolean checked, boolean defaultCheckState, String itemName, String[] filter, int type) {
        this.checked = checked;
        this.defaultCheckState = defaultCheckState;
        this.itemName = itemName;
        this.filter = filter;
        this.type = type;
    }


    /**
     * Restores the checked state given at construction, discarding any toggles made since.
     */
    public void resetState() {
        this.checked = defaultCheckState;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void changeChecked() {
        this.checked = !checked;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String[] getFilter() {
        return filter;
    }

    public void setFilter(String[] filter) {
        this.filter = filter;
    }

    /**
     * A null filter accepts every type, but an empty array accepts none; matching is exact and
     * case-sensitive, and a null element would throw.
     */
    public boolean accordFilter(String type) {
        String[] f = this.filter;
        if (f == null) return true;//为空默认全部包含
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the entries with "-", so {"a","b","c"} gives "a-b-c" and a single entry comes back as
     * is; null or empty gives "".
     */
    public String getFilterString() {
        String result = "";
        String[] filter = this.filter;
        if (filter == null || filter.length == 0) return result;
        if (filter.length == 1) {
            return filter[0];
        } else {
            for (int i = 0; i < filter.length; i++) {
                result += filter[i];
                if (i != filter.length - 1) {
                    result += "-";
                }
            }
            return result;
        }
    }
}

package com.tallario.smartlock.model;

import java.io.Serializable;

/**
 * The cloud's plain answer {"message": "..."}: "success" or an error word such as "code error".
 */
public class NormalNetResultVo implements Serializable {

    private String message;

    public NormalNetResultVo() {
    }

    public NormalNetResultVo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

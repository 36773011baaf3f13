package com.tallario.smartlock.model;

import java.io.Serializable;

/**
 * A row of the user's order list. No screen shows orders, so no field is read.
 */
public class OrderVo implements Serializable {
}

package com.tallario.smartlock.model;

/**
 * One ripple ring of WaterRippleView, changed in place while it grows and fades.
 */
public class Circle {
    public int centeX;
    public int centerY;
    public int radius;
    public int alpha;

    public Circle(int centeX, int centerY, int radius, int alpha) {
        this.centeX = centeX;
        this.centerY = centerY;
        this.radius = radius;
        this.alpha = alpha;
    }
}

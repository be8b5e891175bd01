// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's LimitLine: a line across the chart at one axis value. It keeps the value;
// its label, width and colour only matter to drawing and are not kept.
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {

    private final float limit;

    public LimitLine(float limit, String label) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    public void setLineWidth(float width) {
    }

    public void setLineColor(int color) {
    }
}

// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's ComponentBase: what every chart part has (shown or not, typeface, text colour).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {

    private boolean enabled = true;
    private Typeface typeface;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}

// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's ComponentBase: what every chart part has (shown or not, typeface, text
// colour). Nothing is drawn here, so these settings are taken and not kept.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setTypeface(Typeface typeface) {
    }

    public void setTextColor(int color) {
    }
}

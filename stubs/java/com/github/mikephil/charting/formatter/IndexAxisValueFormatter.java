// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's IndexAxisValueFormatter: the label of x value i is values[i].
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public class IndexAxisValueFormatter implements IAxisValueFormatter {

    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values;
    }

    // Values outside the array have no label.
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = Math.round(value);
        if (index < 0 || index >= values.length)
            return "";
        return values[index];
    }
}

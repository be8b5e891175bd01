// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's BarChart: a View that keeps its BarData; it draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitBars(boolean enabled) {
    }

    // Moves the bars of the data's sets side by side, one group per x index (see BarData.groupBars).
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (getData() != null)
            getData().groupBars(fromX, groupSpace, barSpace);
    }
}

// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's PieData: the one data set of a pie chart.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(new PieDataSet[]{dataSet});
    }
}

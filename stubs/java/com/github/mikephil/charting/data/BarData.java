// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's BarData: the bar series of one bar chart, their bar width and grouping.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {

    // in x units
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    /**
     * Puts the i-th bar of every set side by side in group i. A group is
     * groupSpace + sets × (barWidth + barSpace) wide and groups follow each other from fromX; each
     * bar's x becomes its centre. Two sets of 0.33 with 0.05 and 0.23 give groups 0.99 wide with
     * bars at 0.305 and 0.685 (first group).
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int sets = getDataSetCount();
        float groupWidth = groupSpace + sets * (barWidth + barSpace);
        int groups = 0;
        for (BarDataSet set : getDataSets()) groups = Math.max(groups, set.getEntryCount());
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2;
            for (BarDataSet set : getDataSets()) {
                if (i < set.getEntryCount())
                    set.getEntryForIndex(i).setX(x + (barWidth + barSpace) / 2);
                x += barWidth + barSpace;
            }
        }
    }
}

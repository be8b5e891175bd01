// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's XAxis: the chart's horizontal axis (all it keeps is in AxisBase).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}

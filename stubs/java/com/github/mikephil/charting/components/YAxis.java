// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's YAxis: a vertical axis, left or right (all it keeps is in AxisBase).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}

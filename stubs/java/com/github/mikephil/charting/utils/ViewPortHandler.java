// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's ViewPortHandler (the drawing area's bounds). Nothing is drawn here, so it
// holds nothing; it only completes IValueFormatter's signature.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}

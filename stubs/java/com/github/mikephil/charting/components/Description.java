// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's Description (the chart's caption): only shown or not (ComponentBase).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

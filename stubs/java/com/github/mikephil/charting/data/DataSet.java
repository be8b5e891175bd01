// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's DataSet: a list of entries. Its label, colours and value labels only
// matter to drawing, so they are taken and not kept.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> values;

    public DataSet(List<T> values, String label) {
        this.values = values;
    }

    public List<T> getValues() {
        return values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    public void setColor(int color) {
    }

    public void setColors(List<Integer> colors) {
    }

    public void setColors(int... colors) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setValueFormatter(IValueFormatter formatter) {
    }

    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }

    public void setValueTypeface(Typeface typeface) {
    }

    public void setHighLightColor(int color) {
    }
}

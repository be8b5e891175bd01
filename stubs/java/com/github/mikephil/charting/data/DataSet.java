// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no registry serves.
// Replaces the library's DataSet: a labelled list of entries with its colours and value labels.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> values;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private IValueFormatter valueFormatter;
    private int valueTextColor = Color.BLACK, highLightColor;
    private float valueTextSize;
    private Typeface valueTypeface;

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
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

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    // For a stacked bar: one colour per part of the stack, in order.
    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColors(int... colors) {
        this.colors = new ArrayList<>();
        for (int c : colors) this.colors.add(c);
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public int getHighLightColor() {
        return highLightColor;
    }
}

/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.AxisValueFormatter (the
 * library is not served by the package registry): turns an axis value into its label.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface AxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}

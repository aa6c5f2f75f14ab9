/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (the library is not
 * served by the package registry). Written from the app's calls only: a value axis on the left or
 * right of the chart.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mDependency;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }
}

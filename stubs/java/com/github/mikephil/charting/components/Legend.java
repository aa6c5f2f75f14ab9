/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (the library is not
 * served by the package registry). The app only switches it off, so the stand-in draws no legend.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

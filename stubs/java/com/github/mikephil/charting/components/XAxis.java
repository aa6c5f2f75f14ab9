/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (the library is not
 * served by the package registry). Written from the app's calls only: the side the labels go on.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}

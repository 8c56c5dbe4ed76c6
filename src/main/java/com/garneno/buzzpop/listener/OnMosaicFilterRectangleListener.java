/*
 * Callback that receives a rectangle's new left, top, right and bottom values.
 */
package com.garneno.buzzpop.listener;

public interface OnMosaicFilterRectangleListener {
    void onMosaicRectangleChange(int left, int top, int right, int bottom);
}

/*
 * Holds one upload progress entry; its fields start at Java defaults, 0 and null.
 */
package com.garneno.buzzpop.dataclass;

import android.graphics.Bitmap;

// Progress item class
public class ProgressItem {
    public float progressItemPercentage;
    public Bitmap thumbBitmap;
    public int color;
}

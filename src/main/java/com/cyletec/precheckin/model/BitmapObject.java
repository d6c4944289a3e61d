/*
 * Pairs a decoded bitmap with the path string it belongs to.
 */
package com.cyletec.precheckin.model;

import android.graphics.Bitmap;

public class BitmapObject {
    public Bitmap bitmap;
    public String path;
}

// Stand-in for ML Kit's InputImage (not served by any registry here): only what ProductDetector calls.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** A frame handed to a detector: a bitmap and how far it is turned. */
public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap bitmap() { return bitmap; }

    public int getRotationDegrees() { return rotationDegrees; }
}

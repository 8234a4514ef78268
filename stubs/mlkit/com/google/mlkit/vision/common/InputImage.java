// Stand-in for ML Kit's InputImage (not served by any registry here): only what ProductDetector calls.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** A frame handed to a detector. Frames here come upright from the preview, so the turn is not kept. */
public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap bitmap() { return bitmap; }
}

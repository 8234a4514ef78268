// Stand-in for ML Kit's DetectedObject (not served by any registry here): only what ProductDetector calls.
package com.google.mlkit.vision.objects;

import android.graphics.Rect;

/** One object found in a frame: its box in the frame's pixels and, in stream mode, its tracking id. */
public final class DetectedObject {
    private final Rect boundingBox;
    private final Integer trackingId;

    DetectedObject(Rect boundingBox, Integer trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
    }

    public Rect getBoundingBox() { return new Rect(boundingBox); }

    public Integer getTrackingId() { return trackingId; }
}

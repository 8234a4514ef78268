// Stand-in for ML Kit's ObjectDetection (not served by any registry here): only what ProductDetector calls.
package com.google.mlkit.vision.objects;

import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

public final class ObjectDetection {
    private ObjectDetection() { }

    public static ObjectDetector getClient(ObjectDetectorOptions options) {
        return new ObjectDetector(options.isStreamMode(), options.isMultipleObjects());
    }
}

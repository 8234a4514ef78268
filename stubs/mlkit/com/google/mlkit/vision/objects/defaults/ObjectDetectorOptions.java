// Stand-in for ML Kit's ObjectDetectorOptions (not served by any registry here): only what ProductDetector calls.
package com.google.mlkit.vision.objects.defaults;

public final class ObjectDetectorOptions {
    /** Frames of one video stream: objects keep their tracking ids from frame to frame. */
    public static final int STREAM_MODE = 1;
    private final boolean streamMode;
    private final boolean multipleObjects;

    private ObjectDetectorOptions(boolean streamMode, boolean multipleObjects) {
        this.streamMode = streamMode;
        this.multipleObjects = multipleObjects;
    }

    public boolean isStreamMode() { return streamMode; }

    public boolean isMultipleObjects() { return multipleObjects; }

    public static final class Builder {
        private int mode;
        private boolean multipleObjects;

        public Builder setDetectorMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder enableMultipleObjects() {
            multipleObjects = true;
            return this;
        }

        public ObjectDetectorOptions build() {
            return new ObjectDetectorOptions(mode == STREAM_MODE, multipleObjects);
        }
    }
}

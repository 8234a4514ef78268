/*
 * Reports the phone's tilt to a listener, preferring the gravity sensor and falling back to the
 * accelerometer. start and stop register and unregister this object with the SensorManager. Each
 * reading is low-pass filtered into gravity. About every 90 ms at most, roll and pitch are
 * computed and flagged as level when both stay within small limits.
 */
package kr.co.obneren.garlarix3dmaker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public final class PhoneLevelMonitor implements SensorEventListener {
    public interface Listener {
        void onLevelChanged(float rollDegrees, float pitchDegrees, boolean level);
    }

    private final SensorManager manager;
    private final Sensor sensor;
    private final Listener listener;
    private final float[] gravity = new float[3];
    /**
     * False until the first reading, which seeds the filter directly instead of blending up from
     * zeros.
     */
    private boolean hasGravity;
    private boolean running;
    private long lastDispatch;

    public PhoneLevelMonitor(Context context, Listener listener) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor next = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (next == null && manager != null) {
            next = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        sensor = next;
        this.listener = listener;
    }

    public void start() {
        if (running || manager == null || sensor == null) return;
        // Stores whether registration actually succeeded, so after a failed registration start can
        // be tried again.
        running = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (!running || manager == null) return;
        manager.unregisterListener(this);
        running = false;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        // Smoothing weight for each reading, lower for the raw accelerometer. For example, with
        // the gravity sensor, a stored value of 0 and a reading of 10 give 0 + (10 - 0) * 0.45 =
        // 4.5.
        float alpha = sensor.getType() == Sensor.TYPE_GRAVITY ? 0.45f : 0.16f;
        if (!hasGravity) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else {
            for (int i = 0; i < 3; i++) gravity[i] += (event.values[i] - gravity[i]) * alpha;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastDispatch < 90) return;
        lastDispatch = now;
        // A phone held upright in portrait (x 0, y 9.8) gives roll 0. Pitch is the angle of z out
        // of the screen plane, so a phone lying flat gives about 90 degrees and is not level.
        float roll = (float) Math.toDegrees(Math.atan2(gravity[0], gravity[1]));
        float pitch = (float) Math.toDegrees(Math.atan2(
                gravity[2], Math.hypot(gravity[0], gravity[1])));
        listener.onLevelChanged(roll, pitch,
                Math.abs(roll) <= 3.5f && Math.abs(pitch) <= 4.5f);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}

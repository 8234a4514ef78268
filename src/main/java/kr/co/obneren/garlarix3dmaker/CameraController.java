package kr.co.obneren.garlarix3dmaker;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Runs the back camera through camera2: the preview goes to the texture view and each still is a
 * JPEG written to the requested file. Camera work runs on its own thread; the listener is called on
 * the main thread, and only while the controller is started.
 */
public final class CameraController {
    public interface Listener {
        void onCameraReady();
        void onPhotoSaved(File file);
        void onCameraError(String message);
    }

    private static final Size MAX_PREVIEW = new Size(1920, 1080);

    private final Activity activity;
    private final AutoFitTextureView preview;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread thread;
    private Handler cameraHandler;
    private volatile CameraDevice camera;
    private volatile CameraCaptureSession session;
    private volatile ImageReader reader;
    private Surface previewSurface;
    private volatile File pendingFile;
    private volatile boolean started;
    private volatile boolean ready;
    private Size previewSize = new Size(1280, 960);
    private int sensorOrientation = 90;

    private final TextureView.SurfaceTextureListener textureListener =
            new TextureView.SurfaceTextureListener() {
        @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { open(); }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }
        @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
    };

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice device) {
            // A camera that opens after stop() is closed at once.
            if (!started) { device.close(); return; }
            camera = device;
            startPreview(device);
        }
        @Override public void onDisconnected(CameraDevice device) {
            device.close();
            camera = null;
            ready = false;
        }
        @Override public void onError(CameraDevice device, int error) {
            device.close();
            camera = null;
            ready = false;
            fail("카메라 오류가 발생했습니다. 잠시 후 다시 시도해주세요. (" + error + ")");
        }
    };

    public CameraController(Activity activity, AutoFitTextureView preview, Listener listener) {
        this.activity = activity;
        this.preview = preview;
        this.listener = listener;
    }

    /** Opens the camera now, or as soon as the texture view becomes available. */
    public void start() {
        if (started) return;
        started = true;
        thread = new HandlerThread("camera");
        thread.start();
        cameraHandler = new Handler(thread.getLooper());
        preview.setSurfaceTextureListener(textureListener);
        if (preview.isAvailable()) open();
    }

    /** Releases the camera, session, reader and thread. Calling it again does nothing. */
    public void stop() {
        started = false;
        ready = false;
        pendingFile = null;
        if (session != null) { session.close(); session = null; }
        if (camera != null) { camera.close(); camera = null; }
        if (reader != null) { reader.close(); reader = null; }
        if (previewSurface != null) { previewSurface.release(); previewSurface = null; }
        if (thread != null) { thread.quitSafely(); thread = null; cameraHandler = null; }
    }

    public boolean isReady() { return ready; }

    /** Takes one still; the result arrives in onPhotoSaved or onCameraError. */
    public void capture(File file) {
        CameraDevice device = camera;
        CameraCaptureSession current = session;
        ImageReader stills = reader;
        if (!ready || device == null || current == null || stills == null) {
            fail("카메라가 아직 준비되지 않았습니다.");
            return;
        }
        pendingFile = file;
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(stills.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            request.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            request.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
            current.capture(request.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalStateException error) {
            pendingFile = null;
            fail("사진을 촬영하지 못했습니다. 다시 시도해주세요.");
        }
    }

    /**
     * Writes a still's JPEG bytes to the requested file through a side file, so the file is either
     * absent or whole. The camera's image reader calls it on the camera thread.
     */
    void onJpeg(byte[] jpeg) {
        File file = pendingFile;
        pendingFile = null;
        if (file == null) return;
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(jpeg);
                output.getFD().sync();
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            mainHandler.post(() -> { if (started) listener.onPhotoSaved(file); });
        } catch (IOException error) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            fail("사진을 저장하지 못했습니다. 저장 공간을 확인해주세요.");
        }
    }

    private void open() {
        if (!started || camera != null) return;
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = backCamera(manager);
            if (cameraId == null) {
                fail("사용할 수 있는 카메라가 없습니다.");
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) sensorOrientation = orientation;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size still = largest(map == null ? null : map.getOutputSizes(ImageFormat.JPEG), null, new Size(1600, 1200));
            previewSize = largest(map == null ? null : map.getOutputSizes(SurfaceTexture.class), MAX_PREVIEW, previewSize);
            ImageReader stills = ImageReader.newInstance(still.getWidth(), still.getHeight(), ImageFormat.JPEG, 2);
            stills.setOnImageAvailableListener(source -> {
                try (Image image = source.acquireNextImage()) {
                    if (image == null) return;
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    onJpeg(jpeg);
                } catch (IllegalStateException error) {
                    fail("사진을 저장하지 못했습니다. 다시 시도해주세요.");
                }
            }, cameraHandler);
            reader = stills;
            // The sensor is usually turned 90° from a portrait screen, so the shown ratio is swapped.
            boolean swapped = (sensorOrientation + displayDegrees()) % 180 != 0;
            preview.setAspectRatio(swapped ? previewSize.getHeight() : previewSize.getWidth(),
                    swapped ? previewSize.getWidth() : previewSize.getHeight());
            manager.openCamera(cameraId, deviceCallback, cameraHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException error) {
            fail("카메라를 열 수 없습니다. 다른 앱이 카메라를 사용 중인지 확인해주세요.");
        }
    }

    private void startPreview(CameraDevice device) {
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            ImageReader stills = reader;
            if (texture == null || stills == null) {
                fail("카메라 미리보기를 시작하지 못했습니다.");
                return;
            }
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewSurface = surface;
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            device.createCaptureSession(Arrays.asList(surface, stills.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    if (!started || camera == null) { configured.close(); return; }
                    session = configured;
                    try {
                        configured.setRepeatingRequest(request.build(), null, cameraHandler);
                        ready = true;
                        mainHandler.post(() -> { if (started && ready) listener.onCameraReady(); });
                    } catch (CameraAccessException | IllegalStateException error) {
                        fail("카메라 미리보기를 시작하지 못했습니다.");
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    fail("카메라 미리보기를 시작하지 못했습니다.");
                }
            }, cameraHandler);
        } catch (CameraAccessException | IllegalStateException error) {
            fail("카메라 미리보기를 시작하지 못했습니다.");
        }
    }

    /** The first back-facing camera, or the first camera when none says which way it faces. */
    private static String backCamera(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /** The largest size by area within the limit, or the fallback when there is none. */
    private static Size largest(Size[] sizes, Size limit, Size fallback) {
        Size best = null;
        if (sizes != null) for (Size size : sizes) {
            if (limit != null && (size.getWidth() > limit.getWidth() || size.getHeight() > limit.getHeight())) continue;
            if (best == null || (long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) best = size;
        }
        return best == null ? fallback : best;
    }

    @SuppressWarnings("deprecation")
    private int displayDegrees() {
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    private int jpegOrientation() {
        return (sensorOrientation - displayDegrees() + 360) % 360;
    }

    private void fail(String message) {
        mainHandler.post(() -> { if (started) listener.onCameraError(message); });
    }
}

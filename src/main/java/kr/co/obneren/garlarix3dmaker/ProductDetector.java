/*
 * Drives on-screen product detection for the camera preview. On the main looper it repeatedly
 * takes a downscaled bitmap of the preview and runs ML Kit stream-mode multi-object detection on
 * it. It then turns the boxes into 0..1 fractions of the frame, passes them through
 * ProductTracking, and reports a Result in preview pixel coordinates to the Listener. A generation
 * counter is bumped by start, pause, selectAt and useAutomaticSelection so that callbacks from
 * older requests are dropped. The processing flag allows only one detection at a time, and the
 * next frame is scheduled from the completion callback.
 */
package kr.co.obneren.garlarix3dmaker;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetector {

  /**
   * One detected box in preview pixels; the bounds are copied so that later changes to the
   * caller's RectF do not reach it, and trackingId is null when the detector supplies no id.
   */
  public static final class Candidate {

    public final RectF bounds;
    public final Integer trackingId;

    Candidate(RectF bounds, Integer trackingId) {
      this.bounds = new RectF(bounds);
      this.trackingId = trackingId;
    }
  }

  /**
   * Snapshot handed to the Listener; target is null when nothing is tracked, and stableProgress
   * runs from 0 to 1, reaching 1 once the tracked box has been held still.
   */
  public static final class Result {

    public final List<Candidate> candidates;
    public final RectF target;
    public final boolean manuallyLocked;
    public final boolean aligned;
    public final boolean readyToCapture;
    public final float stableProgress;
    public final String status;

    Result(
      List<Candidate> candidates,
      RectF target,
      boolean manuallyLocked,
      boolean aligned,
      boolean readyToCapture,
      float stableProgress,
      String status
    ) {
      // This wraps rather than copies, which is enough because every caller passes a freshly built
      // list.
      this.candidates = Collections.unmodifiableList(candidates);
      this.target = target == null ? null : new RectF(target);
      this.manuallyLocked = manuallyLocked;
      this.aligned = aligned;
      this.readyToCapture = readyToCapture;
      this.stableProgress = stableProgress;
      this.status = status;
    }
  }

  public interface Listener {
    void onDetection(Result result);
    void onDetectionNotice(String message);
  }

  private static final long ANALYSIS_INTERVAL_MS = 190L;
  /**
   * Caps the longer side of the analysis bitmap to keep detection cost bounded on large previews.
   */
  private static final int MAX_ANALYSIS_SIDE_PX = 800;

  private final AutoFitTextureView preview;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final ObjectDetector detector;
  private final Listener listener;
  private final ProductTracking tracking = new ProductTracking();
  /**
   * Normalized observations from the last handled frame, kept so that a tap in selectAt is matched
   * against what was last reported.
   */
  private final List<ProductTracking.Observation> observations = new ArrayList<>();
  private final Runnable analyzeFrame = new Runnable() {
    @Override
    public void run() {
      // The processing check keeps a second detection from starting while one is still in flight.
      if (!running || closed || processing) return;
      int viewWidth = preview.getWidth();
      int viewHeight = preview.getHeight();
      if (!preview.isAvailable() || viewWidth < 2 || viewHeight < 2) {
        scheduleNext(ANALYSIS_INTERVAL_MS);
        return;
      }
      // Example: a 1080x1920 view gives scale 800/1920 ≈ 0.417, so the frame is 450x800, while
      // smaller views keep scale 1.
      float scale = Math.min(
        1f,
        MAX_ANALYSIS_SIDE_PX / (float) Math.max(viewWidth, viewHeight)
      );
      int frameWidth = Math.max(2, Math.round(viewWidth * scale));
      int frameHeight = Math.max(2, Math.round(viewHeight * scale));
      Bitmap frame;
      try {
        frame = preview.getBitmap(frameWidth, frameHeight);
      } catch (RuntimeException cameraClosing) {
        scheduleNext(400L);
        return;
      }
      if (frame == null) {
        scheduleNext(ANALYSIS_INTERVAL_MS);
        return;
      }
      // Results from an older generation (paused, reselected) are ignored.
      int requestGeneration = generation;
      long capturedAt = SystemClock.elapsedRealtime();
      // Set before the asynchronous call and cleared only in the completion listener, which also
      // schedules the next frame.
      processing = true;
      detector
        .process(InputImage.fromBitmap(frame, 0))
        .addOnSuccessListener(detectionResults -> {
          // Task listeners registered without an executor run on the main thread, so these flags
          // are read on the same thread that sets them.
          if (
            !running ||
            closed ||
            requestGeneration != generation
          ) return;
          // Discard results if the preview was resized or the frame is stale.
          if (
            viewWidth != preview.getWidth() ||
            viewHeight != preview.getHeight() ||
            SystemClock.elapsedRealtime() - capturedAt > 900L
          ) {
            // Dropping the frame also clears the stillness hold, so readiness has to build up
            // again from fresh frames.
            tracking.interrupt();
            observations.clear();
            listener.onDetection(
              new Result(
                new ArrayList<>(),
                null,
                false,
                false,
                false,
                0f,
                "화면을 확인 중입니다 · 수동 촬영도 가능합니다"
              )
            );
            return;
          }
          // Boxes are in analysis-frame pixels, so they are normalized with the frame size rather
          // than the view size.
          handle(detectionResults, frameWidth, frameHeight);
        })
        .addOnFailureListener(error -> {
          if (
            !running ||
            closed ||
            requestGeneration != generation
          ) return;
          tracking.interrupt();
          observations.clear();
          listener.onDetection(
            new Result(
              new ArrayList<>(),
              null,
              false,
              false,
              false,
              0f,
              "제품 인식을 다시 시도합니다 · 수동 촬영도 가능합니다"
            )
          );
        })
        .addOnCompleteListener(completedTask -> {
          // Runs after either success or failure, so the frame is always recycled; if release
          // happened mid-detection, the detector is closed here.
          frame.recycle();
          processing = false;
          if (closed) detector.close();
          else scheduleNext(ANALYSIS_INTERVAL_MS);
        });
    }
  };
  private boolean running;
  private boolean processing;
  private boolean closed;
  private int generation;

  public ProductDetector(AutoFitTextureView preview, Listener listener) {
    this.preview = preview;
    this.listener = listener;
    detector = ObjectDetection.getClient(
      new ObjectDetectorOptions.Builder()
        .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
        .enableMultipleObjects()
        .build()
    );
  }

  /**
   * Does nothing once released; interrupting the tracker clears the hold but keeps a locked
   * selection.
   */
  public void start() {
    if (running || closed) return;
    running = true;
    generation++;
    tracking.interrupt();
    scheduleNext(0L);
  }

  /**
   * A detection already in flight still completes, but its results are ignored because the
   * generation no longer matches.
   */
  public void pause() {
    running = false;
    generation++;
    tracking.interrupt();
    mainHandler.removeCallbacks(analyzeFrame);
  }

  public void release() {
    if (closed) return;
    pause();
    closed = true;
    observations.clear();
    // A running detection closes the detector once it completes.
    if (!processing) detector.close();
  }

  /**
   * x and y are preview pixels and are divided by the preview size to match the normalized
   * observations; the generation bump stops an in-flight result from overwriting the new choice.
   */
  public void selectAt(float x, float y) {
    if (preview.getWidth() <= 0 || preview.getHeight() <= 0) return;
    generation++;
    boolean selected = tracking.selectAt(
      observations,
      x / preview.getWidth(),
      y / preview.getHeight()
    );
    listener.onDetectionNotice(
      selected
        ? "선택한 제품을 추적합니다. 프레임이 제품에 맞는지 확인하세요."
        : "인식된 제품 안쪽을 눌러주세요. 대상을 바꾸려면 다시 찾기를 누르세요."
    );
  }

  /**
   * Forgets any locked target and immediately reports an empty result so the overlay clears.
   */
  public void useAutomaticSelection() {
    generation++;
    tracking.reset();
    observations.clear();
    listener.onDetection(
      new Result(
        new ArrayList<>(),
        null,
        false,
        false,
        false,
        0f,
        "제품을 중앙에 놓고 잠시 고정해주세요."
      )
    );
  }

  private void scheduleNext(long delay) {
    // Removing first keeps at most one pending frame in the queue.
    mainHandler.removeCallbacks(analyzeFrame);
    if (running && !closed) mainHandler.postDelayed(analyzeFrame, delay);
  }

  private void handle(
    List<DetectedObject> detectionResults,
    int sourceWidth,
    int sourceHeight
  ) {
    // Example: in a 450x800 frame, a box with left 45 and bottom 840 becomes left 0.1 and bottom
    // 1.0 after clamping.
    observations.clear();
    List<Candidate> candidates = new ArrayList<>();
    for (DetectedObject object : detectionResults) {
      Rect bounds = object.getBoundingBox();
      ProductTracking.Box box = new ProductTracking.Box(
        Math.max(0f, bounds.left / (float) sourceWidth),
        Math.max(0f, bounds.top / (float) sourceHeight),
        Math.min(1f, bounds.right / (float) sourceWidth),
        Math.min(1f, bounds.bottom / (float) sourceHeight)
      );
      // Invalid boxes are left out of both the tracker input and the drawn candidates.
      if (!ProductTracking.valid(box)) continue;
      observations.add(
        new ProductTracking.Observation(box, object.getTrackingId())
      );
      candidates.add(new Candidate(toPreview(box), object.getTrackingId()));
    }
    ProductTracking.State state = tracking.update(
      observations,
      SystemClock.elapsedRealtime()
    );
    String status;
    // With no box, the status depends on whether a user-locked target is being searched for or the
    // tracker is still picking one automatically.
    if (state.box == null) {
      status = state.locked
        ? "선택한 제품을 다시 찾는 중입니다 · 다시 찾기로 대상을 변경할 수 있습니다"
        : "제품을 찾는 중입니다 · 중앙에 놓거나 수동 촬영하세요";
    } else if (!state.aligned) {
      status = "제품 전체가 안내 영역 안에 보이도록 거리와 위치를 맞춰주세요";
    } else if (state.ready()) {
      status = "제품 고정 확인 · 촬영 준비 완료";
    } else {
      status = "제품을 찾았습니다 · 프레임을 확인하고 잠시 고정해주세요";
    }
    listener.onDetection(
      new Result(
        candidates,
        state.box == null ? null : toPreview(state.box),
        state.locked,
        state.aligned,
        state.ready(),
        state.progress,
        status
      )
    );
  }

  /**
   * Scales a normalized box by the current preview size, so drawn rectangles follow a resized
   * view.
   */
  private RectF toPreview(ProductTracking.Box box) {
    return new RectF(
      box.left * preview.getWidth(),
      box.top * preview.getHeight(),
      box.right * preview.getWidth(),
      box.bottom * preview.getHeight()
    );
  }
}

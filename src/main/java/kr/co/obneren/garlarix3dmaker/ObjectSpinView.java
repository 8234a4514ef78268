/*
 * Plays the captured product photos as a turnable object. Frames decode off the main thread and
 * arrive through a main-thread handler that drops results from outdated loads. Shot ids split the
 * frames into around, top and bottom frames. Horizontal drags step through the around frames with
 * a crossfade, vertical drags jump to the top or bottom frame, and pinch or double tap control
 * zoom. An optional auto play walks a fixed sequence on the same handler, and every state change
 * that affects the controls is reported through the state listener.
 */
package kr.co.obneren.garlarix3dmaker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Frame player for the captured shots with drag rotation, top/bottom views and zoom. */
public final class ObjectSpinView extends View {
    /**
     * A single worker decodes files one at a time, and release shuts it down.
     */
    private final ExecutorService imageLoader = Executors.newSingleThreadExecutor();
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<String> frameIds = new ArrayList<>();
    /**
     * Both lists hold positions into frames. autoIndices is the play order, and it can repeat the
     * front frame.
     */
    private final List<Integer> aroundIndices = new ArrayList<>(); private final List<Integer> autoIndices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ValueAnimator transitionAnimator;
    private Runnable stateListener;
    /**
     * transitionFromIndex is -1 whenever no crossfade is running.
     */
    private int frameIndex, transitionFromIndex = -1;
    /**
     * Each load and each release bumps this counter, so a decode that finishes late can tell it is
     * stale and recycle its bitmaps.
     */
    private int loadGeneration;
    private int topIndex = -1, bottomIndex = -1, autoPosition;
    private float scale = 1f, transitionProgress = 1f; private boolean autoPlaying;
    private final SpinGesture spinGesture = new SpinGesture();
    private final Runnable autoStep = new Runnable() { @Override public void run() {
        // Top and bottom frames stay on screen longer, 1100 ms instead of 650 ms. transitionTo
        // cuts straight to them without a fade, so the longer duration only takes effect when both
        // frames are around frames.
        if (!autoPlaying || autoIndices.isEmpty()) return; autoPosition = (autoPosition + 1) % autoIndices.size(); int index = autoIndices.get(autoPosition); boolean vertical = index == topIndex || index == bottomIndex; transitionTo(index, vertical ? 340 : 240); handler.postDelayed(this, vertical ? 1100 : 650);}};

    public ObjectSpinView(Context context) { super(context); setBackgroundColor(Color.rgb(5, 13, 11));
        hintPaint.setColor(0xFF92AAA1); hintPaint.setTextSize(dp(12)); hintPaint.setTextAlign(Paint.Align.CENTER);
        // Zoom is clamped to between 1x and 4x. For example, 3.5 × 1.5 gives 5.25, which is stored
        // as 4.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() { @Override public boolean onScale(ScaleGestureDetector d) { scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor())); invalidate(); return true; }});
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Any touch stops auto play, so the user's gesture is never overridden by a queued
            // step.
            @Override public boolean onDown(MotionEvent e) { stopAutoPlay(); return true; }
            @Override public boolean onDoubleTap(MotionEvent e) { scale = 1f; invalidate(); return true; }
            @Override public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
                // Rotation is skipped while a pinch is running, so zooming does not also turn the
                // object.
                if (frames.size() < 2 || scaleDetector.isInProgress()) return true;
                // spinGesture.move returns a signed count of whole 24 dp steps. Each step restarts
                // the transition, so after a fast drag only the last step visibly fades.
                float verticalThreshold = dp(40); int around = spinGesture.move(distanceX, distanceY, dp(24));
                for (int count = 0; count < Math.abs(around); count++) stepAround(around > 0 ? 1 : -1);
                int vertical = spinGesture.vertical(verticalThreshold);
                if (vertical != 0) showVertical(vertical > 0);
                return true;
            }
        });
    }

    public void load(ProjectStore.Project project) {
        int generation = ++loadGeneration;
        List<File> files = new ArrayList<>(); List<String> ids = new ArrayList<>();
        // Only shots whose display file exists are kept, with their ids in the same order.
        for (int index = 0; index < project.shotIds.size(); index++) { File file = project.displayFile(index); if (file.exists()) { files.add(file); ids.add(project.shotIds.get(index)); } }
        // Old frames are dropped right away, so the empty hint shows while decoding instead of
        // stale shots. Auto play stops with them.
        recycleFrames(); stopAutoPlay(); invalidate(); imageLoader.execute(() -> {
            // Decoding runs on the worker thread, and the view's lists are only touched back on
            // the main thread.
            List<Bitmap> loaded = new ArrayList<>(); List<String> loadedIds = new ArrayList<>();
            for (int index = 0; index < files.size(); index++) try {
                ImageDecoder.Source source = ImageDecoder.createSource(files.get(index));
                Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    // The sample size keeps the longer side near 900 px. A 4000 px side gives
                    // ceil(4.44) = 5, which yields about 800 px.
                    int larger = Math.max(info.getSize().getWidth(), info.getSize().getHeight()); decoder.setTargetSampleSize(Math.max(1, (int) Math.ceil(larger / 900d)));
                });
                // The id is added only after a successful decode, so frameIds stays aligned with
                // frames when a file fails.
                loaded.add(bitmap); loadedIds.add(ids.get(index));
            } catch (IOException ignored) { }
            // The result is applied only if no newer load or release has happened and the view is
            // still attached. Otherwise the decoded bitmaps are recycled at once. The view starts
            // on the first around frame.
            handler.post(() -> { if (generation == loadGeneration && isAttachedToWindow()) { recycleFrames(); frames.addAll(loaded); frameIds.addAll(loadedIds); indexSpecialFrames(); frameIndex = aroundIndices.isEmpty() ? 0 : aroundIndices.get(0); transitionFromIndex = -1; transitionProgress = 1f; scale = 1f; invalidate(); notifyState(); } else recycle(loaded); });
        });
    }

    /**
     * Auto play needs at least two steps. It resumes from the current frame's place in the
     * sequence, or from the start if the frame is not in it.
     */
    public void toggleAutoPlay() { if (autoIndices.size() < 2) return; autoPlaying = !autoPlaying; handler.removeCallbacks(autoStep); if (autoPlaying) { autoPosition = Math.max(0, autoIndices.indexOf(frameIndex)); handler.postDelayed(autoStep, 650); } notifyState(); }
    public boolean isAutoPlaying() { return autoPlaying; }
    public void setStateListener(Runnable listener) { stateListener = listener; }
    public boolean hasTop() { return topIndex >= 0; }
    public boolean hasBottom() { return bottomIndex >= 0; }
    public boolean hasAround() { return !aroundIndices.isEmpty(); }
    /**
     * A missing top or bottom frame has index -1, which selectFrame ignores.
     */
    public void showTop() { selectFrame(topIndex); }
    public void showBottom() { selectFrame(bottomIndex); }
    public void showAround() { selectFrame(firstAroundIndex()); }

    private void selectFrame(int index) { if (index < 0 || index >= frames.size()) return; stopAutoPlay(); transitionTo(index, 260); }
    private void notifyState() { if (stateListener != null) stateListener.run(); }

    public void resetView() { cancelTransition(); scale = 1f; frameIndex = aroundIndices.isEmpty() ? 0 : aroundIndices.get(0); transitionFromIndex = -1; transitionProgress = 1f; stopAutoPlay(); invalidate(); }

    /**
     * Bumping the generation makes any pending decode recycle its bitmaps. After shutdownNow the
     * executor rejects new tasks, so load must not be called again.
     */
    public void release() {
        loadGeneration++; cancelTransition(); stopAutoPlay(); recycleFrames(); imageLoader.shutdownNow();
    }

    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas);
        if (frames.isEmpty()) { canvas.drawText("촬영된 이미지가 없습니다.", getWidth() / 2f, getHeight() / 2f, hintPaint); return; }
        // During a crossfade the old frame fades out underneath while the new frame fades in on
        // top.
        if (transitionFromIndex >= 0 && transitionFromIndex < frames.size() && transitionProgress < 1f) { drawFrame(canvas, transitionFromIndex, 1f - transitionProgress); drawFrame(canvas, frameIndex, transitionProgress); } else drawFrame(canvas, frameIndex, 1f);
        // drawFrame leaves the shared paint partly transparent, so the alpha is restored here.
        paint.setAlpha(255);
        canvas.drawText(frameLabel(), getWidth() / 2f, getHeight() - dp(36), hintPaint);
        canvas.drawText("좌우 드래그: 회전 · 위/아래 드래그: 윗면/바닥", getWidth() / 2f, getHeight() - dp(18), hintPaint);
    }

    private void indexSpecialFrames() {
        aroundIndices.clear(); autoIndices.clear(); topIndex = -1; bottomIndex = -1;
        for (int index = 0; index < frameIds.size(); index++) {
            String id = frameIds.get(index);
            // If several ids match, the last top or bottom frame wins. Every other id counts as an
            // around frame.
            if (id.equals("top") || id.startsWith("top_")) topIndex = index;
            else if (id.equals("bottom") || id.startsWith("bottom_")) bottomIndex = index;
            else aroundIndices.add(index);
        }
        // For around ids [0, 1, 2], top 3 and bottom 4, the order becomes [0, 1, 2, 3, 0, 4, 0],
        // so the view returns to the front after each vertical view.
        autoIndices.addAll(aroundIndices); int front = firstAroundIndex();
        if (topIndex >= 0) { autoIndices.add(topIndex); if (front >= 0) autoIndices.add(front); }
        if (bottomIndex >= 0) { autoIndices.add(bottomIndex); if (front >= 0) autoIndices.add(front); }
        if (autoIndices.isEmpty()) for (int index = 0; index < frames.size(); index++) autoIndices.add(index);
        autoPosition = Math.max(0, autoIndices.indexOf(frameIndex));
    }

    private void showVertical(boolean up) {
        // Dragging up from the bottom, or down from the top, returns to the front frame. Otherwise
        // up goes to the top frame and down goes to the bottom frame.
        int target = up && frameIndex == bottomIndex ? firstAroundIndex() : !up && frameIndex == topIndex ? firstAroundIndex() : up ? topIndex : bottomIndex;
        if (target < 0) return; transitionTo(target, 320);
    }

    private int firstAroundIndex() { return aroundIndices.isEmpty() ? -1 : aroundIndices.get(0); }

    private void stepAround(int direction) {
        if (aroundIndices.isEmpty()) return;
        int position = aroundIndices.indexOf(frameIndex);
        // From a top or bottom frame, forward lands on the first around frame and backward on the
        // last. With 3 frames, forward gives (-1 + 1 + 3) % 3 = 0. Adding the size keeps the
        // modulo from going negative.
        if (position < 0) position = direction > 0 ? -1 : 0; position = (position + direction + aroundIndices.size()) % aroundIndices.size();
        transitionTo(aroundIndices.get(position), 190);
    }

    private void transitionTo(int targetIndex, long durationMs) {
        if (targetIndex < 0 || targetIndex >= frames.size() || targetIndex == frameIndex) return;
        // The running animation is cancelled first, so its listener stops writing
        // transitionProgress.
        boolean fading = aroundIndices.contains(frameIndex) && aroundIndices.contains(targetIndex); cancelTransition();
        // Jumps to or from a top or bottom frame are instant rather than faded.
        if (!fading) { frameIndex = targetIndex; invalidate(); return; }
        transitionFromIndex = frameIndex; frameIndex = targetIndex; transitionProgress = 0f;
        transitionAnimator = ValueAnimator.ofFloat(0f, 1f); transitionAnimator.setDuration(durationMs);
        transitionAnimator.addUpdateListener(a -> { transitionProgress = (float) a.getAnimatedValue(); invalidate(); }); transitionAnimator.start();
    }

    private void cancelTransition() { if (transitionAnimator != null) transitionAnimator.cancel(); transitionAnimator = null; transitionProgress = 1f; transitionFromIndex = -1; }

    /**
     * Bitmaps are recycled before the lists are cleared, and the index state is wiped so nothing
     * points past the empty list.
     */
    private void recycleFrames() { cancelTransition(); recycle(frames); frames.clear(); frameIds.clear(); aroundIndices.clear(); autoIndices.clear(); topIndex = -1; bottomIndex = -1; }

    private static void recycle(List<Bitmap> source) { for (Bitmap bitmap : source) if (!bitmap.isRecycled()) bitmap.recycle(); }

    /**
     * The listener runs on every call, including each touch-down.
     */
    private void stopAutoPlay() { autoPlaying = false; handler.removeCallbacks(autoStep); notifyState(); }

    private void drawFrame(Canvas canvas, int index, float alpha) {
        // The index is clamped so a stale index cannot read past the list.
        Bitmap bitmap = frames.get(Math.max(0, Math.min(index, frames.size() - 1))); RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float padding = dp(20); RectF target = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
        // The bitmap is fitted centred inside a 20 dp inset, and the zoom is then applied around
        // the view's centre.
        matrix.reset(); matrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER); matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        paint.setAlpha(Math.max(0, Math.min(255, Math.round(255 * alpha)))); canvas.drawBitmap(bitmap, matrix, paint);
    }
    private String frameLabel() {
        if (frameIndex == topIndex) return "윗면";
        if (frameIndex == bottomIndex) return "바닥";
        int position = aroundIndices.indexOf(frameIndex);
        // Around positions are shown 1-based, for example "2 / 8". A frame that fits no group gets
        // the generic label.
        return position >= 0 ? "둘레 " + (position + 1) + " / " + aroundIndices.size() : "제품 보기";
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // More than one pointer suppresses spinning for the rest of the gesture, until it resets
        // on up or cancel.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) spinGesture.reset(); if (event.getPointerCount() > 1) spinGesture.suppress();
        // Both detectors receive every event so that pinch, scroll and double tap can all be
        // recognised.
        scaleDetector.onTouchEvent(event); gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) spinGesture.reset(); return true;
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}

package kr.co.obneren.garlarix3dmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * Draws the capture guide over the preview: the guide area, a faint reference of the first shot,
 * the detected boxes with the target, the hold progress and the phone level. A tap is handed on.
 */
public final class GuideOverlayView extends View {
    public interface TapListener {
        void onTap(float x, float y);
    }

    private static final int GREEN = Color.rgb(84, 230, 172);
    private static final int AMBER = Color.rgb(246, 201, 109);
    private static final int MUTED = Color.rgb(146, 170, 161);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float touchSlop;
    private Bitmap reference;
    private ProductDetector.Result detection;
    private float roll, pitch;
    private boolean levelRequired, level = true, hasLevel;
    private TapListener tapListener;
    private float downX, downY;

    public GuideOverlayView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(dp(1.5f));
        guidePaint.setColor(0x99F0FAF6);
        guidePaint.setPathEffect(new DashPathEffect(new float[]{dp(8), dp(6)}, 0));
        boxPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(dp(12));
        textPaint.setFakeBoldText(true);
        // The reference only hints at the first shot's size and place.
        imagePaint.setAlpha(70);
    }

    /** The first shot's cutout, drawn faintly inside the guide area; an unreadable file draws none. */
    public void setReferenceImage(File file) {
        if (reference != null) reference.recycle();
        reference = null;
        try {
            reference = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), (decoder, info, source) -> {
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                int larger = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                decoder.setTargetSampleSize(Math.max(1, larger / 800));
            });
        } catch (IOException ignored) { }
        invalidate();
    }

    public void setDetection(ProductDetector.Result result) {
        detection = result;
        invalidate();
    }

    public void setPhoneLevel(float rollDegrees, float pitchDegrees, boolean levelRequired, boolean level) {
        roll = rollDegrees;
        pitch = pitchDegrees;
        this.levelRequired = levelRequired;
        this.level = level;
        hasLevel = true;
        invalidate();
    }

    public void setTapListener(TapListener listener) {
        tapListener = listener;
    }

    /** The area ProductTracking.aligned checks: 0.05 to 0.95 across, 0.14 to 0.86 down. */
    private RectF guideArea() {
        return new RectF(getWidth() * 0.05f, getHeight() * 0.14f, getWidth() * 0.95f, getHeight() * 0.86f);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF guide = guideArea();
        if (reference != null && !reference.isRecycled()) {
            float scale = Math.min(guide.width() / reference.getWidth(), guide.height() / reference.getHeight());
            float width = reference.getWidth() * scale, height = reference.getHeight() * scale;
            RectF target = new RectF(guide.centerX() - width / 2f, guide.centerY() - height / 2f,
                    guide.centerX() + width / 2f, guide.centerY() + height / 2f);
            canvas.drawBitmap(reference, new Rect(0, 0, reference.getWidth(), reference.getHeight()), target, imagePaint);
        }
        canvas.drawRoundRect(guide, dp(14), dp(14), guidePaint);
        ProductDetector.Result result = detection;
        if (result != null) {
            boxPaint.setStrokeWidth(dp(1));
            boxPaint.setColor(MUTED);
            for (ProductDetector.Candidate candidate : result.candidates)
                canvas.drawRoundRect(candidate.bounds, dp(6), dp(6), boxPaint);
            if (result.target != null) drawTarget(canvas, result);
        }
        if (hasLevel) drawLevel(canvas);
    }

    private void drawTarget(Canvas canvas, ProductDetector.Result result) {
        int color = result.aligned ? GREEN : AMBER;
        boxPaint.setStrokeWidth(dp(3));
        boxPaint.setColor(color);
        canvas.drawRoundRect(result.target, dp(8), dp(8), boxPaint);
        fillPaint.setColor(color);
        if (result.manuallyLocked) {
            // The lock mark: a filled dot with a label at the target's top-left corner.
            canvas.drawCircle(result.target.left, result.target.top, dp(7), fillPaint);
            textPaint.setColor(color);
            canvas.drawText("고정", result.target.left + dp(11), result.target.top - dp(6), textPaint);
        }
        float progress = Math.max(0f, Math.min(1f, result.stableProgress));
        if (progress > 0f) {
            float y = result.target.bottom + dp(8);
            canvas.drawRect(result.target.left, y, result.target.left + result.target.width() * progress,
                    y + dp(4), fillPaint);
        }
    }

    private void drawLevel(Canvas canvas) {
        int color = !levelRequired ? MUTED : level ? GREEN : AMBER;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, half = getWidth() * 0.12f;
        double angle = Math.toRadians(-roll);
        float dx = (float) (Math.cos(angle) * half), dy = (float) (Math.sin(angle) * half);
        boxPaint.setStrokeWidth(dp(2));
        boxPaint.setColor(color);
        canvas.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, boxPaint);
        textPaint.setColor(color);
        canvas.drawText(String.format(java.util.Locale.US, "수평 %.1f° · 기울기 %.1f°", roll, pitch),
                cx - half, cy + dp(20), textPaint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Only a tap counts, not the end of a drag.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                performClick();
                if (tapListener != null) tapListener.onTap(event.getX(), event.getY());
            }
        }
        return true;
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (reference != null) reference.recycle();
        reference = null;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}

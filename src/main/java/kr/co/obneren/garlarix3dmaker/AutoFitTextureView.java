package kr.co.obneren.garlarix3dmaker;

import android.content.Context;
import android.view.TextureView;

/** The camera preview surface. Once the preview size is known it keeps that aspect ratio. */
public final class AutoFitTextureView extends TextureView {
    private int ratioWidth;
    private int ratioHeight;

    public AutoFitTextureView(Context context) {
        super(context);
    }

    /** Width and height are those of the preview as it is shown, so portrait swaps the sensor's. */
    void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) return;
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || width == 0 || height == 0) {
            setMeasuredDimension(width, height);
        } else if (width * ratioHeight < height * ratioWidth) {
            // Fits inside the parent: full width, height from the ratio.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}

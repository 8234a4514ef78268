/*
 * Cuts a product photo out of its background on one background thread and saves it as a square
 * transparent PNG. Each call to remove decodes the file at a reduced size and gets a foreground
 * bitmap from OfflineProductSegmenter. It keeps the opaque region that best matches a centred
 * object, crops it with a small margin and scales it into a padded 1400×1400 canvas. It writes the
 * PNG through a temporary file, then posts the result to the main thread. The volatile released
 * flag is shared by the caller, the worker and the main thread, and it stops work and callbacks
 * once release has been called.
 */
package kr.co.obneren.garlarix3dmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Offline product segmentation → transparent PNG backgrounds. */
public final class BackgroundRemover {
    /**
     * Delivered on the main looper, at most once per accepted job, and never once released is set
     * before delivery.
     */
    public interface Listener {
        void onComplete(boolean success, String message);
    }

    private static final int OUTPUT_SIZE = 1400;
    private static final int ANALYSIS_MAX_SIZE = 1600;

    /**
     * A single thread runs jobs one at a time, so the segmenter is never used concurrently, and
     * the close task queued by release runs after every job already queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    private final OfflineProductSegmenter segmenter;
    /**
     * Volatile because it is written on the caller's thread and read on the worker and main
     * threads.
     */
    private volatile boolean released;

    public BackgroundRemover(Context context) {
        segmenter = new OfflineProductSegmenter(context);
    }

    public void remove(File input, File output, Listener listener) {
        if (released) return;
        worker.execute(() -> {
            // Checked again because release may have run while this job waited in the queue; such
            // a job returns without calling the listener.
            if (released) return;
            boolean ok = false;
            String message;
            Bitmap source = null;
            Bitmap subjectBitmap = null;
            try {
                // Decode at a bounded size so very high-resolution phone photos cannot
                // exhaust memory before segmentation even starts.
                source = decode(input);
                subjectBitmap = segmenter.foreground(source);
                // Short-circuit skips writing the output entirely if release happened during
                // segmentation.
                ok = !released && saveNormalized(subjectBitmap, output);
                message = ok
                        ? "오프라인 AI로 제품을 분리하고 중앙에 정렬했습니다."
                        : "제품 분리를 확인하지 못했습니다. 원본 사진은 보존했습니다.";
            } catch (Exception | LinkageError ex) {
                // LinkageError is caught too, so a failure to link the segmenter's code is
                // reported through the listener instead of ending the task with an uncaught error.
                message = "오프라인 제품 분리에 실패했습니다. 원본을 보존했습니다. 단색 배경에서 다시 촬영해주세요.";
            } finally {
                // The segmenter may return the source bitmap itself, and this identity check
                // prevents recycling that bitmap twice.
                if (subjectBitmap != null && subjectBitmap != source) subjectBitmap.recycle();
                if (source != null) source.recycle();
            }
            // Called outside the try so every job that got past the released checks reports
            // exactly once, success or not.
            notifyResult(listener, ok, message);
        });
    }

    public void release() {
        released = true;
        // Queued rather than run directly so close happens on the worker after pending jobs, which
        // see released and return early.
        worker.execute(() -> {
            try {
                segmenter.close();
            } catch (Exception ignored) {
            }
        });
        worker.shutdown();
    }

    private static Bitmap decode(File file) throws IOException {
        ImageDecoder.Source source = ImageDecoder.createSource(file);
        return ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
            // A software allocator keeps the pixels readable by getPixels, which hardware bitmaps
            // do not support.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            int longest = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
            // For example, a 4000-pixel longest side gives ceil(4000/1600) = 3, asking for roughly
            // 1333 pixels; anything at most 1600 keeps a sample size of 1.
            decoder.setTargetSampleSize(Math.max(1, (int) Math.ceil((double) longest / ANALYSIS_MAX_SIZE)));
        });
    }

    private static boolean saveNormalized(Bitmap subject, File output) {
        // Bitmaps under 2 pixels on a side, or a null result, count as a failed separation.
        if (subject == null || subject.getWidth() < 2 || subject.getHeight() < 2) return false;

        // Use the model's product mask, then isolate the nearest central object so other
        // fragments do not shrink or offset the product.
        Rect box = centralSubjectBounds(subject);
        // The chosen region must span at least 4% of each dimension; on a 1000×800 subject it
        // needs a box of at least 40×32 pixels.
        if (box == null
                || box.width() < subject.getWidth() * 0.04f
                || box.height() < subject.getHeight() * 0.04f) {
            return false;
        }

        Bitmap result = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Clears the canvas so everything outside the drawn product stays fully transparent.
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // The 8% padding is 112 pixels, leaving 1176. A 600×300 box scales by min(1.96, 3.92) =
        // 1.96 to 1176×588 and is centred with its top at (1400 − 588) / 2 = 406.
        int padding = Math.round(OUTPUT_SIZE * 0.08f);
        float available = OUTPUT_SIZE - padding * 2f;
        float scale = Math.min(available / box.width(), available / box.height());
        float width = box.width() * scale;
        float height = box.height() * scale;
        RectF dst = new RectF(
                (OUTPUT_SIZE - width) / 2f,
                (OUTPUT_SIZE - height) / 2f,
                (OUTPUT_SIZE + width) / 2f,
                (OUTPUT_SIZE + height) / 2f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The box is used as the source rectangle, so only the selected region is drawn, cropped
        // and scaled in one step.
        canvas.drawBitmap(subject, box, dst, paint);

        // The temporary file sits next to the output, and the existing output is replaced only
        // after the PNG is fully written and synced.
        File tmp = new File(output.getParentFile(), output.getName() + ".tmp");
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                // Returning inside try-with-resources still closes the stream, and the finally
                // block then removes the partial temporary file.
                if (!result.compress(Bitmap.CompressFormat.PNG, 100, fos)) return false;
                fos.getFD().sync();
            }
            Files.move(tmp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            // After a successful move the temporary file no longer exists, so this only deletes
            // leftovers from failed paths.
            if (tmp.exists()) //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            result.recycle();
        }
    }

    /** Finds the alpha component most likely to be the user's centered product. */
    private static Rect centralSubjectBounds(Bitmap source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // Analysis works on at most 360 pixels on the longer side; a 1400×1000 subject becomes
        // 360×257.
        float scale = Math.min(1f, 360f / Math.max(sourceWidth, sourceHeight));
        int width = Math.max(2, Math.round(sourceWidth * scale));
        int height = Math.max(2, Math.round(sourceHeight * scale));

        // Reuses the source when no scaling is needed, and only a scaled copy is recycled
        // afterwards.
        Bitmap analysis = width == sourceWidth && height == sourceHeight
                ? source
                : Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        analysis.getPixels(pixels, 0, width, 0, 0, width, height);
        if (analysis != source) analysis.recycle();

        boolean[] visited = new boolean[pixels.length];
        // One slot per pixel is enough because a pixel is marked visited when pushed, so it enters
        // the stack at most once.
        int[] stack = new int[pixels.length];
        float bestScore = -1f;
        int bestLeft = 0, bestTop = 0, bestRight = -1, bestBottom = -1;
        // Components smaller than 0.09% of the analysis area, and never fewer than 24 pixels, are
        // treated as specks; at 360×257 the limit is 83 pixels.
        int minimumArea = Math.max(24, Math.round(pixels.length * 0.0009f));
        int alphaThreshold = 28;
        float centerX = (width - 1) / 2f;
        float centerY = (height - 1) / 2f;

        // Each unvisited pixel with alpha of at least 28 seeds a depth-first fill over its
        // 8-connected neighbours, tracking area and bounding box.
        for (int start = 0; start < pixels.length; start++) {
            if (visited[start] || Color.alpha(pixels[start]) < alphaThreshold) continue;
            int area = 0, left = width, top = height, right = -1, bottom = -1;
            int depth = 0;
            stack[depth++] = start;
            visited[start] = true;
            while (depth > 0) {
                int index = stack[--depth];
                int x = index % width;
                int y = index / width;
                area++;
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    if (ny < 0 || ny >= height) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        int nx = x + dx;
                        if (nx < 0 || nx >= width) continue;
                        int next = ny * width + nx;
                        if (visited[next] || Color.alpha(pixels[next]) < alphaThreshold) continue;
                        visited[next] = true;
                        stack[depth++] = next;
                    }
                }
            }

            if (area < minimumArea) continue;
            // dx and dy are the gaps from the image centre to the component's box, and both are
            // zero when the centre lies inside it.
            float dx = 0f, dy = 0f;
            if (centerX < left) dx = left - centerX;
            else if (centerX > right) dx = centerX - right;
            if (centerY < top) dy = top - centerY;
            else if (centerY > bottom) dy = centerY - bottom;
            float centerDistance = (float) Math.hypot(dx / width, dy / height);
            boolean containsCenter = dx == 0f && dy == 0f;
            // The 1e7 bonus outranks any component without it, because area cannot exceed 360×360
            // = 129600. Among those, larger area wins; otherwise area 5000 at normalized distance
            // 0.1 scores 5000 / 3 ≈ 1667.
            float score = area / (1f + centerDistance * 20f)
                    + (containsCenter ? 1e7f : 0f);
            // A strict comparison keeps the earlier component in scan order when scores tie.
            if (score > bestScore) {
                bestScore = score;
                bestLeft = left;
                bestTop = top;
                bestRight = right;
                bestBottom = bottom;
            }
        }
        // No component reached the minimum area, so there is no subject box.
        if (bestRight < bestLeft || bestBottom < bestTop) return null;

        float inverseX = sourceWidth / (float) width;
        float inverseY = sourceHeight / (float) height;
        // Adds a 1.2% margin, at least 2 pixels, so edges lost when scaling down to the analysis
        // size are not cut off.
        int marginX = Math.max(2, Math.round(sourceWidth * 0.012f));
        int marginY = Math.max(2, Math.round(sourceHeight * 0.012f));
        // Box edges are mapped back with floor and ceil so the rectangle covers the whole
        // component, then clamped to the bitmap; with inverseX 3.89 and bestRight 100, the right
        // edge is ceil(101 × 3.89) = 393 plus the margin.
        return new Rect(
                Math.max(0, (int) Math.floor(bestLeft * inverseX) - marginX),
                Math.max(0, (int) Math.floor(bestTop * inverseY) - marginY),
                Math.min(sourceWidth, (int) Math.ceil((bestRight + 1) * inverseX) + marginX),
                Math.min(sourceHeight, (int) Math.ceil((bestBottom + 1) * inverseY) + marginY));
    }

    private static Rect alphaBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = width, top = height, right = -1, bottom = -1;
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (Color.alpha(row[x]) < 24) continue;
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
        if (right < left || bottom < top) return null;
        return new Rect(left, top, right + 1, bottom + 1);
    }

    /** Keys out a near-uniform background estimated from the image border. */
    private static Bitmap removeSolidBackground(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        long r = 0, g = 0, b = 0, count = 0;
        int band = Math.max(2, Math.min(width, height) / 40);
        for (int y = 0; y < height; y += 3) {
            for (int x = 0; x < width; x += 3) {
                if (x > band && x < width - band && y > band && y < height - band) continue;
                int color = pixels[y * width + x];
                r += Color.red(color);
                g += Color.green(color);
                b += Color.blue(color);
                count++;
            }
        }
        if (count == 0) return null;

        float bgR = (float) r / count;
        float bgG = (float) g / count;
        float bgB = (float) b / count;
        double edgeVariance = 0;
        long edgeSamples = 0;
        for (int y = 0; y < height; y += 6) {
            for (int x = 0; x < width; x += 6) {
                if (x > band && x < width - band && y > band && y < height - band) continue;
                edgeVariance += colorDistanceSquared(pixels[y * width + x], bgR, bgG, bgB);
                edgeSamples++;
            }
        }
        float edgeDeviation = (float) Math.sqrt(edgeVariance / Math.max(1, edgeSamples));
        if (edgeDeviation > 52f) return null; // Busy real scene: do not chroma-key destructively.

        float low = Math.max(32f, edgeDeviation * 1.7f);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            float distance = (float) Math.sqrt(colorDistanceSquared(color, bgR, bgG, bgB));
            float normalized = clamp((distance - low) / 34f, 0f, 1f);
            int alpha = Math.round(255f * normalized);
            if (alpha < 18) alpha = 0;
            pixels[i] = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static double colorDistanceSquared(int color, float r, float g, float b) {
        float dr = Color.red(color) - r;
        float dg = Color.green(color) - g;
        float db = Color.blue(color) - b;
        return dr * dr + dg * dg + db * db;
    }

    private void notifyResult(Listener listener, boolean success, String message) {
        // The released flag is read again when the message runs, so a result that finishes just
        // before release is still dropped.
        mainHandler.post(() -> {
            if (!released) listener.onComplete(success, message);
        });
    }

    private static float clamp(float value, float lower, float upper) {
        return Math.max(lower, Math.min(upper, value));
    }
}

// Stand-in for ML Kit's ObjectDetector (not served by any registry here): only what ProductDetector
// calls. It finds, for real, the regions of a frame whose colour stands out from the frame's border,
// and in stream mode keeps each object's tracking id from one frame to the next.
package com.google.mlkit.vision.objects;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ML Kit's detector, which runs a trained model, this stub finds objects by colour. It
 * samples the frame on a grid of up to 160 cells per side and takes the border's mean colour as
 * the background. It then boxes the largest connected regions that differ from that colour. As in
 * ML Kit, it returns at most five objects when multiple objects are on and one otherwise, and
 * gives tracking ids only in stream mode. Here an id carries over when a box overlaps the last
 * frame's box with an IoU above 0.3.
 */
public final class ObjectDetector implements Closeable {
    /** Analysis cells on the frame's longer side. */
    private static final int GRID = 160;
    private static final int MAX_OBJECTS = 5;
    private final boolean streamMode;
    private final boolean multipleObjects;
    private List<DetectedObject> previous = new ArrayList<>();
    private int nextTrackingId;
    private boolean closed;

    ObjectDetector(boolean streamMode, boolean multipleObjects) {
        this.streamMode = streamMode;
        this.multipleObjects = multipleObjects;
    }

    public Task<List<DetectedObject>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("The detector is closed."));
        Bitmap bitmap = image.bitmap();
        if (bitmap == null || bitmap.isRecycled()) return Tasks.forException(new IllegalArgumentException("No frame."));
        // In this stub, detection runs on the calling thread and the task is already complete when
        // it is returned, whereas ML Kit runs detection in the background.
        return Tasks.forResult(track(find(bitmap)));
    }

    @Override public void close() {
        closed = true;
        previous.clear();
    }

    /** Boxes, in the frame's pixels, of the regions that differ from the border's colour; largest first. */
    private List<Rect> find(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int step = Math.max(1, (Math.max(width, height) + GRID - 1) / GRID);
        int columns = (width + step - 1) / step, rows = (height + step - 1) / step;
        int[] cells = new int[columns * rows];
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++)
                cells[row * columns + column] = bitmap.getPixel(Math.min(column * step, width - 1), Math.min(row * step, height - 1));

        // The border's mean colour and its spread stand for the background.
        double red = 0, green = 0, blue = 0;
        int border = 0;
        for (int index = 0; index < cells.length; index++) {
            if (!onBorder(index, columns, rows)) continue;
            red += (cells[index] >> 16) & 255;
            green += (cells[index] >> 8) & 255;
            blue += cells[index] & 255;
            border++;
        }
        red /= border; green /= border; blue /= border;
        double spread = 0;
        for (int index = 0; index < cells.length; index++)
            if (onBorder(index, columns, rows)) spread += distance(cells[index], red, green, blue);
        double threshold = Math.max(48, 3 * spread / border);

        boolean[] foreground = new boolean[cells.length];
        for (int index = 0; index < cells.length; index++)
            foreground[index] = distance(cells[index], red, green, blue) > threshold;

        // Four-connected regions of foreground cells; specks under 0.25% of the frame are left out.
        List<int[]> regions = new ArrayList<>();
        int[] stack = new int[cells.length];
        int minimumArea = Math.max(4, cells.length / 400);
        for (int start = 0; start < cells.length; start++) {
            if (!foreground[start]) continue;
            int depth = 0, area = 0, left = columns, top = rows, right = -1, bottom = -1;
            foreground[start] = false;
            stack[depth++] = start;
            while (depth > 0) {
                int index = stack[--depth];
                int x = index % columns, y = index / columns;
                area++;
                left = Math.min(left, x); right = Math.max(right, x);
                top = Math.min(top, y); bottom = Math.max(bottom, y);
                int[] neighbours = {x > 0 ? index - 1 : -1, x < columns - 1 ? index + 1 : -1,
                        y > 0 ? index - columns : -1, y < rows - 1 ? index + columns : -1};
                for (int next : neighbours) {
                    if (next < 0 || !foreground[next]) continue;
                    foreground[next] = false;
                    stack[depth++] = next;
                }
            }
            if (area >= minimumArea) regions.add(new int[]{area, left, top, right, bottom});
        }
        regions.sort((first, second) -> Integer.compare(second[0], first[0]));
        List<Rect> boxes = new ArrayList<>();
        for (int[] region : regions) {
            if (boxes.size() == (multipleObjects ? MAX_OBJECTS : 1)) break;
            boxes.add(new Rect(region[1] * step, region[2] * step,
                    Math.min(width, (region[3] + 1) * step), Math.min(height, (region[4] + 1) * step)));
        }
        return boxes;
    }

    /** In stream mode a box keeps the id of the last frame's box it overlaps most (IoU above 0.3). */
    private List<DetectedObject> track(List<Rect> boxes) {
        List<DetectedObject> found = new ArrayList<>();
        List<DetectedObject> unmatched = new ArrayList<>(previous);
        for (Rect box : boxes) {
            Integer id = null;
            if (streamMode) {
                DetectedObject match = null;
                float best = 0.3f;
                for (DetectedObject candidate : unmatched) {
                    float overlap = overlap(candidate.getBoundingBox(), box);
                    if (overlap > best) { best = overlap; match = candidate; }
                }
                if (match != null) unmatched.remove(match);
                id = match != null ? match.getTrackingId() : nextTrackingId++;
            }
            found.add(new DetectedObject(box, id));
        }
        if (streamMode) previous = found;
        return found;
    }

    private static boolean onBorder(int index, int columns, int rows) {
        int x = index % columns, y = index / columns;
        return x == 0 || y == 0 || x == columns - 1 || y == rows - 1;
    }

    private static double distance(int color, double red, double green, double blue) {
        double r = ((color >> 16) & 255) - red, g = ((color >> 8) & 255) - green, b = (color & 255) - blue;
        return Math.sqrt(r * r + g * g + b * b);
    }

    private static float overlap(Rect first, Rect second) {
        Rect shared = new Rect();
        if (!shared.setIntersect(first, second)) return 0f;
        float intersection = (float) shared.width() * shared.height();
        float union = (float) first.width() * first.height() + (float) second.width() * second.height() - intersection;
        return union <= 0f ? 0f : intersection / union;
    }
}

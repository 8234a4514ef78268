/*
 * Tests background removal and the 360° viewer. The first test loads a hand-built ONNX model into
 * the offline segmenter in place of the real one and checks that a coloured square survives while
 * a black background turns transparent. It then checks that the remover writes a 1400-pixel square
 * cutout. Without a model, the other tests check that the originals are kept and that the viewer
 * shows all six frames. They also check how its buttons and drags choose frames, read through
 * reflection. The private helpers write the model as raw protobuf bytes.
 */
package kr.co.obneren.garlarix3dmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import ai.onnxruntime.OrtEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Background removal and the 360° build and viewer. */
public class BackgroundTest extends HostedTest {
    @Test public void segmenterKeepsTheProductOpaqueAndTheRemoverWritesTheCutout() throws Exception {
        BackgroundRemover remover = new BackgroundRemover(context());
        OfflineProductSegmenter segmenter = ReflectionHelpers.getField(remover, "segmenter");
        // Behind the hash check: the session runs a tiny model made here, not U2NetP.
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        // Both fields are replaced through reflection, so the segmenter runs the tiny model
        // directly instead of loading its own.
        ReflectionHelpers.setField(segmenter, "environment", environment);
        ReflectionHelpers.setField(segmenter, "session", environment.createSession(channelMeanModel()));

        // A 200×200 image with an 80×80 square covering x and y from 60 to 139, so (100,100) falls
        // inside the square and (10,10) falls on the black ground.
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 200, y = i / 200;
            pixels[i] = x >= 60 && x < 140 && y >= 60 && y < 140 ? 0xFFE0C040 : 0xFF000000;
        }
        // The model's output is the mean of the colour channels. Black averages to 0 and the
        // square does not, so the cutout keeps the square opaque and makes the corner fully
        // transparent (alpha 0).
        Bitmap cutout = segmenter.foreground(Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888));
        assertEquals(0xFFE0C040, cutout.getPixel(100, 100));
        assertEquals(0, cutout.getPixel(10, 10) >>> 24);

        ProjectStore.Project project = project("도자기", CaptureTemplates.forQuality("기본 6장"), 1);
        Files.write(project.shotFile(0).toPath(), photo(0x000000, 0xE0C040));
        String[] result = new String[1];
        // The callback joins the success flag and the message into one string, so one assertion
        // checks both.
        remover.remove(project.shotFile(0), project.cutoutFile(0), (success, message) -> result[0] = success + message);
        waitUntil(() -> result[0] != null);
        assertEquals("true오프라인 AI로 제품을 분리하고 중앙에 정렬했습니다.", result[0]);
        Bitmap saved = BitmapFactory.decodeFile(project.cutoutFile(0).getPath());
        assertEquals(1400, saved.getWidth());
        assertEquals(1400, saved.getHeight());
    }

    @Test public void withoutTheModelTheOriginalsAreKeptAndTheViewerShowsThem() throws Exception {
        ProjectStore.Project project = project("머그컵", CaptureTemplates.forQuality("기본 6장"), 6);
        MainActivity activity = launch().get();
        click(activity, "360° 보기");
        click(activity, "‹ 결과");
        // The retry button is found by its text among every Button, because more than one view may
        // carry similar labels.
        views(activity.getWindow().getDecorView(), Button.class).stream()
                .filter(button -> "배경 제거 다시 시도".contentEquals(button.getText())).findFirst().get().performClick();
        waitUntil(() -> "배경 제거가 어려워 원본 사진을 유지합니다.".equals(ShadowToast.getTextOfLatestToast()));
        // With no usable model, the remover must leave the cutout file absent rather than write a
        // substitute.
        assertFalse(project.cutoutFile(0).exists());

        click(activity, "기존 360° 사진 보기  →");
        waitUntil(() -> dialogShows("분리가 필요한 사진 6장"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> find(activity, "밑면") != null && find(activity, "밑면").isEnabled());
        ObjectSpinView spin = views(activity.getWindow().getDecorView(), ObjectSpinView.class).get(0);
        // Six frames mean that each of the six original shots was loaded, none of them cut out.
        assertEquals(6, ReflectionHelpers.<List<?>>getField(spin, "frames").size());
        assertTrue(find(activity, "윗면").isEnabled() && find(activity, "둘레 360°").isEnabled());
    }

    @Test public void viewerButtonsAndDragsMoveBetweenTheFrames() throws Exception {
        project("머그컵", CaptureTemplates.forQuality("기본 6장"), 6);
        MainActivity activity = launch().get();
        click(activity, "360° 보기");
        waitUntil(() -> find(activity, "윗면") != null && find(activity, "윗면").isEnabled());
        ObjectSpinView spin = views(activity.getWindow().getDecorView(), ObjectSpinView.class).get(0);
        click(activity, "밑면");
        // With six frames, the bottom view is frame 5 and the top view is frame 4, and the around
        // view returns to frame 0.
        assertEquals(5, frame(spin));
        click(activity, "윗면");
        assertEquals(4, frame(spin));
        click(activity, "둘레 360°");
        assertEquals(0, frame(spin));

        // A horizontal drag of 120 pixels left moves through the ring frames and stays between 1
        // and 3. A vertical drag upward lands on frame 4, the top view.
        drag(spin, -120, 0);
        assertTrue(frame(spin) > 0 && frame(spin) < 4);
        drag(spin, 0, -120);
        assertEquals(4, frame(spin));

        click(activity, "↻ 자동 회전");
        assertTrue(spin.isAutoPlaying());
        // Auto-rotation has to move off frame 4 by itself within the waiting time. The reset
        // button then stops it and returns to frame 0.
        waitUntil(() -> frame(spin) != 4);
        click(activity, "⌂ 초기화");
        assertFalse(spin.isAutoPlaying());
        assertEquals(0, frame(spin));
    }

    private static int frame(ObjectSpinView spin) {
        return ReflectionHelpers.getField(spin, "frameIndex");
    }

    /**
     * Sends a down event at the view's centre, then ten moves each one tenth of (dx, dy) apart at
     * 16 ms steps, then an up at the end point 200 ms after the start. The move then reads as a
     * steady drag and not as a tap.
     */
    private static void drag(ObjectSpinView spin, float dx, float dy) {
        long start = SystemClock.uptimeMillis();
        float x = spin.getWidth() / 2f, y = spin.getHeight() / 2f;
        spin.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++)
            spin.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        spin.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** ONNX ReduceMean over the channels: float [1,3,320,320] to [1,1,320,320], written by hand. */
    private static byte[] channelMeanModel() {
        // The node takes input x, gives output y, and runs ReduceMean with an axes attribute of
        // [1], the channel axis. Field 20 holds the attribute type.
        byte[] node = join(text(1, "x"), text(2, "y"), text(4, "ReduceMean"),
                field(5, join(text(1, "axes"), varint(8, 1), varint(20, 7))));
        // The graph names x with 3 channels as its input and y with 1 channel as its output. Both
        // shapes come from value().
        byte[] graph = join(field(1, node), text(2, "g"), field(11, value("x", 3)), field(12, value("y", 1)));
        // A model of IR version 7 that holds the graph and imports opset version 13.
        return join(varint(1, 7), field(7, graph), field(8, varint(2, 13)));
    }

    private static byte[] value(String name, int channels) {
        // The shape [1, channels, 320, 320] is written as four dimensions, each holding a fixed
        // size.
        byte[] shape = join(field(1, varint(1, 1)), field(1, varint(1, channels)), field(1, varint(1, 320)), field(1, varint(1, 320)));
        // Element type 1 is float in ONNX, and the type is nested as the tensor type inside the
        // value's type.
        return join(text(1, name), field(2, field(1, join(varint(1, 1), field(2, shape)))));
    }

    /**
     * A varint field: the key is the field number shifted left by three with wire type 0, followed
     * by the value. For example, varint(8, 1) gives the bytes 0x40 0x01.
     */
    private static byte[] varint(int field, long value) {
        return join(number((long) field << 3), number(value));
    }

    private static byte[] text(int field, String value) {
        return field(field, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A length-delimited field: the key uses wire type 2, followed by the body's length and then
     * the body. For example, field 7 starts with the key byte 0x3A.
     */
    private static byte[] field(int field, byte[] body) {
        return join(number(((long) field << 3) | 2), number(body.length), body);
    }

    /**
     * Base-128 varint: seven bits per byte, low bits first, with the top bit set on every byte
     * except the last. For example, 300 becomes 0xAC 0x02.
     */
    private static byte[] number(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The unsigned shift together with the check against 0x80 ends the loop even for large
        // values, because no sign bit is carried back in.
        for (; value >= 0x80; value >>>= 7) out.write((int) (value & 0x7F) | 0x80);
        out.write((int) value);
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}

/*
 * Cuts a product out of a photo offline. A bundled ONNX model is read from the app assets, its
 * SHA-256 is checked, and an ONNX Runtime session is created lazily on the first foreground call.
 * foreground scales the image to a 320-pixel square and runs the model on the tensor built by
 * ProductMask. It turns the first output plane into a mask through ProductMask, scales that mask
 * back to the source size and applies its alpha to the source colours. close releases the session,
 * so a later foreground call loads and verifies the model again.
 */
package kr.co.obneren.garlarix3dmaker;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;

final class OfflineProductSegmenter implements AutoCloseable {
    /**
     * Side length in pixels of the square model input; the tensor shape and the mask bitmap size
     * both come from it.
     */
    private static final int SIZE = 320;
    private static final String HASH =
            "309c8469258dda742793dce0ebea8e6dd393174f89934733ecc8b14c76f4ddd8";

    private final Context context;
    private OrtEnvironment environment;
    private OrtSession session;

    OfflineProductSegmenter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns at once when a session exists, so repeated foreground calls share one session. The
     * whole model is buffered in memory because both the digest and createSession need its bytes.
     */
    private void initialize() throws Exception {
        if (session != null) return;
        byte[] model;
        try (InputStream input = context.getAssets().open("u2netp.onnx");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            model = output.toByteArray();
        }
        // Verify the bundled model against its expected SHA-256 before loading it.
        StringBuilder digest = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(model)) {
            // Masking with 0xff turns the signed byte into 0 to 255, so each byte gives exactly
            // two lowercase hex digits in the same form as HASH; a byte of -1 gives "ff".
            digest.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        if (!HASH.contentEquals(digest)) {
            throw new IOException("앱에 포함된 AI 모델을 확인할 수 없습니다.");
        }
        environment = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            // Clamps intra-op threads to the range 1 to 2: a one-core device gets 1 and an
            // eight-core device gets 2.
            int threads = Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors()));
            options.setIntraOpNumThreads(threads);
            options.setInterOpNumThreads(1);
            session = environment.createSession(model, options);
        }
    }

    Bitmap foreground(Bitmap source) throws Exception {
        initialize();
        Bitmap input = Bitmap.createScaledBitmap(source, SIZE, SIZE, true);
        int[] pixels = new int[SIZE * SIZE];
        input.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        // createScaledBitmap can return the source itself when it is already 320x320, so only a
        // distinct copy is recycled, leaving the caller's bitmap intact.
        if (input != source) input.recycle();
        float[] tensor = ProductMask.input(pixels);
        // Only the first input name and the first output name are used, and the result is read at
        // index 0 as a [1][1][H][W] float array.
        String inputName = session.getInputNames().iterator().next();
        String outputName = session.getOutputNames().iterator().next();
        try (OnnxTensor modelInput = OnnxTensor.createTensor(environment,
                    FloatBuffer.wrap(tensor), new long[]{1, 3, SIZE, SIZE});
             OrtSession.Result result = session.run(Collections.singletonMap(inputName, modelInput),
                    Collections.singleton(outputName))) {
            float[][][][] output = (float[][][][]) result.get(0).getValue();
            int[] alphaPixels = ProductMask.alphaPixels(output[0][0]);
            Bitmap mask = Bitmap.createBitmap(alphaPixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Bitmap fullMask = Bitmap.createScaledBitmap(
                    mask, source.getWidth(), source.getHeight(), true);
            int[] product = new int[source.getWidth() * source.getHeight()];
            int[] fullAlpha = new int[product.length];
            try {
                source.getPixels(product, 0, source.getWidth(), 0, 0,
                        source.getWidth(), source.getHeight());
                fullMask.getPixels(fullAlpha, 0, source.getWidth(), 0, 0,
                        source.getWidth(), source.getHeight());
                // Keep the source colour and take the alpha channel from the scaled mask.
                for (int i = 0; i < product.length; i++) {
                    // Keeps RGB from the photo and alpha from the mask. For example, source
                    // 0xFF336699 with a mask pixel whose alpha is 0x80 gives 0x80336699.
                    product[i] = (product[i] & 0x00FFFFFF) | (fullAlpha[i] & 0xFF000000);
                }
                return Bitmap.createBitmap(
                        product, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            } finally {
                // Uses the same guard as the input bitmap, because the scaled mask may be the mask
                // object itself when the source is 320x320.
                if (fullMask != mask) fullMask.recycle();
                mask.recycle();
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}

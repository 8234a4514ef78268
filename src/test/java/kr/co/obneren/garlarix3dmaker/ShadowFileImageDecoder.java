package kr.co.obneren.garlarix3dmaker;

import android.graphics.ImageDecoder;
import android.util.Size;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's LEGACY graphics on SDK 35 can't make an ImageDecoder
 * from a file, nor give a sampled size. This decodes the file's bytes as Robolectric decodes an
 * array, so the app's own ImageDecoder calls get real pixels.
 */
@Implements(ImageDecoder.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    private static final Map<Long, Size> SIZES = new ConcurrentHashMap<>();

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source source) throws IOException {
        // The stream is left open: the decoder's source owns the descriptor.
        byte[] bytes = new FileInputStream(fd).readAllBytes();
        ImageDecoder decoder = ImageDecoder_nCreateByteArray(bytes, 0, bytes.length, source);
        SIZES.put(ReflectionHelpers.getField(decoder, "mNativePtr"), new Size(
                ReflectionHelpers.<Integer>getField(decoder, "mWidth"), ReflectionHelpers.<Integer>getField(decoder, "mHeight")));
        return decoder;
    }

    @Implementation
    protected static Size nGetSampledSize(long nativePtr, int sampleSize) {
        Size size = SIZES.get(nativePtr);
        return new Size((size.getWidth() + sampleSize - 1) / sampleSize, (size.getHeight() + sampleSize - 1) / sampleSize);
    }
}

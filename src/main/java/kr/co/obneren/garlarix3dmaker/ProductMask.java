/*
 * Static helpers for a segmentation model. One turns ARGB pixels into a planar float input, and
 * the other turns the model's float mask into white pixels whose alpha carries the mask. The
 * second rejects masks that are not finite, are flat, or select almost nothing or almost
 * everything.
 */
package kr.co.obneren.garlarix3dmaker;

final class ProductMask {

  private ProductMask() {}

  // Planar RGB input normalized with ImageNet mean and standard deviation.
  static float[] input(int[] pixels) {
    // Starting at 1 avoids division by zero on an all-black image; dividing by the brightest
    // channel stretches contrast, so with a maximum of 200 a channel value of 200 becomes 1.0
    // before normalization.
    float maximum = 1f;
    for (int pixel : pixels) {
      maximum = Math.max(
        maximum,
        Math.max((pixel >> 16) & 255, Math.max((pixel >> 8) & 255, pixel & 255))
      );
    }
    // Layout for 4 pixels: indices 0 to 3 hold red, 4 to 7 hold green, and 8 to 11 hold blue.
    float[] input = new float[pixels.length * 3];
    for (int index = 0; index < pixels.length; index++) {
      int pixel = pixels[index];
      input[index] = ((((pixel >> 16) & 255) / maximum) - 0.485f) / 0.229f;
      input[pixels.length + index] =
        ((((pixel >> 8) & 255) / maximum) - 0.456f) / 0.224f;
      input[(pixels.length * 2) + index] =
        (((pixel & 255) / maximum) - 0.406f) / 0.225f;
    }
    return input;
  }

  /**
   * Requires at least one row, since the width is read from mask[0].
   */
  static int[] alphaPixels(float[][] mask) {
    int height = mask.length;
    int width = mask[0].length;
    float low = Float.MAX_VALUE;
    float high = -Float.MAX_VALUE;
    for (float[] row : mask) {
      for (float value : row) {
        if (!Float.isFinite(value)) {
          throw new IllegalArgumentException(
            "AI 마스크가 올바르지 않습니다."
          );
        }
        low = Math.min(low, value);
        high = Math.max(high, value);
      }
    }
    // A near-constant mask cannot be stretched into a range and would divide by almost zero below.
    if (high - low < 0.0001f) {
      throw new IllegalArgumentException(
        "제품과 배경을 구분하지 못했습니다."
      );
    }
    int[] pixels = new int[width * height];
    int selected = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Min-max scaling maps the lowest mask value to alpha 0 and the highest to 255.
        int alpha = Math.max(
          0,
          Math.min(255, Math.round(((mask[y][x] - low) / (high - low)) * 255f))
        );
        if (alpha >= 128) selected++;
        pixels[y * width + x] = (alpha << 24) | 0x00FFFFFF;
      }
    }
    // Example: a 256x256 mask (65536 pixels) is rejected with fewer than about 197 or more than
    // about 63570 pixels at alpha 128 or above.
    if (
      selected < pixels.length * 0.003d ||
      selected > pixels.length * 0.97d
    ) {
      throw new IllegalArgumentException(
        "제품을 구분하기 어렵습니다. 배경과 거리를 바꿔 촬영해주세요."
      );
    }
    return pixels;
  }
}

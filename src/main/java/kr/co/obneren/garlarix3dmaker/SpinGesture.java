package kr.co.obneren.garlarix3dmaker;

/** Locks a drag to one axis and turns it into horizontal steps or a single vertical swipe. */
final class SpinGesture {
  private float x, y;
  private int axis;
  private boolean suppressed, verticalHandled;

  void reset() { x = y = 0; axis = 0; suppressed = false; verticalHandled = false; }
  void suppress() { suppressed = true; }

  /** Returns the whole horizontal steps crossed since the last call; 0 until the drag locks to the horizontal axis. */
  int move(float dx, float dy, float lockThreshold) {
    if (suppressed) return 0;
    x += dx; y += dy;
    // Axis 0 is unlocked, 1 horizontal and 2 vertical, and a tie locks horizontal. The lock holds
    // until reset().
    if (axis == 0 && Math.max(Math.abs(x), Math.abs(y)) >= lockThreshold)
      axis = Math.abs(y) > Math.abs(x) ? 2 : 1;
    if (axis != 1) return 0;
    // The cast truncates toward zero, so the remainder keeps its sign. With a threshold of 40, x =
    // 95 gives 2 steps and carries 15, while -95 gives -2 and carries -15.
    int swipes = (int) (x / lockThreshold);
    x -= swipes * lockThreshold;
    return swipes;
  }

  int vertical(float swipeThreshold) {
    // Fires at most once per drag.
    if (suppressed || axis != 2 || verticalHandled || Math.abs(y) < swipeThreshold) return 0;
    verticalHandled = true;
    return y > 0 ? 1 : -1;
  }
}

/*
 * Follows one product across frames using boxes given as fractions of the frame. The target is
 * either locked by a tap or picked automatically near the center. Each update matches the previous
 * target by tracking id or overlap, smooths the displayed box, and turns how long the target stays
 * still inside the guide area into progress from 0 to 1. reset forgets everything, while interrupt
 * clears the hold and keeps only a locked target.
 */
package kr.co.obneren.garlarix3dmaker;

import java.util.List;

final class ProductTracking {

  static final class Box {

    final float left;
    final float top;
    final float right;
    final float bottom;

    Box(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    float width() {
      return right - left;
    }

    float height() {
      return bottom - top;
    }

    float area() {
      return Math.max(0f, width()) * Math.max(0f, height());
    }

    float x() {
      return (left + right) / 2f;
    }

    float y() {
      return (top + bottom) / 2f;
    }

    boolean contains(float x, float y) {
      return x >= left && x <= right && y >= top && y <= bottom;
    }
  }

  static final class Observation {

    final Box box;
    final Integer id;

    Observation(Box box, Integer id) {
      this.box = box;
      this.id = id;
    }
  }

  static final class State {

    final Box box;
    final boolean locked;
    final boolean aligned;
    final float progress;

    State(Box box, boolean locked, boolean aligned, float progress) {
      this.box = box;
      this.locked = locked;
      this.aligned = aligned;
      this.progress = progress;
    }

    boolean ready() {
      return aligned && progress >= 1f;
    }
  }

  /**
   * HOLD_MS is the stillness needed for full progress, LOST_MS is how long a lost automatic target
   * is waited for, and MAX_GAP_MS is the longest gap between matches that still counts as
   * continuous.
   */
  static final long HOLD_MS = 1200L;
  static final long LOST_MS = 1000L;
  static final long MAX_GAP_MS = 650L;

  private Observation selected;
  /**
   * display is the smoothed box that is reported, and stableAnchor is the box at the start of the
   * current hold; a value of -1 in the time fields means unset.
   */
  private Box display;
  private Box stableAnchor;
  private long lastSeen = -1L;
  private long stableSince = -1L;
  private int stableFrames;
  private boolean locked;

  void reset() {
    selected = null;
    display = null;
    stableAnchor = null;
    locked = false;
    lastSeen = -1L;
    resetHold();
  }

  /**
   * Clearing lastSeen makes the next match count as a new sighting, so the hold cannot continue
   * across the interruption.
   */
  void interrupt() {
    resetHold();
    lastSeen = -1L;
    if (!locked) {
      selected = null;
      display = null;
    }
  }

  private void resetHold() {
    stableSince = -1L;
    stableFrames = 0;
    stableAnchor = null;
  }

  // Picks the smallest valid box containing the point and locks onto it.
  boolean selectAt(List<Observation> observations, float x, float y) {
    Observation best = null;
    for (Observation observation : observations) {
      if (
        valid(observation.box) && observation.box.contains(x, y) &&
        (best == null || observation.box.area() < best.box.area())
      ) {
        best = observation;
      }
    }
    if (best == null) return false;
    selected = best;
    display = best.box;
    locked = true;
    // With lastSeen unset, the first frame after a tap is not yet stable, so the hold starts one
    // frame later.
    lastSeen = -1L;
    resetHold();
    return true;
  }

  State update(List<Observation> observations, long now) {
    Observation current = null;
    if (selected != null) {
      // Plain overlap matches need an IoU above 0.25, while a matching tracking id needs only 0.2
      // and is taken at once.
      float best = 0.25f;
      for (Observation observation : observations) {
        if (
          valid(observation.box) &&
          compatible(selected.box, observation.box)
        ) {
          float overlap = iou(selected.box, observation.box);
          if (
            selected.id != null &&
            selected.id.equals(observation.id) &&
            overlap >= 0.2f
          ) {
            current = observation;
            break;
          }
          if (overlap > best) {
            best = overlap;
            current = observation;
          }
        }
      }
      // A locked target, or an automatic one lost for under LOST_MS, is reported as missing rather
      // than replaced; only an unlocked target gone for longer falls through to automatic picking.
      if (
        current == null &&
        (locked || lastSeen < 0L || now - lastSeen < LOST_MS)
      ) {
        resetHold();
        return new State(null, locked, false, 0f);
      }
    }
    boolean switchedAutomaticTarget = current == null;
    if (switchedAutomaticTarget) {
      // Prefer boxes near the center, with a bonus for larger area.
      float best = -Float.MAX_VALUE;
      // A box counts only if its center lies in this field. Example scores: centered with area 0.2
      // gives 3.2, while a box off-center by 0.1 with area 0.35 gives 3.05, so centering outweighs
      // size.
      Box field = new Box(0.08f, 0.14f, 0.92f, 0.86f);
      for (Observation observation : observations) {
        Box box = observation.box;
        if (!valid(box) || !field.contains(box.x(), box.y())) continue;
        float centerDistance = (float) Math.hypot(
          box.x() - 0.5f,
          box.y() - 0.5f
        );
        float score = (1f - centerDistance) * 3f + Math.min(
          box.area(),
          0.35f
        );
        if (score > best) {
          best = score;
          current = observation;
        }
      }
    }
    if (current == null) {
      selected = null;
      display = null;
      resetHold();
      return new State(null, locked, false, 0f);
    }
    // A newly picked automatic target never counts as the same target on its first frame, and a
    // clock that goes backwards breaks continuity.
    boolean sameTarget =
      !switchedAutomaticTarget &&
      lastSeen >= 0L &&
      now >= lastSeen &&
      now - lastSeen <= MAX_GAP_MS;
    // The anchor check stops slow drift, which would pass frame-to-frame comparisons, from
    // sustaining a hold.
    boolean stable =
      sameTarget &&
      stable(selected.box, current.box) &&
      (stableAnchor == null || stable(stableAnchor, current.box));
    boolean aligned = aligned(current.box);
    if (!stable || !aligned) resetHold();
    if (aligned && stable) {
      if (stableSince < 0L) {
        stableSince = now;
        stableAnchor = current.box;
      }
      stableFrames++;
    }
    // Example: left edges at 0.2 and then 0.3 blend to 0.265.
    display = sameTarget && display != null
      ? blend(display, current.box, 0.65f)
      : current.box;
    selected = current;
    lastSeen = now;
    // Progress needs at least 4 stable frames; after that, 600 ms since the anchor gives 0.5,
    // capped at 1.
    float progress = stableSince < 0L || stableFrames < 4
      ? 0f
      : Math.min(1f, (now - stableSince) / (float) HOLD_MS);
    return new State(display, locked, aligned, progress);
  }

  /**
   * Boxes need sides of at least 0.025 and an area under 0.80, which excludes nearly full-frame
   * detections.
   */
  static boolean valid(Box box) {
    return Float.isFinite(box.left) && Float.isFinite(box.top) &&
      Float.isFinite(box.right) && Float.isFinite(box.bottom) &&
      box.left >= 0f && box.top >= 0f && box.right <= 1f && box.bottom <= 1f &&
      box.width() >= 0.025f && box.height() >= 0.025f && box.area() < 0.80f;
  }

  /**
   * The box must sit in the guide area and be large enough, with width over 0.90 or height over
   * 0.72 reaching 0.18; for example, a width of 0.162 just qualifies.
   */
  static boolean aligned(Box box) {
    return box.left >= 0.05f && box.right <= 0.95f && box.top >= 0.14f &&
      box.bottom <= 0.86f &&
      Math.max(box.width() / 0.90f, box.height() / 0.72f) >= 0.18f;
  }

  /**
   * The area may at most halve or double, and the center may move less than 0.20, for a box to be
   * considered the same object.
   */
  private static boolean compatible(Box previous, Box next) {
    float areaRatio =
      next.area() / Math.max(0.0001f, previous.area());
    return areaRatio >= 0.5f && areaRatio <= 2f &&
      Math.hypot(previous.x() - next.x(), previous.y() - next.y()) < 0.20d;
  }

  /**
   * Still means the center moved less than 0.018 and each side changed less than 8% of its
   * previous length, with a floor of 0.008.
   */
  private static boolean stable(Box previous, Box next) {
    return Math.hypot(previous.x() - next.x(), previous.y() - next.y()) <
      0.018d &&
      Math.abs(previous.width() - next.width()) <
      Math.max(0.008f, previous.width() * 0.08f) &&
      Math.abs(previous.height() - next.height()) <
      Math.max(0.008f, previous.height() * 0.08f);
  }

  private static Box blend(Box previous, Box next, float weight) {
    return new Box(
      previous.left + (next.left - previous.left) * weight,
      previous.top + (next.top - previous.top) * weight,
      previous.right + (next.right - previous.right) * weight,
      previous.bottom + (next.bottom - previous.bottom) * weight
    );
  }

  /**
   * The floor on the denominator keeps degenerate boxes from dividing by zero.
   */
  private static float iou(Box first, Box second) {
    float width = Math.max(0f, Math.min(first.right, second.right) -
      Math.max(first.left, second.left));
    float height = Math.max(0f, Math.min(first.bottom, second.bottom) -
      Math.max(first.top, second.top));
    float intersection = width * height;
    return intersection / Math.max(
      0.0001f,
      first.area() + second.area() - intersection
    );
  }
}

/*
 * Static helpers that turn server job state strings, elapsed seconds and photo counts into Korean
 * labels, which the panel calls on every render. Empty or unknown states get the default "ready"
 * title.
 */
package kr.co.obneren.garlarix3dmaker;

/** Pure mapping from server job state to user-facing text. */
final class ReconstructionStatus {
  static boolean working(String s) { return "UPLOADING".equals(s) || "QUEUED".equals(s) || "RUNNING".equals(s); }
  static boolean canStartNewRequest(String s) { return "COMPLETE".equals(s) || "FAILED".equals(s) || "CANCELLED".equals(s); }

  static boolean renewDraft(boolean sourceChanged, int probeCode) { return sourceChanged && probeCode == 401; }

  static String title(String s) {
    switch (s) {
      case "UPLOADING": return "사진 업로드 중";
      case "QUEUED": return "서버 접수 완료 · 순서 대기 중";
      case "RUNNING": return "3D 모델 생성 중";
      case "COMPLETE": return "3D 생성 완료";
      case "FAILED": return "3D 생성 실패";
      case "CANCELLED": return "3D 생성 취소됨";
      default: return "서버 3D 생성 준비";
    }
  }

  static long elapsed(String state, long reported, long startedAt, long now) {
    // For a running job, the larger of the server's figure and the locally measured time is used.
    // For example, reported 100 with a start 150 seconds ago gives 150. Other states use the
    // reported value, floored at 0.
    if ("RUNNING".equals(state) && startedAt > 0) return Math.max(reported, Math.max(0, (now - startedAt) / 1000));
    return Math.max(0, reported);
  }

  static String duration(long seconds) {
    // For example, 3725 gives "1시간 2분 5초" and 95 gives "1분 35초". Negative input shows as 0.
    seconds = Math.max(0, seconds); long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
    return h > 0 ? h + "시간 " + m + "분 " + s + "초" : m + "분 " + s + "초";
  }

  static String photoProblem(int existing, int planned) {
    // Unshot planned photos are reported before the 12-photo minimum. An empty result means no
    // problem was found.
    if (existing < planned) return "아직 촬영하지 않은 사진이 " + (planned - existing) + "장 있습니다. 남은 촬영을 먼저 완료해 주세요.";
    if (existing < 12) return "현재 사진은 " + existing + "장입니다. 서버 3D 생성에는 최소 12장이 필요해 "
        + (12 - existing) + "장을 추가로 촬영해야 합니다. 기존 사진은 그대로 사용할 수 있습니다.";
    return "";
  }
}

/*
 * Builds step-by-step photo capture plans for products. Each plan is a Template holding an
 * ordered, read-only list of Shot entries, each with an id, a title and an instruction. Callers
 * pick a plan in one of three ways: by a quality label (forQuality), by a shot count (forCount),
 * or by a stored template id (forStoredProject). forStoredProject falls back to choosing by
 * category and shape (forSelection) when it does not recognise the id. Every call builds fresh
 * objects, and the class keeps no mutable state.
 */
package kr.co.obneren.garlarix3dmaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CaptureTemplates {
    /**
     * Fixed option lists. Their order is the order the values are listed in. Each
     * CAPTURE_QUALITIES entry only selects a plan in forQuality if it matches one of that method's
     * literals exactly. Labels with no match fall through to the six-shot default.
     */
    public static final List<String> CATEGORIES = Collections.unmodifiableList(Arrays.asList(
            "가전", "의류", "신발·가방", "음식", "가구", "화장품",
            "병·캔·컵", "책·액자", "액세서리", "기타"));

    public static final List<String> CAPTURE_QUALITIES = Collections.unmodifiableList(Arrays.asList(
            "서버 3D · 16장", "서버 3D · 12장", "360° 표준 10장", "기본 6장", "정밀 12장", "고정밀 24장",
            "최대 36장", "직접 설정", "구형 10장", "부드러운 10장"));

    public static final List<String> SHAPES = Collections.unmodifiableList(Arrays.asList(
            "육면체", "원통형", "구형", "평면형", "비정형", "부드러운 형태"));

    public static final List<String> MATERIALS = Collections.unmodifiableList(Arrays.asList(
            "무광", "유광", "투명", "금속", "천·털", "유리"));

    /**
     * One capture step. Within a template, the id names the angle or face to be photographed, such
     * as around_45 or top.
     */
    public static final class Shot {
        public final String id;
        public final String title;
        public final String instruction;

        Shot(String id, String title, String instruction) {
            this.id = id;
            this.title = title;
            this.instruction = instruction;
        }
    }

    private static Shot shot(String id, String title, String instruction) {
        return new Shot(id, title, instruction);
    }

    /**
     * A complete capture plan. The id is what forStoredProject maps back to a plan. The summary
     * text describes the shot mix the builder produces.
     */
    public static final class Template {
        public final String id;
        public final String title;
        public final String summary;
        public final List<Shot> shots;

        Template(String id, String title, String summary, List<Shot> shots) {
            this.id = id;
            this.title = title;
            this.summary = summary;
            // Wraps the caller's list as a read-only view, not a copy. Each builder passes in its
            // own list and keeps no reference to it afterwards, so the shots cannot change after
            // construction.
            this.shots = Collections.unmodifiableList(shots);
        }
    }

    private CaptureTemplates() {
    }

    /**
     * The string comparisons are null-safe because equals is called on the literal. A null or
     * unmatched quality, including the basic 6-shot label and the custom-setting label, returns
     * the quick six-shot plan.
     */
    public static Template forQuality(String quality) {
        if ("서버 3D · 16장".equals(quality)) {
            return reconstructionTemplate(16);
        }
        if ("서버 3D · 12장".equals(quality)) {
            return reconstructionTemplate(12);
        }
        if ("360° 표준 10장".equals(quality)) {
            return standard360Template();
        }
        if ("정밀 12장".equals(quality)) {
            return multi360Template(12);
        }
        if ("고정밀 24장".equals(quality)) {
            return multi360Template(24);
        }
        if ("최대 36장".equals(quality)) {
            return multi360Template(36);
        }
        if ("구형 10장".equals(quality)) {
            return sphere360Template();
        }
        if ("부드러운 10장".equals(quality)) {
            return smooth360Template();
        }
        return quick360Template();
    }

    /**
     * Clamps the requested count to the range 6–36 before building an evenly spaced plan. For
     * example, 3 becomes 6 (4 around plus top and bottom) and 50 becomes 36. Only the results for
     * 12, 24 and 36 carry ids that forStoredProject recognises directly.
     */
    public static Template forCount(int totalCount) {
        return multi360Template(Math.max(6, Math.min(36, totalCount)));
    }

    /**
     * Maps a saved template id back to the builder that produced it. Ids that forSelection
     * produces, such as six-face or round, are not listed here. Those plans are rebuilt from the
     * stored category and shape through forSelection, as is any unknown or null id.
     */
    public static Template forStoredProject(String templateId, String category, String legacyShape) {
        if ("reconstruction-16".equals(templateId)) {
            return reconstructionTemplate(16);
        }
        if ("reconstruction-12".equals(templateId)) {
            return reconstructionTemplate(12);
        }
        if ("standard-360-10".equals(templateId)) {
            return standard360Template();
        }
        if ("auto-quick-6".equals(templateId)) {
            return quick360Template();
        }
        if ("auto-quick-7".equals(templateId)) {
            return legacyQuick360Template();
        }
        if ("auto-sphere-10".equals(templateId)) {
            return sphere360Template();
        }
        if ("auto-smooth-10".equals(templateId)) {
            return smooth360Template();
        }
        if ("auto-multi-12".equals(templateId)) {
            return multi360Template(12);
        }
        if ("auto-multi-24".equals(templateId)) {
            return multi360Template(24);
        }
        if ("auto-multi-36".equals(templateId)) {
            return multi360Template(36);
        }
        return forSelection(category, legacyShape);
    }

    /**
     * The count includes four fixed diagonal shots, so the ring gets count minus 4. For 16 that is
     * 12 ring shots at 360/12 = 30° each; for 12 it is 8 shots at 45°. The step uses integer
     * division, and forQuality and forStoredProject call this with 12 or 16 only.
     */
    private static Template reconstructionTemplate(int count) {
        List<Shot> shots = new ArrayList<>();
        int around = count - 4;
        for (int i = 0; i < around; i++) {
            shots.add(
                    shot(
                            "scan_around_" + i,
                            "둘레 " + (i + 1) + "/" + around,
                            "제품은 고정하고 카메라를 약 " + (360 / around) + "°씩 옮기세요. "
                                    + "이전 사진과 제품 표면이 넉넉히 겹치게 촬영하세요. "
                                    + "같은 렌즈·줌·조명을 유지하세요."));
        }
        // After the ring come two upper-diagonal shots and two underside-diagonal shots. Their
        // instructions ask for overlap with earlier side views, and the total equals count.
        shots.add(shot("scan_upper_0", "위쪽 사선 1", "위쪽 사선에서 윗면과 옆면이 함께 보이게 촬영하세요. 옆면 특징이 앞 사진과 겹쳐야 합니다."));
        shots.add(shot("scan_upper_1", "위쪽 사선 2", "위쪽 높이를 유지하고 약 30° 옮겨 촬영하세요. 윗면만 수직으로 찍지 마세요."));
        shots.add(shot("scan_bottom_0", "밑면 사선 1", "제품을 안전하게 뒤집어 작은 받침에 놓고 손을 빼세요. 밑면과 이전에 찍은 옆면이 함께 보이게 촬영하세요. 불안정한 제품은 무리하게 뒤집지 마세요."));
        shots.add(shot("scan_bottom_1", "밑면 사선 2", "손이 화면에 없는지 확인하고 약 30° 옮겨 밑면과 옆면을 촬영하세요. 받침이 제품을 많이 가리지 않게 하세요."));
        return new Template(
                "reconstruction-" + count,
                "서버 3D · " + count + "장",
                "둘레 " + around + "장 + 위쪽 사선 2장 + 밑면 사선 2장. "
                        + "원본을 서버로 보내 실제 형상과 텍스처를 재구성합니다. "
                        + "손은 빼고 촬영하세요. 반사·투명·무늬 없는 제품, 연결되지 않는 밑면은 추가 촬영이 필요할 수 있습니다.",
                shots);
    }

    /**
     * Eight ring shots at 45° steps with ids around_0 through around_315, then top and bottom,
     * make ten shots. The first instruction sets up the front view, and each later one asks for a
     * further 45° turn.
     */
    private static Template standard360Template() {
        List<Shot> shots = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            shots.add(shot(
                    "around_" + (i * 45),
                    "둘레 " + (i + 1) + " · " + (i * 45) + "°",
                    i == 0 ? "제품 전체가 보이게 정면을 촬영하세요. 같은 거리·높이·조명을 유지하세요."
                            : "제품을 같은 방향으로 45° 돌리세요. 전체 제품이 프레임 안에 있는지 확인하세요."));
        }
        shots.add(shot("top", "윗면", "카메라로 제품 윗면을 내려다보며 전체가 보이게 촬영하세요."));
        shots.add(shot("bottom", "밑면", "제품을 안전하게 뒤집고 밑면 전체가 보이게 촬영하세요."));
        return new Template(
                "standard-360-10",
                "360° 표준 10장",
                "둘레 8장(45° 간격) + 윗면 1장 + 밑면 1장. AI 제품 분리·정렬 후 회전해서 확인합니다.",
                shots);
    }

    /**
     * The ring gets totalCount minus 2 shots, but never fewer than 4. For 24 that is 22 ring
     * shots: step 1 sits at round(360/22) = 16°, and the stated turn is also 16°. For 36 the ring
     * is 34 shots and the turn is 11°. With totalCount of at least 6, the plan has exactly
     * totalCount shots.
     */
    private static Template multi360Template(int totalCount) {
        int aroundCount = Math.max(4, totalCount - 2);
        List<Shot> shots = new ArrayList<>();
        for (int step = 0; step < aroundCount; step++) {
            // The angle is computed from the exact fraction for each step rather than by adding up
            // a rounded step size. This keeps the last shot below 360° and stops rounding drift
            // from piling up in the ids.
            int angle = Math.round(step * 360f / aroundCount);
            // This value does not depend on step. The floor of 1 stops the stated turn from
            // reading 0° if the ring were very large.
            int nextAngle = Math.max(1, Math.round(360f / aroundCount));
            String instruction;
            if (step == 0) {
                instruction = "제품의 첫 번째 둘레 면을 카메라 쪽으로 놓으세요. 이 사진이 중심·크기 기준이 됩니다.";
            } else {
                instruction = "제품을 오른쪽으로 약 " + nextAngle + "° 돌리세요. 자동 프레임이 제품을 따라갑니다.";
            }
            shots.add(shot("around_" + angle, "둘레 " + (step + 1), instruction));
        }
        shots.add(shot("top", "윗면", "제품을 안전하게 놓고 윗면 전체가 보이도록 촬영하세요."));
        shots.add(shot("bottom", "바닥", "제품을 안전하게 뒤집고 바닥 전체가 보이도록 촬영하세요."));
        return new Template(
                "auto-multi-" + totalCount,
                totalCount + "장 정밀 자동 촬영",
                "둘레 " + aroundCount + "장과 윗면·바닥을 촬영해 더 부드러운 회전 이미지를 만듭니다.",
                shots);
    }

    /**
     * Four ring shots at 0, 90, 180 and 270 degrees, plus top and bottom, make six shots. This is
     * also the default plan for forQuality.
     */
    private static Template quick360Template() {
        List<Shot> shots = new ArrayList<>();
        for (int step = 0; step < 4; step++) {
            int angle = step * 90;
            String instruction;
            if (step == 0) {
                instruction = "제품의 첫 번째 둘레 면을 카메라 쪽으로 놓고 촬영하세요. 이 면이 회전 기준이 됩니다.";
            } else {
                instruction = "제품을 이전 위치에서 오른쪽으로 약 90° 돌리세요. 앱이 위치와 크기를 자동으로 확인합니다.";
            }
            shots.add(shot("around_" + angle, "둘레 " + (step + 1), instruction));
        }
        shots.add(shot("top", "윗면", "제품을 안전하게 놓고 윗면 전체가 보이도록 촬영하세요."));
        shots.add(shot("bottom", "바닥", "제품을 안전하게 뒤집고 바닥 전체가 보이도록 촬영하세요."));
        return new Template(
                "auto-quick-6",
                "기본 6장 자동 촬영",
                "둘레를 90° 간격으로 네 번 촬영한 뒤 윗면과 바닥을 촬영합니다.",
                shots);
    }

    /**
     * A front reference shot plus four 72° turns gives ids around_0 through around_288. That is
     * five ring shots, which with top and bottom make seven. forStoredProject reaches it only for
     * the id auto-quick-7.
     */
    private static Template legacyQuick360Template() {
        List<Shot> shots = new ArrayList<>();
        shots.add(shot("around_0", "정면", "제품의 정면을 카메라 쪽으로 놓고 기준 사진을 촬영하세요."));
        for (int step = 1; step <= 4; step++) {
            int angle = step * 72;
            shots.add(shot("around_" + angle, "오른쪽 회전 " + step, "제품을 이전 위치에서 오른쪽으로 약 72° 돌리세요. 앱이 위치와 크기를 자동으로 확인합니다."));
        }
        shots.add(shot("top", "윗면", "제품을 안전하게 놓고 윗면 전체가 보이도록 촬영하세요."));
        shots.add(shot("bottom", "밑면", "제품을 안전하게 뒤집고 밑면 전체가 보이도록 촬영하세요."));
        return new Template(
                "auto-quick-7",
                "기존 기본 7장 촬영",
                "기존 7장 프로젝트 호환 촬영입니다.",
                shots);
    }

    /**
     * Same angles as the sphere plan, a front shot then seven 45° turns, but with different titles
     * and instructions. It also has ten shots.
     */
    private static Template smooth360Template() {
        List<Shot> shots = new ArrayList<>();
        shots.add(shot("around_0", "정면", "제품의 정면을 카메라 쪽으로 놓고 기준 사진을 촬영하세요."));
        for (int step = 1; step <= 7; step++) {
            int angle = step * 45;
            shots.add(shot("around_" + angle, "오른쪽 회전 " + step, "제품을 이전 위치에서 오른쪽으로 약 45° 돌리세요. 앱이 위치와 크기를 자동으로 확인합니다."));
        }
        shots.add(shot("top", "윗면", "제품을 안전하게 놓고 윗면 전체가 보이도록 촬영하세요."));
        shots.add(shot("bottom", "밑면", "제품을 안전하게 뒤집고 밑면 전체가 보이도록 촬영하세요."));
        return new Template(
                "auto-smooth-10",
                "부드러운 자동 촬영",
                "정면에서 시작해 오른쪽 한 방향으로 일곱 번 돌린 뒤 위·아래를 촬영합니다.",
                shots);
    }

    /**
     * Eight horizontal shots at 45° intervals, plus top and bottom. The instructions ask for the
     * ball to be held steady and its tilt kept throughout.
     */
    private static Template sphere360Template() {
        List<Shot> shots = new ArrayList<>();
        for (int step = 0; step < 8; step++) {
            int angle = step * 45;
            String instruction = step == 0
                    ? "공이 굴러가지 않도록 작은 투명 링이나 받침에 고정하고 첫 번째 수평 방향을 촬영하세요."
                    : "공의 높이와 기울기를 유지한 채 오른쪽으로 약 45°만 돌려 촬영하세요.";
            shots.add(shot("around_" + angle, "수평 둘레 " + (step + 1), instruction));
        }
        shots.add(shot("top", "윗면", "공을 고정한 채 카메라가 꼭대기를 수직으로 바라보도록 촬영하세요."));
        shots.add(shot("bottom", "바닥", "공을 안전하게 뒤집고 반대쪽 중심이 카메라를 향하도록 촬영하세요."));
        return new Template(
                "auto-sphere-10",
                "공·둥근 구체 10장",
                "수평 둘레를 45° 간격으로 8장 촬영한 뒤 윗면과 바닥을 촬영합니다.",
                shots);
    }

    /**
     * Shape is checked before category. A clothing item marked cylindrical therefore gets the
     * round plan, and the clothing and bag categories only force the irregular plan when the shape
     * is none of cylinder, sphere or flat. A null or cube shape reaches the six-face default.
     */
    public static Template forSelection(String category, String shape) {
        if ("원통형".equals(shape)) {
            return roundTemplate(category);
        }
        if ("구형".equals(shape)) {
            return sphereTemplate();
        }
        if ("평면형".equals(shape)) {
            return flatTemplate();
        }
        if ("비정형".equals(shape) || "부드러운 형태".equals(shape) || "의류".equals(category) || "신발·가방".equals(category)) {
            return irregularTemplate(category);
        }
        return sixFaceTemplate(category);
    }

    private static Template sixFaceTemplate(String category) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and the appliance branch
        // below appends to it.
        List<Shot> shots = new ArrayList<>(Arrays.asList(
                shot("front", "정면", "카메라와 제품의 높이를 맞추고 정면을 촬영하세요."),
                shot("right", "오른쪽", "제품을 오른쪽 면이 정면을 향하도록 놓으세요."),
                shot("back", "후면", "상품 라벨과 뒷면 전체가 보이게 촬영하세요."),
                shot("left", "왼쪽", "정면 사진과 같은 크기로 왼쪽 면을 맞추세요."),
                shot("top", "윗면", "카메라가 윗면과 최대한 평행하도록 촬영하세요."),
                shot("bottom", "밑면", "제품을 안전하게 뒤집고 밑면 전체를 촬영하세요.")));
        if ("가전".equals(category)) {
            // Appliances get a seventh close-up shot of the controls, but the template id stays
            // six-face.
            shots.add(shot("controls", "조작부", "버튼·표시창·단자가 선명하게 보이도록 가까이 촬영하세요."));
        }
        return new Template("six-face", "6면 촬영", "앞·뒤·좌·우·위·아래를 같은 크기로 기록합니다.", shots);
    }

    /**
     * The loop yields eight ring shots at 0–315°, then top. Food skips the bottom shot, giving 9
     * shots instead of 10.
     */
    private static Template roundTemplate(String category) {
        List<Shot> shots = new ArrayList<>();
        for (int angle = 0; angle < 360; angle += 45) {
            shots.add(shot("around_" + angle, angle + "°", "제품을 " + angle + "° 위치로 돌리고 중심을 가이드에 맞추세요."));
        }
        shots.add(shot("top", "윗면", "입구와 뚜껑을 포함해 윗면 전체를 촬영하세요."));
        if (!"음식".equals(category)) {
            shots.add(shot("bottom", "밑면", "밑면이 가려지지 않게 촬영하세요."));
        }
        return new Template("round", "원형 360° 촬영", "45도 간격으로 둘레를 촬영한 뒤 위·아래를 기록합니다.", shots);
    }

    /**
     * Instead of one straight-down top shot, this plan takes two upper 45° diagonals, front and
     * back, then the underside, for 11 shots in total.
     */
    private static Template sphereTemplate() {
        List<Shot> shots = new ArrayList<>();
        for (int angle = 0; angle < 360; angle += 45) {
            shots.add(shot("around_" + angle, "수평 " + angle + "°", "제품의 중앙선을 가이드 중심에 맞추세요."));
        }
        shots.add(shot("top_front", "위쪽 앞", "위쪽 45도 사선에서 앞면을 촬영하세요."));
        shots.add(shot("top_back", "위쪽 뒤", "위쪽 45도 사선에서 뒷면을 촬영하세요."));
        shots.add(shot("bottom", "밑면", "바닥과 닿던 부분을 촬영하세요."));
        return new Template("sphere", "구형 다중 각도", "수평 둘레와 위·아래 사선을 함께 촬영합니다.", shots);
    }

    /**
     * The fixed-size Arrays.asList list goes straight into Template, which wraps it read-only, and
     * nothing appends to it afterwards.
     */
    private static Template flatTemplate() {
        return new Template(
                "flat",
                "평면형 6면 촬영",
                "앞뒤 면과 얇은 두께를 빠짐없이 기록합니다.",
                Arrays.asList(
                        shot("front", "앞면", "왜곡이 없도록 카메라를 앞면과 평행하게 유지하세요."),
                        shot("back", "뒷면", "앞면과 같은 거리에서 뒷면을 촬영하세요."),
                        shot("right_edge", "오른쪽 두께", "제품의 오른쪽 두께가 중앙에 오게 촬영하세요."),
                        shot("left_edge", "왼쪽 두께", "제품의 왼쪽 두께가 중앙에 오게 촬영하세요."),
                        shot("top_edge", "위쪽 두께", "위쪽 가장자리 전체를 촬영하세요."),
                        shot("bottom_edge", "아래쪽 두께", "아래쪽 가장자리 전체를 촬영하세요.")));
    }

    private static Template irregularTemplate(String category) {
        List<Shot> shots = new ArrayList<>();
        // The array index times 45 gives both the id angle and the label direction. For example,
        // index 3 becomes around_135, labelled as rear-right.
        String[] labels = {"정면", "앞 오른쪽", "오른쪽", "뒤 오른쪽", "후면", "뒤 왼쪽", "왼쪽", "앞 왼쪽"};
        for (int i = 0; i < labels.length; i++) {
            shots.add(shot("around_" + (i * 45), labels[i], "제품 형태를 바꾸지 말고 " + labels[i] + " 방향을 촬영하세요."));
        }
        shots.add(shot("top", "윗면", "손잡이·입구·어깨선 등 윗부분을 촬영하세요."));
        // Clothing and food get no bottom shot, leaving 9 shots; every other category gets 10.
        if (!"의류".equals(category) && !"음식".equals(category)) {
            shots.add(shot("bottom", "밑면", "제품의 밑면과 굽·받침 부분을 촬영하세요."));
        }
        return new Template("irregular", "비정형 360° 촬영", "대각선을 포함한 8방향으로 형태 변화를 기록합니다.", shots);
    }
}

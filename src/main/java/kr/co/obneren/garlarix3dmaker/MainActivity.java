/*
 * Drives the whole app from one activity by rebuilding its content view in code for each screen:
 * the project list, the setup form, camera capture, the review grid, batch background removal, the
 * 360° photo viewer and the 3D mesh viewer. The `screen` enum and `currentProject` record which
 * screen is live, and the lifecycle callbacks, back handling and async callbacks check them before
 * acting. Each screen-building method calls stopCamera before replacing the layout, so camera,
 * detector, level monitor, spin view, mesh viewer and reconstruction panel exist only while their
 * screen is shown. A capture runs setup or review → beginCamera (permission) → showCamera →
 * CameraController.capture → onPhotoSaved → optional background removal → finishPhotoSave, which
 * opens the next empty slot or returns to review. Projects whose template id starts with
 * "reconstruction-" skip background removal and get a panel that submits photos for server-side 3D
 * generation once the uploader reports a connection.
 */
package kr.co.obneren.garlarix3dmaker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends AppCompatActivity
        implements CameraController.Listener, ProductDetector.Listener,
        PhoneLevelMonitor.Listener {
    /**
     * Request code passed to requestPermissions in beginCamera; onRequestPermissionsResult ignores
     * any other code after calling super.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 4101;
    /**
     * Dark palette shared by the view helpers at the end of the class; BG is also the status and
     * navigation bar color and the text color on green buttons, so the label stays readable on
     * GREEN.
     */
    private static final int BG = Color.rgb(6, 16, 14);
    private static final int SURFACE = Color.rgb(16, 35, 29);
    private static final int SURFACE_LIGHT = Color.rgb(23, 48, 40);
    private static final int GREEN = Color.rgb(84, 230, 172);
    private static final int TEXT = Color.rgb(240, 250, 246);
    private static final int MUTED = Color.rgb(146, 170, 161);
    private static final int DANGER = Color.rgb(255, 140, 134);

    /**
     * Which layout is on screen. onBackPressed picks its target from it, onResume restarts camera
     * parts only for CAMERA, and the detector, level and photo callbacks drop their results unless
     * it is CAMERA.
     */
    private enum Screen { HOME, SETUP, CAMERA, REVIEW, BUILD, VIEWER, MESH }
    private Screen screen = Screen.HOME;
    private ProjectStore store;
    private AppUpdater appUpdater;
    private PlaimallUploader plaimallUploader;
    private ReconstructionClient reconstructionClient;
    private BackgroundRemover backgroundRemover;
    private ReconstructionPanel reconstructionPanel;
    private MeshViewer meshViewer;
    /**
     * The project every screen and callback acts on. showHome and project deletion set it to null,
     * which keeps onNewIntent from reopening a review and makes a late onPhotoSaved callback
     * return early.
     */
    private ProjectStore.Project currentProject;
    private CaptureTemplates.Template currentTemplate;
    /**
     * Slot in currentProject.shotIds that the camera fills next. showCamera calls
     * shotIds.get(captureIndex) directly, so it must be a valid index whenever the camera opens;
     * the -1 that firstMissing returns for a full project is handled in finishPhotoSave and never
     * reaches showCamera from there.
     */
    private int captureIndex;
    /**
     * True when a single slot is re-shot from the review grid; finishPhotoSave then returns to
     * review after one photo instead of moving to the next empty slot.
     */
    private boolean retaking;
    private AutoFitTextureView cameraPreview;
    private CameraController cameraController;
    private PhoneLevelMonitor phoneLevelMonitor;
    private GuideOverlayView guideOverlay;
    private TextView detectionStatus;
    private Button captureButton;
    private Button autoCaptureButton;
    private ProductDetector productDetector;
    /**
     * Survives stopCamera, so the choice carries from one camera session to the next; creating a
     * reconstruction project or adding a reconstruction photo sets it to false.
     */
    private boolean autoCaptureEnabled = true;
    /**
     * Last level state reported by the level monitor; showCamera resets it to true so the tilt
     * hint does not appear before the first sensor reading.
     */
    private boolean phoneLevel = true;
    /**
     * False for the "top" and "bottom" shot ids, where the phone is expected to tilt, so no level
     * hint is added and the overlay is told level is not required.
     */
    private boolean levelRequired;
    /**
     * Blocks a second capture while one photo is being written. It is set in triggerCapture and
     * cleared by showCamera, stopCamera and onCameraError; a successful save leaves it set until
     * the next showCamera or stopCamera.
     */
    private boolean captureInProgress;
    private ObjectSpinView spinView;
    private TextView buildStatus;
    /**
     * Set by back or the cancel button during BUILD; buildNext reads it only between photos, so
     * the removal already running finishes before the screen changes.
     */
    private boolean cancelBuildRequested;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // The helpers must exist before showHome, which reads the store, and before
        // acceptPlaimallConnection, which needs the uploader.
        store = new ProjectStore(this);
        appUpdater = new AppUpdater(this);
        plaimallUploader = new PlaimallUploader(this);
        reconstructionClient = new ReconstructionClient();
        backgroundRemover = new BackgroundRemover(this);
        showHome();
        // Handles a link that launched the activity; later links arrive through onNewIntent
        // instead.
        acceptPlaimallConnection(getIntent());
    }

    @Override protected void onStart() {
        super.onStart();
        if (appUpdater != null) {
            // Runs the update check 700 ms after each start on the decor view's queue; this passes
            // false, while the home screen's update button calls check(true).
            getWindow().getDecorView().postDelayed(() -> appUpdater.check(false), 700);
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the link that just arrived
        // rather than the launch intent.
        setIntent(intent);
        // After an accepted link, the open project's review is rebuilt; on the home screen
        // currentProject is null and nothing is redrawn.
        if (acceptPlaimallConnection(intent) && currentProject != null)
            showReview(currentProject);
    }

    @Override protected void onPause() {
        super.onPause();
        // Every field may be null because stopCamera releases whatever the current screen does not
        // use, so each pause is guarded.
        if (reconstructionPanel != null) reconstructionPanel.pause();
        if (meshViewer != null) meshViewer.onPause();
        if (productDetector != null) productDetector.pause();
        if (phoneLevelMonitor != null) phoneLevelMonitor.stop();
        if (cameraController != null) cameraController.stop();
    }

    @Override protected void onResume() {
        super.onResume();
        if (reconstructionPanel != null) reconstructionPanel.resume();
        if (meshViewer != null) meshViewer.onResume();
        // Camera and level monitor restart only on the camera screen; the product detector is not
        // restarted here, and in this class it starts again from onCameraReady or onCameraError.
        if (screen == Screen.CAMERA && cameraController != null) cameraController.start();
        if (screen == Screen.CAMERA && phoneLevelMonitor != null) phoneLevelMonitor.start();
        // Resumes an install the updater left pending, for example after the user returns from a
        // system install or permission screen.
        if (appUpdater != null) appUpdater.continuePendingInstall();
    }

    @Override protected void onDestroy() {
        // Releases every helper before super.onDestroy, including the long-lived ones created in
        // onCreate that stopCamera never touches.
        if (reconstructionPanel != null) reconstructionPanel.close();
        if (productDetector != null) productDetector.release();
        if (phoneLevelMonitor != null) phoneLevelMonitor.stop();
        if (cameraController != null) cameraController.stop();
        if (spinView != null) spinView.release();
        if (meshViewer != null) meshViewer.release();
        if (reconstructionClient != null) reconstructionClient.release();
        if (backgroundRemover != null) backgroundRemover.release();
        if (appUpdater != null) appUpdater.release();
        if (plaimallUploader != null) plaimallUploader.release();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // During a build, back only sets the cancel flag and updates the status text; buildNext
        // switches to review after the current photo's removal callback arrives.
        if (screen == Screen.BUILD) {
            cancelBuildRequested = true;
            if (buildStatus != null) buildStatus.setText(
                    "현재 사진 처리를 마친 뒤 결과로 돌아갑니다. 원본과 처리한 사진은 유지됩니다.");
            return;
        }
        // Home exits the activity; camera, viewer and mesh screens return to the open project's
        // review; setup, review, or any screen without a project goes home. For example back on
        // REVIEW opens HOME, and back on MESH opens REVIEW.
        if (screen == Screen.HOME) {
            super.onBackPressed();
        } else if ((screen == Screen.CAMERA || screen == Screen.VIEWER || screen == Screen.MESH)
                && currentProject != null) {
            showReview(currentProject);
        } else {
            showHome();
        }
    }

    /**
     * Rebuilds the home screen from scratch and reloads every project from the store, so edits and
     * deletions made elsewhere show without a separate refresh; clearing currentProject also ends
     * any pending photo callback's follow-up.
     */
    private void showHome() {
        stopCamera();
        exitImmersive();
        screen = Screen.HOME;
        currentProject = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout root = column(dp(22));
        root.setPadding(dp(20), dp(24), dp(20), dp(42));
        scroll.addView(root);

        LinearLayout brand = row(Gravity.CENTER_VERTICAL);
        brand.addView(mark());
        LinearLayout brandText = column(0);
        brandText.setPadding(dp(11), 0, 0, 0);
        brandText.addView(text("PLAI 3D", 19, TEXT, true));
        brandText.addView(text("사진으로 만드는 3D 상품 스튜디오", 11, MUTED, false));
        // Prints the installed versionName, or "-" when it cannot be read.
        brandText.addView(text("v" + currentAppVersion(), 10, MUTED, false));
        brand.addView(brandText, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button updateCheck = smallButton("업데이트 확인");
        updateCheck.setOnClickListener(view -> appUpdater.check(true));
        brand.addView(updateCheck);
        root.addView(brand);

        LinearLayout hero = card(dp(24));
        hero.setPadding(dp(22), dp(25), dp(22), dp(24));
        TextView eyebrow = text("SELLER CAPTURE STUDIO", 11, GREEN, true);
        eyebrow.setLetterSpacing(0.14f);
        hero.addView(eyebrow);
        TextView heading = text("상품의 모든 면을\n순서대로 담아보세요.", 29, TEXT, true);
        heading.setLineSpacing(0, 1.08f);
        hero.addView(heading, marginTop(heading, 10));
        TextView description = text(
                "12~16장의 사진을 서버로 보내 하나의 3D 모델로 만들어 보세요. 밑면은 제품을 놓고 손을 뺀 뒤 촬영합니다. 완료한 모델은 자유롭게 회전하고 GLB로 저장할 수 있습니다. 기존 오프라인 360° 사진 촬영도 사용할 수 있습니다.",
                14, MUTED, false);
        description.setLineSpacing(dp(3), 1f);
        hero.addView(description, marginTop(description, 14));
        Button create = primaryButton("새 상품 촬영 시작  →");
        create.setOnClickListener(view -> showSetup());
        hero.addView(create, marginTop(create, 22));
        root.addView(hero, marginTop(hero, 28));

        Button licenses = smallButton("오픈소스 안내");
        // Shows the open-source notice; the positive button opens an external web page, and any
        // exception from startActivity, such as no app able to handle the link, is reported with a
        // toast.
        licenses.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("3D 엔진과 오픈소스")
                .setMessage("서버: COLMAP · OpenMVS CPU\n제품 분리: U2NetP · ONNX Runtime\n3D 화면: Three.js\n\nOpenMVS는 AGPL-3.0으로 제공됩니다. 수정된 CPU 빌드 소스와 각 구성요소의 라이선스를 아래에서 확인할 수 있습니다. 이 소프트웨어에는 품질·적합성에 대한 보증이 없습니다.")
                .setNegativeButton("닫기", null)
                .setPositiveButton("소스·라이선스 보기", (d, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://vendor-mall.example/downloads/app-licenses.html")));
                    } catch (Exception e) {
                        toast("안내 페이지를 열지 못했습니다.");
                    }
                })
                .show());
        root.addView(licenses, marginTop(licenses, 10));

        LinearLayout section = row(Gravity.CENTER_VERTICAL);
        section.addView(text("내 상품 프로젝트", 21, TEXT, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(section, marginTop(section, 34));

        // The list is read again on every visit; an empty list shows a placeholder card instead of
        // project cards.
        List<ProjectStore.Project> projects = store.loadAll();
        if (projects.isEmpty()) {
            LinearLayout empty = card(dp(18));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(20), dp(38), dp(20), dp(38));
            empty.addView(text("아직 촬영한 상품이 없습니다.", 14, MUTED, false));
            root.addView(empty, marginTop(empty, 14));
        } else {
            for (ProjectStore.Project project : projects)
                root.addView(projectCard(project), marginTop(new View(this), 12));
        }
        setContentView(scroll);
    }

    /**
     * One row per project: a thumbnail, the name and metadata, capture progress, the creation
     * time, and two buttons whose behaviour depends on the project type and completeness.
     */
    private View projectCard(ProjectStore.Project project) {
        LinearLayout card = card(dp(18));
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(rounded(SURFACE_LIGHT, dp(13), 0, 0));
        LinearLayout.LayoutParams imageParams =
                new LinearLayout.LayoutParams(dp(92), dp(92));
        // The original photo's existence decides whether a thumbnail is decoded; the image shown
        // comes from displayFile(0), and a missing first shot shows the system camera icon.
        if (project.shotFile(0).exists()) loadImage(image, project.displayFile(0));
        else image.setImageDrawable(ContextCompat.getDrawable(this,
                android.R.drawable.ic_menu_camera));
        card.addView(image, imageParams);

        LinearLayout info = column(0);
        info.setPadding(dp(14), 0, 0, 0);
        info.addView(text(project.name, 16, TEXT, true));
        info.addView(text(project.category + " · " + project.captureMode + " · " + project.material,
                11, MUTED, false), marginTop(new TextView(this), 5));
        // Complete projects show the photo count alone; incomplete ones show taken/total, for
        // example 5 of 16 slots gives "촬영 중 · 5/16" in amber, while a complete one is green.
        int count = project.existingShotCount();
        TextView progress = text((project.isComplete()
                ? "촬영 완료 · " + count + "장"
                : "촬영 중 · " + count + "/" + project.shotIds.size()), 11,
                project.isComplete() ? GREEN : Color.rgb(246, 201, 109), true);
        info.addView(progress, marginTop(progress, 7));
        info.addView(text(new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA)
                .format(new Date(project.createdAt)), 10, MUTED, false),
                marginTop(new TextView(this), 4));
        // Reconstruction projects always open the results; other projects open the 360° viewer
        // when complete, or continue capturing otherwise.
        Button open = smallButton(isReconstruction(project)
                ? "촬영·3D 결과" : project.isComplete() ? "360° 보기" : "계속 촬영");
        open.setOnClickListener(view -> {
            currentProject = project;
            if (isReconstruction(project)) showReview(project);
            else if (project.isComplete()) showViewer(project);
            else {
                // Resumes at the first slot without a photo and clears retaking, so the camera
                // then walks through the remaining empty slots.
                captureIndex = firstMissing(project);
                retaking = false;
                beginCamera();
            }
        });
        LinearLayout cardActions = row(Gravity.CENTER_VERTICAL);
        cardActions.addView(open, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button manage = smallButton("수정 · 삭제");
        manage.setTextColor(DANGER);
        manage.setOnClickListener(view -> showProjectMenu(project));
        LinearLayout.LayoutParams manageParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        manageParams.leftMargin = dp(7);
        cardActions.addView(manage, manageParams);
        info.addView(cardActions, marginTop(cardActions, 10));
        card.addView(info, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Tapping anywhere else on the card opens review for every project type, unlike the open
        // button.
        card.setOnClickListener(view -> showReview(project));
        return card;
    }

    /**
     * Setup form for a new project. Changing the capture mode or the custom count redraws a
     * preview of the resulting shot sequence; the start button validates the name and count,
     * creates the project and opens the camera on slot 0.
     */
    private void showSetup() {
        stopCamera();
        screen = Screen.SETUP;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout root = column(dp(18));
        root.setPadding(dp(20), dp(18), dp(20), dp(36));
        root.addView(toolbar("새 촬영 프로젝트", this::showHome));
        root.addView(text("상품 정보", 27, TEXT, true), marginTop(new TextView(this), 24));
        TextView sub = text(
                "실제 3D는 12~16장으로 서버에 생성 요청합니다. 기본은 16장이며, 기존 360° 사진 촬영도 선택할 수 있습니다.",
                13, MUTED, false);
        root.addView(sub, marginTop(sub, 8));

        EditText name = input("상품명을 입력하세요");
        root.addView(label("상품명"), marginTop(new TextView(this), 24));
        root.addView(name, marginTop(name, 8));

        // Option lists come from CaptureTemplates; the selected strings are stored on the project
        // as text, which showEditProjectDialog later maps back to positions with indexOf.
        Spinner category = spinner(CaptureTemplates.CATEGORIES);
        Spinner quality = spinner(CaptureTemplates.CAPTURE_QUALITIES);
        Spinner material = spinner(CaptureTemplates.MATERIALS);
        root.addView(label("상품 종류"), marginTop(new TextView(this), 18));
        root.addView(category, marginTop(category, 8));
        root.addView(label("촬영 방식"), marginTop(new TextView(this), 18));
        root.addView(quality, marginTop(quality, 8));
        // The custom count row stays hidden until the custom capture mode is selected; the field
        // starts at 18 so switching to that mode shows a valid count at once.
        TextView customCountLabel = label("직접 설정 촬영 장수 (6~36장 · 마지막 2장은 윗면·바닥)");
        EditText customCount = input("예: 18");
        customCount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        customCount.setText("18");
        customCountLabel.setVisibility(View.GONE);
        customCount.setVisibility(View.GONE);
        root.addView(customCountLabel, marginTop(customCountLabel, 12));
        root.addView(customCount, marginTop(customCount, 8));
        root.addView(label("표면 재질"), marginTop(new TextView(this), 18));
        root.addView(material, marginTop(material, 8));

        LinearLayout preview = card(dp(17));
        preview.setPadding(dp(17), dp(16), dp(17), dp(16));
        TextView templateTitle = text("", 16, GREEN, true);
        TextView templateSummary = text("", 12, MUTED, false);
        TextView templateShots = text("", 12, TEXT, false);
        preview.addView(templateTitle);
        preview.addView(templateSummary, marginTop(templateSummary, 7));
        preview.addView(templateShots, marginTop(templateShots, 10));
        root.addView(preview, marginTop(preview, 22));

        // Recomputes the template from the current spinner and count and fills the preview card;
        // for a three-shot template with titles A, B and C the sequence line reads "A  →  B  →
        // C".
        Runnable update = () -> {
            // The custom mode is recognised by comparing the selected label text, the same
            // comparison the start button and selectedCaptureTemplate use.
            boolean custom = "직접 설정".equals(String.valueOf(quality.getSelectedItem()));
            customCountLabel.setVisibility(custom ? View.VISIBLE : View.GONE);
            customCount.setVisibility(custom ? View.VISIBLE : View.GONE);
            CaptureTemplates.Template template = selectedCaptureTemplate(quality, customCount);
            templateTitle.setText(template.title + " · " + template.shots.size() + "장");
            templateSummary.setText(template.summary);
            StringBuilder sequence = new StringBuilder();
            for (int i = 0; i < template.shots.size(); i++) {
                if (i > 0) sequence.append("  →  ");
                sequence.append(template.shots.get(i).title);
            }
            templateShots.setText(sequence.toString());
        };
        quality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                 long id) { update.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Every keystroke in the count field redraws the preview; text that does not parse falls
        // back to 6 in selectedCaptureTemplate, so an empty field previews a six-shot template.
        customCount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { update.run(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        // Runs once now so the preview card is filled before any listener fires.
        update.run();

        Button start = primaryButton("촬영 순서 만들기  →");
        start.setOnClickListener(view -> {
            // The name is trimmed, so a name made only of spaces counts as empty and keeps the
            // form open with an error.
            String productName = name.getText().toString().trim();
            if (productName.isEmpty()) {
                name.setError("상품명을 입력해주세요.");
                return;
            }
            // Only the custom mode is range-checked here; unparseable text leaves count at 0, so
            // "abc" and "40" are both rejected while "12" passes.
            if ("직접 설정".equals(String.valueOf(quality.getSelectedItem()))) {
                int count = 0;
                try { count = Integer.parseInt(customCount.getText().toString().trim()); }
                catch (Exception ignored) { }
                if (count < 6 || count > 36) {
                    customCount.setError("6장 이상 36장 이하로 입력해주세요.");
                    return;
                }
            }
            // Built again from the current inputs rather than from the preview, so the stored
            // template always matches what was validated.
            currentTemplate = selectedCaptureTemplate(quality, customCount);
            try {
                // Capture mode is stored as the template title; if creation fails with an
                // IOException the message is toasted and the form stays open.
                currentProject = store.create(productName,
                        String.valueOf(category.getSelectedItem()), currentTemplate.title,
                        String.valueOf(material.getSelectedItem()), currentTemplate);
                captureIndex = 0;
                retaking = false;
                // Only reconstruction projects force auto capture off; other projects keep the
                // last setting.
                if (isReconstruction(currentProject)) autoCaptureEnabled = false;
                beginCamera();
            } catch (IOException error) {
                toast(error.getMessage());
            }
        });
        root.addView(start, marginTop(start, 24));
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Opens the camera for currentProject at captureIndex, asking for the camera permission first
     * when needed; the grant arrives in onRequestPermissionsResult, which calls showCamera.
     */
    private void beginCamera() {
        if (currentProject == null) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        showCamera();
    }

    /**
     * Builds the camera screen for one slot and starts the capture pipeline. The views must be in
     * place before the detector, level monitor and controller are created, because they are given
     * the preview and report back through this activity's listener methods.
     */
    private void showCamera() {
        stopCamera();
        screen = Screen.CAMERA;
        captureInProgress = false;
        String currentShotId = currentProject.shotIds.get(captureIndex);
        levelRequired = !"top".equals(currentShotId) && !"bottom".equals(currentShotId);
        phoneLevel = true;
        // Keeps the display awake while shooting; stopCamera clears the flag when the camera
        // screen is left.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        cameraPreview = new AutoFitTextureView(this);
        root.addView(cameraPreview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        guideOverlay = new GuideOverlayView(this);
        // From the second slot on, shots whose id starts with "around_" get the first slot's
        // background-removed image as a reference in the overlay, when that cutout exists.
        if (captureIndex > 0 && currentShotId.startsWith("around_")
                && currentProject.cutoutFile(0).exists()) {
            guideOverlay.setReferenceImage(currentProject.cutoutFile(0));
        }
        root.addView(guideOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The lambda keeps this session's overlay in a local because stopCamera sets the
        // guideOverlay field to null on the next screen change.
        GuideOverlayView sessionOverlay = guideOverlay;
        // Keeps the overlay exactly over the preview, whose own size may differ from the screen.
        // Params change only when the bounds differ and are non-zero, so setting them does not
        // loop through relayout; for example a preview laid out at top 240 with size 1080×1440
        // gives the overlay width 1080, height 1440 and topMargin 240.
        cameraPreview.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) sessionOverlay.getLayoutParams();
                    int width = right - left;
                    int height = bottom - top;
                    if (width > 0 && height > 0 && (params.width != width
                            || params.height != height || params.leftMargin != left
                            || params.topMargin != top)) {
                        params.width = width;
                        params.height = height;
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        params.leftMargin = left;
                        params.topMargin = top;
                        sessionOverlay.setLayoutParams(params);
                    }
                });

        LinearLayout top = column(0);
        top.setPadding(dp(18), dp(15), dp(18), dp(13));
        top.setBackgroundColor(0xbb06100e);
        LinearLayout topRow = row(Gravity.CENTER_VERTICAL);
        Button close = smallButton("‹ 나가기");
        // Leaving the camera always opens review for the project, whether or not all shots are
        // done.
        close.setOnClickListener(view -> showReview(currentProject));
        topRow.addView(close);
        // Shows the slot as 1-based, for example index 0 of 16 slots shows "1 / 16".
        TextView progress = text((captureIndex + 1) + " / " + currentProject.shotIds.size(),
                13, GREEN, true);
        progress.setGravity(Gravity.END);
        topRow.addView(progress, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(topRow);
        TextView shotName = text(currentProject.shotTitles.get(captureIndex), 25, TEXT, true);
        top.addView(shotName, marginTop(shotName, 11));
        top.addView(text(instructionFor(captureIndex), 12, MUTED, false),
                marginTop(new TextView(this), 5));
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        root.addView(top, topParams);

        LinearLayout bottom = column(0);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(dp(18), dp(15), dp(18), dp(24));
        bottom.setBackgroundColor(0xcc06100e);

        detectionStatus = text("제품을 자동으로 찾는 중입니다…", 12, MUTED, true);
        detectionStatus.setGravity(Gravity.CENTER);
        bottom.addView(detectionStatus);
        TextView detectionHelp = text(
                "제품을 화면 안에 놓으면 자동 프레임이 따라갑니다. 원하는 제품을 누르면 추적 대상을 고정합니다.",
                10, MUTED, false);
        detectionHelp.setGravity(Gravity.CENTER);
        bottom.addView(detectionHelp, marginTop(detectionHelp, 5));

        autoCaptureButton = smallButton(autoCaptureEnabled ? "자동 촬영 ON" : "자동 촬영 OFF");
        autoCaptureButton.setTextColor(autoCaptureEnabled ? GREEN : MUTED);
        // Flips the shared flag, which persists into later camera sessions, and updates the button
        // and status text to match.
        autoCaptureButton.setOnClickListener(view -> {
            autoCaptureEnabled = !autoCaptureEnabled;
            autoCaptureButton.setText(autoCaptureEnabled ? "자동 촬영 ON" : "자동 촬영 OFF");
            autoCaptureButton.setTextColor(autoCaptureEnabled ? GREEN : MUTED);
            if (detectionStatus != null) detectionStatus.setText(autoCaptureEnabled
                    ? "정렬이 완료되면 자동으로 촬영합니다."
                    : "수동 촬영 모드입니다.");
        });
        LinearLayout trackingActions = row(Gravity.CENTER);
        trackingActions.addView(autoCaptureButton);
        Button findAgain = smallButton("제품 다시 찾기");
        findAgain.setOnClickListener(view -> {
            // Asks the detector to go back to picking the product itself after the user fixed a
            // target by tapping the overlay.
            if (productDetector != null) productDetector.useAutomaticSelection();
        });
        trackingActions.addView(findAgain, leftMargin(findAgain, 8));
        bottom.addView(trackingActions, marginTop(trackingActions, 9));

        captureButton = new Button(this);
        captureButton.setText("●  촬영");
        captureButton.setTextSize(17);
        captureButton.setTypeface(Typeface.DEFAULT_BOLD);
        captureButton.setTextColor(BG);
        captureButton.setBackground(rounded(GREEN, dp(32), 0, 0));
        // Disabled until onCameraReady, so the shutter cannot fire before the controller reports
        // readiness.
        captureButton.setEnabled(false);
        captureButton.setOnClickListener(view -> triggerCapture(false));
        LinearLayout.LayoutParams captureParams =
                new LinearLayout.LayoutParams(dp(148), dp(58));
        captureParams.topMargin = dp(9);
        bottom.addView(captureButton, captureParams);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        root.addView(bottom, bottomParams);
        setContentView(root);
        // Order matters: the detector needs the preview, the tap listener needs the detector, and
        // the level monitor and camera start only after everything is wired; the detector itself
        // starts from onCameraReady.
        productDetector = new ProductDetector(cameraPreview, this);
        guideOverlay.setTapListener((x, y) -> {
            if (productDetector != null) productDetector.selectAt(x, y);
        });
        phoneLevelMonitor = new PhoneLevelMonitor(this, this);
        cameraController = new CameraController(this, cameraPreview, this);
        updateAutoCaptureControl();
        phoneLevelMonitor.start();
        cameraController.start();
    }

    /**
     * Enables the shutter and starts product detection once the camera reports it is ready.
     */
    @Override public void onCameraReady() {
        if (captureButton != null) {
            captureButton.setEnabled(true);
            captureButton.setText("●  촬영");
        }
        if (productDetector != null) productDetector.start();
    }

    /**
     * Mirrors each detection result on the overlay and status line. When auto capture is on and
     * the result is ready, it calls triggerCapture, whose captureInProgress guard keeps repeated
     * ready results from taking more photos.
     */
    @Override public void onDetection(ProductDetector.Result result) {
        if (screen != Screen.CAMERA) return;
        if (guideOverlay != null) guideOverlay.setDetection(result);
        if (detectionStatus != null) {
            String message = result.status;
            // Alignment alone is enough to capture; a phone that is not level only adds a hint to
            // the message, and only for shots that require level.
            if (result.aligned && levelRequired && !phoneLevel)
                message += " · 수평을 맞추면 더 좋습니다";
            detectionStatus.setText(message);
            detectionStatus.setTextColor(result.aligned ? GREEN : Color.rgb(246, 201, 109));
        }
        if (autoCaptureEnabled && result.readyToCapture) triggerCapture(true);
    }

    @Override public void onLevelChanged(float rollDegrees, float pitchDegrees, boolean level) {
        // The level state is stored even off the camera screen; the overlay is updated only while
        // the camera screen is shown.
        phoneLevel = level;
        if (screen == Screen.CAMERA && guideOverlay != null)
            guideOverlay.setPhoneLevel(rollDegrees, pitchDegrees, levelRequired, level);
    }

    /**
     * Shows detector notices in the muted color, replacing the current status until the next
     * detection result.
     */
    @Override public void onDetectionNotice(String message) {
        if (screen == Screen.CAMERA && detectionStatus != null) {
            detectionStatus.setText(message);
            detectionStatus.setTextColor(MUTED);
        }
    }

    /**
     * Starts one capture into the current slot's file. It does nothing while a capture is running,
     * when the camera is absent or not ready, or without a project.
     */
    private void triggerCapture(boolean automatic) {
        if (captureInProgress || cameraController == null || !cameraController.isReady()
                || currentProject == null) return;
        // Removes the slot's old cutout first so a new photo is never paired with a cutout of the
        // previous one; if the file cannot be deleted, capture is refused.
        File previousCutout = currentProject.cutoutFile(captureIndex);
        if (previousCutout.exists() && !previousCutout.delete()) {
            toast("이전 배경 제거 사진을 교체하지 못했습니다. 다시 시도해주세요.");
            return;
        }
        captureInProgress = true;
        // Pause tracking while the photo is saved.
        if (productDetector != null) productDetector.pause();
        if (captureButton != null) {
            captureButton.setEnabled(false);
            captureButton.setText(automatic ? "자동 촬영 중…" : "저장 중…");
        }
        if (detectionStatus != null) detectionStatus.setText(automatic
                ? "정렬 완료 · 자동 촬영합니다"
                : "사진을 저장하고 있습니다…");
        // The result comes back as onPhotoSaved on success or onCameraError on failure; the
        // shutter stays disabled until one of them arrives.
        cameraController.capture(currentProject.shotFile(captureIndex));
    }

    private void updateAutoCaptureControl() {
        if (autoCaptureButton == null) return;
        autoCaptureButton.setEnabled(true);
        autoCaptureButton.setText(autoCaptureEnabled ? "자동 촬영 ON" : "자동 촬영 OFF");
        autoCaptureButton.setTextColor(autoCaptureEnabled ? GREEN : MUTED);
    }

    /**
     * Runs after a photo is written to the current slot. Fields are copied first because
     * background removal finishes later, possibly after the user changed screens, slot or project.
     */
    @Override public void onPhotoSaved(File file) {
        ProjectStore.Project savedProject = currentProject;
        int savedIndex = captureIndex;
        boolean wasRetaking = retaking;
        try {
            // Any replacement photo makes an existing 3D model stale.
            ReconstructionClient.invalidateModel(savedProject);
        } catch (IOException error) {
            toast(error.getMessage());
        }
        // Reconstruction projects keep only the original photo, so they save and move on without
        // background removal.
        if (isReconstruction(savedProject)) {
            try { store.save(savedProject); } catch (IOException error) { toast(error.getMessage()); }
            finishPhotoSave(savedProject, wasRetaking);
            return;
        }
        if (captureButton != null) captureButton.setText("배경 제거·제품 정렬 중…");
        if (detectionStatus != null) detectionStatus.setText(
                "제품만 분리해 투명 이미지로 저장하고 있습니다…");
        // Cutouts are derived files; a failed removal keeps the original photo.
        backgroundRemover.remove(file, savedProject.cutoutFile(savedIndex), (removed, message) -> {
            // The project is saved even if the user already left, so the new photo and cutout
            // state persist; the camera only advances when the same project is still open on the
            // camera screen.
            try { store.save(savedProject); } catch (IOException error) { toast(error.getMessage()); }
            if (currentProject == null || !savedProject.id.equals(currentProject.id)
                    || screen != Screen.CAMERA) return;
            // A failed removal keeps the photo and only warns; the slot counts as taken and the
            // flow still advances.
            if (!removed) toast("사진은 저장했습니다. 배경 제거는 결과 화면에서 다시 시도할 수 있습니다.");
            finishPhotoSave(savedProject, wasRetaking);
        });
    }

    /**
     * Decides where capture goes after a saved photo: a retake returns to review; otherwise the
     * first empty slot opens next, for example after filling slot 1 of four slots with slot 2
     * still empty, the camera opens slot 2, and when none is empty review opens.
     */
    private void finishPhotoSave(ProjectStore.Project project, boolean wasRetaking) {
        if (wasRetaking) {
            retaking = false;
            showReview(project);
            return;
        }
        int next = firstMissing(project);
        if (next < 0) {
            toast("모든 촬영이 끝났습니다. 사진을 확인하고 필요한 컷은 다시 촬영하세요.");
            showReview(project);
        } else {
            captureIndex = next;
            toast((captureIndex + 1) + "번째 촬영으로 이동합니다.");
            showCamera();
        }
    }

    @Override public void onCameraError(String message) {
        toast(message);
        // Re-arms the shutter so the same slot can be shot again, and resumes the tracking that
        // triggerCapture paused.
        if (captureInProgress && productDetector != null) productDetector.start();
        // Cleared after the detector check above, because that check uses the old value to see
        // whether triggerCapture had paused tracking.
        captureInProgress = false;
        if (captureButton != null) {
            captureButton.setEnabled(true);
            captureButton.setText("●  다시 촬영");
        }
    }

    /**
     * Rebuilds the results screen for a project: header, progress, edit and delete actions,
     * reconstruction controls when they apply, a two-column grid of slots, and actions that depend
     * on whether every slot has a photo.
     */
    private void showReview(ProjectStore.Project project) {
        stopCamera();
        exitImmersive();
        screen = Screen.REVIEW;
        currentProject = project;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout root = column(dp(18));
        root.setPadding(dp(20), dp(18), dp(20), dp(40));
        root.addView(toolbar("촬영 결과", this::showHome));
        root.addView(text(project.name, 27, TEXT, true), marginTop(new TextView(this), 24));
        root.addView(text(project.templateTitle + " · " + project.category
                + " · " + project.material, 12, MUTED, false), marginTop(new TextView(this), 7));
        // Reconstruction projects report that originals are kept; other projects report how many
        // slots have a background-removed image.
        TextView progress = text(project.existingShotCount() + " / "
                + project.shotIds.size() + "장 촬영 · "
                + (isReconstruction(project)
                ? "재구성용 원본 보존"
                : "배경 제거 " + project.backgroundRemovedCount() + "장"),
                13, project.isComplete() ? GREEN : Color.rgb(246, 201, 109), true);
        root.addView(progress, marginTop(progress, 12));

        LinearLayout projectActions = row(Gravity.CENTER_VERTICAL);
        Button editProject = smallButton("상품 정보 수정");
        editProject.setOnClickListener(view -> showEditProjectDialog(project));
        Button deleteProject = smallButton("프로젝트 삭제");
        deleteProject.setTextColor(DANGER);
        deleteProject.setOnClickListener(view -> confirmDeleteProject(project));
        projectActions.addView(editProject);
        projectActions.addView(deleteProject, leftMargin(deleteProject, 8));
        root.addView(projectActions, marginTop(projectActions, 12));

        // Shown for reconstruction projects and for any project with at least six slots;
        // stopCamera at the top of this method has already closed the previous panel before a new
        // one replaces the field.
        if (isReconstruction(project) || project.shotIds.size() >= 6)
            addReconstructionControls(root, project);

        LinearLayout grid = column(dp(10));
        // Two slot cards per row, each weighted equally; with five slots the rows hold slots 0–1,
        // 2–3 and 4, and slot 4's card alone takes the whole row.
        for (int rowIndex = 0; rowIndex < project.shotIds.size(); rowIndex += 2) {
            LinearLayout row = row(Gravity.TOP);
            for (int column = 0; column < 2; column++) {
                int index = rowIndex + column;
                if (index >= project.shotIds.size()) break;
                View shotCard = shotCard(project, index);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (column == 1) params.leftMargin = dp(10);
                row.addView(shotCard, params);
            }
            grid.addView(row);
        }
        root.addView(grid, marginTop(grid, 22));

        // Until every slot has a photo only a continue button is shown; afterwards upload, 360°
        // viewing and package sharing become available.
        if (!project.isComplete()) {
            Button continueButton = primaryButton("남은 사진 계속 촬영  →");
            continueButton.setOnClickListener(view -> {
                captureIndex = firstMissing(project);
                retaking = false;
                beginCamera();
            });
            root.addView(continueButton, marginTop(continueButton, 22));
        } else {
            Button mallUpload = primaryButton("PLAIMALL 사진으로 올리기");
            mallUpload.setOnClickListener(view -> uploadToPlaimall(project, mallUpload));
            root.addView(mallUpload, marginTop(mallUpload, 22));
            Button viewer = primaryButton("기존 360° 사진 보기  →");
            // build360 shows the viewer directly when every slot already has a cutout, and
            // otherwise runs background removal on the missing ones first.
            viewer.setOnClickListener(view -> build360(project));
            root.addView(viewer, marginTop(viewer, 10));
            TextView offlineHint = text(
                    "AI는 휴대폰 CPU에서 오프라인으로 처리합니다. 원본을 보존하며, 분리가 어려운 사진은 결과에서 확인할 수 있습니다.",
                    11, MUTED, false);
            root.addView(offlineHint, marginTop(offlineHint, 8));
            Button share = secondaryButton("촬영 패키지 공유·내보내기");
            share.setOnClickListener(view -> shareProject(project));
            root.addView(share, marginTop(share, 10));
        }
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Card for one slot with its preview, title, background-removal state, and retake or delete
     * actions. A slot without a photo shows the camera icon and only a shoot button.
     */
    private View shotCard(ProjectStore.Project project, int index) {
        LinearLayout card = card(dp(15));
        card.setPadding(dp(9), dp(9), dp(9), dp(11));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(rounded(SURFACE_LIGHT, dp(10), 0, 0));
        if (project.shotFile(index).exists()) loadImage(image, project.displayFile(index));
        else image.setImageDrawable(ContextCompat.getDrawable(this,
                android.R.drawable.ic_menu_camera));
        card.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(128)));
        TextView label = text((index + 1) + ". " + project.shotTitles.get(index), 12, TEXT, true);
        card.addView(label, marginTop(label, 9));
        boolean hasPhoto = project.shotFile(index).exists();
        if (hasPhoto) {
            // A slot counts as background-removed exactly when its cutout file exists; otherwise a
            // retry button is offered.
            boolean removed = project.cutoutFile(index).exists();
            TextView backgroundState = text(removed ? "배경 제거 완료" : "원본 저장됨 · 배경 보정 필요",
                    10, removed ? GREEN : Color.rgb(246, 201, 109), true);
            card.addView(backgroundState, marginTop(backgroundState, 5));
            if (!removed) {
                Button retryBackground = smallButton("배경 제거 다시 시도");
                retryBackground.setOnClickListener(view -> retryBackgroundRemoval(project,
                        index, retryBackground));
                card.addView(retryBackground, marginTop(retryBackground, 7));
            }
        }
        LinearLayout actions = row(Gravity.CENTER_VERTICAL);
        Button retake = smallButton(hasPhoto ? "다시 촬영" : "촬영하기");
        // Marks the shot as a retake so finishPhotoSave returns here after the single photo
        // instead of walking through the other empty slots.
        retake.setOnClickListener(view -> {
            captureIndex = index;
            retaking = true;
            beginCamera();
        });
        actions.addView(retake, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (hasPhoto) {
            Button delete = smallButton("사진 삭제");
            delete.setTextColor(DANGER);
            delete.setOnClickListener(view -> confirmDeleteShot(project, index));
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            deleteParams.leftMargin = dp(6);
            actions.addView(delete, deleteParams);
        }
        card.addView(actions, marginTop(actions, 8));
        return card;
    }

    /**
     * Runs background removal again for one slot. The button is disabled while it runs; the
     * callback saves, reports the outcome, and redraws review only if the same project's review is
     * still on screen.
     */
    private void retryBackgroundRemoval(ProjectStore.Project project, int index, Button button) {
        if (project == null || !project.shotFile(index).exists()) return;
        button.setEnabled(false);
        button.setText("배경 처리 중…");
        backgroundRemover.remove(project.shotFile(index), project.cutoutFile(index),
                (removed, message) -> {
                    try { store.save(project); } catch (IOException error) { toast(error.getMessage()); }
                    toast(removed ? "배경 제거를 완료했습니다." :
                            "배경 제거가 어려워 원본 사진을 유지합니다.");
                    if (screen == Screen.REVIEW && currentProject != null
                            && project.id.equals(currentProject.id)) showReview(project);
                });
    }

    /**
     * Dialog that changes the name, category and material. The capture mode is only displayed, so
     * shot order and existing photos stay as they are.
     */
    private void showEditProjectDialog(ProjectStore.Project project) {
        LinearLayout form = column(dp(12));
        form.setPadding(dp(20), dp(6), dp(20), 0);
        form.addView(label("상품명"));
        EditText name = input("상품명을 입력하세요");
        name.setText(project.name);
        name.setSelection(name.getText().length());
        form.addView(name, marginTop(name, 6));
        form.addView(label("상품 종류"), marginTop(new TextView(this), 10));
        Spinner category = spinner(CaptureTemplates.CATEGORIES);
        // indexOf returns -1 for a stored value no longer in the list, and Math.max turns that
        // into the first option.
        category.setSelection(Math.max(0, CaptureTemplates.CATEGORIES.indexOf(project.category)));
        form.addView(category, marginTop(category, 6));
        form.addView(label("표면 재질"), marginTop(new TextView(this), 10));
        Spinner material = spinner(CaptureTemplates.MATERIALS);
        material.setSelection(Math.max(0, CaptureTemplates.MATERIALS.indexOf(project.material)));
        form.addView(material, marginTop(material, 6));
        TextView mode = text(
                "촬영 순서: " + project.captureMode + "\n촬영된 사진을 보호하기 위해 촬영 순서는 변경하지 않습니다.",
                11, MUTED, false);
        mode.setLineSpacing(dp(2), 1f);
        form.addView(mode, marginTop(mode, 12));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("상품 정보 수정")
                .setView(form)
                .setNegativeButton("취소", null)
                .setPositiveButton("저장", null)
                .create();
        // The positive click handler is installed after the dialog is shown, replacing the
        // builder's default one that would close the dialog, so an empty name can keep it open
        // with an error.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String changedName = name.getText().toString().trim();
                    if (changedName.isEmpty()) {
                        name.setError("상품명을 입력해주세요.");
                        return;
                    }
                    // Fields are assigned before saving; if the save throws, the dialog stays open
                    // and the error is toasted.
                    project.name = changedName;
                    project.category = String.valueOf(category.getSelectedItem());
                    project.material = String.valueOf(material.getSelectedItem());
                    try {
                        store.save(project);
                        dialog.dismiss();
                        toast("상품 정보를 수정했습니다.");
                        showReview(project);
                    } catch (IOException error) {
                        toast("수정 실패: " + error.getMessage());
                    }
                }));
        dialog.show();
    }

    /**
     * Menu from the project list; item 0 edits, any other item asks to delete the whole project.
     */
    private void showProjectMenu(ProjectStore.Project project) {
        new AlertDialog.Builder(this)
                .setTitle(project.name)
                .setItems(new String[]{"상품 정보 수정", "프로젝트 전체 삭제"}, (dialog, which) -> {
                    if (which == 0) showEditProjectDialog(project);
                    else confirmDeleteProject(project);
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    /**
     * Asks before deleting one slot's photo; after a successful delete the review is redrawn and
     * the slot can be shot again.
     */
    private void confirmDeleteShot(ProjectStore.Project project, int index) {
        new AlertDialog.Builder(this)
                .setTitle("사진을 삭제할까요?")
                .setMessage((index + 1) + ". " + project.shotTitles.get(index)
                        + " 사진이 삭제되며 다시 촬영할 수 있습니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("삭제", (dialog, which) -> {
                    try {
                        store.deleteShot(project, index);
                        toast("사진을 삭제했습니다.");
                        showReview(project);
                    } catch (IOException error) {
                        toast("삭제 실패: " + error.getMessage());
                    }
                })
                .show();
    }

    /**
     * Confirms deleting the whole project; on success currentProject is cleared before going home.
     */
    private void confirmDeleteProject(ProjectStore.Project project) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("프로젝트 전체 삭제")
                .setMessage("‘" + project.name + "’ 프로젝트와 촬영 사진 "
                        + project.existingShotCount() + "장이 모두 삭제됩니다. 이 작업은 되돌릴 수 없습니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("전체 삭제", (ignored, which) -> {
                    try {
                        store.delete(project);
                        currentProject = null;
                        toast("프로젝트를 삭제했습니다.");
                        showHome();
                    } catch (IOException error) {
                        toast("삭제 실패: " + error.getMessage());
                    }
                })
                .create();
        // The positive button exists only once the dialog is shown, so its red color is applied in
        // the show listener.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(DANGER));
        dialog.show();
    }

    /**
     * Prepares the 360° viewer. An incomplete project goes back to review, a project whose every
     * slot already has a cutout opens the viewer at once, and otherwise a progress screen removes
     * backgrounds one photo at a time.
     */
    private void build360(ProjectStore.Project project) {
        if (!project.isComplete()) {
            showReview(project);
            return;
        }
        if (project.backgroundRemovedCount() == project.shotIds.size()) {
            showViewer(project);
            return;
        }
        stopCamera();
        exitImmersive();
        screen = Screen.BUILD;
        currentProject = project;
        // Reset here so a cancel from an earlier build does not stop this one immediately.
        cancelBuildRequested = false;
        LinearLayout root = column(dp(16));
        root.setPadding(dp(24), dp(48), dp(24), dp(32));
        root.setBackgroundColor(BG);
        root.addView(text("AI로 360° 상품 준비", 25, TEXT, true));
        root.addView(text(
                "휴대폰에서 제품을 분리하고 크기·위치를 맞추고 있습니다. 원본 사진은 그대로 보관합니다.",
                14, MUTED, false), marginTop(new View(this), 18));
        buildStatus = text("오프라인 AI 준비 중…", 15, GREEN, true);
        root.addView(buildStatus, marginTop(buildStatus, 24));
        Button cancel = secondaryButton("현재 사진 처리 후 돌아가기");
        cancel.setOnClickListener(view -> onBackPressed());
        root.addView(cancel, marginTop(cancel, 24));
        setContentView(root);
        buildNext(project, 0);
    }

    /**
     * Processes the next photo without a cutout, starting at start, and calls itself from the
     * removal callback with the following index. With four slots where 0 and 2 already have
     * cutouts: start 0 runs slot 1, its callback starts at 2 and skips to slot 3, and the callback
     * for 3 reaches 4 and finishes.
     */
    private void buildNext(ProjectStore.Project project, int start) {
        // Stops the chain once the activity is finishing or destroyed, or the user has left the
        // build screen.
        if (isFinishing() || isDestroyed() || screen != Screen.BUILD) return;
        if (cancelBuildRequested) {
            showReview(project);
            return;
        }
        int next = start;
        while (next < project.shotIds.size() && project.cutoutFile(next).exists()) next++;
        // Every slot has been visited; the project is saved and review is drawn first, then
        // replaced by the viewer when no cutout is missing, or overlaid by a dialog that counts
        // the photos still missing one.
        if (next == project.shotIds.size()) {
            try { store.save(project); } catch (IOException error) { toast(error.getMessage()); }
            int missing = project.shotIds.size() - project.backgroundRemovedCount();
            showReview(project);
            if (missing == 0) {
                showViewer(project);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("분리가 필요한 사진 " + missing + "장")
                        .setMessage("일부 사진은 제품과 배경을 구분하지 못했습니다. 해당 사진은 원본으로 보관했습니다. 다시 촬영하거나 원본이 포함된 360° 보기를 선택할 수 있습니다.")
                        .setNegativeButton("사진 확인", null)
                        .setPositiveButton("원본 포함해서 보기", (dialog, which) -> showViewer(project))
                        .show();
            }
            return;
        }
        final int index = next;
        buildStatus.setText((index + 1) + " / " + project.shotIds.size()
                + " · " + project.shotTitles.get(index) + " 분리·정렬 중…");
        // The removal result is not checked: a failed slot still moves the chain on, and is
        // counted later as missing.
        backgroundRemover.remove(project.shotFile(index), project.cutoutFile(index),
                (removed, message) -> buildNext(project, index + 1));
    }

    /**
     * Shows the 360° photo viewer full screen. Face buttons start disabled and are enabled by the
     * spin view's state listener once it reports which faces it has.
     */
    private void showViewer(ProjectStore.Project project) {
        stopCamera();
        screen = Screen.VIEWER;
        currentProject = project;
        // Immersive sticky full screen. showHome, showReview and build360 restore the bars through
        // exitImmersive.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        FrameLayout root = new FrameLayout(this);
        spinView = new ObjectSpinView(this);
        spinView.load(project);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Margins keep the spin view clear of the top bar and the bottom control panel.
        imageParams.topMargin = dp(86);
        imageParams.bottomMargin = dp(145);
        root.addView(spinView, imageParams);

        LinearLayout top = row(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(14), dp(14), dp(14));
        top.setBackgroundColor(0x9906100e);
        Button back = smallButton("‹ 결과");
        back.setOnClickListener(view -> showReview(project));
        top.addView(back);
        LinearLayout title = column(0);
        title.setPadding(dp(12), 0, 0, 0);
        title.addView(text(project.name, 16, TEXT, true));
        title.addView(text("좌우로 회전 · 위/아래로 윗면·바닥 · 핀치로 확대", 10, MUTED, false));
        top.addView(title, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout controls = column(0);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(9), dp(8), dp(9), dp(8));
        controls.setBackground(rounded(0xdd10231d, dp(18), 0, 0));
        Button auto = smallButton("↻ 자동 회전");
        auto.setOnClickListener(view -> {
            spinView.toggleAutoPlay();
            auto.setText(spinView.isAutoPlaying() ? "Ⅱ 정지" : "↻ 자동 회전");
        });
        Button reset = smallButton("⌂ 초기화");
        reset.setOnClickListener(view -> spinView.resetView());
        Button share = smallButton("⇧ 공유");
        share.setOnClickListener(view -> shareProject(project));
        LinearLayout rotationControls = row(Gravity.CENTER);
        rotationControls.addView(auto);
        rotationControls.addView(reset, leftMargin(reset, 8));
        rotationControls.addView(share, leftMargin(share, 8));
        controls.addView(rotationControls);
        LinearLayout faceControls = row(Gravity.CENTER);
        Button topFace = smallButton("윗면");
        Button aroundFace = smallButton("둘레 360°");
        Button bottomFace = smallButton("밑면");
        topFace.setOnClickListener(view -> spinView.showTop());
        aroundFace.setOnClickListener(view -> spinView.showAround());
        bottomFace.setOnClickListener(view -> spinView.showBottom());
        topFace.setEnabled(false);
        aroundFace.setEnabled(false);
        bottomFace.setEnabled(false);
        faceControls.addView(topFace);
        faceControls.addView(aroundFace, leftMargin(aroundFace, 8));
        faceControls.addView(bottomFace, leftMargin(bottomFace, 8));
        controls.addView(faceControls, marginTop(faceControls, 4));
        // The listener runs whenever the spin view's state changes; stopCamera removes it before
        // releasing the view.
        spinView.setStateListener(() -> {
            auto.setText(spinView.isAutoPlaying() ? "Ⅱ 정지" : "↻ 자동 회전");
            topFace.setEnabled(spinView.hasTop());
            aroundFace.setEnabled(spinView.hasAround());
            bottomFace.setEnabled(spinView.hasBottom());
        });
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        controlParams.bottomMargin = dp(24);
        root.addView(controls, controlParams);
        setContentView(root);
    }

    /**
     * Exports the project as a zip and hands it to the share chooser; the FileProvider authority
     * is the package name plus ".files" and the read-grant flag lets the receiving app open the
     * URI.
     */
    private void shareProject(ProjectStore.Project project) {
        try {
            File zip = store.exportZip(this, project);
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".files", zip);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/zip");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, project.name + " 360° 상품 촬영");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "촬영 패키지 공유"));
        } catch (IOException error) {
            toast("내보내기 실패: " + error.getMessage());
        }
    }

    /**
     * Returns true only when the intent carries data that the uploader accepts as a connection
     * link; a null intent or missing uploader returns false without effect.
     */
    private boolean acceptPlaimallConnection(Intent intent) {
        if (intent == null || plaimallUploader == null
                || !plaimallUploader.acceptDeepLink(intent.getData())) return false;
        toast("PLAIMALL 업로드 연결을 확인하고 있습니다.");
        // Starts that check, so the next upload or 3D request finds the link verified.
        plaimallUploader.isConnected();
        return true;
    }

    /**
     * Uploads a complete project's photos. Without a connection it opens the connection activity
     * instead; otherwise the button shows progress text and is re-enabled when the upload reports
     * completion.
     */
    private void uploadToPlaimall(ProjectStore.Project project, Button button) {
        if (plaimallUploader == null) return;
        if (!plaimallUploader.isConnected()) {
            try {
                startActivity(new Intent(this, MallConnectionActivity.class));
                toast("PLAI FOR 계정으로 연결한 PLAIMALL에서 업로드 대상을 선택해 주세요.");
            } catch (Exception error) {
                toast("브라우저를 열지 못했습니다.");
            }
            return;
        }
        button.setEnabled(false);
        button.setText("PLAIMALL 업로드 준비 중…");
        plaimallUploader.upload(project, new PlaimallUploader.Listener() {
            @Override public void onProgress(String message) {
                // Progress and completion are ignored once the activity is finishing, so no dialog
                // is built for a closing window.
                if (!isFinishing()) button.setText(message);
            }
            @Override public void onComplete(boolean success, String message, String returnUrl) {
                if (isFinishing()) return;
                button.setEnabled(true);
                button.setText("PLAIMALL 사진으로 올리기");
                if (!success) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("업로드 확인")
                            .setMessage(message)
                            .setPositiveButton("확인", null)
                            .show();
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("3D 이미지 업로드 완료")
                        .setMessage("PLAIMALL 상품 등록·수정 화면에서 마지막으로 저장하면 상품에 연결됩니다.")
                        .setNegativeButton("앱에 머물기", null);
                // The button to continue in the browser appears only when the server returned a
                // non-empty return URL.
                if (returnUrl != null && !returnUrl.isEmpty()) {
                    dialog.setPositiveButton("PLAIMALL에서 저장", (ignored, which) -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(returnUrl)));
                        } catch (Exception error) {
                            toast("PLAIMALL 화면을 열지 못했습니다.");
                        }
                    });
                } else {
                    dialog.setPositiveButton("확인", null);
                }
                dialog.show();
            }
        });
    }

    /**
     * Null-safe test for reconstruction projects, based only on the "reconstruction-" prefix of
     * the stored template id.
     */
    private static boolean isReconstruction(ProjectStore.Project project) {
        return project != null && project.templateId != null
                && project.templateId.startsWith("reconstruction-");
    }

    /**
     * Adds the reconstruction panel and routes its four actions back to this activity; the panel
     * is kept in a field so the lifecycle methods and stopCamera can pause, resume and close it.
     */
    private void addReconstructionControls(LinearLayout root, ProjectStore.Project project) {
        reconstructionPanel = new ReconstructionPanel(this, project, reconstructionClient,
                new ReconstructionPanel.Actions() {
            @Override public void request(ReconstructionClient.Listener listener) {
                requestReconstruction(project, listener);
            }
            @Override public void addPhoto() { addReconstructionPhoto(project); }
            @Override public void viewModel() { showMesh(project); }
            @Override public void connect() { connectReconstruction(); }
        });
        root.addView(reconstructionPanel, marginTop(reconstructionPanel, 18));
    }

    /**
     * Opens the camera for one more reconstruction photo. A complete project gets a new slot
     * appended by the store, whose index is returned; an incomplete one resumes at its first empty
     * slot. Auto capture is switched off for these shots.
     */
    private void addReconstructionPhoto(ProjectStore.Project project) {
        try {
            captureIndex = project.isComplete() ? store.appendReconstructionShot(project)
                    : firstMissing(project);
            currentProject = project;
            retaking = false;
            autoCaptureEnabled = false;
            beginCamera();
        } catch (IOException error) {
            toast(error.getMessage());
        }
    }

    /**
     * Opens the connection activity; if that fails, a dialog explains that the connection page
     * could not be opened.
     */
    private void connectReconstruction() {
        try {
            startActivity(new Intent(this, MallConnectionActivity.class));
            toast("PLAIMALL에서 업로드 대상을 연결한 뒤 생성 요청을 다시 눌러주세요.");
        } catch (Exception error) {
            new AlertDialog.Builder(this).setTitle("앱 연결 필요")
                    .setMessage("PLAIMALL 연결 페이지를 열지 못했습니다. 인터넷 연결과 브라우저를 확인해 주세요.")
                    .setPositiveButton("확인", null).show();
        }
    }

    /**
     * Lets the user choose between the single-photo rounded-shape estimate (item 0) and
     * multi-photo reconstruction (any other item), passing the panel's listener on.
     */
    private void requestReconstruction(ProjectStore.Project project,
                                       ReconstructionClient.Listener listener) {
        new AlertDialog.Builder(this)
                .setTitle("3D 생성 방식 선택")
                .setItems(new String[]{"회전체 외형 추정 · 병·용기·냄비",
                        "사진 여러 장으로 정밀 재구성 · 기존 방식"}, (dialog, which) -> {
                    if (which == 0) chooseEstimatedReference(project, listener);
                    else requestPreciseReconstruction(project, listener);
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    /**
     * Lists only slots whose original file exists as a regular file; indices maps each dialog
     * position back to its slot. With photos in slots 0 and 2 the list shows "1번 사진" and "3번 사진",
     * and picking the second entry uses slot 2.
     */
    private void chooseEstimatedReference(ProjectStore.Project project,
                                          ReconstructionClient.Listener listener) {
        if (!plaimallUploader.isConnected()) {
            connectReconstruction();
            return;
        }
        ArrayList<Integer> indices = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < project.shotIds.size(); i++) {
            if (project.shotFile(i).isFile()) {
                indices.add(i);
                names.add((i + 1) + "번 사진");
            }
        }
        if (indices.isEmpty()) {
            toast("촬영된 사진이 없습니다.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("제품 전체가 보이는 대표 사진 선택")
                .setItems(names.toArray(new String[0]), (dialog, which) ->
                        confirmEstimate(project, indices.get(which), listener))
                .setNegativeButton("닫기", null)
                .show();
    }

    /**
     * Shows the chosen photo and a notice before sending it; the negative button returns to the
     * photo list, and the positive one submits with the "round-estimate" mode and that slot index.
     */
    private void confirmEstimate(ProjectStore.Project project, int representative,
                                 ReconstructionClient.Listener listener) {
        LinearLayout body = column(12);
        body.setPadding(dp(16), dp(12), dp(16), dp(12));
        body.setBackgroundColor(BG);
        ImageView preview = new ImageView(this);
        loadImage(preview, project.shotFile(representative));
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
        TextView note = text((representative + 1) + "번 원본 1장만 GARLARIX 서버로 전송합니다.\n\n"
                + "병·원형 용기처럼 좌우 대칭인 외형을 AI로 추정합니다. 손잡이 등 비대칭 제품에는 적합하지 않습니다. 실물 치수와 다르며 뒷면 무늬·문자·내부는 정확히 복원하지 않습니다. 여러 사진을 합성한 정밀 결과가 아닙니다.\n\n"
                + "서버 CPU에서 처리하며 외부 AI 서비스로 사진을 보내지 않습니다.",
                13, TEXT, false);
        body.addView(note);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        new AlertDialog.Builder(this)
                .setTitle("회전체 외형 추정")
                .setView(scroll)
                .setNegativeButton("다른 사진 선택", (d, w) -> chooseEstimatedReference(project, listener))
                .setPositiveButton("이 사진으로 추정 생성", (d, w) -> reconstructionClient.submit(
                        project, plaimallUploader.reconstructionSession(),
                        plaimallUploader.reconstructionToken(), "round-estimate",
                        representative, listener))
                .show();
    }

    /**
     * Checks the photos before the connection: photoProblem returns a non-empty message when the
     * count is not acceptable, and nothing is sent until both checks pass and the user confirms.
     */
    private void requestPreciseReconstruction(ProjectStore.Project project,
                                              ReconstructionClient.Listener listener) {
        String problem = ReconstructionStatus.photoProblem(project.existingShotCount(),
                project.shotIds.size());
        if (!problem.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("촬영 사진을 확인해 주세요")
                    .setMessage(problem + "\n\n아직 서버로 전송되지 않았습니다.")
                    .setNegativeButton("돌아가기", null)
                    .setPositiveButton("추가 촬영", (d, which) -> addReconstructionPhoto(project))
                    .show();
            return;
        }
        if (!plaimallUploader.isConnected()) {
            new AlertDialog.Builder(this)
                    .setTitle("PLAIMALL 앱 연결 필요")
                    .setMessage("아직 서버로 전송되지 않았습니다. PLAIMALL에서 업로드 대상을 연결한 뒤 생성 요청을 눌러주세요.")
                    .setNegativeButton("돌아가기", null)
                    .setPositiveButton("앱 연결", (d, which) -> connectReconstruction())
                    .show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("원본 사진으로 3D 생성")
                .setMessage(project.shotIds.size() + "장의 원본을 GARLARIX 서버로 전송합니다. "
                        + "서버 CPU에서 처리하며 외부 AI 서비스로 보내지 않습니다. 사진 업로드가 끝날 때까지 이 화면을 유지해 주세요. "
                        + "서버 접수 후에는 앱을 닫아도 생성이 계속됩니다.\n\n"
                        + "진행 상태를 5초마다 자동 확인하며 완료되면 3D 파일을 받습니다. "
                        + "처리 시간은 제품과 사진에 따라 달라집니다. 손·반사·가려짐이나 사진 사이 겹침 부족으로 추가 촬영이 필요할 수 있습니다.")
                .setNegativeButton("사진 더 확인", null)
                .setPositiveButton("전송하고 생성", (dialog, which) ->
                        reconstructionClient.submit(project, plaimallUploader.reconstructionSession(),
                                plaimallUploader.reconstructionToken(), listener))
                .show();
    }

    private void showMesh(ProjectStore.Project project) {
        // Shows the current model, or an earlier one together with a notice.
        ModelDisplay.Kind modelKind = ReconstructionClient.savedModelKind(
                project, ReconstructionClient.cachedState(project));
        // Nothing is opened when no model file has been received for the project.
        if (modelKind == ModelDisplay.Kind.NONE) {
            toast("아직 받은 3D 모델이 없습니다.");
            return;
        }
        stopCamera();
        screen = Screen.MESH;
        currentProject = project;
        LinearLayout root = column(0);
        root.setBackgroundColor(BG);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));
        root.addView(toolbar(project.name + (modelKind == ModelDisplay.Kind.CURRENT
                ? " · 3D" : " · 이전 3D"), () -> showReview(project)));
        // An older model is shown with a notice that it does not match the current photos.
        if (modelKind != ModelDisplay.Kind.CURRENT) {
            TextView previous = text(ModelDisplay.notice(modelKind), 13, -13451, false);
            previous.setPadding(dp(8), dp(8), dp(8), dp(8));
            root.addView(previous);
        }
        // Estimated models carry an extra warning that they come from the symmetry estimate, not
        // from measured photos.
        if (ReconstructionClient.savedModelEstimated(project)) {
            TextView estimate = text("회전체 외형 추정 · 실측 모델 아님\n"
                    + "대칭을 가정한 결과로, 뒷면 무늬·치수·작은 형상은 실물과 다를 수 있습니다.",
                    13, -13451, false);
            estimate.setPadding(dp(8), dp(8), dp(8), dp(8));
            root.addView(estimate);
        }
        // The viewer is kept in a field so onPause, onResume, onDestroy and stopCamera can manage
        // it.
        meshViewer = new MeshViewer(this, ReconstructionClient.model(project));
        root.addView(meshViewer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button share = secondaryButton(modelKind == ModelDisplay.Kind.CURRENT
                ? "GLB 파일 공유·저장" : "이전 GLB 공유·저장");
        // Shares the GLB file through the same FileProvider authority with the glTF binary MIME
        // type; any exception, including a missing file, ends in a toast.
        share.setOnClickListener(v -> {
            try {
                Uri uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".files", ReconstructionClient.model(project));
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("model/gltf-binary")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "3D 모델 공유·저장"));
            } catch (Exception e) { toast("3D 파일을 공유하지 못했습니다."); }
        });
        root.addView(share);
        setContentView(root);
    }

    /**
     * Releases everything tied to the camera, viewer and reconstruction screens and sets the
     * fields to null, so lifecycle callbacks and late results skip them. Every screen change goes
     * through here, which is why the components never outlive their screen.
     */
    private void stopCamera() {
        if (reconstructionPanel != null) { reconstructionPanel.close(); reconstructionPanel = null; }
        if (meshViewer != null) { meshViewer.release(); meshViewer = null; }
        if (spinView != null) {
            spinView.setStateListener(null);
            spinView.release();
            spinView = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (productDetector != null) productDetector.release();
        if (phoneLevelMonitor != null) phoneLevelMonitor.stop();
        if (cameraController != null) cameraController.stop();
        productDetector = null;
        phoneLevelMonitor = null;
        cameraController = null;
        cameraPreview = null;
        guideOverlay = null;
        detectionStatus = null;
        captureButton = null;
        autoCaptureButton = null;
        // Reset so the next camera session starts with the shutter free.
        captureInProgress = false;
    }

    /**
     * Index of the first slot whose original photo file is missing, or -1 when every slot has one;
     * for files in slots 0, 1 and 3 of four slots it returns 2.
     */
    private int firstMissing(ProjectStore.Project project) {
        for (int i = 0; i < project.shotIds.size(); i++)
            if (!project.shotFile(i).exists()) return i;
        return -1;
    }

    /**
     * Extra reconstruction slots (ids starting "scan_extra_") get a fixed instruction. Others use
     * the matching shot of the stored template, and an index beyond the template's shots, such as
     * an appended slot, falls back to a generic instruction.
     */
    private String instructionFor(int index) {
        if (index >= 0 && index < currentProject.shotIds.size()
                && currentProject.shotIds.get(index).startsWith("scan_extra_"))
            return "연결되지 않은 사진과 이웃 사진 사이 각도에서 촬영하세요. 같은 표면이 충분히 겹치게 하고, 손은 빼고 제품 전체를 담으세요. 촬영 후 새 3D 생성 요청을 해주세요.";
        CaptureTemplates.Template template = CaptureTemplates.forStoredProject(
                currentProject.templateId, currentProject.category, currentProject.shape);
        if (index >= 0 && index < template.shots.size()) return template.shots.get(index).instruction;
        return "제품의 중심과 크기를 가이드에 맞추세요.";
    }

    /**
     * Preset modes are looked up by label; the custom mode parses the count and uses 6 when
     * parsing fails. Range checking happens only in the start button, so the preview may request
     * counts such as 40.
     */
    private CaptureTemplates.Template selectedCaptureTemplate(Spinner quality,
                                                              EditText customCount) {
        String selected = String.valueOf(quality.getSelectedItem());
        if (!"직접 설정".equals(selected)) return CaptureTemplates.forQuality(selected);
        int count = 6;
        try { count = Integer.parseInt(customCount.getText().toString().trim()); }
        catch (Exception ignored) { }
        return CaptureTemplates.forCount(count);
    }

    /**
     * Clears the immersive flags set by showViewer so the status and navigation bars return.
     */
    private void exitImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Reads versionName from the package manager; any failure yields "-".
     */
    private String currentAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "-";
        }
    }

    /**
     * A grant opens the camera for the slot chosen before the request. A denial offers to go home
     * or to open this app's system settings page, from where the user can grant the permission and
     * try again.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showCamera();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("카메라 권한이 필요합니다")
                    .setMessage("상품의 각 면을 촬영하려면 카메라 권한을 허용해주세요.")
                    .setNegativeButton("취소", (dialog, which) -> showHome())
                    .setPositiveButton("설정 열기", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    })
                    .show();
        }
    }

    /**
     * Top bar with a back button that runs the given action and a right-aligned title that fills
     * the remaining width.
     */
    private LinearLayout toolbar(String title, Runnable backAction) {
        LinearLayout bar = row(Gravity.CENTER_VERTICAL);
        Button back = smallButton("‹ 뒤로");
        back.setOnClickListener(view -> backAction.run());
        bar.addView(back);
        TextView label = text(title, 16, TEXT, true);
        label.setGravity(Gravity.END);
        bar.addView(label, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return bar;
    }

    /**
     * Spinner whose adapter restyles both the closed view and the dropdown rows so the system item
     * layout matches the dark palette; both are fixed at full width and 52dp tall.
     */
    private Spinner spinner(List<String> values) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, values) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(TEXT);
                view.setTextSize(14);
                view.setPadding(dp(14), 0, dp(14), 0);
                return view;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                // Dropdown rows use the dark theme colors.
                view.setTextColor(TEXT);
                view.setTextSize(16);
                view.setBackgroundColor(SURFACE_LIGHT);
                view.setPadding(dp(16), dp(14), dp(16), dp(14));
                view.setMinHeight(dp(52));
                return view;
            }
        };
        spinner.setAdapter(adapter);
        spinner.setPopupBackgroundDrawable(rounded(SURFACE_LIGHT, dp(10), 0, 0));
        spinner.setBackground(rounded(SURFACE, dp(12), 1, 0x334de4aa));
        spinner.setPadding(dp(3), 0, dp(3), 0);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        return spinner;
    }

    /**
     * Single-line text field styled for the dark form, 52dp tall and full width.
     */
    private EditText input(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setHintTextColor(MUTED);
        input.setTextColor(TEXT);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackground(rounded(SURFACE, dp(12), 1, 0x334de4aa));
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        return input;
    }

    private TextView label(String value) {
        return text(value, 12, 0xffc8dcd4, true);
    }

    /**
     * Full-width 54dp green button with dark text, used for each screen's main action.
     */
    private Button primaryButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(BG);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(false);
        button.setBackground(rounded(GREEN, dp(14), 0, 0));
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        return button;
    }

    /**
     * Full-width 50dp outlined button for secondary actions such as sharing and cancelling.
     */
    private Button secondaryButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(TEXT);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(false);
        button.setBackground(rounded(SURFACE_LIGHT, dp(14), 1, 0x4454e6ac));
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        return button;
    }

    /**
     * Compact button: the minimum sizes are set to zero on both the TextView and View setters so
     * the size follows the short label and padding.
     */
    private Button smallButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(TEXT);
        button.setTextSize(11);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setBackground(rounded(SURFACE_LIGHT, dp(10), 1, 0x3354e6ac));
        return button;
    }

    /**
     * Vertical panel with the surface color, a 1dp faint green outline and the given corner radius
     * in pixels.
     */
    private LinearLayout card(int radius) {
        LinearLayout card = column(0);
        card.setBackground(rounded(SURFACE, radius, 1, 0x2254e6ac));
        return card;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
        return text;
    }

    private TextView mark() {
        TextView mark = text("P3", 14, BG, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(rounded(GREEN, dp(12), 0, 0));
        mark.setLayoutParams(new LinearLayout.LayoutParams(dp(42), dp(42)));
        return mark;
    }

    private LinearLayout column(int dividerHeight) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (dividerHeight > 0) layout.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        return layout;
    }

    private LinearLayout row(int gravity) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(gravity);
        return layout;
    }

    /**
     * Radius is already in pixels, while the stroke width is given in dp and converted here;
     * rounded(SURFACE, dp(12), 1, c) draws a 1dp outline, and a width of 0 draws none.
     */
    private GradientDrawable rounded(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(dp(strokeWidth), strokeColor);
        return drawable;
    }

    /**
     * Full-width params with a top margin given in dp; only the number is used.
     */
    private LinearLayout.LayoutParams marginTop(View ignored, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Wrap-content params with a left margin given in dp, used to space buttons in a row.
     */
    private LinearLayout.LayoutParams leftMargin(View ignored, int left) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(left);
        return params;
    }

    /**
     * Decodes a downsampled bitmap: the sample size is the longer side divided by 800, at least 1,
     * so a 4000px photo decodes at 1/5 and a 600px one at full size. An IOException leaves the
     * view as it was.
     */
    private void loadImage(ImageView imageView, File file) {
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(file);
            imageView.setImageBitmap(ImageDecoder.decodeBitmap(source,
                    (decoder, info, src) -> {
                        int max = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                        decoder.setTargetSampleSize(Math.max(1, max / 800));
                    }));
        } catch (IOException ignored) { }
    }

    /**
     * Every message in this class uses a long toast.
     */
    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels by rounding density × value; at density 2.75, 22dp gives 60.5, which
     * rounds to 61.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}

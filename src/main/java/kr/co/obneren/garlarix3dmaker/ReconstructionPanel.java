/*
 * Shows one project's server 3D reconstruction job as an Android card with status, progress,
 * timing, hints and action buttons. The constructor builds the views, loads the cached job state,
 * renders and starts `ticker`. `ticker` runs every second on the main looper: it reloads the
 * cached state, re-renders and, when polling is due, asks the client to refresh. Every client call
 * gets the shared `listener`, which records the error, sets the next poll time and re-renders.
 * `pause` and `resume` stop and restart the ticker, and `close` stops ticking and rendering for
 * good.
 */
package kr.co.obneren.garlarix3dmaker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** User-visible job state: status, timing, confirmed server delivery, explicit recovery and model viewing. */
final class ReconstructionPanel extends LinearLayout {
  /**
   * Callbacks supplied by the host. `request` is handed this panel's `listener`, so its result
   * comes back through `complete` like every other client call.
   */
  interface Actions {
    void request(ReconstructionClient.Listener listener);
    void addPhoto();
    void connect();
    void viewModel();
  }

  private static final int GREEN = 0xFF54E6AC, TEXT = 0xFFF0FAF6, MUTED = 0xFF92AAA1, ERROR = 0xFFFF8C86;
  private final ReconstructionClient client;
  private final ProjectStore.Project project;
  private final Actions actions;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ProgressBar spinner, progress;
  private final TextView title, detail, timing, hint;
  private final Button generate, connect, add, retry, cancel, view;
  /**
   * Last cached job JSON, or null when nothing is cached. Every decision in `render` reads it.
   */
  private JSONObject state;
  /**
   * An empty string means no error. A non-empty value hides the spinner, turns the title red and
   * replaces the detail text.
   */
  private String connectionError = "";
  /**
   * Epoch milliseconds before which the ticker will not poll. A value of 0 lets the next tick poll
   * at once.
   */
  private long nextPoll;
  /**
   * Consecutive failed completions. A success resets it to zero.
   */
  private int failures;
  /**
   * `paused` stops only the ticker. `closed` also makes `render` and the listener do nothing.
   */
  private boolean paused, closed;

  private final Runnable ticker = new Runnable() { public void run() {
    if (closed || paused) return;
    state = ReconstructionClient.cachedState(project); render();
    String s = phase();
    // Polls only if the client is idle, a job exists and `nextPoll` has passed. The job must also
    // be unknown, still working, or COMPLETE without a current or legacy saved model and without
    // `sourceChanged`. For example, COMPLETE with a PREVIOUS model keeps polling, so the new GLB
    // download can still be detected.
    if (!client.isBusy() && ReconstructionClient.hasJob(project) && System.currentTimeMillis() >= nextPoll
        && (state == null || ReconstructionStatus.working(s)
            || ("COMPLETE".equals(s)
                && ReconstructionClient.savedModelKind(project, state) != ModelDisplay.Kind.CURRENT
                && ReconstructionClient.savedModelKind(project, state) != ModelDisplay.Kind.LEGACY
                && !state.optBoolean("sourceChanged")))) refresh();
    // The ticker reschedules itself on every pass, including when it refreshes. Only `pause`
    // removes it.
    handler.postDelayed(this, 1000);
  }};

  private final ReconstructionClient.Listener listener = new ReconstructionClient.Listener() {
    // Any progress report clears an earlier error, so the spinner and normal detail text return.
    public void progress(String status) { if (!closed) { connectionError = ""; render(); } }
    public void complete(JSONObject result, String error) {
      if (closed) return;
      state = ReconstructionClient.cachedState(project); connectionError = error;
      failures = error.isEmpty() ? 0 : failures + 1;
      // Back off polling after consecutive failures: 5s, then 10s, then 30s.
      nextPoll = System.currentTimeMillis() + (failures == 0 ? 5_000 : failures < 3 ? 10_000 : 30_000);
      render();
      // The dialog appears only when the request was never accepted (there is still no job) and
      // the panel is in the foreground.
      if (!error.isEmpty() && !paused && !ReconstructionClient.hasJob(project))
        new AlertDialog.Builder(getContext()).setTitle("서버 접수가 완료되지 않았습니다")
            .setMessage(error + "\n\n사진은 휴대폰에 그대로 보관되어 있습니다.").setPositiveButton("확인", null).show();
    }
  };

  ReconstructionPanel(Context c, ProjectStore.Project p, ReconstructionClient client, Actions actions) {
    super(c); this.project = p; this.client = client; this.actions = actions;
    setOrientation(VERTICAL); setPadding(dp(16), dp(16), dp(16), dp(16));
    GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFF10231D); bg.setCornerRadius(dp(16)); setBackground(bg);
    // The shot count is read once here and is not updated by `render`.
    addView(text("3D 모델 · 원본 " + p.existingShotCount() + "장", 19, TEXT, true));

    LinearLayout status = new LinearLayout(c); status.setGravity(Gravity.CENTER_VERTICAL);
    spinner = new ProgressBar(c); spinner.setIndeterminateTintList(ColorStateList.valueOf(GREEN));
    status.addView(spinner, new LayoutParams(dp(26), dp(26)));
    title = text("", 16, GREEN, true);
    // Zero width with weight 1 lets the title take the rest of the row after the 26dp spinner.
    LayoutParams tp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); tp.leftMargin = dp(10); status.addView(title, tp);
    addView(status, space(14));

    detail = text("", 14, TEXT, false); addView(detail, space(10));
    progress = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
    progress.setProgressTintList(ColorStateList.valueOf(GREEN)); addView(progress, space(10));
    timing = text("", 13, GREEN, false); addView(timing, space(8));
    hint = text("", 12, MUTED, false); addView(hint, space(8));

    generate = button("3D 생성 방식 선택", true); addView(generate, space(14));
    // Once a job exists, this button becomes a manual status check instead of a new request.
    generate.setOnClickListener(x -> { if (ReconstructionClient.hasJob(p)) refresh(); else actions.request(listener); });
    connect = button("PLAIMALL 앱 연결 다시 하기", false); addView(connect, space(8));
    connect.setOnClickListener(x -> actions.connect());
    add = button("부족한 방향만 한 장 추가 촬영", false); addView(add, space(8));
    add.setOnClickListener(x -> actions.addPhoto());
    retry = button("현재 사진으로 새로 생성", false); addView(retry, space(8));
    retry.setOnClickListener(x -> {
      // `reset` must succeed before a new request is made. Clearing `state` and setting `nextPoll`
      // to 0 makes the next tick poll immediately. If `reset` throws, no request is sent and the
      // exception message is shown instead.
      try { client.reset(p); state = null; connectionError = ""; nextPoll = 0; render(); actions.request(listener); }
      catch (Exception e) { connectionError = e.getMessage() == null ? e.toString() : e.getMessage(); render(); }
    });
    cancel = button("서버 생성 취소", false); addView(cancel, space(8));
    cancel.setOnClickListener(x -> client.cancel(p, listener));
    view = button("3D 오브젝트 회전해서 보기", true); addView(view, space(10));
    view.setOnClickListener(x -> actions.viewModel());
    // The first render happens before ticking starts, so the card is filled in right away.
    state = ReconstructionClient.cachedState(p); render(); resume();
  }

  /**
   * With no state this returns "", which `title` maps to its default label.
   */
  private String phase() { return state == null ? "" : state.optString("state"); }
  /**
   * Moving `nextPoll` 5 seconds ahead stops the ticker from sending a second refresh while this
   * one is pending. `complete` later replaces the deadline.
   */
  private void refresh() { nextPoll = System.currentTimeMillis() + 5_000; client.refresh(project, listener); }

  private void render() {
    if (closed) return;
    String s = phase();
    // `busy` is checked for this project. `active` comes only from the cached server state.
    boolean busy = client.isBusy(project), active = ReconstructionStatus.working(s);
    ModelDisplay.Kind kind = ReconstructionClient.savedModelKind(project, state);
    // Nothing counts as failed while a request is in progress.
    boolean legacy = !busy && kind == ModelDisplay.Kind.LEGACY,
        failed = !busy && ("FAILED".equals(s) || "CANCELLED".equals(s) || !connectionError.isEmpty());
    // Later assignments win: the legacy title overrides this one, and the round-estimate title
    // overrides both for a completed job.
    title.setText(busy && !active ? "요청 처리 중" : ReconstructionStatus.title(s));
    if (legacy) title.setText("이전 생성 결과 보관 중");
    if (!busy && "COMPLETE".equals(s) && state != null && "round-estimate".equals(state.optString("mode")))
      title.setText("회전체 외형 추정 완료");
    title.setTextColor(failed ? ERROR : GREEN);
    spinner.setVisibility(busy || active ? (connectionError.isEmpty() ? VISIBLE : GONE) : GONE);
    // Clamped to 0–100. For example, a reported 130 shows as 100 and -5 shows as 0.
    int pct = state == null ? 0 : Math.max(0, Math.min(100, state.optInt("progress")));
    progress.setVisibility(kind != ModelDisplay.Kind.LEGACY && ("RUNNING".equals(s) || "COMPLETE".equals(s)) ? VISIBLE : GONE);
    progress.setProgress(pct);

    // The text comes from the client's activity while busy, from photo checks when there is no
    // state, and otherwise from the server's stage. The overrides that follow apply in order, so a
    // connection error replaces everything.
    String stage = busy ? client.activityText() : state == null
        ? ReconstructionStatus.photoProblem(project.existingShotCount(), project.shotIds.size())
        : state.optString("stage");
    if (stage.isEmpty()) stage = "생성 요청을 누르면 원본 사진을 서버로 전송합니다.";
    if (legacy) stage = ModelDisplay.notice(kind);
    if (!connectionError.isEmpty())
      stage = (ReconstructionClient.hasJob(project) ? "서버 상태 확인에 실패했습니다.\n" : "서버 접수가 확인되지 않았습니다.\n") + connectionError;
    detail.setText(stage); detail.setTextColor(failed ? ERROR : TEXT);

    long now = System.currentTimeMillis(); String time = "";
    // `state` is non-null here because `phase` returns one of these states only from a real state.
    // Running and finished jobs use the server's elapsed time, queued or uploading jobs count from
    // the local request time, and a busy client counts from its activity start.
    if ("RUNNING".equals(s) || "COMPLETE".equals(s) || "FAILED".equals(s) || "CANCELLED".equals(s))
      time = "처리 경과 " + ReconstructionStatus.duration(ReconstructionStatus.elapsed(
          s, state.optLong("elapsedSeconds"), state.optLong("startedAt"), now));
    else if ("QUEUED".equals(s) || "UPLOADING".equals(s)) {
      // A value of 0 means no request time was recorded, so no timing is shown. For example, 95
      // seconds shows as "1분 35초".
      long since = ReconstructionClient.requestedAt(project); if (since > 0) time = "요청 후 " + ReconstructionStatus.duration((now - since) / 1000);
    } else if (busy) time = "경과 " + ReconstructionStatus.duration((now - client.activityStartedAt()) / 1000);
    if ("RUNNING".equals(s)) time += " · 단계 진행 " + pct + "%";
    timing.setText(time); timing.setVisibility(time.isEmpty() ? GONE : VISIBLE);

    // The first matching case wins, in this order: working, busy, legacy, complete (source
    // changed, current model, download pending), request not yet accepted, then the general
    // notice.
    String message = active
        ? "5초마다 자동 확인합니다. 서버 접수 후에는 앱을 닫아도 생성이 계속됩니다."
        : busy ? "현재 요청이 끝날 때까지 이 화면을 유지해 주세요."
        : legacy ? "사진을 보완한 뒤 '현재 사진으로 새로 생성'을 눌러주세요. 앱 업데이트만으로 모델이 새로 만들어지지는 않습니다."
        : "COMPLETE".equals(s)
            ? (state.optBoolean("sourceChanged")
                ? "현재 사진과 다른 원본으로 생성된 결과입니다. '현재 사진으로 새로 생성'을 눌러주세요."
                : kind == ModelDisplay.Kind.CURRENT ? "새 GLB 파일을 받았습니다. 아래에서 하나의 3D 오브젝트로 회전할 수 있습니다."
                : "서버의 3D 생성은 완료됐습니다. 새 GLB 파일 다운로드를 확인하고 있습니다.")
            : ReconstructionClient.hasRequest(project) && !ReconstructionClient.hasJob(project)
                ? "아직 서버 접수가 확인되지 않았습니다. 연결을 확인하고 다시 요청해 주세요."
                : "CPU 처리 시간은 사진과 제품에 따라 달라집니다. 접수 여부와 현재 단계를 여기 표시합니다.";
    if ("RUNNING".equals(s)) message += "\n진행률은 처리 단계 기준이며 남은 시간을 뜻하지 않습니다.";
    if (state != null && state.optLong("checkedAt") > 0 && active)
      message += "\n마지막 서버 확인: " + ReconstructionStatus.duration((now - state.optLong("checkedAt")) / 1000) + " 전";
    JSONArray warnings = state == null ? null : state.optJSONArray("warnings");
    // Each server warning is added as its own line below the hint.
    if (warnings != null) for (int i = 0; i < warnings.length(); i++) message += "\n" + warnings.optString(i);
    if (kind == ModelDisplay.Kind.PREVIOUS) message += "\n" + ModelDisplay.notice(kind);
    hint.setText(message);

    // This uses the client's busy check without a project argument, unlike `busy` above.
    generate.setEnabled(!client.isBusy());
    generate.setText(busy ? "처리 중…" : ReconstructionClient.hasJob(project) ? "지금 서버 상태 확인" : "3D 생성 방식 선택");
    // Reconnecting is offered only when a request failed and no server job was created.
    connect.setVisibility(!connectionError.isEmpty() && !ReconstructionClient.hasJob(project) ? VISIBLE : GONE);
    // Extra shots are offered only for a finished shoot with fewer than 48 photos.
    add.setVisibility(project.isComplete() && project.shotIds.size() < 48 ? VISIBLE : GONE);
    add.setEnabled(!client.isBusy() && !active);
    retry.setVisibility(ReconstructionClient.hasJob(project) ? VISIBLE : GONE);
    // A new generation can start only from COMPLETE, FAILED or CANCELLED.
    retry.setEnabled(!client.isBusy() && ReconstructionStatus.canStartNewRequest(s));
    // Cancel is shown only while an existing job is still working.
    cancel.setVisibility(ReconstructionClient.hasJob(project) && active ? VISIBLE : GONE);
    cancel.setEnabled(!client.isBusy());
    view.setText(kind == ModelDisplay.Kind.CURRENT && ReconstructionClient.savedModelEstimated(project)
        ? "이번 결과 · 추정 3D 보기" : ModelDisplay.button(kind));
    // With no saved model at all, the view button is hidden.
    view.setVisibility(kind == ModelDisplay.Kind.NONE ? GONE : VISIBLE);
  }

  /**
   * Removing the callback before posting keeps a single ticker chain. Setting `nextPoll` to 0 lets
   * the first tick poll at once.
   */
  void resume() { if (closed) return; paused = false; nextPoll = 0; handler.removeCallbacks(ticker); handler.post(ticker); }
  void pause() { paused = true; handler.removeCallbacks(ticker); }
  /**
   * This is permanent, because `resume` returns early once `closed` is set.
   */
  void close() { closed = true; pause(); }

  /**
   * For example, at density 2.75, `dp(16)` rounds 44.0 to 44 pixels.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private LayoutParams space(int v) { LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); lp.topMargin = dp(v); return lp; }
  private TextView text(String s, int sp, int color, boolean bold) {
    TextView t = new TextView(getContext()); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
    t.setLineSpacing(dp(3), 1); if (bold) t.setTypeface(null, Typeface.BOLD); return t;
  }
  private Button button(String s, boolean primary) {
    Button b = new Button(getContext()); b.setText(s); b.setAllCaps(false);
    b.setTextColor(ColorStateList.valueOf(primary ? 0xFF06100E : TEXT));
    b.setBackgroundTintList(ColorStateList.valueOf(primary ? GREEN : 0xFF173028)); return b;
  }
}

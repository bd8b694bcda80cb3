/*
 * Runs the crane planning editor: a splash screen, then one shared scene that every control,
 * dialog and diagram callback reads and changes. onCreate shows the splash, restores a stored
 * member session and enters the editor. loadInitial then loads the catalog and the newest
 * permitted autosave on the single worker thread, and buildEditor creates the widget tree around
 * that scene. Each edit changes the scene, calls populate or refresh to recompute the allowed
 * poses and readouts, and then calls saveLocal. Access comes from the Play subscription and the
 * member login; reconcileAccess either closes the gate or moves the user back to the free model.
 * Background results come back through runOnUiThread, and accessGeneration discards results that
 * arrive after a login or logout.
 */
package com.elsalor.crane;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Also receives the diagram's callbacks: changed after drags or edits, and edit when an object on
 * the drawing is chosen for its dialog.
 */
public final class MainActivity extends Activity implements DiagramView.Listener {
    /**
     * The only model id that works without paid access. canUseModel, freeModel and the autosave
     * file name all test against it, and reconcileAccess falls back to it when access is lost.
     */
    static final String FREE_MODEL = "kato-mr130ri";
    /**
     * Every visible string in this class goes through here together with the scene, so callers
     * pass the source literal rather than prepared text.
     */
    String t(String value) { return SceneText.text(scene, value); }
    String[] tr(String[] values) { return Arrays.stream(values).map(this::t).toArray(String[]::new); }
    /**
     * Only text direction follows the language; rows and columns keep a left-to-right layout
     * direction, so widget order stays the same in right-to-left languages.
     */
    void direction(TextView view) { view.setTextDirection(AppLanguage.isRtl() ? View.TEXT_DIRECTION_FIRST_STRONG_RTL : View.TEXT_DIRECTION_FIRST_STRONG_LTR); }
    /**
     * One thread, so catalog loads, member checks, autosave restore and file copies run strictly
     * in submission order and never overlap; onDestroy shuts it down.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries the delayed launch step and the repeating access tick; onDestroy removes every
     * pending callback on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single scene every widget is bound to. Only loadInitial changes it on the worker, and
     * that happens before buildEditor; after that, changes come from UI-thread callbacks.
     */
    final CraneCore.Scene scene = new CraneCore.Scene();
    /**
     * Stays null until loadInitial creates it on the worker; model choice, manual models and
     * project import use it, and all of them are reached only from the built editor.
     */
    CatalogStore store;
    /**
     * An empty cookie means no stored member session, and several methods branch on exactly that.
     */
    AccessClient access;
    /**
     * Replaced by connectPlay, which closes the previous instance first so only one billing
     * connection stays open.
     */
    PlaySubscription subscription;
    /**
     * Exists only when the device reports OpenGL ES 2.0 or later; when it is null, the diagram
     * draws every mode itself.
     */
    SceneSurface surface;
    /**
     * populating is true while populate fills widgets from code, and listeners ignore changes during
     * that time.
     */
    boolean populating = false, entered = false, preview = false, loadingFree = false, loggingOut = false;
    /**
     * Filled by each recalculating refresh from scene.available(); showReadout reports its size
     * and its first and last angles.
     */
    List<CraneCore.Pose> allowed = new ArrayList<>();

    /**
     * root first holds the splash layout, and buildEditor later points it at the workbench, so a
     * failed initial load writes its error message into whichever layout is current.
     */
    LinearLayout root, setup, footerPane, equipment, controlsPane, drawingPane, plansLayout;
    LinearLayout workbench;
    ScrollView scroll;
    Spinner boomPicker, auxPicker, capacityModePicker;
    Button modelButton, editButton, manualBoomButton, manualAuxButton, sideTab, planTab, threeTab, addButton, moreButton;
    LoadMetricGauge loadGauge;
    TextView metric, placementReadout, capacityReadout, result, gateStatus;
    CheckBox labelsCheck, magnetCheck, exceedCheck;
    FrameLayout diagramHost;
    PlacementControls spatialControls;
    DiagramView diagram;
    /**
     * Key of the last layout built for the on-screen arrow pad; an empty string forces the next
     * renderSpatialControls call to rebuild it.
     */
    String controlSignature = "";
    /**
     * The temporary file that onActivityResult copies into the document the user picks when
     * request 202 returns.
     */
    File pendingSave;
    /**
     * Combines the Play grant and the member grant; paidAccess, hasFeature and the account dialog
     * all query it with the current wall-clock time.
     */
    final AccessState rights = new AccessState();
    /**
     * Volatile because refreshMember clears it in a finally block on the worker, while the UI
     * thread reads it to skip overlapping checks.
     */
    volatile boolean checkingMember = false;
    /**
     * Measured in elapsedRealtime milliseconds. Because that clock counts from boot, starting at 0
     * normally makes the first tick after entry run a full refresh.
     */
    long lastAccessCheck = 0;
    /**
     * Raised by login and logout. Each background check captures the value, and its result is
     * dropped if the value has changed: a login started at 3 whose reply arrives after a logout
     * raised it to 4 does nothing.
     */
    int accessGeneration = 0;
    /**
     * The orientation arrangeHeader applied last, so layout passes that keep the same orientation
     * do not replace layout params again.
     */
    boolean wideHeader = false;
    // Runs every minute; a full access refresh happens at most every five minutes.
    final Runnable accessTick = new Runnable() { public void run() { if (entered && !preview) { if (SystemClock.elapsedRealtime() - lastAccessCheck >= 300_000) refreshAccess(); reconcileAccess(false); } handler.postDelayed(this, 60_000); } };
    /**
     * Holds whether the arrow pad is enabled and its size percent; scale() feeds controlDp and the
     * arrow text size.
     */
    final ControlSettings controlsSettings = new ControlSettings();
    /**
     * The gate dialog. It stays null until showGate first runs, and its isShowing state decides
     * whether gate messages and plan lists are shown.
     */
    AlertDialog subscriptionDialog;
    boolean inputsValid = true;

    /**
     * Falls back to a fixed message when the exception has none, because Toast would otherwise
     * receive null.
     */
    void error(Exception e) { toast(e.getMessage() == null ? "작업을 완료하지 못했습니다." : e.getMessage()); }
    /**
     * Posts to the UI thread, so worker code can call it directly; translation happens when the
     * toast is shown.
     */
    void toast(String s) { runOnUiThread(() -> Toast.makeText(this, t(s), Toast.LENGTH_LONG).show()); }

    /**
     * Wraps content in a scroll view padded by the system window insets; the listener returns the
     * insets unconsumed, so children still receive them.
     */
    void installRoot(LinearLayout content) {
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        scroll.setBackgroundColor(Color.rgb(243, 248, 248));
        content.setPadding(dp(16), dp(14), dp(16), dp(24));
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(scroll);
    }

    /**
     * Rounds density-scaled pixels; at density 2.625, dp(16) is 42.0 and dp(38) is 99.75, which
     * rounds to 100.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Arrow-pad sizes are three quarters of normal and then scaled by the user's setting; with
     * scale() at 1.2 and density 2, controlDp(34) is dp(30.6), which rounds to 61 pixels.
     */
    int controlDp(float value) { return dp(value * 0.75f * controlsSettings.scale()); }

    TextView label(String text, int size) { TextView v = new TextView(this); v.setText(t(text)); v.setTextColor(DiagramView.INK); v.setTextSize(size); direction(v); v.setPadding(0, dp(4), 0, dp(4)); return v; }
    /**
     * Forcing left-to-right layout here keeps every row and column in source order in any
     * language; per-text direction is handled separately by direction().
     */
    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * A minimum width of zero lets weighted rows shrink buttons below the platform default, and
     * the 38dp minimum height keeps them tappable.
     */
    Button button(String text, Runnable run) { Button b = new Button(this); b.setText(t(text)); b.setAllCaps(false); direction(b); b.setTextSize(12); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(38)); b.setMinimumHeight(dp(38)); b.setPadding(dp(8), dp(3), dp(8), dp(3)); b.setTextColor(DiagramView.INK); b.setOnClickListener(v -> run.run()); return b; }
    /**
     * A width of zero with weight 1 makes every child added this way take an equal share of the
     * row.
     */
    void add(LinearLayout row, View view) { row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }

    EditText field(String hint, String value, boolean number) { return configureField(new EditText(this), hint, value, number); }
    /**
     * The field keeps its value in metres and shows it in the scene's current unit; its
     * originalText becomes the initial text.
     */
    EditText lengthField(String hint, double meters) { LengthUnits.Input field = new LengthUnits.Input(this, scene.yards, meters); return configureField(field, hint, field.originalText, true); }
    /**
     * Numeric fields stay left to right and get a signed decimal keyboard, so negative offsets and
     * fractions can be typed.
     */
    EditText configureField(EditText field, String hint, String value, boolean number) { field.setTextSize(14); field.setSingleLine(true); field.setHint(t(hint)); field.setContentDescription(t(hint)); field.setText(value); direction(field); if (number) field.setTextDirection(View.TEXT_DIRECTION_LTR); if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); return field; }
    String unit() { return LengthUnits.symbol(scene); }
    String length(double meters) { return LengthUnits.length(scene, meters); }
    String lengthNumber(double meters) { return LengthUnits.number(scene, meters); }
    /**
     * Casts to LengthUnits.Input, so only fields created by lengthField may be passed here.
     */
    double inputLength(EditText field, boolean blankAllowed) { return ((LengthUnits.Input) field).metres(blankAllowed); }
    void setLength(EditText field, double meters) { ((LengthUnits.Input) field).setMetres(meters); }

    void fieldGroup(LinearLayout row, String title, EditText edit) { LinearLayout group = column(); group.addView(label(title, 11)); group.addView(edit); add(row, group); }

    interface IndexAction { void run(int position); }
    /**
     * Fires once per character change, so the action runs on every keystroke, not when editing
     * ends.
     */
    void watch(EditText field, Runnable action) { field.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c){} public void onTextChanged(CharSequence s, int a, int b, int c){ if (!populating) action.run(); } public void afterTextChanged(Editable e){} }); }

    /**
     * Order matters: the theme before super, the language before any text is created, and the
     * cookie restored before restoreMemberAtLaunch reads it 250 ms later. The access tick starts
     * one minute after launch.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        AppLanguage.init(this);
        controlsSettings.load(this);
        access = new AccessClient(this);
        access.restoreCookie();
        showSplash();
        handler.postDelayed(this::restoreMemberAtLaunch, 250);
        handler.postDelayed(accessTick, 60_000);
    }

    void showSplash() {
        // Sizes the logo square before measuring. On a 1080×1920 screen at density 3,
        // min(1080−120, 1920−264) is 960, capped by dp(360)=1080, with a 300-pixel floor, so the
        // logo is 960 pixels square.
        root = new LinearLayout(this) { protected void onMeasure(int w,int h){ int max = Math.max(dp(100), Math.min(dp(360), Math.min(MeasureSpec.getSize(w) - dp(40), MeasureSpec.getSize(h) - dp(88)))); View logo = getChildAt(0); logo.getLayoutParams().width = max; logo.getLayoutParams().height = max; super.onMeasure(w,h); } };
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setBackgroundColor(Color.WHITE); root.setTag("brand-splash");
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.crane_note_lockup); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("CRANE NOTE · Design by example-designer in ROK Korea"); root.addView(logo, new LinearLayout.LayoutParams(dp(320),dp(320)));
        ProgressBar spinner = new ProgressBar(this); spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xFF0C4355)); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(28),dp(28)); sp.topMargin=dp(14); root.addView(spinner,sp); setContentView(root);
    }
    /**
     * The debug preview counts as paid only in debug builds; otherwise the simulation right must
     * be active at the current time.
     */
    boolean paidAccess() { return (preview && BuildConfig.DEBUG) || rights.has("simulation", System.currentTimeMillis()); }
    boolean canUseModel(String id) { return FREE_MODEL.equals(id) || paidAccess(); }
    boolean freeModel() { return scene.model != null && FREE_MODEL.equals(scene.model.id); }
    /**
     * The key must belong to AccessState.ALL; the free model unlocks every listed key, and
     * otherwise the key is checked on its own, so paid access does not by itself grant a feature.
     */
    boolean hasFeature(String key) { return AccessState.ALL.contains(key) && (freeModel() || (preview && BuildConfig.DEBUG) || rights.has(key, System.currentTimeMillis())); }
    /**
     * Both require methods show the gate on refusal, so callers only need to return early when
     * they get false.
     */
    boolean requireFeature(String key) { if (hasFeature(key)) return true; showGate(); return false; }
    boolean requireModel(String id) { if (canUseModel(id)) return true; showGate(); return false; }
    /**
     * Drops the text when the gate is closed, so late billing or member messages do not reopen
     * anything.
     */
    void gateMessage(String message) { runOnUiThread(() -> { if (subscriptionDialog != null && subscriptionDialog.isShowing() && gateStatus != null) gateStatus.setText(t(message)); }); }

    /**
     * Held arrow keys are cancelled first, so a repeating move stops behind the dialog. The Play
     * connection and the member check start after the dialog is shown, and their callbacks fill
     * plansLayout and gateStatus.
     */
    void showGate() {
        RepeatButton.cancelWithin(spatialControls);
        if (subscriptionDialog != null && subscriptionDialog.isShowing()) return;
        LinearLayout box = column(); box.setPadding(dp(18), dp(8), dp(18), dp(12));
        ScrollView sheet = new ScrollView(this); sheet.addView(box);
        box.addView(label("13ton KATO MR-130Ri는 무료로 사용할 수 있습니다. 다른 모델과 직접 선택은 구독 후 이용할 수 있습니다.", 14));
        gateStatus = label("이용권을 확인하고 있습니다…", 12); box.addView(gateStatus);
        plansLayout = column(); box.addView(plansLayout);
        box.addView(button("구매 복원", () -> { if (subscription != null) subscription.restore(); }));
        box.addView(button("Google Play 구독 관리", this::manageSubscription));
        box.addView(label("구독은 자동 갱신되며 Google Play에서 취소할 수 있습니다. 가격과 이용 기간은 결제 화면에 표시됩니다.", 12));
        // The member login and logout button appears only when the app language code is ko.
        if (AppLanguage.code().equals("ko")) box.addView(button(memberSignedIn()?"장비대장 로그아웃":"장비대장 구독 로그인", () -> { if (memberSignedIn()) logoutMember(); else memberLogin(); }));
        subscriptionDialog = new AlertDialog.Builder(this).setTitle(t("월간·연간 구독")).setView(sheet).setNegativeButton(t("닫기"), null).create();
        subscriptionDialog.show();
        connectPlay();
        refreshMember();
    }

    /**
     * Opens the store's subscription page through a view intent, without going through the billing
     * client.
     */
    void manageSubscription() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=crane_pro&package=com.elsalor.cranesimulator")));
    }

    /**
     * Each call closes the old connection and opens a new one. The plans callback rebuilds the
     * buttons only while the gate is showing; granted and inactive update the Play part of rights
     * and then reconcile.
     */
    void connectPlay() {
        if (subscription != null) subscription.close();
        subscription = new PlaySubscription(this, worker, access, new PlaySubscription.Callback() {
            public void message(String value) { gateMessage(value); }
            // When a member right already covers the simulation, each plan button first asks for
            // confirmation, so a user does not pay twice by mistake.
            public void plans(List<PlaySubscription.Plan> values) { if (subscriptionDialog != null && subscriptionDialog.isShowing() && plansLayout != null) { plansLayout.removeAllViews(); for (PlaySubscription.Plan plan : values) plansLayout.addView(button(plan.text, () -> { if (rights.memberHas("simulation", System.currentTimeMillis())) new AlertDialog.Builder(MainActivity.this).setTitle(t("회원 이용권 확인")).setMessage(t("장비대장 이용권으로 시뮬레이터를 사용할 수 있습니다. 구독 기능이 추가로 필요한 경우에만 결제를 진행해 주세요.")).setPositiveButton(t("구독 진행"), (d,w)->subscription.buy(plan)).setNegativeButton(t("닫기"),null).show(); else subscription.buy(plan); })); if (values.isEmpty()) plansLayout.addView(label("월간·연간 상품 연결 준비 중", 13)); } }
            // Passes true so a grant that arrives before the editor was entered can enter it.
            public void granted(long end) { rights.grantPlay(end, System.currentTimeMillis()); reconcileAccess(true); }
            public void inactive() { rights.clearPlay(); reconcileAccess(false); }
        });
        subscription.connect();
    }

    /**
     * Member rights are cleared first, so only a fresh check can grant them. Without a cookie the
     * editor opens at once. Otherwise it opens after the check, whether the check worked or not; a
     * failure only produces a toast, and a stale generation or a finishing activity drops the
     * result.
     */
    void restoreMemberAtLaunch() {
        rights.clearMember();
        if (access.cookie.isEmpty()) { enterEditor(); connectPlay(); return; }
        checkingMember = true; int generation = accessGeneration;
        // session and problem are copied into new locals because the lambda posted to the UI
        // thread can only capture effectively final values.
        worker.execute(() -> { JSONObject session = null; String problem = null; try { session = access.checkMember(); } catch (Exception exception) { problem = exception.getMessage(); } JSONObject loaded = session; String detail = problem; runOnUiThread(() -> { checkingMember = false; if (generation != accessGeneration || isFinishing() || isDestroyed()) return; if (loaded != null) rights.grantMember(loaded, System.currentTimeMillis()); enterEditor(); connectPlay(); if (detail != null) toast(detail); }); });
    }
    /**
     * Skipped while logging out, while a check is already running, or without a cookie. An HTTP
     * failure below 500, such as a 401, clears member rights; server errors and other exceptions
     * keep them and only show the message.
     */
    void refreshMember() {
        if (loggingOut || checkingMember || access.cookie.isEmpty()) return;
        checkingMember = true; int generation = accessGeneration;
        worker.execute(() -> { try { JSONObject session = access.checkMember(); runOnUiThread(() -> { if (generation != accessGeneration) return; rights.grantMember(session, System.currentTimeMillis()); reconcileAccess(true); }); } catch (Exception exception) { runOnUiThread(() -> { if (generation != accessGeneration) return; if (exception instanceof AccessClient.HttpFailure && ((AccessClient.HttpFailure) exception).status < 500) { rights.clearMember(); reconcileAccess(false); } gateMessage(exception.getMessage()); }); } finally { checkingMember = false; } });
    }
    /**
     * Restarts the five-minute window before starting the checks, so the tick does not repeat them
     * while they are running.
     */
    void refreshAccess() { lastAccessCheck = SystemClock.elapsedRealtime(); if (subscription != null) subscription.restore(); refreshMember(); }
    /**
     * With paid access it closes the gate, may enter the editor and leaves 3D if view3d is not
     * granted. Without it, an entered non-free scene is saved and then replaced by the free model
     * on the worker.
     */
    void reconcileAccess(boolean expectedEntry) {
        if (isFinishing() || isDestroyed()) return;
        if (paidAccess()) {
            if (subscriptionDialog != null) subscriptionDialog.dismiss();
            if (expectedEntry && !entered) enterEditor();
            // paidAccess can be true while view3d is not, because hasFeature checks each key's own
            // right.
            if (diagram != null && diagram.three && !hasFeature("view3d")) setView(false);
            return;
        }
        // Nothing happens before entry, on the free model, or while a switch is already running;
        // loadingFree stops repeated ticks from queueing duplicate loads.
        if (!entered || scene.model == null || freeModel() || loadingFree) return;
        // Saving before the switch writes to last-project.json, because the model is still not
        // free, so the paid work can be restored later.
        saveLocal(); loadingFree = true;
        // If access comes back while the free model is loading, the switch is dropped and the paid
        // scene stays in place.
        worker.execute(() -> { try { CraneCore.Model free = store.load(FREE_MODEL); SharedModels.get(this).prepare(free.visualId); runOnUiThread(() -> { loadingFree=false; if (paidAccess() || isFinishing() || isDestroyed()) return; scene.select(free); if(diagram!=null){diagram.selected=null;diagram.boomSelected=false;diagram.resetFit();} populate(); renderObjects(); saveLocal(); }); } catch(Exception e){ runOnUiThread(() -> {loadingFree=false; error(e);});} });
    }
    /**
     * The entered flag makes this run at most once, whether it is called by the launch check, a
     * grant or the language chooser.
     */
    void enterEditor() { if (isFinishing() || isDestroyed() || entered) return; entered = true; loadInitial(); }

    /**
     * The positive button's listener is installed on show, so a failed validation or a failed
     * login leaves the dialog open.
     */
    void memberLogin() {
        if (loggingOut) { toast("로그아웃 중…"); return; }
        LinearLayout box = column(); box.setPadding(dp(18), dp(8), dp(18), dp(8)); EditText id = field("장비대장 아이디", "", false), pw = field("비밀번호", "", false); pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(id); box.addView(pw); TextView status = label("", 12); box.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(t("장비대장 구독 로그인")).setView(box).setPositiveButton(t("로그인"), null).setNegativeButton(t("취소"), null).create();
        // Raising the generation discards any older check still running. On failure, member rights
        // are cleared only if the client no longer holds a cookie; the button is enabled again for
        // a retry.
        dialog.setOnShowListener(unused -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { String username = id.getText().toString().trim(), password = pw.getText().toString(); if(username.isEmpty()||password.isEmpty()){status.setText(t("아이디와 비밀번호를 입력해 주세요.")); return; } dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); status.setText(t("이용권 확인 중…")); int generation = ++accessGeneration; worker.execute(() -> { try { JSONObject session = access.member(username,password); runOnUiThread(() -> { if (generation != accessGeneration) return; rights.grantMember(session, System.currentTimeMillis()); pw.setText(""); dialog.dismiss(); toast(rights.memberHas("simulation", System.currentTimeMillis()) ? "장비대장 회원 이용권을 확인했습니다." : "현재 요금제에 시뮬레이터 이용권이 포함되어 있지 않습니다."); reconcileAccess(true); }); } catch(Exception e){ runOnUiThread(() -> { if (generation != accessGeneration) return; if(access.cookie.isEmpty()){ rights.clearMember(); reconcileAccess(false); } status.setText(t(e.getMessage())); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); }); } }); }));
        dialog.show();
    }

    /**
     * Everything up to buildEditor runs on the worker; a failure replaces the splash contents with
     * an error label.
     */
    void loadInitial() {
        worker.execute(() -> { try {
            store = new CatalogStore(this); CraneCore.Model model = store.load(FREE_MODEL); scene.select(model);
            // The free model and paid models keep separate autosave files; with paid access the
            // newer of the two is restored. The free model is selected first,
            // so a missing, unreadable or unauthorized saved project leaves the free model in
            // place; restore errors are ignored on purpose.
            File paid = new File(getFilesDir(), "last-project.json"), free = new File(getFilesDir(), "free-project.json");
            // lastModified is 0 for a missing file. With paid access, a paid file at 5000 against
            // a free file at 4000 picks the paid one; if neither exists, 0 ≥ 0 picks the paid one,
            // and exists() is false.
            File last = paidAccess() && paid.lastModified() >= free.lastModified() ? paid : free;
            // The file is read through AccessClient.read with a 2,000,000 limit, and the restore
            // is applied only when the saved model is allowed under the current rights.
            if (last.exists()) try { JSONObject json = new JSONObject(new String(AccessClient.read(new FileInputStream(last), 2_000_000), java.nio.charset.StandardCharsets.UTF_8)); CraneCore.Model restored = store.loadProject(json); if (canUseModel(restored.id)) scene.restore(json, restored); } catch (Exception ignored) {}
            // The visuals for the chosen model are prepared on the worker, so building the editor
            // does not wait for them.
            scene.migratePayloadToObjects(); SharedModels.get(this).prepare(scene.model.visualId);
            // Asks for a language on first run; because that dialog is not cancellable, the user
            // must choose one before doing anything else.
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { buildEditor(); if (!AppLanguage.hasSelection(this)) chooseLanguage(true); } });
        } catch (Exception e) { runOnUiThread(() -> { root.removeAllViews(); root.addView(label("제원 자료를 불러오지 못했습니다.", 18)); error(e); }); } });
    }

    /**
     * Rebuilds the whole editor tree. It runs on first entry, on a language change and on project
     * import, so it first cancels repeats, clears the control signature and pauses any old GL
     * surface.
     */
    void buildEditor() {
        RepeatButton.cancelWithin(spatialControls);
        controlSignature = "";
        scene.migratePayloadToObjects();
        if (surface != null) { surface.onPause(); surface = null; }
        // The workbench rechecks landscape against portrait on every measure and moves the header
        // before measuring its children.
        workbench = new LinearLayout(this) { protected void onMeasure(int widthSpec,int heightSpec){ arrangeHeader(MeasureSpec.getSize(widthSpec) > MeasureSpec.getSize(heightSpec)); super.onMeasure(widthSpec,heightSpec); } };
        workbench.setOrientation(LinearLayout.VERTICAL);
        workbench.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root = workbench;
        workbench.setBackgroundColor(Color.WHITE);
        workbench.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });

        controlsPane = column();
        // Weights 1, 6 and 1 for controls, drawing and footer split the height 1/8, 6/8 and 1/8; a
        // height of 1600 pixels gives 200, 1200 and 200.
        workbench.addView(controlsPane, new LinearLayout.LayoutParams(-1, 0, 1));
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        controlsPane.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        equipment = column();
        equipment.setPadding(dp(5), 0, dp(5), 0);
        scroll.addView(equipment);

        modelButton = button("", this::chooseModel);
        modelButton.setContentDescription(t("크레인 모델 선택 및 검색"));
        modelButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        modelButton.setSingleLine(true);
        modelButton.setEllipsize(TextUtils.TruncateAt.END);
        TextView wordmark = label("CRANE NOTE · beta0.7.007", 10);
        wordmark.setPadding(dp(5), 0, 0, 0);
        wordmark.setTag("service-version");
        equipment.addView(wordmark, new LinearLayout.LayoutParams(-1, dp(18)));
        equipment.addView(modelButton, new LinearLayout.LayoutParams(-1, dp(38)));

        setup = row();
        boomPicker = new Spinner(this);
        boomPicker.setContentDescription(t("원붐 길이"));
        auxPicker = new Spinner(this);
        auxPicker.setContentDescription(t("보조 붐 설정"));
        add(setup, boomPicker);
        add(setup, auxPicker);
        manualBoomButton = button("", this::manualModelDialog);
        manualAuxButton = button("", this::manualModelDialog);
        manualBoomButton.setTextSize(11);
        manualAuxButton.setTextSize(11);
        add(setup, manualBoomButton);
        add(setup, manualAuxButton);
        equipment.addView(setup, new LinearLayout.LayoutParams(-1, dp(36)));

        drawingPane = column();
        workbench.addView(drawingPane, new LinearLayout.LayoutParams(-1, 0, 6));
        LinearLayout tabs = row(); tabs.setPadding(dp(3),0,dp(3),0);
        sideTab = button("측면도", () -> setView(false));
        planTab = button("평면도", () -> setView(DiagramView.PLAN));
        threeTab = button("3D 입체도", () -> setView(DiagramView.SPATIAL));
        addButton = button("＋ 추가", this::addObject);
        Button[] tabButtons = new Button[]{sideTab, planTab, threeTab, addButton};
        for (Button b:tabButtons) add(tabs,b);
        drawingPane.addView(tabs, new LinearLayout.LayoutParams(-1, dp(39)));
        diagramHost = new FrameLayout(this);
        diagramHost.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        drawingPane.addView(diagramHost,new LinearLayout.LayoutParams(-1,0,1));
        diagram = new DiagramView(this, scene, this);
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The GL surface is added only when OpenGL ES 2.0 or later is supported; it sits under the
        // diagram view in the same frame.
        if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x00020000) {
            surface = new SceneSurface(this);
            diagramHost.addView(surface,new FrameLayout.LayoutParams(-1,-1));
            diagram.surface = surface;
            // If GL setup fails, the diagram is unlinked from the surface and redrawn, so 3D falls
            // back to the diagram's own drawing.
            surface.failed = () -> { diagram.surface = null; surface.setVisibility(View.GONE); diagram.invalidate(); };
            // Hidden until setView switches to 3D.
            surface.setVisibility(View.GONE);
        }
        diagramHost.addView(diagram,new FrameLayout.LayoutParams(-1,-1));
        editButton = button("선택 항목 편집", () -> { if (diagram.selected != null) edit(diagram.selected); });
        // The edit button sits 42dp below the top right corner, clear of the check-box row that
        // addDrawingChecks puts in the same corner.
        FrameLayout.LayoutParams editParams=new FrameLayout.LayoutParams(-2,dp(36),Gravity.TOP|Gravity.END); editParams.setMargins(dp(6),dp(42),dp(6),0); diagramHost.addView(editButton,editParams); editButton.setVisibility(View.GONE);
        // This call must come before the metric panel is built, because it creates exceedCheck and
        // capacityModePicker, which are added to the left column below.
        addDrawingChecks();
        spatialControls = new PlacementControls(this);
        spatialControls.setPadding(controlDp(5), controlDp(5), controlDp(5), controlDp(5));
        spatialControls.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams controlsParams=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.RIGHT);
        controlsParams.setMargins(dp(5),0,dp(5),dp(5));
        diagramHost.addView(spatialControls,controlsParams);

        LinearLayout metricPanel = row();
        metricPanel.setGravity(Gravity.TOP);
        metricPanel.setPadding(dp(8),dp(5),dp(8),dp(5));
        metricPanel.setMinimumHeight(dp(62));
        metricPanel.setBackgroundColor(0xFFEAF3F5);
        LinearLayout left = column(), right = column();
        left.setPadding(0,0,dp(7),0); right.setPadding(dp(7),0,0,0);
        metricPanel.addView(left,new LinearLayout.LayoutParams(0,-2,1.1f));
        metricPanel.addView(right,new LinearLayout.LayoutParams(0,-2,1));
        metric = label("", 10);
        metric.setPadding(0,0,0,0);
        placementReadout = label("", 9);
        placementReadout.setPadding(0,dp(2),0,0);
        // The left column stacks the angle readout, the placement hint, the capacity-exceed check
        // and the direction-chart picker.
        left.addView(metric); left.addView(placementReadout); left.addView(exceedCheck,new LinearLayout.LayoutParams(-1,-2)); left.addView(capacityModePicker,new LinearLayout.LayoutParams(-1,-2));
        capacityReadout = label("", 10);
        capacityReadout.setPadding(0,0,0,0);
        capacityReadout.setTag("load-capacity-readout");
        result = label("", 10);
        result.setPadding(0,dp(2),0,0);
        result.setTag("load-review-result");
        right.addView(capacityReadout); right.addView(result);
        metricPanel.setOnClickListener(v -> showReadout());
        ScrollView metricScroll = new ScrollView(this);
        metricScroll.setTag("fixed-metrics-viewport");
        metricScroll.setFillViewport(true);
        metricScroll.setBackgroundColor(0xFFEAF3F5);
        LinearLayout metricContent = column();
        loadGauge = new LoadMetricGauge(this);
        loadGauge.setOnClickListener(v -> loadMetricSettings());
        metricContent.addView(loadGauge, new LinearLayout.LayoutParams(-1, dp(48)));
        metricContent.addView(metricPanel);
        metricScroll.addView(metricContent);
        // The metrics area has a fixed 120dp height and scrolls, so a long review text never takes
        // space from the drawing.
        drawingPane.addView(metricScroll, new LinearLayout.LayoutParams(-1, dp(120)));
        footerPane = row();
        footerPane.setPadding(dp(7),0,dp(7),0);
        footerPane.setBackgroundColor(0xFFF1F6F7);
        Button pdfBtn = button("검토서 출력", this::reportMenu), shareBtn = button("공유", this::shareMenu);
        moreButton = button("⋯", this::moreMenu);
        moreButton.setContentDescription(t("더보기 메뉴"));
        add(footerPane,pdfBtn); add(footerPane,shareBtn); footerPane.addView(moreButton, new LinearLayout.LayoutParams(dp(52),dp(42)));
        workbench.addView(footerPane, new LinearLayout.LayoutParams(-1, 0, 1));

        // Choosing a boom resets the auxiliary choice to the first entry and picks the pose
        // nearest 60°; populate is needed because the auxiliary list changes.
        boomPicker.setOnItemSelectedListener(selectListener(i -> { if (i < scene.model.booms.size() && scene.boom != scene.model.booms.get(i)) { scene.boom = scene.model.booms.get(i); scene.aux = scene.boom.aux.get(0); scene.pose = CraneCore.nearest(scene.aux.poses, 60); populate(); diagram.invalidate(); saveLocal(); } }));
        // An auxiliary change keeps the same boom, so a recalculating refresh is enough, with no
        // repopulation.
        auxPicker.setOnItemSelectedListener(selectListener(i -> { if (i < scene.boom.aux.size() && scene.aux != scene.boom.aux.get(i)) { scene.aux = scene.boom.aux.get(i); scene.pose = CraneCore.nearest(scene.aux.poses, 60); refresh(true); diagram.invalidate(); saveLocal(); } }));
        // Reset so that arrangeHeader applies the orientation to the new header views on the first
        // measure.
        wideHeader = false;
        populate();
        setView(DiagramView.SIDE);
        setContentView(workbench);
    }
    /**
     * Because the boom and auxiliary actions compare the chosen index with the current selection,
     * repeated callbacks for the same index change nothing.
     */
    AdapterView.OnItemSelectedListener selectListener(IndexAction action) { return new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p,View v,int position,long id){ if(!populating)action.run(position); } public void onNothingSelected(AdapterView<?> p){} }; }

    /**
     * Returns early when the views are missing or the orientation is unchanged. In landscape the
     * model button and the pickers share one row with weights 1.0 and 1.2.
     */
    void arrangeHeader(boolean wide) { if (equipment==null || setup==null || modelButton==null || wideHeader==wide) return; wideHeader=wide; equipment.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL); equipment.setGravity(Gravity.CENTER_VERTICAL); modelButton.setLayoutParams(wide?new LinearLayout.LayoutParams(0,dp(40),1.0f):new LinearLayout.LayoutParams(-1,dp(38))); setup.setLayoutParams(wide?new LinearLayout.LayoutParams(0,dp(40),1.2f):new LinearLayout.LayoutParams(-1,dp(36))); }
    /**
     * Tab highlighting compares each tab's position with mode, so SIDE, PLAN and SPATIAL must
     * match the positions 0, 1 and 2. 3D needs view3d and disables the add button.
     */
    void setView(boolean three) { setView(three?DiagramView.SPATIAL:DiagramView.SIDE); } void setView(int mode) { if (diagram==null) return; RepeatButton.cancelWithin(spatialControls); if(mode==DiagramView.SPATIAL&&!requireFeature("view3d")) return; diagram.setMode(mode); if(surface!=null)surface.setVisibility(diagram.three&&diagram.surface!=null?View.VISIBLE:View.GONE); addButton.setEnabled(!diagram.three); addButton.setAlpha(diagram.three?.38f:1); Button[] tabs=new Button[]{sideTab,planTab,threeTab}; for(int i=0;i<tabs.length;i++){tabs[i].setTextColor(i==mode?Color.WHITE:DiagramView.INK);tabs[i].setBackgroundTintList(ColorStateList.valueOf(i==mode?0xFF247D89:0xFFEFF5F6));}renderObjects();diagram.invalidate(); }
    /**
     * chosen is a one-element array so the click lambdas can update it. The first-run chooser
     * cannot be cancelled, and its confirm label follows the highlighted language.
     */
    void chooseLanguage(boolean initial) { String[] codes = AppLanguage.codes(), labels = AppLanguage.nativeNames(); int[] chosen = {AppLanguage.selectedIndex()}; AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(t(initial ? "Language · 언어 · 日本語 · Idioma · भाषा · اللغة" : AppLanguage.menuLabel())).setSingleChoiceItems(labels, chosen[0], (dialog,index)->{chosen[0]=index; ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText(AppLanguage.confirmationLabel(codes[index]));}).setPositiveButton(AppLanguage.confirmationLabel(codes[chosen[0]]),(dialog,index)->applyLanguage(codes[chosen[0]],initial)); if(!initial)builder.setNegativeButton(t("취소"),null); AlertDialog dialog=builder.create(); dialog.setCancelable(!initial); dialog.setCanceledOnTouchOutside(!initial); dialog.show(); dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR); }
    /**
     * When the editor exists, the mode, the angles, the zoom, the selection, both plot cameras and
     * the fit bounds are captured, the editor is rebuilt in the new language, and they are
     * restored. Before entry, this enters the editor.
     */
    void applyLanguage(String code, boolean initial) { AppLanguage.set(this, code); if(entered&&scene.model!=null){ int mode=diagram.viewMode; double yaw=diagram.yaw,pitch=diagram.pitch,zoom=diagram.zoom; PlotCamera side=diagram.sideCamera,plan=diagram.planCamera; double[] fit=diagram.spatialFitBounds; CraneCore.Obj selected=diagram.selected; buildEditor(); setView(mode); diagram.yaw=yaw; diagram.pitch=pitch; diagram.zoom=zoom; diagram.selected=selected; renderObjects(); copyCamera(side,diagram.sideCamera); copyCamera(plan,diagram.planCamera); diagram.spatialFitBounds=fit==null?null:fit.clone(); diagram.invalidate(); saveLocal(); return; } enterEditor(); }
    /**
     * Copies only a camera that was fitted, so an unfitted source leaves the new camera to fit
     * itself.
     */
    static void copyCamera(PlotCamera from, PlotCamera to) { if(!from.fitted) return; to.fitted=true; to.userAdjusted=from.userAdjusted; to.groundFloor=from.groundFloor; to.centerX=from.centerX; to.centerY=from.centerY; to.scale=from.scale; to.baseScale=from.baseScale; }

    void addDrawingChecks() {
        LinearLayout checks=row(); checks.setTag("drawing-checks"); checks.setPadding(dp(3),0,dp(3),0); checks.setBackgroundColor(0xEDFFFFFF);
        labelsCheck=new CheckBox(this); magnetCheck=new CheckBox(this);
        labelsCheck.setTag("drawing-labels"); magnetCheck.setTag("drawing-magnet");
        labelsCheck.setText(t("수치 표시")); magnetCheck.setText(t("자석 이동")); labelsCheck.setChecked(scene.labels); magnetCheck.setChecked(scene.magnet);
        for(CheckBox c:new CheckBox[]{labelsCheck,magnetCheck}){ c.setTextSize(10); c.setTextColor(DiagramView.INK); c.setMinHeight(dp(34)); c.setMaxWidth(dp(125)); c.setMaxLines(2); checks.addView(c,new LinearLayout.LayoutParams(-2,-2)); }
        capacityModePicker = new Spinner(this);
        capacityModePicker.setTag("capacity-mode");
        capacityModePicker.setContentDescription(t("방향별 제원"));
        // Positions 0 and 1 map to standard and front-special; every other position maps to
        // front-heavy.
        capacityModePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> p,View v,int index,long id){ if(populating)return; String mode=index==0?"standard":index==1?"front-special":"front-heavy"; if(!mode.equals(scene.capacityMode)){scene.capacityMode=mode; refresh(true); saveLocal();}} public void onNothingSelected(AdapterView<?> p){}});
        exceedCheck=new CheckBox(this); exceedCheck.setTag("allow-capacity-exceed"); exceedCheck.setText(t("제원초과 작업 허용")); exceedCheck.setTextSize(11); exceedCheck.setMinHeight(dp(28)); exceedCheck.setPadding(0,0,0,0); exceedCheck.setMaxLines(2); exceedCheck.setChecked(scene.allowCapacityExceed); exceedCheck.setOnCheckedChangeListener((v,value)->{scene.allowCapacityExceed=value; refresh(true); saveLocal();});
        FrameLayout.LayoutParams checkParams=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT); checkParams.setMargins(dp(4),dp(2),dp(4),0);
        diagramHost.addView(checks,checkParams);
        labelsCheck.setOnCheckedChangeListener((v,value)->{scene.labels=value; diagram.invalidate(); saveLocal();});
        magnetCheck.setOnCheckedChangeListener((v,value)->{scene.magnet=value; diagram.invalidate(); saveLocal();});
    }

    /**
     * item keeps labels and actions in step, so the clicked position runs the matching action; the
     * last entry depends on the login state and the language.
     */
    void moreMenu() {
        RepeatButton.cancelWithin(spatialControls);
        List<String> labels=new ArrayList<>(); List<Runnable> actions=new ArrayList<>();
        BiConsumer<String,Runnable> item=(key,action)->{labels.add(t(key));actions.add(action);};
        item.accept("작업 파일 저장",this::saveProject);
        // Request code 201 is read in onActivityResult as a project import.
        item.accept("작업 불러오기",()->{ if(requireFeature("projectSave"))startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE),201); });
        // The title must be 1 to 60 characters; an unchanged entry is not stored, so the shown
        // translated default is not saved as the title.
        item.accept("작업 이름",()->{ String shown=t(SceneText.title(scene)); EditText text=field("작업 이름",shown,false); new AlertDialog.Builder(this).setTitle(t("작업 이름")).setView(text).setPositiveButton(t("적용"),(d,w)->{String value=text.getText().toString().trim(); if(value.isEmpty()||value.length()>60){toast("이름은 1~60자로 입력해 주세요.");return;} if(!value.equals(shown))scene.title=value; saveLocal();}).setNegativeButton(t("취소"),null).show(); });
        item.accept(scene.yards?"길이 단위: 야드 → 미터":"길이 단위: 미터 → 야드",()->setLengthUnits(!scene.yards));
        item.accept("선택 모델 PDF",this::catalogPdf);
        item.accept(AppLanguage.menuLabel(),()->chooseLanguage(false));
        item.accept("이용권",this::account);
        item.accept("현재 수치·참고 안내",this::showReadout);
        item.accept("방향키 설정",this::controlSettings);
        item.accept("하중 비율 표시 기준",this::loadMetricSettings);
        if(memberSignedIn()&&!loggingOut) item.accept("장비대장 로그아웃",this::logoutMember);
        else if(AppLanguage.code().equals("ko")) item.accept("장비대장 구독 로그인",this::memberLogin);
        new AlertDialog.Builder(this).setTitle(t("설정")).setItems(labels.toArray(new String[0]),(d,i)->actions.get(i).run()).show();
    }
    /**
     * The seek bar runs from 0 to 100 for 50% to 150%: progress 30 means 80%. The step buttons
     * move it by 10 with clamping, and the middle button resets it to 100%.
     */
    void controlSettings() {
        RepeatButton.cancelWithin(spatialControls);
        LinearLayout box=column(); box.setPadding(dp(20),dp(8),dp(20),dp(8));
        CheckBox enabled=new CheckBox(this); enabled.setText(t("사용")); enabled.setTag("controls-enabled"); enabled.setChecked(controlsSettings.enabled); box.addView(enabled);
        TextView value=label("",14); value.setTag("controls-percent"); box.addView(value);
        SeekBar bar=new SeekBar(this); bar.setTag("controls-size"); bar.setMax(100); bar.setProgress(controlsSettings.percent-50); box.addView(bar);
        Runnable refresh=()->value.setText(t("방향키 크기")+" "+(bar.getProgress()+50)+"% (50–150%)"); refresh.run();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){refresh.run();}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}});
        LinearLayout buttons=row(); add(buttons,button("−",()->bar.setProgress(Math.max(0,bar.getProgress()-10)))); add(buttons,button("100%",()->bar.setProgress(50))); add(buttons,button("+",()->bar.setProgress(Math.min(100,bar.getProgress()+10)))); box.addView(buttons);
        // The settings are saved and the arrow pad is rebuilt only on confirm; the percent change
        // alters the signature, which forces the rebuild.
        new AlertDialog.Builder(this).setTitle(t("방향키 설정")).setView(box).setNegativeButton(t("취소"),null).setPositiveButton(t("확인"),(d,w)->{controlsSettings.enabled=enabled.isChecked(); controlsSettings.percent=bar.getProgress()+50; controlsSettings.save(this); renderSpatialControls();}).show();
    }
    /**
     * The list starts at the stored mode's position in LoadMetric.MODES, and the labels follow
     * that order; confirming saves the mode and redraws the readouts.
     */
    void loadMetricSettings() { String[] labels={"하중 사용률 · 실제 하중 ÷ 정격하중 × 100","안전율 · 정격하중 ÷ 실제 하중 × 100","하중 여유율 · (정격하중 − 실제 하중) ÷ 정격하중 × 100"}; int[] selected={Arrays.asList(LoadMetric.MODES).indexOf(LoadMetric.mode(this))}; new AlertDialog.Builder(this).setTitle(t("하중 비율 표시 기준")).setSingleChoiceItems(tr(labels),selected[0],(d,i)->selected[0]=i).setNegativeButton(t("취소"),null).setPositiveButton(t("확인"),(d,w)->{LoadMetric.save(this,LoadMetric.MODES[selected[0]]); updateReadout();}).show(); }
    /**
     * Only the labels change with the unit, so populate(false) skips the pose recalculation.
     */
    void setLengthUnits(boolean yards) { scene.yards=yards; populate(false); saveLocal(); }
    void populate() { populate(true); }
    /**
     * populating silences the spinner, checkbox and text listeners while they are filled from code.
     * With recalculate false, only the labels change, for example after a unit switch.
     */
    void populate(boolean recalculate) {
        populating = true;
        if(capacityModePicker!=null){
            capacityModePicker.setVisibility(scene.model.frontChart==null?View.GONE:View.VISIBLE);
            // The direction picker appears only for models with a front chart; one specific model
            // id gets different wording and a third entry.
            List<String> modes=new ArrayList<>(Arrays.asList(t("표준 전주 제원"),t(scene.model.id.equals("tadano-gr1000n-g4")?"Smart Chart 1 · 전방":"전방 특별 제원")));
            if(scene.model.id.equals("tadano-gr1000n-g4")) modes.add(t("전방 2° · 중하중 장치 전용"));
            // Maps the capacity mode back to its picker position: standard is 0, front-special is
            // 1, and any other mode is 2.
            spinner(capacityModePicker,modes,scene.capacityMode.equals("standard")?0:scene.capacityMode.equals("front-special")?1:2);
        }
        if(exceedCheck!=null&&exceedCheck.isChecked()!=scene.allowCapacityExceed)exceedCheck.setChecked(scene.allowCapacityExceed);
        // Manual models replace both pickers with buttons that open the manual model dialog.
        boomPicker.setVisibility(scene.model.manual ? View.GONE : View.VISIBLE); auxPicker.setVisibility(scene.model.manual ? View.GONE : View.VISIBLE); manualBoomButton.setVisibility(scene.model.manual ? View.VISIBLE : View.GONE); manualAuxButton.setVisibility(scene.model.manual ? View.VISIBLE : View.GONE);
        manualBoomButton.setText(t("원붐 " + length(scene.boom.length) + " · 수정")); manualAuxButton.setText(t(scene.aux.length > 0 ? "보조 " + length(scene.aux.length) + " / " + CraneCore.fmt(scene.aux.offset) + "°" : "보조 붐 없음 · 수정"));
        // The catalog label strips a trailing " · <number>ton" from the name, because the tonnage
        // is already the prefix: a name ending " · 13ton" loses that ending.
        modelButton.setText(t(scene.model.manual ? LengthUnits.catalogLabel(scene,t(scene.model.name)) : CraneCore.fmt(scene.model.tonnes) + "ton · " + length(scene.model.largest().length) + " · " + scene.model.name.replaceAll(" · [0-9.]+ton$","")));
        spinner(boomPicker, scene.model.booms.stream().map(b -> "원붐 " + LengthUnits.catalogLabel(scene,AppLanguage.text(b.label))).collect(Collectors.toList()), scene.model.booms.indexOf(scene.boom));
        spinner(auxPicker, scene.boom.aux.stream().map(a -> LengthUnits.catalogLabel(scene,AppLanguage.text(a.name))).collect(Collectors.toList()), scene.boom.aux.indexOf(scene.aux));
        populating = false;
        // With recalculate false, the allowed poses and the placement normalizing are not rerun.
        if (recalculate) refresh(true); else { updateReadout(); diagram.invalidate(); }
    }
    /**
     * The labels are translated here; a selection outside the list, such as the -1 from indexOf,
     * leaves the adapter's default.
     */
    void spinner(Spinner spinner, List<String> values, int selected) { ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values.stream().map(this::t).collect(Collectors.toList())) {
        public View getDropDownView(int position,View view,ViewGroup parent){TextView v=(TextView)super.getDropDownView(position,view,parent);direction(v);v.setTextSize(14);v.setMinHeight(dp(44));v.setPadding(dp(10),dp(6),dp(10),dp(6));return v;}
        public View getView(int position,View view,ViewGroup parent){TextView v=(TextView)super.getView(position,view,parent);direction(v);v.setTextSize(12);v.setTextColor(DiagramView.INK);v.setSingleLine(true);v.setEllipsize(TextUtils.TruncateAt.END);v.setPadding(dp(6),dp(4),dp(22),dp(4));v.setMinHeight(dp(32));return v;}
    };
        spinner.setAdapter(adapter); if (selected >= 0 && selected < values.size()) spinner.setSelection(selected);
    }
    /**
     * A blank field gives NaN only when blanks are allowed; otherwise parseDouble throws, and the
     * dialog handlers turn that into an error.
     */
    double input(EditText field, boolean blankAllowed) { String value = field.getText().toString().trim(); if (blankAllowed && value.isEmpty()) return Double.NaN; return Double.parseDouble(value); }
    /**
     * Moves objects off the carrier footprint first, then syncs the payload. A recalculation keeps
     * the pose if it is still allowed, or takes the allowed pose nearest the old angle (60° when
     * there was none); an empty list leaves the pose alone.
     */
    void refresh(boolean recalculate) {
        if(diagram==null)return;
        if(CarrierPlacement.normalize(scene))toast("크레인 차체·아우트리거와 겹치지 않는 위치로 조정했습니다.");
        scene.syncPayload();
        if (recalculate) { double angle = scene.pose == null ? 60 : scene.pose.angle; allowed = scene.available(); if (!allowed.contains(scene.pose) && !allowed.isEmpty()) scene.pose = CraneCore.nearest(allowed, angle); }
        LiftConstraints.sync(scene); updateReadout(); diagram.invalidate();
    }
    /**
     * Each call evaluates the current pose again and rewrites all four readouts and the gauge.
     */
    void updateReadout() {
        CraneCore.Result r = CraneCore.evaluate(scene, scene.pose);
        if(loadGauge!=null)loadGauge.update(scene,r);
        metric.setText(t("붐 각도 " + (scene.pose == null ? "—" : CraneCore.fmt(scene.pose.angle)) + "° · 회전 " + CraneCore.fmt(CraneCore.swingAngle(scene.bearing)) + "°\n작업반경 " + length(r.radius) + " · 붐 높이 " + length(r.height) + (Double.isFinite(r.entry) ? "\n건물·장애물 경계부터 거리 " + length(r.entry) : "")));
        placementReadout.setText(t(diagram.selected != null && diagram.selected.isPayload() ? "인양물 바닥 높이 " + length(diagram.selected.base) : "수치를 누르면 상세 보기"));
        CraneCore.Pose capacity = CraneCore.rating(scene, scene.pose);
        // There are three cases: manual models have no load check, a missing rating gives a
        // not-confirmed text, and a held rating shows its last listed limit instead of the gross
        // value.
        String capacityText = scene.model.manual ? "임의 모델 · 하중 검증 없음" : capacity == null ? "정격하중 미확인" : ((capacity.held?"마지막 기재값 ":"정격하중 ") + CraneCore.mass(capacity.held?capacity.limit:capacity.gross));
        capacityReadout.setText(t(capacityText + (capacity != null && capacity.assumedParts > 0 ? "\n" + CraneCore.reevingText(capacity) : "") + "\n인양물 " + (Double.isFinite(scene.payload)?CraneCore.mass(scene.payload):"중량 미입력")));
        // The result colour is teal when the evaluation fits and brown when it does not.
        result.setText(t(CraneCore.reviewText(scene, r))); result.setTextColor(r.fit ? 0xFF0B7471 : 0xFF9A522F);
    }
    /**
     * Builds a one-off summary from the current readout text, the review and reeving texts, the
     * allowed angle range, the capacity, the payload and sling weights, and the outrigger size and
     * area.
     */
    void showReadout() {
        CraneCore.Result result = CraneCore.evaluate(scene, scene.pose);
        String capacity = scene.model.manual ? CraneCore.MANUAL_NOTICE : scene.pose == null ? "하중표 미확인" : (CraneCore.rating(scene, scene.pose).held ? "마지막 기재값 " : "정격총하중 ") + CraneCore.mass(CraneCore.rating(scene, scene.pose).held ? CraneCore.rating(scene, scene.pose).limit : CraneCore.rating(scene, scene.pose).gross) + "\n고정 후크 " + CraneCore.mass(CraneCore.rating(scene, scene.pose).hook);
        // With five allowed poses from 30° to 78°, this reports the count 5 and the range 30°~78°.
        String angleRange = allowed.isEmpty() ? "가능 각도 없음" : allowed.size() + "개 허용 각도 · " + CraneCore.fmt(allowed.get(0).angle) + "°~" + CraneCore.fmt(allowed.get(allowed.size() - 1).angle) + "°";
        new AlertDialog.Builder(this).setTitle(t("현재 수치·참고 안내")).setMessage(t(metric.getText() + "\n" + CraneCore.reviewText(scene, result) + "\n" + CraneCore.reevingText(CraneCore.rating(scene, scene.pose)) + "\n" + angleRange + "\n\n" + capacity + "\n인양물 " + CraneCore.mass(scene.payload) + " · 줄걸이 " + (Double.isFinite(scene.sling)?CraneCore.mass(scene.sling):"미입력") + "\n" + LoadMetric.totalText(scene,result) + "\n아우트리거 외곽 " + lengthNumber(scene.model.footWidth) + "×" + length(scene.model.footLength) + " · " + LengthUnits.area(scene,scene.model.footWidth*scene.model.footLength) + "\n\n" + CraneCore.WARNING)).setPositiveButton(t("닫기"), null).show();
    }

    /**
     * During a drag (commit false) it only keeps objects clear and the readouts current; on commit
     * it recalculates the poses and autosaves.
     */
    @Override public void changed(boolean commit) { renderObjects(); if (commit) { renderObjects(); refresh(true); saveLocal(); } else { CarrierPlacement.normalize(scene); LiftConstraints.sync(scene); updateReadout(); } }
    /**
     * Clears a selection whose object has been removed from the scene, then updates the arrow pad
     * and the edit button.
     */
    void renderObjects(){ if(editButton==null||diagram==null)return; if(diagram.selected!=null&&!scene.objects.contains(diagram.selected))diagram.selected=null; boolean has=diagram.selected!=null; renderSpatialControls(); editButton.setVisibility(has?View.VISIBLE:View.GONE); if(has)editButton.setText(t(SceneText.objectLabel(diagram.selected)+" · 편집")); }
    /**
     * Lays the object types out two per row, each with a side preview image; choosing one closes
     * the dialog and starts a placement.
     */
    void addObject() {
        if (diagram.three){return;}
        LinearLayout grid = column(); grid.setPadding(dp(12),dp(8),dp(12),dp(8)); ScrollView sheet=new ScrollView(this); sheet.addView(grid); AlertDialog dialog = new AlertDialog.Builder(this).setTitle(t("도면에 추가")).setView(sheet).setNegativeButton(t("닫기"),null).create();
        for (int i = 0; i < CraneCore.TYPES.length; i += 2) { LinearLayout row = row(); for (int j = i; j < Math.min(i + 2, CraneCore.TYPES.length); j++) { String type = CraneCore.TYPES[j]; Button button = button(CraneCore.NAMES[j], () -> { dialog.dismiss(); addPlacement(type); }); BitmapDrawable preview=new BitmapDrawable(getResources(),SharedModels.get(this).image("object-"+type+"-side")); preview.setBounds(0,0,dp(44),dp(44)); button.setCompoundDrawables(null,preview,null,null); button.setMinHeight(dp(88)); button.setCompoundDrawablePadding(dp(3)); button.setBackgroundTintList(ColorStateList.valueOf(0xFFF2F7F8)); add(row, button); } grid.addView(row); }
        dialog.show();
    }
    void addPlacement(String type) {
        if(diagram.three)return;
        // The scene holds at most 21 objects, so the 21st is accepted and the 22nd is refused.
        if(scene.objects.size()>=21){toast("최대 21개까지 추가할 수 있습니다.");return;}
        CraneCore.Obj object = new CraneCore.Obj(type, scene.bearing, scene.objects.size());
        // Non-payload objects are placed clear of the carrier; payloads are hung under the hook
        // instead.
        if (!object.isPayload()) CarrierPlacement.resolve(scene, object);
        // A payload is centred under the boom tip, points[3]. For width 2 at 60°, the drop is
        // max(2.2, 1×1.732+0.6) = 2.332, so a tip at 20 m and a height of 1.5 m give a base of
        // 16.168 m; at 30° the drop falls to the 2.2 floor.
        if (object.isPayload() && scene.pose != null) { double[][] points = CraneCore.world(scene, scene.pose); object.x = points[3][0]-object.width/2.0; object.y = points[3][1]; double drop = Math.max(2.2, object.width*0.5*Math.abs(Math.tan(CraneCore.rad(scene.pose.angle)))+0.6); object.base = Math.max(0, points[3][2]-drop-object.height); }
        editObject(object, true);
    }
    @Override public void edit(CraneCore.Obj object) { editObject(object, false); }
    /**
     * Edits a copy of the values and creates the edited object from JSON, so parsing and
     * validation happen before anything changes. The values are then copied into the original
     * object, so its identity, selection and group membership remain.
     */
    void editObject(CraneCore.Obj object, boolean add) {
        // Keeps the current camera while the dialog is open.
        diagram.holdCurrentView();
        LinearLayout grid = column(); grid.setPadding(dp(18), dp(8), dp(18), dp(8));
        String defaultName = SceneText.objectName(object);
        EditText name = field("이름", defaultName, false); name.setTag("object-name"); grid.addView(name);
        // A one-element array so the swatch lambdas can change the chosen colour.
        String[] selectedColor = {object.color};
        grid.addView(label("모델링 색상", 11));
        LinearLayout colorRow = row(); colorRow.setTag("object-color-palette");
        HorizontalScrollView colorScroller = new HorizontalScrollView(this);
        colorScroller.setHorizontalScrollBarEnabled(false);
        colorScroller.addView(colorRow);
        grid.addView(colorScroller);
        // Marks the chosen swatch with a check and full opacity and dims the others; the empty
        // palette entry stands for the default colour.
        Runnable markColors = ()->{ for(int i=0;i<colorRow.getChildCount();i++){Button swatch=(Button)colorRow.getChildAt(i); String value=(String)swatch.getTag(); swatch.setText(value.isEmpty()?t("기본 색상"):value.equals(selectedColor[0])?"✓":""); swatch.setAlpha(value.equals(selectedColor[0])?1f:.7f);} };
        for(String color:ObjectColors.PALETTE){ Button swatch=button("",()->{selectedColor[0]=color;markColors.run();}); swatch.setTag(color); swatch.setContentDescription(color.isEmpty()?t("기본 색상"):color); swatch.setTextSize(11); swatch.setTextColor(color.isEmpty()?DiagramView.INK:Color.WHITE); swatch.setBackgroundTintList(ColorStateList.valueOf(color.isEmpty()?0xFFEAF3F5:Color.parseColor(color))); colorRow.addView(swatch,new LinearLayout.LayoutParams(dp(color.isEmpty()?72:40),dp(38))); }
        markColors.run();
        // The suggestions are the distinct non-empty group ids already in the scene, in first-seen
        // order; a threshold of 0 with a tap shows them all.
        AutoCompleteTextView group = new AutoCompleteTextView(this); group.setSingleLine(true); group.setHint(t("없음")); group.setText(object.groupId); group.setThreshold(0); Set<String> groups=new LinkedHashSet<>(); for(CraneCore.Obj other:scene.objects) if(!other.groupId.isEmpty())groups.add(other.groupId); group.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,new ArrayList<>(groups))); group.setOnClickListener(v->group.showDropDown()); group.setTag("object-group"); grid.addView(label("이동 그룹 · 같은 이름끼리 이동", 11)); grid.addView(group);
        EditText rotation = field("°", CraneCore.fmt(object.rotationDeg), true); rotation.setTag("object-direction"); grid.addView(label("방향 (°)", 11)); grid.addView(rotation);
        CheckBox showSize = new CheckBox(this); showSize.setText(t("사이즈·이름·무게")); showSize.setTag("object-show-size"); showSize.setTextSize(13); showSize.setChecked(object.showSize); grid.addView(showSize);
        if (object.type.equals("gondola")) grid.addView(label("높이는 바닥판 아래부터 상부 인양고리까지입니다. 곤돌라 자체 중량과 적재 화물의 합계를 입력하세요.", 12));
        CheckBox payload = new CheckBox(this); payload.setText(t("양중·인양물로 설정")); payload.setTag("object-lifting"); payload.setTextSize(14); payload.setChecked(object.isPayload()); if(!object.type.equals("building"))grid.addView(payload);
        Map<String, EditText> fields = new LinkedHashMap<>();
        // The labels also serve as map keys and tags, and they pair by position with the JSON keys
        // used on apply, so both arrays must keep the same order.
        String[] labels = {"높이","바닥 높이","세로 폭","가로 폭","X 위치","Y 위치"}; double[] values = {object.height,object.base,object.width,object.depth,object.x,object.y};
        for (int i = 0; i < labels.length; i += 2) { LinearLayout row = row(); for (int j = i; j < i + 2; j++) { EditText f = lengthField(unit(), values[j]); f.setTag(labels[j]); fields.put(labels[j], f); fieldGroup(row, labels[j] + " (" + unit() + ")", f); } grid.addView(row); }
        TextView liftingHint = label("후크 수직선에 고정됩니다. 도면에서 위아래로 끌어 높이를 조절하며 지면·건물·장애물에 닿으면 멈춥니다.", 11); grid.addView(liftingHint);
        EditText clearance = lengthField("없음", object.clearance > 0 ? object.clearance : Double.NaN); clearance.setTag("object-clearance"); grid.addView(label("붐 접근 한도 ("+unit()+") · 비우면 없음",11)); grid.addView(clearance);
        EditText weight = field("kg", Double.isFinite(object.weight)?CraneCore.fmt(object.weight):"", true), sling = field("선택 · kg", Double.isFinite(object.slingWeight)?CraneCore.fmt(object.slingWeight):"", true); weight.setTag("object-weight"); sling.setTag("object-sling"); LinearLayout weightGroup = column(); LinearLayout weightRow = row(); fieldGroup(weightRow, object.type.equals("gondola") ? "곤돌라 + 적재물 중량 (kg)" : "인양물 중량 (kg)", weight); fieldGroup(weightRow,"줄걸이 총 중량 (kg)",sling); weightGroup.addView(weightRow); weightGroup.addView(label("줄걸이 중량은 선택 입력 · 체크한 인양물의 중량을 합산합니다.",11)); if(!object.type.equals("building"))grid.addView(weightGroup);
        // Lifting clears and locks the group, shows the weights and the hook hint, and pins X and
        // Y to the hook tip centred by the width. A width that cannot be parsed while typing is
        // ignored.
        Runnable updatePayload=()->{boolean on=payload.isChecked();group.setEnabled(!on);if(on)group.setText("");weightGroup.setVisibility(on?View.VISIBLE:View.GONE);liftingHint.setVisibility(on?View.VISIBLE:View.GONE);fields.get("X 위치").setEnabled(!on);fields.get("Y 위치").setEnabled(!on);if(on&&scene.pose!=null){try{double width=inputLength(fields.get("세로 폭"),false);double[] tip=CraneCore.world(scene,scene.pose)[3];setLength(fields.get("X 위치"),tip[0]-width/2); setLength(fields.get("Y 위치"),tip[1]);}catch(Exception ignored){}}}; payload.setOnCheckedChangeListener((v,value)->updatePayload.run()); watch(fields.get("세로 폭"),updatePayload);updatePayload.run();
        ScrollView sheet = new ScrollView(this); sheet.setFillViewport(false); sheet.addView(grid);
        LinearLayout editorShell = column(); editorShell.addView(sheet, new LinearLayout.LayoutParams(-1, 0, 1));
        List<EditText> navigation = new ArrayList<>(); navigation.add(name); navigation.add(group); navigation.add(rotation); navigation.addAll(fields.values()); navigation.add(clearance); navigation.add(weight); navigation.add(sling);
        // Every field moves on to the next enabled, visible field from the keyboard's next action,
        // and a focused field is scrolled into view 120 ms later, after the keyboard has resized
        // the dialog.
        for (EditText input : navigation) { input.setId(View.generateViewId()); input.setPadding(dp(4), dp(3), dp(4), dp(3)); input.setMinimumHeight(dp(40)); input.setImeOptions(EditorInfo.IME_ACTION_NEXT); input.setOnFocusChangeListener((v, has) -> { if (has) sheet.postDelayed(() -> input.requestRectangleOnScreen(new Rect(0, 0, input.getWidth(), input.getHeight() + dp(12)), false), 120); }); input.setOnEditorActionListener((v, actionId, event) -> { if (actionId == EditorInfo.IME_ACTION_NEXT) { focusEditorField(navigation, input, 1); return true; } return false; }); }
        LinearLayout navigationBar = row(); navigationBar.setPadding(dp(12), 0, dp(12), 0);
        Button previous = button("↑ 이전 항목", () -> focusEditorField(navigation, null, -1)), next = button("↓ 다음 항목", () -> focusEditorField(navigation, null, 1));
        previous.setTag("editor-previous"); next.setTag("editor-next"); add(navigationBar, previous); add(navigationBar, next);
        editorShell.addView(navigationBar, new LinearLayout.LayoutParams(-1, dp(44)));
        AlertDialog.Builder editorDialog = new AlertDialog.Builder(this).setTitle(t(SceneText.objectLabel(object)+(add?" 추가":" 편집")))
                .setView(editorShell).setNegativeButton(t("취소"), null)
                .setPositiveButton(t("적용"), null);
        // Only existing objects can be deleted; adding offers no delete button.
        if (!add) editorDialog.setNeutralButton(t("삭제"), (d,w)->{scene.objects.remove(object);scene.syncPayload();renderObjects();refresh(true);diagram.invalidate();saveLocal();});
        AlertDialog dialog = editorDialog.create();
        DialogInterface.OnShowListener showListener = unused -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try {
            // An unchanged name keeps the object's stored name, so the translated default shown in
            // the field is not saved over it.
            JSONObject j = object.json(); j.put("color",selectedColor[0]).put("groupId",payload.isChecked()?"":group.getText().toString().trim()).put("rotationDeg",input(rotation,false)).put("name",name.getText().toString().equals(defaultName)?object.name:name.getText().toString()).put("showSize",showSize.isChecked()).put("isLifting",payload.isChecked()&&!object.type.equals("building"));
            String[] keys = {"height","base","width","depth","x","y"}; for (int i=0;i<labels.length;i++) j.put(keys[i], inputLength(fields.get(labels[i]),false));
            // Weights are written only for payloads, and a blank becomes JSON null; a blank
            // clearance becomes 0.0.
            if(payload.isChecked()){double weightValue=input(weight,true),slingValue=input(sling,true);j.put("weightKg",Double.isFinite(weightValue)?weightValue:JSONObject.NULL).put("slingKg",Double.isFinite(slingValue)?slingValue:JSONObject.NULL);} double limit=inputLength(clearance,true);j.put("boomClearanceM",Double.isFinite(limit)?limit:0.0);
            CraneCore.Obj edited = new CraneCore.Obj(j);
            if (!edited.isPayload() && CarrierPlacement.overlaps(scene, edited)) throw new IllegalArgumentException("크레인 차체·아우트리거와 겹칩니다. 위치 또는 바닥 높이를 조정해 주세요.");
            // A non-payload object that stays in the same group must pass
            // PlacementGroups.editTransform, which decides whether the change is allowed.
            if (!add && !object.isPayload() && !edited.isPayload() && object.groupId.equals(edited.groupId) && !PlacementGroups.editTransform(scene, object, edited)) throw new IllegalArgumentException("크레인 또는 배치 범위와 겹칩니다.");
            // A payload keeps its old base here, and LiftConstraints.move then moves it towards
            // the base that was typed in.
            double previousBase = object.base, targetBase = edited.base; boolean wasPayload=object.isPayload();
            object.color=edited.color;object.groupId=edited.groupId;object.rotationDeg=edited.rotationDeg;object.showSize=edited.showSize;object.name=edited.name;object.height=edited.height;object.depth=edited.depth;object.width=edited.width;object.base=wasPayload&&edited.isPayload()?previousBase:edited.base;object.x=edited.x;object.y=edited.y;object.weight=edited.weight;object.slingWeight=edited.slingWeight;object.clearance=edited.clearance;object.lifting=edited.lifting;
            if (add) scene.objects.add(object); if (object.isPayload()) LiftConstraints.move(scene, object, targetBase); diagram.selected = object; scene.syncPayload();renderObjects();refresh(true);diagram.invalidate();saveLocal();dialog.dismiss();
        } catch(Exception exception){ error(exception); } });
        dialog.setOnShowListener(showListener);
        dialog.show();
        // The soft input mode and full-screen size are set after show, when the dialog window
        // exists.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
    /**
     * With no origin, the focused field is the start, or -1 if none has focus. Adding twice the
     * size keeps the modulus non-negative: with 10 fields, moving forward from 9 wraps to 0, and
     * moving back from -1 lands on 8.
     */
    void focusEditorField(List<EditText> fields, EditText origin, int direction){
        int start=origin==null?-1:fields.indexOf(origin); if(origin==null)for(int i=0;i<fields.size();i++)if(fields.get(i).hasFocus())start=i;
        for(int step=1;step<=fields.size();step++){ int index=(start+step*direction+fields.size()*2)%fields.size(); EditText target=fields.get(index); if(target.isEnabled()&&target.isShown()){target.requestFocus();target.setSelection(target.getText().length()); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(target,InputMethodManager.SHOW_IMPLICIT);return;}}
    }
    void manualModelDialog() { manualModelDialog(!scene.model.manual); }
    /**
     * replaceModel is true when switching from a catalog model, and it resets the diagram fit
     * after the new model is applied.
     */
    void manualModelDialog(boolean replaceModel) {
        if(!requireModel("manual"))return;
        LinearLayout grid = column(); grid.setPadding(dp(16),dp(8),dp(16),dp(8));
        Spinner type = new Spinner(this); type.setTag("manual-type"); spinner(type, Arrays.asList("AT","RT","트럭식"), scene.model.manual ? Arrays.asList("at","rt","truck").indexOf(scene.model.type) : 1); grid.addView(label("장비 형식",12)); grid.addView(type);
        JSONObject configuration = scene.model.manual ? scene.model.manualConfig : null;
        // Without a manual configuration the fields start at a 30 m boom, no auxiliary boom and
        // 0°.
        EditText boom = lengthField("원붐 길이 ("+unit()+")", configuration == null ? 30 : configuration.optDouble("boomLength"));
        EditText aux = lengthField("보조 붐 길이 ("+unit()+")", configuration == null ? 0 : configuration.optDouble("auxLength"));
        EditText offset = field("보조 붐 꺾임 각도 (°)", CraneCore.fmt(configuration == null ? 0 : configuration.optDouble("auxOffset")), true);
        boom.setTag("manual-boom");aux.setTag("manual-aux");offset.setTag("manual-offset"); EditText[] inputs = {boom, aux, offset}; String[] hints={"원붐 길이 ("+unit()+") · "+lengthNumber(1)+"~"+lengthNumber(200),"보조 붐 길이 ("+unit()+") · "+lengthNumber(0)+"~"+lengthNumber(100),"보조 붐 꺾임 각도 (°) · 0~90"};
        for (int i = 0; i < inputs.length; i++) { grid.addView(label(hints[i], 12)); grid.addView(inputs[i]); inputs[i].setSingleLine(true); inputs[i].setImeOptions(i < 2 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE); if (i < 2) { EditText next=inputs[i+1]; inputs[i].setOnEditorActionListener((v,actionId,event)->{ if(actionId==EditorInfo.IME_ACTION_NEXT){next.requestFocus();return true;} return false; }); } }
        grid.addView(label("직접 선택한 임의 모델은 제원표 기반 하중 검증을 제공하지 않습니다.\n차체·아우트리거·붐 기준점은 형식별 예시입니다. 0~89°는 도구 입력 범위이며 제조사 허용각이 아닙니다.", 12));
        TextView error = label("", 12); grid.addView(error);
        ScrollView sheet = new ScrollView(this); sheet.addView(grid);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(t("직접 선택 · 임의 모델")).setView(sheet)
                .setPositiveButton(t("적용"), null).setNegativeButton(t("취소"), null).create();
        dialog.setOnShowListener(unused -> {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try {
                // A blank auxiliary length or angle counts as 0. Any parse or range failure shows
                // the combined range hint in the dialog and leaves it open.
                double boomLength=inputLength(boom,false), auxLength=aux.getText().toString().trim().isEmpty()?0:inputLength(aux,false), auxOffset=offset.getText().toString().trim().isEmpty()?0:input(offset,false);
                CraneCore.range(boomLength,1,200,"원붐 길이"); CraneCore.range(auxLength,0,100,"보조 붐 길이"); CraneCore.range(auxOffset,0,90,"보조 붐 꺾임 각도");
                String selectedType = Arrays.asList("at","rt","truck").get(type.getSelectedItemPosition()); double angle = scene.pose == null ? 60 : scene.pose.angle;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // Access is checked again after the worker builds the model, because it may have
                // changed while the model was loading.
                worker.execute(() -> { try { CraneCore.Model model=store.manual(selectedType,boomLength,auxLength,auxOffset); SharedModels.get(this).prepare(model.visualId); runOnUiThread(() -> { if(!requireModel("manual")){dialog.dismiss();return;} scene.select(model);scene.pose=CraneCore.nearest(scene.aux.poses,angle); populate(); reconcileAccess(false); if(replaceModel)diagram.resetFit(); saveLocal();dialog.dismiss(); }); } catch(Exception exception){ runOnUiThread(() -> {error.setText(t(exception.getMessage()));dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);}); } });
            } catch(Exception exception){ error.setText(t("입력 범위를 확인해 주세요.")+"\n"+t("원붐")+" "+length(1)+"~"+length(200)+" · "+t("보조 붐")+" "+length(0)+"~"+length(100)+" · 0~90°"); } });
        });
        dialog.show();
    }
    /**
     * Position 0 is always the manual entry. The search text is lower-cased, some words are mapped
     * to Latin spellings and spaces are removed before a substring match against each catalog
     * label.
     */
    void chooseModel() {
        LinearLayout layout=column(); EditText search=field("모델명 또는 톤수 검색","",false); layout.addView(search); ListView list=new ListView(this); layout.addView(list,new LinearLayout.LayoutParams(-1,dp(330))); List<String> ids=new ArrayList<>(), labels=new ArrayList<>();
        Runnable filter=()->{ids.clear();labels.clear();ids.add("manual");labels.add(t("직접 선택"));String q=search.getText().toString().toLowerCase(Locale.ROOT).replace("톤","ton").replace("카토","kato").replace("타다노","tadano").replace("립헬","liebherr").replace(" ",""); for(int i=0;i<store.index.length();i++){JSONObject j=store.index.optJSONObject(i);String text=CraneCore.fmt(j.optDouble("tonnes"))+"ton · "+length(j.optDouble("maxBoom"))+" · "+j.optString("name").replaceAll(" · [0-9.]+ton$","");if(text.toLowerCase(Locale.ROOT).replace(" ","").contains(q)){ids.add(j.optString("id"));labels.add(text);}}list.setAdapter(new ArrayAdapter(this,android.R.layout.simple_list_item_1,labels));}; watch(search,filter); filter.run();
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(t("장비 모델 · 톤수 오름차순")).setView(layout).setNegativeButton(t("닫기"),null).create();
        // The model button stays disabled while a model loads, which blocks a second choice;
        // access is checked both before and after the load.
        list.setOnItemClickListener((parent,view,position,id)->{String selected=ids.get(position);dialog.dismiss();if(!requireModel(selected))return;if(selected.equals("manual")){manualModelDialog(true);return;}modelButton.setEnabled(false);worker.execute(()->{try{CraneCore.Model model=store.load(selected);SharedModels.get(this).prepare(model.visualId);runOnUiThread(()->{if(!requireModel(selected)){modelButton.setEnabled(true);return;}scene.select(model);populate();reconcileAccess(false);diagram.resetFit();modelButton.setEnabled(true);saveLocal();});}catch(Exception exception){runOnUiThread(()->{error(exception);modelButton.setEnabled(true);});}});});
        dialog.show();
    }
    boolean canExport() { return requireFeature("reportExport"); }
    /**
     * AtomicFile replaces the whole file or leaves the old one, and the free model and paid models
     * write to separate names. A failure produces only a toast.
     */
    void saveLocal() { if(!entered||scene.model==null)return; try { byte[] bytes=scene.json().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8); AtomicFile atomic=new AtomicFile(new File(getFilesDir(),freeModel()?"free-project.json":"last-project.json")); FileOutputStream out=null; try { out=atomic.startWrite(); out.write(bytes); atomic.finishWrite(out); } catch(Exception failed){ if(out!=null)atomic.failWrite(out); throw failed; } } catch(Exception e){ toast("자동 저장 실패: "+e.getMessage()); } }
    /**
     * Writes indented JSON to a report-named file and then lets the user choose where to store it.
     */
    void saveProject(){ if(!requireFeature("projectSave"))return; try{File target=new NativeReport(this,scene).file(".json");try(FileOutputStream output=new FileOutputStream(target)){output.write(scene.json().toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));}saveAs(target,"application/json");}catch(Exception e){error(e);} }
    void reportMenu(){ if(canExport())new AlertDialog.Builder(this).setTitle(t("도면 검토서")).setItems(tr(new String[]{"PDF 저장","인쇄"}),(d,i)->outputPages(i==0?0:1)).show(); }
    void shareMenu(){ if(canExport())new AlertDialog.Builder(this).setTitle(t("검토서 공유")).setItems(tr(new String[]{"PDF 공유","사진(JPEG) 공유"}),(d,i)->outputPages(i==0?2:3)).show(); }
    /**
     * The action codes are 0 to save a PDF, 1 to print, 2 to share a PDF and 3 to share JPEGs.
     * Page 3 is preselected, and included in full output, only with view3d.
     */
    void outputPages(int action){ boolean[] selected={true,true,hasFeature("view3d"),true}; String[] labels={"1페이지 · 측면도·제원","2페이지 · 평면도·제원","3페이지 · 3D 입체도·제원","4페이지 · 적용 조건·현장 안내"}; AlertDialog dialog=new AlertDialog.Builder(this).setTitle(t("출력할 페이지 선택")).setMultiChoiceItems(tr(labels),selected,(d,i,v)->selected[i]=v).setPositiveButton(t("선택 출력"),null).setNeutralButton(t("전체 출력"),null).setNegativeButton(t("취소"),null).create(); dialog.setOnShowListener(x->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{List<Integer>pages=new ArrayList<>();for(int i=0;i<4;i++)if(selected[i])pages.add(i+1);if(pages.isEmpty()){toast("출력할 페이지를 하나 이상 선택해 주세요.");return;}dialog.dismiss();exportPages(action,pages);});dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{dialog.dismiss();exportPages(action,hasFeature("view3d")?Arrays.asList(1,2,3,4):Arrays.asList(1,2,4));});}); dialog.show(); }
    /**
     * The member branding is used only with a live cookie, an active simulation right and no
     * logout in progress.
     */
    boolean memberReportBrand() { return !loggingOut && access!=null && !access.cookie.isEmpty() && rights.memberHas("simulation",System.currentTimeMillis()); }
    NativeReport createReport(){ return new NativeReport(this,scene,new NativeReport.ViewState(diagram),memberReportBrand()); }
    /**
     * Access is checked again here, because exportPages runs after dialogs during which access may
     * have changed.
     */
    void exportPages(int action, List<Integer> pages){
        if(!canExport())return;
        if(pages.contains(3)&&!requireFeature("view3d"))return;
        try{
            NativeReport report=createReport();
            if(action==3){NativeReport.share(this,report.jpeg(pages),"image/jpeg");return;}
            File target=report.pdf(pages);
            if(action==0)saveAs(target,"application/pdf");
            else if(action==1)print(target,pages,report);
            else NativeReport.share(this,Collections.singletonList(target),"application/pdf");
        }catch(Exception e){error(e);}
    }
    /**
     * Request code 202 makes onActivityResult copy pendingSave into the chosen document.
     */
    void saveAs(File source,String mimeType){ pendingSave=source; Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType).putExtra(Intent.EXTRA_TITLE,source.getName()); startActivityForResult(intent,202); }
    /**
     * Maps the print framework's zero-based rows to report page numbers: selected [1,2,4] with
     * ranges 0–0 and 2–2 gives [1,4].
     */
    static List<Integer> printSelection(List<Integer> selected, PageRange[] ranges){ List<Integer>result=new ArrayList<>(); for(int row=0;row<selected.size();row++) for(PageRange range:ranges) if(row>=range.getStart()&&row<=range.getEnd()){result.add(selected.get(row));break;} return result; }
    /**
     * The print job declares one page per selected report page on landscape A4, and onWrite builds
     * a new PDF that contains only the pages the user chose in the print dialog.
     */
    void print(File report, List<Integer> pageNumbers, NativeReport sourceReport){
        PrintManager manager=(PrintManager)getSystemService(PRINT_SERVICE);
        manager.print(scene.title,new PrintDocumentAdapter(){
            public void onLayout(PrintAttributes oldAttributes,PrintAttributes newAttributes,CancellationSignal cancel,LayoutResultCallback callback,Bundle extras){
                if(cancel.isCanceled()){callback.onLayoutCancelled();return;}
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(report.getName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageNumbers.size()).build(),true);
            }
            public void onWrite(PageRange[] ranges,android.os.ParcelFileDescriptor destination,CancellationSignal cancel,WriteResultCallback callback){
                try{
                    if(cancel.isCanceled()){callback.onWriteCancelled();return;}
                    List<Integer> selected=printSelection(pageNumbers,ranges);
                    if(selected.isEmpty()){callback.onWriteFailed(t("출력할 페이지가 없습니다."));return;}
                    File selectedReport=sourceReport.pdf(selected);
                    try(InputStream selectedInput=new FileInputStream(selectedReport);OutputStream output=new FileOutputStream(destination.getFileDescriptor())){
                        byte[] buffer=new byte[8192];int count;
                        while((count=selectedInput.read(buffer))!=-1){if(cancel.isCanceled()){callback.onWriteCancelled();return;}output.write(buffer,0,count);}
                    }
                    List<PageRange>written=new ArrayList<>();
                    // The written ranges use positions within pageNumbers, the same row numbering
                    // printSelection used.
                    for(int index=0;index<pageNumbers.size();index++)if(selected.contains(pageNumbers.get(index)))written.add(new PageRange(index,index));
                    callback.onWriteFinished(written.toArray(new PageRange[0]));
                }catch(Exception e){callback.onWriteFailed(t("인쇄 파일 전달 실패"));}
            }
        },new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).build());
    }
    /**
     * Copies the model's bundled chart PDF from assets; manual models have none, and the export
     * right is required.
     */
    void catalogPdf(){ try{if(scene.model.manual){toast("직접 선택 모델에는 제원표 PDF가 없습니다.");return;}if(!requireFeature("reportExport"))return;File out=new NativeReport(this,scene).file("_제원표.pdf");try(InputStream input=getAssets().open("catalog-pdf/"+scene.model.pdf);OutputStream output=new FileOutputStream(out)){byte[]buffer=new byte[8192];int count;while((count=input.read(buffer))!=-1)output.write(buffer,0,count);}saveAs(out,"application/pdf");}catch(Exception e){error(e);} }

    /**
     * Request 202 copies the pending file to the chosen URI on the worker. Request 201 reads the
     * project and first restores it into a throwaway scene, so format errors appear before the
     * live scene is touched; the access check, restore and rebuild then run on the UI thread.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(result!=RESULT_OK||data==null||data.getData()==null)return; Uri uri=data.getData(); if(request==202&&pendingSave!=null){ File source=pendingSave; worker.execute(()->{try(InputStream input=new FileInputStream(source);OutputStream output=getContentResolver().openOutputStream(uri)){if(output==null)throw new IOException("저장 위치를 확인해 주세요.");byte[]buffer=new byte[8192];int count;while((count=input.read(buffer))!=-1)output.write(buffer,0,count);toast("저장했습니다.");}catch(Exception e){error(e);}}); }else if(request==201&&requireFeature("projectSave")){ worker.execute(()->{try{JSONObject json=new JSONObject(new String(AccessClient.read(getContentResolver().openInputStream(uri),2_000_000),java.nio.charset.StandardCharsets.UTF_8));CraneCore.Model model=store.loadProject(json);CraneCore.Scene check=new CraneCore.Scene();check.restore(json,model);runOnUiThread(()->{try{if(!requireModel(model.id))return;scene.restore(json,model);scene.migratePayloadToObjects();buildEditor();saveLocal();}catch(Exception e){error(e);}});}catch(Exception e){error(e);}}); } }

    /**
     * Counts as signed in with either a cookie or a member grant, so a stale grant without a
     * cookie still offers logout.
     */
    boolean memberSignedIn() { return access!=null && (!access.cookie.isEmpty() || !rights.member.isEmpty()); }
    /**
     * Raising the generation discards checks still running. The scene is saved before and after,
     * and the final reconcile may move a paid scene back to the free model.
     */
    void logoutMember() { if(loggingOut||!memberSignedIn())return; saveLocal();loggingOut=true;accessGeneration++;toast("로그아웃 중…"); worker.execute(()->{access.logout(); runOnUiThread(()->{saveLocal();rights.clearMember();loggingOut=false;if(isFinishing()||isDestroyed())return;toast("회원 로그아웃했습니다.");reconcileAccess(false);});}); }
    /**
     * Without paid access this opens the gate instead; otherwise it shows the Play and member
     * status, with subscription management and a login or logout action.
     */
    void account() { if(!paidAccess()){showGate();return;} long now=System.currentTimeMillis(); String status="Google Play 구독 "+(rights.playActive(now)?"이용 중":"없음")+"\n"+(rights.memberHas("simulation",now)?"장비대장 회원 이용권 적용 중":"장비대장 회원 이용권 없음"); AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(t("이용권")).setMessage(t(status+"\n\n회원 로그인은 기존 Google Play 구독을 자동 취소하지 않습니다.")).setNegativeButton(t("닫기"),null).setNeutralButton(t("구독 관리"),(d,w)->manageSubscription()); if(memberSignedIn())builder.setPositiveButton(t("장비대장 로그아웃"),(d,w)->logoutMember()); else if(AppLanguage.code().equals("ko"))builder.setPositiveButton(t("장비대장 구독 로그인"),(d,w)->memberLogin()); builder.show(); }

    @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); if(workbench!=null)workbench.requestLayout(); if(diagram!=null)diagram.invalidate(); }
    /**
     * Stops held arrow repeats and autosaves whenever the activity leaves the foreground.
     */
    @Override protected void onPause() { super.onPause(); RepeatButton.cancelWithin(spatialControls); if(spatialControls!=null)spatialControls.resetIdle(); if(surface!=null)surface.onPause(); saveLocal(); }
    /**
     * Each return to the foreground checks access again right away, without waiting for the
     * five-minute tick.
     */
    @Override protected void onResume() { super.onResume(); if(surface!=null)surface.onResume(); if(entered&&!preview){refreshAccess();reconcileAccess(false);} }
    /**
     * Pending handler callbacks are removed before the worker shuts down, so no tick queues new
     * work after that.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); RepeatButton.cancelWithin(spatialControls); if(spatialControls!=null)spatialControls.resetIdle(); if(subscription!=null)subscription.close(); worker.shutdown(); super.onDestroy(); }

    /**
     * The pad is rebuilt only when its signature (mode, target, label, payload flag, language,
     * size) changes, so repeated calls during drags do no work. Its bottom margin is 44dp in 2D to
     * clear the drawing, and 5dp in 3D.
     */
    void renderSpatialControls() {
        if(spatialControls==null)return; CraneCore.Obj selected=diagram.selected; boolean boom=diagram.boomSelected; boolean show=controlsSettings.enabled&&(selected!=null||boom);
        String label=boom?"크레인 붐":selected==null?"":SceneText.objectLabel(selected); String signature=diagram.viewMode+":"+(boom?"boom":selected==null?"":selected.id)+":"+label+":"+(selected!=null&&selected.isPayload())+":"+AppLanguage.code()+":"+controlsSettings.percent;
        spatialControls.setVisibility(show?View.VISIBLE:View.GONE); if(!show){RepeatButton.cancelWithin(spatialControls);spatialControls.resetIdle();spatialControls.removeAllViews();controlSignature="";return;} if(signature.equals(controlSignature))return;
        RepeatButton.cancelWithin(spatialControls);spatialControls.resetIdle();controlSignature=signature;spatialControls.removeAllViews(); spatialControls.setPadding(controlDp(5),controlDp(5),controlDp(5),controlDp(5)); FrameLayout.LayoutParams controlLayout=(FrameLayout.LayoutParams)spatialControls.getLayoutParams(); controlLayout.bottomMargin=dp(diagram.three?5:44); spatialControls.setLayoutParams(controlLayout);
        TextView title=label(label,10); title.setTextSize(10*controlsSettings.scale()); title.setMaxWidth(controlDp(172)); title.setPadding(0,controlDp(4),0,controlDp(4)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); spatialControls.addView(title);
        // In 3D a selected payload only gets rotation and height, because it hangs on the hook.
        if(diagram.viewMode==DiagramView.PLAN){ if(boom)spatialRow(new String[]{"↶ 회전","회전 ↷"},new String[]{"swing-left","swing-right"}); else { spatialRow(new String[]{"↶","↑","↷"},new String[]{"rotate-left","y+","rotate-right"}); spatialRow(new String[]{"←","↓","→"},new String[]{"x-","y-","x+"}); } }
        else if(diagram.viewMode==DiagramView.SIDE){ if(boom){spatialRow(new String[]{"붐 ↑"},new String[]{"boom-up"});spatialRow(new String[]{"붐 ↓"},new String[]{"boom-down"});} else { spatialRow(new String[]{"↑"},new String[]{"z+"});spatialRow(new String[]{"←","↓","→"},new String[]{"side-left","z-","side-right"}); } }
        else { if(boom){spatialRow(new String[]{"↶","붐 ↑","↷"},new String[]{"swing-left","boom-up","swing-right"});spatialRow(new String[]{"붐 ↓"},new String[]{"boom-down"});} else { if(!selected.isPayload()){spatialRow(new String[]{"↶","↑ Y","↷"},new String[]{"rotate-left","y+","rotate-right"});spatialRow(new String[]{"← X","↓ Y","X →"},new String[]{"x-","y-","x+"});}else spatialRow(new String[]{"↶ 회전","회전 ↷"},new String[]{"rotate-left","rotate-right"}); spatialRow(new String[]{"높이 ↑","높이 ↓"},new String[]{"z+","z-"}); } }
    }
    /**
     * Two-button rows use 87-unit buttons and three-button rows 58-unit buttons, both before
     * scaling. For a payload the side, x and y buttons are disabled, because the hook fixes its
     * position.
     */
    void spatialRow(String[] labels,String[] actions){ LinearLayout row=row(); row.setGravity(Gravity.CENTER_HORIZONTAL); row.setMinimumWidth(controlDp(174)); for(int i=0;i<labels.length;i++){ String action=actions[i]; RepeatButton b=new RepeatButton(this, ()->{spatialControls.used();return adjustSpatial(action);}); b.setText(t(labels[i])); b.setAllCaps(false); direction(b); b.setTextColor(DiagramView.INK); b.setContentDescription(t(action.equals("side-left")?"왼쪽 이동":action.equals("side-right")?"오른쪽 이동":action.contains("left")?"왼쪽 회전":action.contains("right")?"오른쪽 회전":action.equals("z+")?"높이 ↑":action.equals("z-")?"높이 ↓":labels[i])); b.setTag("spatial-"+action); b.setTextSize(10*controlsSettings.scale()); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(controlDp(3),0,controlDp(3),0); if(diagram.selected!=null&&diagram.selected.isPayload()&&(action.startsWith("side")||action.startsWith("x")||action.startsWith("y")))b.setEnabled(false); row.addView(b,new LinearLayout.LayoutParams(controlDp(labels.length==2?87:58),controlDp(34))); } spatialControls.addView(row); }
    /**
     * Boom steps go to the nearest available angle strictly beyond the current one: from 60° with
     * 55, 60, 65 and 70 available, up gives 65. Swing steps by 1° and wraps, so right from 0 gives
     * 359, and is undone if the pose is no longer clear. Side moves go 0.5 along the bearing, and
     * rotations are 5°.
     */
    boolean adjustSpatial(String action) { if(diagram.boomSelected){ if(action.startsWith("boom")){double from=scene.pose==null?60:scene.pose.angle,direction=action.equals("boom-up")?1:-1;CraneCore.Pose target=null;for(CraneCore.Pose p:scene.available())if((p.angle-from)*direction>1e-7&&(target==null||Math.abs(p.angle-from)<Math.abs(target.angle-from)))target=p;if(target==null){toast("현재 조건에서 선택 가능한 각도의 한계입니다.");return false;}scene.pose=target;}else{double old=scene.bearing;scene.bearing=((action.equals("swing-left")?1:-1)+old+360)%360;if(scene.pose!=null&&!CraneCore.evaluate(scene,scene.pose).clear){scene.bearing=old;toast("크레인 또는 배치 범위와 겹칩니다.");return false;}} } else { CraneCore.Obj object=diagram.selected;if(object==null)return false;boolean moved;if(action.startsWith("rotate"))moved=PlacementGroups.rotate(scene,object,action.equals("rotate-left")?5:-5);else{double away=action.equals("side-right")?.5:action.equals("side-left")?-.5:0,dx=Math.cos(CraneCore.rad(scene.bearing))*away+(action.equals("x+")?.5:action.equals("x-")?-.5:0),dy=Math.sin(CraneCore.rad(scene.bearing))*away+(action.equals("y+")?.5:action.equals("y-")?-.5:0);moved=PlacementGroups.move(scene,object,dx,dy,action.equals("z+")?.5:action.equals("z-")?-.5:0);}if(!moved){toast("크레인 또는 배치 범위와 겹칩니다.");return false;}} refresh(true); renderObjects(); saveLocal(); return true; }

}

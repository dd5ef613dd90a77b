/*
 * Lets the user dictate gift-ledger entries and saves them to the current event. Holding the
 * microphone starts the Speech recognizer, and its callbacks drive the listening flag, the ring
 * and wave animations and the live text. Final text goes through Voice.parse, and the whole
 * content view is then rebuilt as a single-entry confirmation form or as a batch list. Edit
 * dialogs change the draft in single and rebuild that form, so it always shows the current values.
 * Saving calls Api on a worker thread, asks the MainActivity.I host to reload, and closes with
 * RESULT_OK.
 */
package com.belritra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 语音录入页
 *  按住说话（系统语音引擎，本机识别）→ Voice.parse → 单笔确认 / 多笔确认。
 *  需要 RECORD_AUDIO 运行时权限；拒绝 / 无语音服务 / 识别出错都有明确提示与键盘录入兜底。 */
public class VoiceActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult matches, so only the result of this activity's
     * own microphone request can start recording.
     */
    private static final int REQ_AUDIO = 72;
    /**
     * Values stored in state, naming which of the three screens was built last.
     */
    private static final int ST_LISTEN = 0, ST_CONFIRM = 1, ST_BATCH = 2;

    /**
     * Main screen taken from the static MainActivity.I; it can be null, and every use in this
     * class checks for that first.
     */
    private MainActivity host;
    private Ev event;
    /**
     * Event id sent with every save; read from the "eid" extra (0 if absent), then replaced by the
     * host event's eid when an event is available.
     */
    private int eid;
    private int state = ST_LISTEN;
    /**
     * True from the recognizer's onReady until onEnd; waveTick and the ring end action stop
     * rescheduling themselves once it turns false.
     */
    private boolean listening = false;

    /**
     * Built when the activity object is created, which Android does on the main thread, so
     * everything posted here runs on the UI thread.
     */
    private final Handler ui = new Handler();
    /**
     * Created lazily by the first startVoice call, reused by later presses, and released in
     * onDestroy.
     */
    private Speech speech;

    /** 波形 10 根竖条 —— 监听时用 scaleY 做跳动动效 */
    private final ArrayList<View> bars = new ArrayList<View>();
    private TextView tvHeard, tvHint;
    private View ring1, ring2;

    private String heardRaw = "";             // 最近一次听到的文字，确认页顶部原样展示
    /**
     * Draft shown on the single-entry form; the edit dialogs write straight into it and then
     * rebuild the form.
     */
    private Voice.Draft single;
    /**
     * Full parse result when it holds more than one draft; drafts that are not usable() are listed
     * but skipped by the totals and by doBatch.
     */
    private ArrayList<Voice.Draft> batch;
    /**
     * Blocks a second save while a request is in flight; set before the worker thread starts and
     * cleared on the UI thread after success or in fail.
     */
    private boolean saving = false;

    /** 波形跳动 tick：监听期间每 55ms 刷新一次 */
    private final Runnable waveTick = new Runnable() {
        // One animation frame: scales each bar from the wall clock, then schedules the next frame.
        @Override public void run() {
            if (!listening) return;
            long t = System.currentTimeMillis();
            for (int i = 0; i < bars.size(); i++) {
                // 每根相位不同，10 根错落跳动
                double v = 0.30 + 0.70 * Math.abs(Math.sin((t / 190.0) + i * 0.72));
                bars.get(i).setScaleY((float) v);
            }
            // Keeps repeating only while listening; onEnd and onDestroy also remove any frame that
            // is still pending.
            ui.postDelayed(this, 55);
        }
    };

    /**
     * Builds the listening screen, then either parses a text passed in the "say" extra or starts
     * listening after a short delay.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before any view is built, so the attribute colors read by buildListen come from the
        // applied theme.
        P.applyTheme(this);      // 语音录入页同样随主题换色
        host = MainActivity.I;
        eid = getIntent().getIntExtra("eid", 0);
        event = host != null ? host.ev : null;
        // The host's event wins over the intent extra, so saves go to the event that the main
        // screen currently has open.
        if (event != null) eid = event.eid;

        buildListen();

        // 给 say 参数时直接跑一遍解析，不录音
        String say = getIntent().getStringExtra("say");
        // A non-empty "say" extra skips the microphone completely; the text is parsed 200 ms
        // later, once the listening screen has been set.
        if (say != null && say.length() > 0) {
            ui.postDelayed(new Runnable() {
                @Override public void run() { parseAndGo(getIntent().getStringExtra("say")); }
            }, 200);
        } else {
            // 入页即申请麦克风权限并开始听
            ui.postDelayed(new Runnable() {
                // Without "say", the permission check and listening start 380 ms after the screen
                // is built.
                @Override public void run() { askAudioThenStart(); }
            }, 380);
        }
    }

    /**
     * Clears listening first, so any ring end action that still fires does not restart, then drops
     * the pending wave frame and releases the recognizer.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        listening = false;
        ui.removeCallbacks(waveTick);
        if (speech != null) speech.destroy();
    }

    /**
     * Every screen replaces the whole content view; the previous screen's views are discarded.
     */
    private void setScreen(View v) { setContentView(v); }

    /* ------------------------------------------------------------------ *
     *  监听态
     * ------------------------------------------------------------------ */
    private void buildListen() {
        // Also used by the back and redo buttons on both confirm screens. Each call rebuilds
        // waveBox, the bars, both rings, tvHeard and tvHint, so those fields point at the newest
        // listening screen.
        state = ST_LISTEN;
        final LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        int eb = Ui.c(this, R.attr.tcTabOff);
        TextView speakerGhost = W.tv(this, "普通话", 11, eb, false);
        // The close button finishes the activity without saving.
        View top = W.appBar(this, "语音录入", null, "✕", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }, speakerGhost);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area take all height below the app bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 14, 16, 16);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // 麦克风：大圆 + 扩散环
        body.addView(buildMicWrap(), new LinearLayout.LayoutParams(-1, Ui.dp(this, 172)));

        // 波形
        waveBox = W.row(this);
        waveBox.setGravity(Gravity.CENTER);
        // The row is 44 dp high, which fits the tallest bar (40 dp) at full scale.
        LinearLayout.LayoutParams wfLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        wfLp.topMargin = Ui.dp(this, 16);
        body.addView(waveBox, wfLp);
        // 建 10 根竖条，监听时由 waveTick 跳动
        buildWave();

        // 听到的文字 / 引导
        tvHeard = W.tv(this, "按住话筒说话", 21, Ui.c(this, R.attr.tcText), false);
        // Starts with the prompt text; partial and final recognition results replace it.
        tvHeard.setTypeface(Ui.serif());
        tvHeard.setGravity(Gravity.CENTER);
        tvHeard.setLetterSpacing(0.02f);
        tvHeard.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.topMargin = Ui.dp(this, 14);
        body.addView(tvHeard, hlp);

        tvHint = W.tv(this, "按住说话，松手完成", 11.5f, Ui.c(this, R.attr.tcTabOff), false);
        tvHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hn = new LinearLayout.LayoutParams(-1, -2);
        hn.topMargin = Ui.dp(this, 8);
        body.addView(tvHint, hn);

        // Opens the diagnostics dialog built by showDiagnose.
        TextView faults = W.tv(this, "语音用不了？点这里检测", 11,
                Ui.c(this, R.attr.tcTabOff), false);
        faults.setGravity(Gravity.CENTER);
        faults.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        LinearLayout.LayoutParams ftLp = new LinearLayout.LayoutParams(-1, -2);
        ftLp.topMargin = Ui.dp(this, 2);
        body.addView(faults, ftLp);
        faults.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showDiagnose(); }
        });

        // 说法示例
        body.addView(W.secTitle(this, "已经会说这些", null, null), marginTop(22));

        LinearLayout tplCard = W.card(this);
        W.pad(tplCard, this, 14, 6, 14, 6);
        body.addView(tplCard, new LinearLayout.LayoutParams(-1, -2));
        // Each pair is a label and an example phrase; they are only displayed here, not parsed.
        String[][] tpl = new String[][]{
                {"基础",   "张三六百"},
                {"带渠道", "李四微信八百"},
                {"带备注", "王五一千 备注邻居"},
                {"带礼品", "赵六随礼两百 带了一床被子"},
                {"连说",   "张三六百，李四八百，王五一千"},
        };
        for (int ti = 0; ti < tpl.length; ti++) {
            LinearLayout tr = W.row(this);
            tr.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 11));
            TextView k = W.tv(this, tpl[ti][0], 11.5f, Ui.c(this, R.attr.tcTabOff), false);
            tr.addView(k, new LinearLayout.LayoutParams(Ui.dp(this, 52), -2));
            tr.addView(W.tv(this, tpl[ti][1], 13, Ui.c(this, R.attr.tcSub), false),
                    W.lpw(1, -2));
            tplCard.addView(tr, new LinearLayout.LayoutParams(-1, -2));
            // Dividers go between rows only, not after the last one.
            if (ti < tpl.length - 1) tplCard.addView(W.divider(this));
        }

        // 本机识别说明
        View pv = infoBox("识别在本机完成（系统语音引擎），录音不会上传到任何第三方服务器。"
                + "旁边环境吵时可直接改字，语音只负责省掉打字。");
        LinearLayout.LayoutParams pvlp = marginTop(11);
        body.addView(pv, pvlp);

        setScreen(root);
        // Freshly built bars have scale 1, so this sets them to the idle height before any
        // listening starts.
        paintIdleWave();
    }

    /**
     * Full-width, wrap-height params with a top margin in dp.
     */
    private LinearLayout.LayoutParams marginTop(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, dp);
        return lp;
    }

    /** 麦克风 + 两圈扩散环 */
    private View buildMicWrap() {
        // Stacks the outer ring (172 dp), inner ring (140 dp) and microphone disc (112 dp), all
        // centered in one frame.
        FrameLayout wrap = new FrameLayout(this);
        int accent = Ui.c(this, R.attr.tcBtn1);
        // 外环
        ring2 = ringView(Ui.dp(this, 172), withAlpha(accent, 36));
        addCenter(wrap, ring2, Ui.dp(this, 172));
        // 内环
        ring1 = ringView(Ui.dp(this, 140), withAlpha(accent, 61));
        addCenter(wrap, ring1, Ui.dp(this, 140));

        ImageView mic = new ImageView(this);
        mic.setImageResource(R.drawable.ic_mic);
        mic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int mp = Ui.dp(this, 30);
        mic.setPadding(mp, mp, mp, mp);
        GradientDrawable mbg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.c(this, R.attr.tcBtn1), Ui.c(this, R.attr.tcBtn2)});
        mbg.setShape(GradientDrawable.OVAL);
        mic.setBackground(mbg);
        mic.setElevation(Ui.dp(this, 6));
        // The disc sits on top because it is added last; elevation gives it a shadow over the
        // rings.
        addCenter(wrap, mic, Ui.dp(this, 112));

        // 按住说话；松手 / 取消时停止
        wrap.setOnTouchListener(new View.OnTouchListener() {
            // Returning true on ACTION_DOWN is what makes the view keep receiving the UP or CANCEL
            // events for this gesture. The whole frame is the touch target, not only the disc.
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Every press re-runs the permission check; if a permission dialog opens
                        // instead, no recording starts for this press.
                        askAudioThenStart();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lifting the finger, or the system cancelling the gesture, stops the
                        // recognizer.
                        stopVoice();
                        return true;
                }
                // Other actions, such as moves, are not consumed.
                return false;
            }
        });
        return wrap;
    }

    /**
     * Keeps the low 24 color bits and replaces the alpha byte. For example, 36 gives about 14%
     * opacity and 61 gives about 24%.
     */
    private static int withAlpha(int rgb, int a255) {
        return (rgb & 0x00FFFFFF) | ((a255 & 0xFF) << 24);
    }

    /**
     * Draws a transparent oval with a stroke at least 1 px wide; the ring's size comes from the
     * layout params set in addCenter.
     */
    private View ringView(int sizePx, int strokeColor) {
        View v = new View(this);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setStroke(Math.max(1, Ui.dp(this, 1)), strokeColor);
        v.setBackground(gd);
        return v;
    }

    /**
     * Adds the view as a centered square of sizePx pixels.
     */
    private void addCenter(FrameLayout wrap, View v, int sizePx) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.CENTER;
        wrap.addView(v, lp);
    }

    /** 10 根竖条，各有静态高度；监听时由 waveTick 跳动 */
    private void buildWave() {
        // Clearing first stops repeated buildListen calls from piling up bars in the list that
        // waveTick animates.
        waveBox.removeAllViews();
        bars.clear();
        // Static bar heights in dp. Ten bars 4 dp wide with 4 dp gaps make the wave 76 dp wide.
        int[] memH = new int[]{10, 22, 34, 18, 40, 26, 14, 32, 20, 8};
        for (int i = 0; i < memH.length; i++) {
            View b = new View(this);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Ui.c(this, R.attr.tcBtn1), Ui.c(this, R.attr.tcMoney)});
            gd.setCornerRadius(Ui.dp(this, 99));
            b.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 4), Ui.dp(this, memH[i]));
            if (i > 0) lp.leftMargin = Ui.dp(this, 4);
            waveBox.addView(b, lp);
            bars.add(b);
        }
    }

    /**
     * Assigned in buildListen before buildWave runs, because buildWave adds its bars into it.
     */
    private LinearLayout waveBox;

    private void paintIdleWave() {
        // 0.55 is the idle scale used before listening and again after each onEnd.
        for (int i = 0; i < bars.size(); i++) bars.get(i).setScaleY(0.55f);
    }

    /** 麦克风光环扩散，监听中循环播放 */
    private void startRingAnim() {
        // The outer ring starts 620 ms after the inner one, so the two pulses are staggered.
        startRing(ring1, 0);
        startRing(ring2, 620);
    }

    /**
     * Resets the ring to 0.92 scale and 0.9 alpha, cancels any running animation, then grows it to
     * 1.18 while fading to 0 over 2400 ms.
     */
    private void startRing(final View r, long delay) {
        if (r == null) return;
        r.setScaleX(0.92f); r.setScaleY(0.92f); r.setAlpha(0.9f);
        r.animate().cancel();
        r.animate().scaleX(1.18f).scaleY(1.18f).alpha(0f)
                .setStartDelay(delay).setDuration(2400)
                .withEndAction(new Runnable() {
                    // The end action restarts both rings, which cancels whichever one is still
                    // running; the loop ends once listening is false.
                    @Override public void run() { if (listening) startRingAnim(); }
                }).start();
    }

    /**
     * Cancels both animations and leaves the rings static at full size and opacity.
     */
    private void stopRingAnim() {
        View[] rs = new View[]{ring1, ring2};
        for (int i = 0; i < rs.length; i++) {
            if (rs[i] == null) continue;
            rs[i].animate().cancel();
            rs[i].setScaleX(1f); rs[i].setScaleY(1f); rs[i].setAlpha(1f);
        }
    }

    /* ------------------------------------------------------------------ *
     *  语音录入（系统引擎 · 按住说话）
     * ------------------------------------------------------------------ */
    private void askAudioThenStart() {
        // Runtime permissions exist only from API 23; below that the microphone permission is
        // granted at install time.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; recording starts from onRequestPermissionsResult if the
            // user grants it.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            return;
        }
        startVoice();
    }

    /**
     * Checks the permission directly instead of reading the result array, so a cancelled request
     * with empty arrays falls into the help dialog.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        if (code != REQ_AUDIO) return;
        if (hasAudioPerm()) {
            startVoice();
        } else {
            showMicHelp("还没拿到麦克风权限", "系统没有把「麦克风」权限给到应用。点下面按钮进系统设置，"
                    + "把「麦克风」设为「允许」后回来再试。");
        }
    }

    /**
     * Treats any device below API 23 as having the permission.
     */
    private boolean hasAudioPerm() {
        return Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** 语音故障检测面板 —— 展示系统语音状态，可复制发给管理员 */
    private void showDiagnose() {
        // Captures the diagnostic text once, so the message and the copy button use the same
        // string.
        final String d = Speech.diagnose(this);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("语音环境检测")
                .setMessage(d + "\n\n"
                        + "· 「系统语音识别：不可用」= 手机没装或停用了语音识别服务。\n"
                        + "· 「识别服务数量 ≥1」但仍报错，多半是那个服务自己的麦克风权限被关了。\n"
                        + "· 实在不行：用输入法键盘上的话筒图标，一样能语音转文字。");
        b.setPositiveButton("语音设置", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int w) { openVoiceSettings(); }
        });
        b.setNegativeButton("关闭", null);
        b.setNeutralButton("复制信息", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int w) {
                Ui.copy(VoiceActivity.this, d, "诊断信息已复制，可发给管理员");
            }
        });
        AlertDialog dlg = b.create();
        dlg.show();
        // Applied after show(), once the dialog's buttons exist.
        Ui.tintDialog(dlg);
    }

    /** 没有系统语音识别服务时：说明去哪里开启，或改用键盘录入 */
    private void askVoiceService() {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("没找到语音识别服务")
                .setMessage("系统没有把「语音识别服务」提供给应用，所以没法录音识别。\n\n"
                        + "小米手机可以这样看："
                        + "设置 → 应用设置 → 应用管理 → 右上角「显示系统应用」→ 搜索「语音」"
                        + "→ 把「语音服务 / Google 语音服务」启用并允许麦克风；"
                        + "再到 设置 → 更多设置 → 无障碍 → 已下载的服务，确认语音相关服务没被关。\n\n"
                        + "也可以直接用键盘录入，记账功能完全一样。")
                .setNegativeButton("用键盘录入", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) {
                        // Closing this activity returns the user to the previous screen, where
                        // entries can be typed.
                        finish();
                    }
                })
                .setPositiveButton("语音设置", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) {
                        openVoiceSettings();
                    }
                });
        AlertDialog dlg = b.create();
        dlg.show();
        Ui.tintDialog(dlg);
    }

    /** 打开系统「语音输入」设置页；打不开则退到系统设置，再不行就提示 */
    private void openVoiceSettings() {
        // Tries the voice-input settings page first, then general settings; a failed launch falls
        // through to the next option, and the last one ends in a toast.
        try { startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)); return; }
        catch (Exception ignored) {}
        try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
        catch (Exception e) { Ui.toast(this, "这台手机上打不开语音设置"); }
    }

    /** 麦克风问题的引导 —— 给「系统权限页」直达按钮 */
    private void showMicHelp(String title, String msg) {
        // Leaves a lasting hint on the listening screen even after the dialog is dismissed.
        if (tvHint != null) tvHint.setText("语音暂不可用：点右上角 ✕ 返回，可继续用键盘录入");
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton("用键盘录入", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) { finish(); }
                })
                .setPositiveButton("打开权限设置", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) { openAppSettings(); }
                });
        AlertDialog dlg = b.create();
        dlg.show();
        Ui.tintDialog(dlg);
    }

    /**
     * The "package:" URI opens this app's own details page in system settings.
     */
    private void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            Ui.toast(this, "这台手机上打不开应用设置");
        }
    }

    private void startVoice() {
        // Availability is checked on every press, so a recognition service enabled in the meantime
        // is picked up without restarting the activity.
        if (!Speech.available(this)) { askVoiceService(); return; }
        if (speech == null) {
            speech = new Speech(this, new Speech.Cb() {
                // Sets listening before starting the rings and the wave, because both loops stop
                // as soon as it is false.
                @Override public void onReady() {
                    listening = true;
                    if (tvHint != null) tvHint.setText("正在听… 松手完成");
                    startRingAnim();
                    ui.post(waveTick);
                }
                @Override public void onPartial(String s) {
                    // Empty partials are ignored so the last non-empty text stays visible.
                    if (tvHeard != null && s != null && s.length() > 0) tvHeard.setText(s);
                }
                @Override public void onFinal(String s) {
                    // Null becomes an empty string and the text is trimmed; parseAndGo then
                    // reports empty input with a toast.
                    heardRaw = s == null ? "" : s.trim();
                    if (tvHeard != null && heardRaw.length() > 0) tvHeard.setText(heardRaw);
                    parseAndGo(heardRaw);
                }
                @Override public void onFail(String reason) {
                    // An insufficient-permissions error means the recognition service is missing
                    // its own microphone permission when the app holds it, or the app itself is
                    // missing it otherwise. Any other error just shows the reason as a toast.
                    boolean noVoice = speech != null && speech.lastError() == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS;
                    if (noVoice && hasAudioPerm()) {
                        showMicHelp("语音服务拒绝了录音",
                                "「电子礼簿」的麦克风权限已经有了，被拦的是手机里的语音识别服务。\n\n"
                                + "小米手机：设置 → 应用设置 → 应用管理 → 右上角「显示系统应用」→ 搜索「语音」"
                                + "→ 找到「语音服务 / Google 语音服务」→ 权限 → 麦克风设为允许；"
                                + "再到 手机管家 → 隐私保护 → 录音，确认没拦它。\n\n"
                                + "改完回到这里再按住说话即可；也可以先用键盘录入。");
                    } else if (noVoice) {
                        showMicHelp("还没拿到麦克风权限", "点下面按钮进系统设置，把「麦克风」设为「允许」后回来再试。");
                    } else {
                        Ui.toast(VoiceActivity.this, reason);
                    }
                }
                // Returns the listening screen to idle: stops both animations, resets bar heights
                // and restores the hint.
                @Override public void onEnd() {
                    listening = false;
                    ui.removeCallbacks(waveTick);
                    stopRingAnim();
                    paintIdleWave();
                    if (tvHint != null) tvHint.setText("按住说话，松手完成");
                }
            });
        }
        speech.start();
    }

    private void stopVoice() {
        // Does nothing if the recognizer was never created.
        if (speech != null) speech.stop();
    }

    /* ------------------------------------------------------------------ *
     *  解析 → 分派到单笔 / 批量确认
     * ------------------------------------------------------------------ */
    private void parseAndGo(String text) {
        // Sends one draft to the single form and several to the batch list. Empty text or an empty
        // parse only shows a toast and stays on the current screen.
        if (text == null || text.isEmpty()) {
            Ui.toast(this, "没听清，请再说一次");
            return;
        }
        // Set here as well as in onFinal, so text from the "say" extra also appears in the
        // heard-text card.
        heardRaw = text.trim();
        // The second argument is false whenever there is no event.
        ArrayList<Voice.Draft> ds = Voice.parse(text, event != null && event.isWhite());
        if (ds.isEmpty()) {
            Ui.toast(this, "没听清，请再说一次");
            return;
        }
        if (ds.size() == 1) {
            single = ds.get(0);
            buildConfirm();
        } else {
            batch = ds;
            buildBatch();
        }
    }

    /* ------------------------------------------------------------------ *
     *  单笔确认
     * ------------------------------------------------------------------ */
    private void buildConfirm() {
        // Rebuilt from scratch after every edit, so each row's value, tag and action label always
        // reflect the current contents of single.
        state = ST_CONFIRM;
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        // Redo goes back to the listening screen and starts listening again 220 ms later; the back
        // arrow only goes back, without listening.
        TextView redo = W.barAction(this, "重说", new View.OnClickListener() {
            @Override public void onClick(View v) {
                buildListen();
                ui.postDelayed(new Runnable() {
                    @Override public void run() { askAudioThenStart(); }
                }, 220);
            }
        });
        View top = W.appBar(this, "确认一下", null, "‹", new View.OnClickListener() {
            @Override public void onClick(View v) { buildListen(); }
        }, redo);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 14);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // 上方原样展示听到的话
        body.addView(heardCard(heardRaw, 14), new LinearLayout.LayoutParams(-1, -2));

        // 解析结果卡 —— 每行带「待确认」或「语音」标签 + 改
        LinearLayout card = W.card(this);
        W.pad(card, this, 15, 6, 15, 6);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = Ui.dp(this, 11);
        body.addView(card, clp);

        // An empty name shows a placeholder and is tagged unsure through nameLow.
        card.addView(parsedRow("姓名",
                single.name.isEmpty() ? "待补" : single.name, single.nameLow, 15,
                Ui.c(this, R.attr.tcText),
                "改", new View.OnClickListener() { @Override public void onClick(View v) {
                    askText("姓名", single.name, new OnText() { @Override public void onText(String s) {
                        // Clearing the name marks it unsure again; any non-empty text clears the
                        // flag.
                        single.name = s; single.nameLow = s.isEmpty(); buildConfirm();
                    }});
                }}));
        card.addView(W.divider(this));
        // The amount is tagged unsure when the parser flagged it or when it is not positive.
        card.addView(parsedRow("金额",
                single.money > 0 ? W.moneyFull(single.money) : "待补", single.moneyLow || single.money <= 0, 24,
                Ui.c(this, R.attr.tcMoney),
                "改", new View.OnClickListener() { @Override public void onClick(View v) {
                    askText("金额（元）", single.money > 0 ? Ui.moneyShort(single.money) : "", new OnText() {
                        @Override public void onText(String s) {
                            // "600" gives 600.0 and clears the flag; text that is not numeric sets
                            // 0 and flags it. "-5" parses and clears moneyLow, but the row still
                            // shows the placeholder and the unsure tag because the amount is not
                            // positive.
                            try { single.money = Double.parseDouble(s); single.moneyLow = false; }
                            catch (Exception e) { single.money = 0; single.moneyLow = true; }
                            buildConfirm();
                        }});
                }}));
        card.addView(W.divider(this));
        // An empty pay method is shown as cash, and this row is never tagged unsure.
        card.addView(parsedRow("渠道", single.pay.isEmpty() ? "现金" : single.pay, false, 13.5f,
                Ui.c(this, R.attr.tcText),
                "改", new View.OnClickListener() { @Override public void onClick(View v) {
                    askPay();
                }}));
        card.addView(W.divider(this));
        card.addView(parsedRow("备注", single.remark.isEmpty() ? "无" : single.remark, false, 13.5f,
                Ui.c(this, single.remark.isEmpty() ? R.attr.tcTabOff : R.attr.tcText),
                "改", new View.OnClickListener() { @Override public void onClick(View v) {
                    askText("备注", single.remark, new OnText() { @Override public void onText(String s) {
                        single.remark = s; buildConfirm();
                    }});
                }}));
        card.addView(W.divider(this));
        // The action label reads "加" (add) when there is no gift and "改" (edit) otherwise.
        card.addView(parsedRow("礼品", single.gift.isEmpty() ? "无" : single.gift, false, 13.5f,
                Ui.c(this, single.gift.isEmpty() ? R.attr.tcTabOff : R.attr.tcText),
                single.gift.isEmpty() ? "加" : "改", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        askText("礼品", single.gift, new OnText() { @Override public void onText(String s) {
                            single.gift = s; buildConfirm();
                        }});
                    }}));

        // 同名提示
        int dup = countSameName(single.name);
        // dup counts the host's existing counted records with exactly this name. For example, two
        // earlier records named 张三 show "already 2 with the same name".
        if (dup > 0) {
            View warn = warnBox("名字请再核一眼",
                    "「" + single.name + "」在场已有 " + dup + " 位同名，建议补个地址区分，否则大屏和导出时会分不清。");
            LinearLayout.LayoutParams wlp = marginTop(11);
            body.addView(warn, wlp);
        }

        // 大写金额 + 记录时间 + 管礼人
        String cap = Ui.capital(single.money);
        // The time is the clock at the moment the form is built (HH:mm), not the moment of saving.
        String tm = Ui.timeShort(gbNow());
        // This local shadows the host field, so in the rest of this method host means the user
        // name string, not the main screen.
        String host = P.userName(this);
        StringBuilder lg = new StringBuilder();
        lg.append("大写：").append(cap);
        lg.append("　·　记录时间 ").append(tm.isEmpty() ? "—" : tm);
        if (!host.isEmpty()) lg.append("　·　管礼人 ").append(host);
        View logBox = infoBox(lg.toString());
        LinearLayout.LayoutParams llp = marginTop(10);
        body.addView(logBox, llp);

        // 底部动作条：取消 + 确认入账
        LinearLayout bar = bottomBar(root);
        TextView cancel = W.btn(this, "取消", 1);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        cl.rightMargin = Ui.dp(this, 10);
        bar.addView(cancel, cl);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });

        TextView ok = W.btn(this, "确认入账", 0);
        // Weights 1 and 2 give Cancel one third and Confirm two thirds of the bar width.
        bar.addView(ok, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 2));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doConfirm(); }
        });

        setScreen(root);
    }

    /* ------------------------------------------------------------------ *
     *  批量确认
     * ------------------------------------------------------------------ */
    private void buildBatch() {
        // Shows every draft, while only usable() drafts count toward the totals and the save
        // button.
        state = ST_BATCH;
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        TextView redo = W.barAction(this, "重说", new View.OnClickListener() {
            @Override public void onClick(View v) {
                buildListen();
                ui.postDelayed(new Runnable() {
                    @Override public void run() { askAudioThenStart(); }
                }, 220);
            }
        });
        // The title counts every draft, including ones still marked as needing confirmation.
        View top = W.appBar(this, "识别到 " + batch.size() + " 笔", null, "‹",
                new View.OnClickListener() { @Override public void onClick(View v) { buildListen(); } }, redo);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 14);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        body.addView(heardCard(heardRaw, 13), new LinearLayout.LayoutParams(-1, -2));

        LinearLayout card = W.card(this);
        W.pad(card, this, 15, 4, 15, 4);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = Ui.dp(this, 11);
        body.addView(card, clp);

        double total = 0;
        int inCount = 0, cash = 0;
        for (int i = 0; i < batch.size(); i++) {
            Voice.Draft d = batch.get(i);
            if (d.usable()) {   // 只有 usable() 的才计入合计与入账
                total += d.money; inCount++;
                // Cash counts usable drafts whose pay method is empty or is cash itself.
                if (d.pay.isEmpty() || "现金".equals(d.pay)) cash++;
            }
            card.addView(batchRow(i + 1, d), new LinearLayout.LayoutParams(-1, -2));
            if (i < batch.size() - 1) card.addView(W.divider(this));
        }

        // 合计 + 预计编号
        LinearLayout totWrap = W.card(this);
        W.pad(totWrap, this, 16, 14, 16, 14);
        body.addView(totWrap, marginTop(11));
        LinearLayout tr = W.row(this);
        totWrap.addView(tr, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout tl = W.col(this);
        tr.addView(tl, W.lpw(1, -2));
        tl.addView(W.tv(this, "合计 " + inCount + " 笔" + (cash > 0 ? "（现金 " + cash + "）" : ""), 11,
                Ui.c(this, R.attr.tcTabOff), false));
        TextView totv = W.moneyBig(this, total, 22, Ui.c(this, R.attr.tcMoney));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-2, -2);
        mlp.topMargin = Ui.dp(this, 2);
        tl.addView(totv, mlp);

        LinearLayout tr2 = W.col(this);
        tr2.setGravity(Gravity.RIGHT);
        tr.addView(tr2, new LinearLayout.LayoutParams(-2, -2));
        // Predicted numbers start at the event's nextId, or at 1 when there is no event. With
        // nextId 37 and 3 usable drafts the label reads 37 ~ 39; with 0 or 1 it shows only the
        // single number.
        int segStart = event != null ? event.nextId : 1;
        int segEnd = segStart + Math.max(inCount, 1) - 1;
        TextView seg = W.tv(this,
                inCount <= 1 ? "第 " + segStart + " 号" : "第 " + segStart + " ~ " + segEnd + " 号",
                11, Ui.c(this, R.attr.tcTabOff), false);
        seg.setGravity(Gravity.RIGHT);
        tr2.addView(seg);
        // A local that shadows the host field, holding the user name for this method only.
        String host = P.userName(this);
        if (!host.isEmpty()) {
            TextView mh = W.tv(this, "管礼人 " + host, 11, Ui.c(this, R.attr.tcTabOff), false);
            LinearLayout.LayoutParams hlp2 = new LinearLayout.LayoutParams(-2, -2);
            hlp2.topMargin = Ui.dp(this, 3);
            mh.setGravity(Gravity.RIGHT);
            tr2.addView(mh, hlp2);
        }

        // 信任说明 + 容错
        int bad = batch.size() - inCount;
        // With 5 drafts of which 4 are usable, bad is 1 and the note says that 1 needs filling in
        // while 4 can be saved now.
        String trust = bad > 0
                ? "有 " + bad + " 笔只听到礼品或没听到金额，系统不会猜，留空让你补。补完可单独入账，其余 "
                  + inCount + " 笔可先批量保存。"
                : "核对无误后点「入账」，这 " + inCount + " 笔会一次写入礼簿。";
        View tb = infoBox(trust);
        LinearLayout.LayoutParams tblp = marginTop(11);
        body.addView(tb, tblp);

        // 底栏：全部重说 + 入账
        LinearLayout bar = bottomBar(root);
        TextView redoAll = W.btn(this, "全部重说", 1);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        rl.rightMargin = Ui.dp(this, 10);
        bar.addView(redoAll, rl);
        redoAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                buildListen();
                ui.postDelayed(new Runnable() {
                    @Override public void run() { askAudioThenStart(); }
                }, 220);
            }
        });
        // The label can read 0 entries; doBatch then stops with a toast and sends nothing.
        TextView save = W.btn(this, "入账 " + inCount + " 笔", 0);
        bar.addView(save, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 2));
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doBatch(); }
        });

        setScreen(root);
    }

    /**
     * Builds one batch line: an index badge, the name with an optional pending tag, a sub-line,
     * and the amount on the right.
     */
    private View batchRow(int idx, Voice.Draft d) {
        LinearLayout row = W.row(this);
        row.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 11));
        TextView num = W.tv(this, String.valueOf(idx), 10.5f, Ui.c(this, R.attr.tcSub), true);
        num.setGravity(Gravity.CENTER);
        num.setBackground(Ui.round(Ui.c(this, R.attr.tcSoft), 6, this));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20));
        nlp.rightMargin = Ui.dp(this, 11);
        row.addView(num, nlp);

        LinearLayout inner = W.col(this);
        row.addView(inner, W.lpw(1, -2));
        LinearLayout nr = W.row(this);
        inner.addView(nr, new LinearLayout.LayoutParams(-1, -2));
        nr.addView(W.tv(this, d.name.isEmpty() ? "待补姓名" : d.name, 14,
                Ui.c(this, R.attr.tcText), true));
        // Unusable drafts get the same pending tag that parsedRow uses.
        if (!d.usable()) {
            TextView pend = W.tag(this, "待确认", 0xffb26a1f, 0xfffff0e0);
            LinearLayout.LayoutParams plg = new LinearLayout.LayoutParams(-2, -2);
            plg.leftMargin = Ui.dp(this, 6);
            nr.addView(pend, plg);
        }
        String sub;
        // The checks run in order: usable, then gift-only, then missing name, then a name with no
        // amount.
        if (d.usable()) {
            sub = (d.pay.isEmpty() ? "现金" : d.pay) + " · " + (d.remark.isEmpty() ? "无备注" : d.remark);
        } else if (!d.gift.isEmpty()) {
            sub = "礼品：" + d.gift + " · 金额待填";
        } else if (d.name.isEmpty()) {
            sub = "信息不全，请补姓名和金额";
        } else {
            sub = (d.pay.isEmpty() ? "现金" : d.pay) + " · 金额待填";
        }
        TextView subv = W.tv(this, sub, 10, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams sublp = new LinearLayout.LayoutParams(-1, -2);
        sublp.topMargin = Ui.dp(this, 2);
        inner.addView(subv, sublp);

        // Unusable drafts show a dash instead of an amount.
        TextView money = W.tv(this,
                d.usable() ? W.moneyFull(d.money) : "—", 14.5f,
                Ui.c(this, d.usable() ? R.attr.tcMoney : R.attr.tcTabOff), true);
        money.setTypeface(Ui.numBold());
        row.addView(money);
        return row;
    }

    /* ------------------------------------------------------------------ *
     *  公共视图
     * ------------------------------------------------------------------ */
    /** 听到的文字卡：虚线框 + 引号包住原话 */
    private View heardCard(String text, float quoteSp) {
        // The quoteSp argument sets the size of the quoted text: 14 on the single form and 13 on
        // the batch list.
        LinearLayout hb = W.col(this);
        int leftAccent = Ui.c(this, R.attr.tcSoft);
        hb.setBackground(Ui.dashStroke(leftAccent, 16, 1, Ui.c(this, R.attr.tcSoftLine), 3, 3, this));
        W.pad(hb, this, 14, 12, 14, 12);
        TextView hl = W.tv(this, "听到的内容", 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        hb.addView(hl);
        // The heard text is wrapped in corner brackets exactly as received.
        TextView ht = W.tv(this, "「" + text + "」", quoteSp, Ui.c(this, R.attr.tcText), false);
        ht.setLineSpacing(Ui.dp(this, 3), 1);
        LinearLayout.LayoutParams htlp = new LinearLayout.LayoutParams(-1, -2);
        htlp.topMargin = Ui.dp(this, 5);
        hb.addView(ht, htlp);
        return hb;
    }

    /** 解析结果行 —— 标签 + 值 + 「待确认」/「语音」标签 + 可点的动作 */
    private View parsedRow(String lab, String value, boolean unsure, float valSp, int valColor,
                           String action, View.OnClickListener onAction) {
        // Labels take a fixed 44 dp column and values take the remaining width, so the values line
        // up from row to row.
        LinearLayout row = W.row(this);
        row.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        TextView l = W.tv(this, lab, 11.5f, Ui.c(this, R.attr.tcTabOff), false);
        row.addView(l, new LinearLayout.LayoutParams(Ui.dp(this, 44), -2));
        TextView v = W.tv(this, value, valSp, valColor, true);
        row.addView(v, W.lpw(1, -2));
        // 没把握的值标「待确认」，其余标「语音」
        if (unsure) {
            TextView pend = W.tag(this, "待确认", 0xffb26a1f, 0xfffff0e0);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
            plp.leftMargin = Ui.dp(this, 6);
            row.addView(pend, plp);
        } else {
            TextView vo = W.tag(this, "语音", 0xff8a6520, 0xfffbf3de);
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
            vlp.leftMargin = Ui.dp(this, 6);
            row.addView(vo, vlp);
        }
        // Only the action text is clickable, not the whole row.
        TextView act = W.tv(this, action, 11, Ui.c(this, R.attr.tcMoney), false);
        act.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 1), Ui.dp(this, 4));
        act.setClickable(true);
        act.setOnClickListener(onAction);
        row.addView(act);
        return row;
    }

    /**
     * Boxed note in the gold theme colors, used for the privacy note, the amount summary and the
     * batch note.
     */
    private View infoBox(String text) {
        LinearLayout b = W.col(this);
        b.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcGoldSoft), 14, 1,
                Ui.c(this, R.attr.tcGoldLine), this));
        W.pad(b, this, 14, 12, 14, 12);
        TextView v = W.tv(this, text, 11.5f, Ui.c(this, R.attr.tcSub), false);
        v.setLineSpacing(Ui.dp(this, 3), 1);
        b.addView(v, new LinearLayout.LayoutParams(-1, -2));
        return b;
    }

    /** 警示框 */
    private View warnBox(String title, String body) {
        // Warning box with a bold title and body text, both in the theme's warning color.
        LinearLayout b = W.col(this);
        b.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcSoft), 14, 1,
                Ui.c(this, R.attr.tcSoftLine), this));
        W.pad(b, this, 14, 13, 14, 13);
        b.addView(W.tv(this, title, 13, Ui.c(this, R.attr.tcWarn), true));
        TextView v = W.tv(this, body, 12, Ui.c(this, R.attr.tcWarn), false);
        v.setLineSpacing(Ui.dp(this, 3), 1);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-1, -2);
        vlp.topMargin = Ui.dp(this, 4);
        b.addView(v, vlp);
        return b;
    }

    /**
     * Appends a 1 px separator and a padded row to root and returns the row for buttons. It must
     * be called after the scroll area is added so it lands at the bottom.
     */
    private LinearLayout bottomBar(LinearLayout root) {
        View sep = new View(this);
        sep.setBackgroundColor(Ui.c(this, R.attr.tcLine));
        LinearLayout wrap = W.col(this);
        wrap.addView(sep, new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(this, 1))));
        LinearLayout bar = W.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Ui.c(this, R.attr.tcCard));
        W.pad(bar, this, 16, 10, 16, 14);
        wrap.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        root.addView(wrap, new LinearLayout.LayoutParams(-1, -2));
        return bar;
    }

    /** 改字段用的轻量输入框 */
    private void askText(String title, String initial, final OnText cb) {
        // The callback runs only for the confirm button, with trimmed text; Cancel leaves the
        // draft unchanged.
        LinearLayout box = W.col(this);
        W.pad(box, this, 20, 8, 20, 0);
        box.addView(W.label(this, title));
        final EditText et = new EditText(this);
        et.setBackgroundResource(R.drawable.input);
        et.setText(initial == null ? "" : initial);
        et.setTextSize(15);
        et.setSingleLine(true);
        et.setTextColor(Ui.c(this, R.attr.tcText));
        et.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        // Puts the cursor after the prefilled text.
        et.setSelection(et.getText().length());
        W.pad(et, this, 12, 0, 12, 0);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        elp.topMargin = Ui.dp(this, 6);
        box.addView(et, elp);

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(title).setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) {
                        cb.onText(et.getText().toString().trim());
                    }
                });
        AlertDialog dlg = b.create();
        dlg.show();
        Ui.tintDialog(dlg);
    }

    /**
     * Preselects the draft's pay method, or cash when it is empty or not one of the four. Choosing
     * an item applies it, closes the dialog and rebuilds the form at once.
     */
    private void askPay() {
        final String[] ways = new String[]{"现金", "微信", "支付宝", "其它"};
        int cur = 0;
        for (int i = 0; i < ways.length; i++) if (ways[i].equals(single.pay)) cur = i;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("支付方式")
                .setSingleChoiceItems(ways, cur, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) {
                        single.pay = ways[w];
                        dialog.dismiss();
                        buildConfirm();
                    }
                })
                .setNegativeButton("取消", null);
        AlertDialog dlg = b.create();
        dlg.show();
        Ui.tintDialog(dlg);
    }

    /* ------------------------------------------------------------------ *
     *  入账
     * ------------------------------------------------------------------ */
    private interface OnText { void onText(String s); }

    /**
     * A name is required, plus either a positive amount or a gift. The values are copied into
     * final locals before the worker thread starts.
     */
    private void doConfirm() {
        if (saving) return;
        // 姓名必填；金额与礼品至少要有一项
        if (single.name.isEmpty()) { Ui.toast(this, "请先补上姓名"); return; }
        if (single.money <= 0 && single.gift.isEmpty()) {
            Ui.toast(this, "请补上金额（纯礼品请填礼品）"); return;
        }
        saving = true;
        Ui.toast(this, "正在入账…");
        final String nm = single.name;
        final double mny = single.money;
        final String pay = single.pay.isEmpty() ? "现金" : single.pay;
        final String gift = single.gift;
        final String remark = single.remark;
        // The network call runs off the UI thread; toasts, speech and finishing go back through
        // runOnUiThread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                Api.add(VoiceActivity.this, eid, nm, mny, pay, gift, remark, "");
                runOnUiThread(new Runnable() { @Override public void run() {
                    saving = false;
                    Ui.toast(VoiceActivity.this, "已记入：" + nm);
                    // 播报开着时念出这一笔
                    if (P.ttsOn(VoiceActivity.this)) Speak.sayRecord(VoiceActivity.this, nm, mny);
                    // Tells the main screen to refresh so the new record appears in its list.
                    if (host != null) host.needReload();
                    setResult(RESULT_OK);
                    finish();
                }});
            } catch (Net.E e) {
                // Network errors are shown in a dialog by fail, which also re-enables saving.
                fail(e.getMessage());
            }
        }}).start();
    }

    /**
     * Sends only usable drafts. An empty pay method becomes cash, and the address is always an
     * empty string.
     */
    private void doBatch() {
        if (saving || batch == null) return;
        final JSONArray items = new JSONArray();
        for (int i = 0; i < batch.size(); i++) {
            Voice.Draft d = batch.get(i);
            if (!d.usable()) continue;
            try {
                JSONObject o = new JSONObject();
                o.put("name", d.name);
                o.put("money", d.money);
                o.put("pay_way", d.pay.isEmpty() ? "现金" : d.pay);
                o.put("gift", d.gift);
                o.put("remark", d.remark);
                o.put("address", "");
                items.put(o);
            } catch (Exception ignored) {}
        }
        // Nothing usable means no request is sent and saving stays false.
        if (items.length() == 0) {
            Ui.toast(this, "没有可入账的记录，请补全姓名和金额");
            return;
        }
        saving = true;
        Ui.toast(this, "正在入账 " + items.length() + " 笔…");
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject res = Api.batch(VoiceActivity.this, eid, items);
                // The toast reports the server's "saved" count, or 0 when that field is absent,
                // not the number of items sent.
                final int saved = res.optInt("saved", 0);
                runOnUiThread(new Runnable() { @Override public void run() {
                    saving = false;
                    Ui.toast(VoiceActivity.this, "已入账 " + saved + " 笔");
                    // 播报开着时念“已入账 N 笔”
                    if (P.ttsOn(VoiceActivity.this)) Speak.say("已入账 " + saved + " 笔。");
                    if (host != null) host.needReload();
                    setResult(RESULT_OK);
                    finish();
                }});
            } catch (Net.E e) {
                fail(e.getMessage());
            }
        }}).start();
    }

    /**
     * Clears saving on the UI thread so the user can retry, and keeps the current screen with its
     * drafts.
     */
    private void fail(final String msg) {
        runOnUiThread(new Runnable() { @Override public void run() {
            saving = false;
            AlertDialog.Builder b = new AlertDialog.Builder(VoiceActivity.this)
                    .setTitle("没能入账").setMessage(msg)
                    .setPositiveButton("知道了", null);
            AlertDialog dlg = b.create();
            dlg.show();
            Ui.tintDialog(dlg);
        }});
    }

    /* ------------------------------------------------------------------ */

    private int countSameName(String nm) {
        // Returns 0 without a host or a name. Otherwise it counts records where isCounted() is
        // true and the name matches exactly, including case.
        if (host == null || nm == null || nm.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i < host.recs.size(); i++) {
            Rec r = host.recs.get(i);
            if (r.isCounted() && nm.equals(r.name)) n++;
        }
        return n;
    }

    private String gbNow() {
        // Current local time as 24-hour HH:mm, for example 09:05.
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
    }
}

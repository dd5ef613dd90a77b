/*
 * Drives page-by-page photo capture for OCR. The user frames a page in a live preview, then shoots
 * or picks a gallery image. The camera is closed at once, and the scaled JPEG goes as Base64 to
 * Api.ocrParse. All screen state is switched in setPhase, which moves through idle, warming,
 * uploading, parsing, done and failed; the shutter, back key and side buttons branch on that
 * phase. Camera opening and the gallery and retry uploads run on worker threads and report back
 * through runOnUiThread. All timers share one Handler, which closeCamera clears completely. Each
 * recognised page is appended to the static CACHE, which feeds the thumbnail strip and the review
 * screen.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拍礼簿：一页一页拍，拍完立刻关相机，再上传识别。
 *
 *   页状态：空闲 → 上传中 → 识别中("先别拍") → 拿到结果(✓) / 失败(!)。
 *   图片只在内存里，不落盘。
 */
public class OcrShootActivity extends Activity implements SurfaceHolder.Callback {

    // ── 已经拿到的页，Review 屏从这取（内存里）──
    public static final ArrayList<Page> CACHE = new ArrayList<Page>();

    /**
     * One recognised page, built in upload from the parse response; took is in milliseconds (from
     * "ms_total"), pageNo is CACHE.size()+1 at the moment the response came back, and
     * thumb/preview stay null when the page was re-sent through retryLast without a source bitmap.
     */
    public static class Page {
        public int bid;
        public int pageNo;
        public int rowsN;
        public double amount;
        public long took;
        public JSONArray rows;
        public String imgUrl = "";
        public Bitmap thumb;
        public byte[] preview;   // Review 屏用的预览图
    }

    // 页的相位
    private static final int PH_IDLE = 0;   // 找页中
    private static final int PH_WARMING = 1;   // 唤醒相机
    private static final int PH_UPLOADING = 2;   // 上传中
    private static final int PH_PARSING = 3;   // 识别中
    private static final int PH_DONE = 4;   // 拿到结果
    private static final int PH_FAILED = 5;   // 失败

    /**
     * Longest-side cap in pixels for any image before it is encoded and uploaded; for example a
     * 3000x4000 shot is scaled by 0.4 to 1200x1600.
     */
    private static final int MAX_SIDE = 1600;

    private SurfaceView sv;
    private CropBox cropBox;   // 预览居中铺满，按比例裁边，保持不变形
    private RingView ring;      // 识别倒计时环
    private RingView shutterRing;// 只在上传/识别中出现，套在快门键外圈
    private FrameLayout shutter;
    private View shutterCore;   // 快门心 (白白的一枚)
    private TextView tvShutterSec; // 快门环里的秒数
    private TextView tvArrow;      // 出结果时快门心变 ›
    private ImageView freeze; // 冻结帧
    private FinderView finder; // 取景框线

    private TextView tvBadge; // 顶部相机状态
    private TextView tvPage;  // 顶"第 N 页 · 上传中"
    private TextView tvTip;
    private TextView tvShutterSub; // 快门下的小字
    private TextView tvGo;    // 去核对 N
    private TextView tvRetry; // 失败时的"重试识别"
    private LinearLayout ringBox; // 倒数圆环
    private TextView tvSec;   // 倒数秒数
    private TextView tvStage; // 圆环下"上传中"/"识别中"
    private LinearLayout cardBox; // 结果卡
    private TextView tvOkIcon;    // 卡片顶的 ✓ / !
    private TextView tvR1, tvR2, tvR3;  // 卡片三行字
    private LinearLayout thumbsBox; // 底部缩略图带
    private LinearLayout bottomBar;
    private View permissionBox;

    private int phase = PH_IDLE;
    private Camera cam;
    private boolean previewing = false;
    private boolean opening = false;
    private boolean focusLoop = false; // 当前对焦模式是 auto 才循环补对焦，否则不打扰
    private final Handler camHandler = new Handler();

    /**
     * Seconds elapsed in PH_PARSING; reset to 0 only by enterParsing and advanced only by tick.
     */
    private int waitSec = 0;
    /** 上一次上传的图（重试识别用）。 */
    private String lastB64 = "";

    /**
     * Runs once a second while parsing, driving both rings and both second counters from the same
     * waitSec; it stops itself as soon as the phase leaves PH_PARSING.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (phase != PH_PARSING) return;
            waitSec++;
            // Progress creeps toward 92% over 38 seconds and never reaches full, since the real
            // finish time is unknown; e.g. waitSec 19 gives 0.5, and from waitSec 35 (35/38 ≈
            // 0.921) it stays pinned at 0.92.
            float p = Math.min(0.92f, waitSec / 38f);
            ring.setProgress(p);
            shutterRing.setProgress(p);
            tvSec.setText(String.valueOf(waitSec));
            tvShutterSec.setText(String.valueOf(waitSec));
            // At 26 seconds the tip switches to the slow-network message; setPhase checks the same
            // threshold so it will not overwrite this text once it is shown.
            if (waitSec == 26) {
                tvTip.setText("网络有点慢，模型还在算，最多等 60 秒");
                tvTip.setTextColor(0xCCFFFFFF);
            }
            // Re-posts itself, so exactly one copy must be pending; setPhase, onResume and
            // enterParsing all remove or guard before posting.
            camHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        buildUi();
        // Request code 9001 is matched in onRequestPermissionsResult, which opens the camera on
        // grant; on API below 23 the permission is granted at install and onResume opens the
        // camera directly.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 9001);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is reopened only in idle or warming; after a shot the result card stays up
        // with the camera closed until the shutter is tapped again.
        if (phase == PH_IDLE || phase == PH_WARMING) {
            if (Build.VERSION.SDK_INT < 23
                    || checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else if (phase == PH_PARSING) {
            // onPause runs closeCamera, which wipes every pending callback on camHandler including
            // tick, so a parse still in progress must restart its one-second counter here.
            camHandler.removeCallbacks(tick);
            camHandler.postDelayed(tick, 1000);
        } else if (phase == PH_UPLOADING) {
            // The delayed switch to parsing was wiped the same way, so it is posted again.
            camHandler.post(new Runnable() { public void run() { enterParsing(); } });
        }
    }

    /**
     * Releasing in onPause frees the device camera for other apps; closeCamera also cancels all
     * pending timers on camHandler.
     */
    @Override
    protected void onPause() {
        // 回后台立刻放相机
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeCamera();
        // closeCamera already clears the handler when a camera is held, but this call also covers
        // the case where cam is null so no timer fires after destruction.
        camHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ═══ 搭界面 ═══
    private void buildUi() {
        // Children are stacked in add order, so later views draw on top: preview, freeze frame,
        // finder lines, badge, ring/result overlays, top bar, bottom bar, and the permission box
        // last.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF141110);

        // The activity is the SurfaceHolder callback, so surface creation, change and destruction
        // drive openCamera, bindPreview and closeCamera.
        sv = new SurfaceView(this);
        sv.getHolder().addCallback(this);
        cropBox = new CropBox(this);
        cropBox.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        root.addView(cropBox, new FrameLayout.LayoutParams(-1, -1));

        freeze = new ImageView(this);
        freeze.setScaleType(ImageView.ScaleType.CENTER_CROP);
        freeze.setVisibility(View.GONE);
        root.addView(freeze, new FrameLayout.LayoutParams(-1, -1));

        finder = new FinderView(this);
        root.addView(finder, new FrameLayout.LayoutParams(-1, -1));

        // 顶部相机状态
        tvBadge = new TextView(this);
        tvBadge.setText("● 相机已关闭 · 省电中");
        tvBadge.setTextSize(10.5f);
        tvBadge.setTextColor(0xFFB7E4C7);
        tvBadge.setGravity(Gravity.CENTER);
        tvBadge.setPadding(Ui.dp(this, 11), Ui.dp(this, 5),
                Ui.dp(this, 11), Ui.dp(this, 5));
        tvBadge.setBackground(Ui.roundStroke(0x8C000000, 99, 1, 0x47B7E4C7, this));
        tvBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
        bp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        bp.topMargin = Ui.dp(this, 74);
        root.addView(tvBadge, bp);

        // 倒数圆环 + 结果卡（都浮在页中央）
        buildOverlay(root);
        buildTop(root);
        buildBottom(root);
        permissionBox = buildPermissionBox();
        permissionBox.setVisibility(View.GONE);
        root.addView(permissionBox, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

        setContentView(root);
        // refreshThumbs and setPhase touch nearly every view field, so they must run only after
        // every build step above has assigned them.
        refreshThumbs();
        setPhase(PH_IDLE);
    }

    private void buildOverlay(FrameLayout root) {
        // 倒数圆环：底环 + 进度弧，顺时针；中间秒数，下方阶段文字
        ringBox = W.col(this);
        ringBox.setGravity(Gravity.CENTER_HORIZONTAL);
        ringBox.setVisibility(View.GONE);
        FrameLayout stack = new FrameLayout(this);
        int ds = Ui.dp(this, 126);
        ringBox.addView(stack, new LinearLayout.LayoutParams(ds, ds));
        // The large centre ring shown only during PH_PARSING; shutterRing mirrors its progress in
        // smaller form around the shutter.
        ring = new RingView(this, 4.5f, 0xFFFFB871);
        stack.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout inside = W.col(this);
        inside.setGravity(Gravity.CENTER);
        inside.setBackground(Ui.round(0xC0161210, 99, this)); // 圆环内那块压一点暗，字才清楚
        FrameLayout.LayoutParams im = new FrameLayout.LayoutParams(-1, -1);
        int m = Ui.dp(this, 11);
        im.setMargins(m, m, m, m);
        stack.addView(inside, im);
        tvSec = new TextView(this);
        tvSec.setText("0");
        tvSec.setTextSize(34);
        tvSec.setTextColor(0xFFFFE3C0);
        tvSec.setGravity(Gravity.CENTER);
        tvSec.setIncludeFontPadding(false);
        inside.addView(tvSec, new LinearLayout.LayoutParams(-2, -2));
        TextView ssec = new TextView(this);
        ssec.setText("秒");
        ssec.setTextSize(9.5f);
        ssec.setTextColor(0xFFC6A98A);
        ssec.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sm = new LinearLayout.LayoutParams(-2, -2);
        sm.topMargin = Ui.dp(this, 2);
        inside.addView(ssec, sm);
        tvStage = new TextView(this);
        tvStage.setText("上传中…");
        tvStage.setTextSize(10.5f);
        tvStage.setTextColor(0xFFFFD79A);
        tvStage.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tgm = new LinearLayout.LayoutParams(-2, -2);
        tgm.topMargin = Ui.dp(this, 13);
        ringBox.addView(tvStage, tgm);
        FrameLayout.LayoutParams rbp = new FrameLayout.LayoutParams(-2, -2);
        rbp.gravity = Gravity.CENTER;
        root.addView(ringBox, rbp);

        // 结果卡：圆角 14，✓ / ! 图标 + 三行字
        cardBox = W.col(this);
        // The result card is shared by done and fail, which each rewrite the icon and all three
        // text rows, so neither can rely on what the other left behind.
        cardBox.setGravity(Gravity.CENTER_HORIZONTAL);
        cardBox.setVisibility(View.GONE);
        FrameLayout okWrap = new FrameLayout(this);
        int cs = Ui.dp(this, 62);
        cardBox.addView(okWrap, new LinearLayout.LayoutParams(cs, cs));
        tvOkIcon = new TextView(this);
        tvOkIcon.setText("✓");
        tvOkIcon.setTextSize(26);
        tvOkIcon.setGravity(Gravity.CENTER);
        tvOkIcon.setTextColor(0xFF7BD3A6);
        tvOkIcon.setBackground(Ui.roundStroke(0x294ADE80, 99, 1, 0x804ADE80, this));
        okWrap.addView(tvOkIcon, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout card = W.col(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.roundStroke(0xDB16120F, 14, 1, 0x24FFFFFF, this));
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 13));
        LinearLayout.LayoutParams cm = new LinearLayout.LayoutParams(-2, -2);
        cm.topMargin = Ui.dp(this, 12);
        cm.leftMargin = Ui.dp(this, 16);
        cm.rightMargin = Ui.dp(this, 16);
        cardBox.addView(card, cm);
        tvR1 = new TextView(this);
        tvR1.setTextSize(11f);
        tvR1.setTextColor(0xFFA99C8A);
        tvR1.setGravity(Gravity.CENTER);
        card.addView(tvR1, new LinearLayout.LayoutParams(-2, -2));
        tvR2 = new TextView(this);
        tvR2.setTextSize(22f);
        tvR2.setTextColor(0xFFFFD79A);
        tvR2.setGravity(Gravity.CENTER);
        tvR2.setTypeface(Ui.numBold());
        LinearLayout.LayoutParams r2m = new LinearLayout.LayoutParams(-2, -2);
        r2m.topMargin = Ui.dp(this, 3);
        card.addView(tvR2, r2m);
        tvR3 = new TextView(this);
        tvR3.setTextSize(10.5f);
        tvR3.setTextColor(0xFF8F8375);
        tvR3.setGravity(Gravity.CENTER);
        // tvR3 carries either the timing line from done or the keep-the-photo hint from fail; six
        // lines leave room for wrapping on narrow screens.
        tvR3.setMaxLines(6);
        tvR3.setLineSpacing(Ui.dp(this, 2), 1f);
        LinearLayout.LayoutParams r3m = new LinearLayout.LayoutParams(-2, -2);
        r3m.topMargin = Ui.dp(this, 6);
        card.addView(tvR3, r3m);
        FrameLayout.LayoutParams cbp = new FrameLayout.LayoutParams(-2, -2);
        cbp.gravity = Gravity.CENTER;
        root.addView(cardBox, cbp);
    }

    /**
     * Top bar: back arrow routed through onBackPressed so the in-progress guard applies, centred
     * page title, and the gallery button.
     */
    private void buildTop(FrameLayout root) {
        LinearLayout top = W.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 6), Ui.dp(this, 30), Ui.dp(this, 10), Ui.dp(this, 6));
        top.setBackgroundColor(0xCC000000); // 顶栏压一条暗底
        TextView b = new TextView(this);
        b.setText("‹");
        b.setTextSize(26);
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        top.addView(b, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        tvPage = new TextView(this);
        tvPage.setText("拍第 1 页");
        tvPage.setTextSize(14f);
        tvPage.setTextColor(0xFFFFFFFF);
        tvPage.setGravity(Gravity.CENTER);
        top.addView(tvPage, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        TextView album = new TextView(this);
        album.setText("相册");
        album.setTextSize(12.5f);
        album.setTextColor(0xFFFFE1B0);
        album.setGravity(Gravity.CENTER);
        album.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        album.setBackground(Ui.round(0x33FFFFFF, 99, this));
        album.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Picking from the gallery while a page is in flight is refused, since the new
                // page would race the pending upload for CACHE and lastB64.
                if (phase == PH_UPLOADING || phase == PH_PARSING) {
                    Ui.toast(OcrShootActivity.this, "这一页还在识别，稍等");
                    return;
                }
                pickFromAlbum();
            }
        });
        top.addView(album, new LinearLayout.LayoutParams(-2, Ui.dp(this, 30)));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2));
    }

    /**
     * Bottom bar: tip text, then a row with the thumbnail strip left, the shutter centre, and
     * retry / go-to-review stacked right; side columns use weight 1 so the shutter stays centred.
     */
    private void buildBottom(FrameLayout root) {
        bottomBar = W.col(this);
        bottomBar.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 22));
        bottomBar.setBackgroundColor(0xE6100D0A);
        tvTip = new TextView(this);
        tvTip.setText("对上页面四角，拍正一点");
        tvTip.setTextSize(11.5f);
        tvTip.setTextColor(0xCCFFFFFF);
        tvTip.setGravity(Gravity.CENTER);
        tvTip.setMaxLines(3);
        tvTip.setLineSpacing(Ui.dp(this, 2), 1f);
        bottomBar.addView(tvTip, new LinearLayout.LayoutParams(-1, -2));

        // 快门行：缩略图带在左、圆形快门居中、"去核对 N"在右
        LinearLayout row = W.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Ui.dp(this, 12);
        bottomBar.addView(row, rp);

        LinearLayout leftCol = W.col(this); // 左侧：缩略图带
        leftCol.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(leftCol, new LinearLayout.LayoutParams(0, -2, 1));
        thumbsBox = W.row(this);
        thumbsBox.setGravity(Gravity.CENTER_VERTICAL);
        leftCol.addView(thumbsBox, new LinearLayout.LayoutParams(-2, Ui.dp(this, 46)));

        LinearLayout midCol = W.col(this);
        midCol.setGravity(Gravity.CENTER_HORIZONTAL);
        shutter = new FrameLayout(this);
        // The shutter is a FrameLayout of stacked layers (ring, core dot, seconds text, arrow)
        // whose visibility setPhase toggles per phase.
        shutter.setContentDescription("shutter");
        shutter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onShutter();
            }
        });
        midCol.addView(shutter, new LinearLayout.LayoutParams(Ui.dp(this, 66), Ui.dp(this, 66)));
        shutterRing = new RingView(this, 3f, 0xFFFFB871);
        shutterRing.setVisibility(View.GONE);
        shutter.addView(shutterRing, new FrameLayout.LayoutParams(-1, -1));
        // 快门心：空闲/唤醒时显示；出结果后换成 ›
        shutterCore = new View(this);
        FrameLayout.LayoutParams scp = new FrameLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52));
        scp.gravity = Gravity.CENTER;
        shutter.addView(shutterCore, scp);
        tvShutterSec = new TextView(this);
        tvShutterSec.setTextSize(14f);
        tvShutterSec.setTextColor(0xFFFFD79A);
        tvShutterSec.setGravity(Gravity.CENTER);
        tvShutterSec.setVisibility(View.GONE);
        shutter.addView(tvShutterSec, new FrameLayout.LayoutParams(-1, -1));
        tvArrow = new TextView(this);
        tvArrow.setText("›");
        tvArrow.setTextSize(24);
        tvArrow.setTextColor(0xFFFFD79A);
        tvArrow.setGravity(Gravity.CENTER);
        tvArrow.setVisibility(View.GONE);
        shutter.addView(tvArrow, new FrameLayout.LayoutParams(-1, -1));
        tvShutterSub = new TextView(this);
        tvShutterSub.setTextSize(9.5f);
        tvShutterSub.setTextColor(0x99FFFFFF);
        tvShutterSub.setGravity(Gravity.CENTER);
        tvShutterSub.setMaxLines(2);
        LinearLayout.LayoutParams ssub = new LinearLayout.LayoutParams(-2, -2);
        ssub.topMargin = Ui.dp(this, 3);
        midCol.addView(tvShutterSub, ssub);
        row.addView(midCol, new LinearLayout.LayoutParams(-2, -2));

        LinearLayout rightCol = W.col(this);
        rightCol.setGravity(Gravity.CENTER_HORIZONTAL);
        // 失败时冒出的"重试识别"（不重拍，用缓存的照片再上传）
        tvRetry = new TextView(this);
        tvRetry.setText("重试识别");
        tvRetry.setTextSize(11f);
        tvRetry.setTextColor(0xFFFFD79A);
        tvRetry.setGravity(Gravity.CENTER);
        tvRetry.setBackground(Ui.roundStroke(0x2EFFD79A, 8, 1, 0x5CFFD79A, this));
        tvRetry.setVisibility(View.GONE);
        tvRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retryLast();
            }
        });
        rightCol.addView(tvRetry, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 30)));
        tvGo = new TextView(this);
        tvGo.setText("去核对");
        tvGo.setTextSize(12.5f);
        tvGo.setTextColor(0xFFB3A896);
        tvGo.setGravity(Gravity.CENTER);
        tvGo.setBackground(Ui.round(0x26FFFFFF, 10, this));
        tvGo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaving for review is blocked while a page is uploading or parsing and when no
                // page has been recognised; CACHE is static, so the pages outlive this activity.
                if (phase == PH_UPLOADING || phase == PH_PARSING) {
                    Ui.toast(OcrShootActivity.this, "这一页还在识别，稍等");
                    return;
                }
                if (CACHE.isEmpty()) {
                    Ui.toast(OcrShootActivity.this, "先拍一页");
                    return;
                }
                // The review screen receives the same eid value that upload sends with each page,
                // taken from P.eid.
                Intent it = new Intent(OcrShootActivity.this, OcrReviewActivity.class);
                it.putExtra("eid", P.eid(OcrShootActivity.this));
                startActivity(it);
                finish();
            }
        });
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 30));
        gp.topMargin = Ui.dp(this, 6);
        rightCol.addView(tvGo, gp);
        LinearLayout rightWrap = W.col(this);
        rightWrap.setGravity(Gravity.CENTER);
        row.addView(rightWrap, new LinearLayout.LayoutParams(0, -2, 1));
        rightWrap.addView(rightCol);

        root.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    /**
     * Fallback card shown whenever the camera cannot be opened or permission is denied;
     * bindPreview hides it again once a preview actually starts.
     */
    private View buildPermissionBox() {
        LinearLayout box = W.col(this);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 30), Ui.dp(this, 24), Ui.dp(this, 30), Ui.dp(this, 24));
        box.setBackground(Ui.round(0xF2FFFDF9, 16, this));
        TextView t1 = W.tv(this, "打不开相机", 15, Ui.c(this, R.attr.tcText), true);
        box.addView(t1);
        TextView t2 = W.tv(this, "可以「从相册选」已经拍好的纸页照片；\n也可以去系统设置里给「电子礼簿」开相机权限。", 11.5f, Ui.c(this, R.attr.tcSub), false);
        t2.setGravity(Gravity.CENTER);
        t2.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(-2, -2);
        p2.topMargin = Ui.dp(this, 8);
        box.addView(t2, p2);
        TextView pick = W.btn(this, "从相册选照片", 0);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 44));
        pp.topMargin = Ui.dp(this, 14);
        pick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickFromAlbum();
            }
        });
        box.addView(pick, pp);
        return box;
    }

    // ═══ 相位：样式都在这一口开关 ═══
    private void setPhase(int ph) {
        // setPhase is the only writer of phase; every other method reads it to decide whether a
        // click or a delayed callback still applies.
        phase = ph;
        // Any running counter is cancelled on every transition; only enterParsing and onResume
        // start it again.
        camHandler.removeCallbacks(tick);
        boolean reMode = (ph == PH_IDLE);   // 空闲取景
        boolean warm = (ph == PH_WARMING);  // 唤醒中
        boolean midBar = (ph == PH_UPLOADING || ph == PH_PARSING);
        boolean endMode = (ph == PH_DONE || ph == PH_FAILED);

        // 只有空闲时显示取景框线；其余相位盖上冻结帧
        finder.setVisibility(reMode ? View.VISIBLE : View.GONE);
        // Outside idle the last captured frame covers the preview with a per-phase tint: 55%
        // saturation at 0.92 alpha while uploading, grey at 0.5 while warming, grey at 0.72 while
        // parsing, grey at 0.6 for done or failed.
        if (reMode) {
            freeze.setVisibility(View.GONE);
        } else {
            freeze.setVisibility(View.VISIBLE);
            ColorMatrix cm = new ColorMatrix();
            if (ph == PH_UPLOADING) {
                cm.setSaturation(0.55f);
                freeze.setColorFilter(new ColorMatrixColorFilter(cm));
                freeze.setAlpha(0.92f);
            } else if (warm) {
                cm.setSaturation(0f);
                freeze.setColorFilter(new ColorMatrixColorFilter(cm));
                freeze.setAlpha(0.5f);
            } else if (ph == PH_PARSING) {
                cm.setSaturation(0f);
                freeze.setColorFilter(new ColorMatrixColorFilter(cm));
                freeze.setAlpha(0.72f);
            } else {
                cm.setSaturation(0f);
                freeze.setColorFilter(new ColorMatrixColorFilter(cm));
                freeze.setAlpha(0.6f);
            }
        }

        // 相机状态：上传/识别中/唤醒中显示，其余隐藏
        tvBadge.setVisibility((midBar || warm) ? View.VISIBLE : View.GONE);
        // The badge is visible only while warming, uploading or parsing; the warming text and
        // colour are chosen here even when the badge ends up hidden.
        tvBadge.setText(warm ? "● 相机启动中" : "● 相机已关闭 · 省电中");
        tvBadge.setTextColor(warm ? 0xFFFFD79A : 0xFFB7E4C7);

        // 识别中显示圆环；出结果/失败显示结果卡；其余隐藏
        ringBox.setVisibility(ph == PH_PARSING ? View.VISIBLE : View.GONE);
        cardBox.setVisibility(endMode ? View.VISIBLE : View.GONE);
        // Entering upload resets both rings to a small 7% sliver and clears the counters, so a
        // previous page's values do not flash before parsing starts.
        if (ph == PH_UPLOADING) {
            ring.setProgress(0.07f);
            shutterRing.setProgress(0.07f);
            tvSec.setText("0");
            tvShutterSec.setText("");
        }

        // 快门外框：空闲=白框，结果/失败=金框浅底，唤醒=淡框，上传/识别=无
        if (reMode) {
            shutter.setBackground(Ui.roundStroke(0x00000000, 99, 3, 0xE6FFFFFF, this));
        } else if (endMode) {
            shutter.setBackground(Ui.roundStroke(0x1FFFD79A, 99, 3, 0xFFFFD79A, this));
        } else if (warm) {
            shutter.setBackground(Ui.roundStroke(0x00000000, 99, 3, 0x4DFFFFFF, this));
        } else {
            shutter.setBackground(null);
        }
        shutterCore.setVisibility((reMode || warm) ? View.VISIBLE : View.GONE);
        // The core dot is solid white when ready to shoot and faded while warming; it is hidden in
        // the other phases.
        shutterCore.setBackground(Ui.round(reMode ? 0xFFFFFFFF : 0x4DFFFFFF, 99, this));
        // 上传/识别中=环 + 秒数; 结果/失败=›
        shutterRing.setVisibility(midBar ? View.VISIBLE : View.GONE);
        tvShutterSec.setVisibility(midBar ? View.VISIBLE : View.GONE);
        tvArrow.setVisibility(endMode ? View.VISIBLE : View.GONE);
        tvShutterSub.setTextColor(endMode ? 0xFFFFD79A : 0x99FFFFFF);

        tvRetry.setVisibility(ph == PH_FAILED ? View.VISIBLE : View.GONE);
        // The go-to-review button is shown as active only when at least one page exists and
        // nothing is in flight (idle or done), matching the checks in its click handler.
        int total = CACHE.size();
        boolean hasP = total > 0;
        tvGo.setText(hasP ? "去核对 " + total : "去核对");
        // 有页且空闲/完成时可点：白字强调色底；否则半透
        tvGo.setTextColor(hasP && (ph == PH_IDLE || ph == PH_DONE) ? 0xFFFFFFFF : 0xFFB3A896);
        tvGo.setBackground(Ui.round(
                hasP && (ph == PH_IDLE || ph == PH_DONE)
                        ? Ui.c(this, R.attr.tcAccent) : 0x26FFFFFF, 10, this));

        // Next page number to show: in upload and parse the current page is not in CACHE yet, and
        // after done it already is. For example, with 2 cached pages idle shows page 3, and after
        // page 3 finishes, done shows "continue with page 4".
        int since = total + 1;
        if (ph == PH_IDLE) {
            tvPage.setText("拍第 " + since + " 页");
            tvTip.setText("对上页面四角，拍正一点");
            tvTip.setTextColor(0xCCFFFFFF);
            tvShutterSub.setText("");
        } else if (ph == PH_WARMING) {
            tvPage.setText("拍第 " + since + " 页");
            tvTip.setText("马上就好");
            tvTip.setTextColor(0xCCFFFFFF);
            tvShutterSub.setText("启动中");
        } else if (ph == PH_UPLOADING) {
            tvPage.setText("第 " + since + " 页 · 上传中");
            tvTip.setText("正在上传这一页…");
            tvTip.setTextColor(0xCCFFFFFF);
            tvStage.setText("上传中…");
            tvStage.setTextColor(0xFFFFD79A);
            tvShutterSub.setText("相机已关");
        } else if (ph == PH_PARSING) {
            tvPage.setText("第 " + since + " 页 · 识别中");
            // The normal-wait tip is written only before 26 s, so a repeated setPhase(PH_PARSING)
            // keeps the slow-network tip that tick set.
            if (waitSec < 26) {
                tvTip.setText("视觉模型一般 8~25 秒，太慢会自己重试一次");
            }
            tvTip.setTextColor(0xCCFFFFFF);
            tvStage.setText("上传完成 · 正在识别");
            tvStage.setTextColor(0xFFFFD79A);
            tvShutterSub.setText("先别拍");
        } else if (ph == PH_DONE) {
            tvPage.setText("拍第 " + since + " 页");
            tvTip.setText("这一页收好了，点中间继续拍第 " + since + " 页");
            tvTip.setTextColor(0xFFFFD79A);
            tvShutterSub.setText("下一张");
        } else if (ph == PH_FAILED) {
            tvPage.setText("第 " + since + " 页 · 没认出来");
            tvTip.setText("这张没认上：点右边重试，或点中间重拍");
            tvTip.setTextColor(0xFFFF9A8A);
            tvShutterSub.setText("继续拍");
        }
    }

    // ═══ 上传中 → 识别中：开始计秒 ═══
    private void enterParsing() {
        // Runs from a delayed callback posted when upload starts; if the upload has already
        // finished or failed, phase is no longer PH_UPLOADING and the switch to parsing is
        // skipped.
        if (phase != PH_UPLOADING) return;
        waitSec = 0;
        setPhase(PH_PARSING);
        ring.setProgress(0.02f);
        shutterRing.setProgress(0.02f);
        // The first tick lands one second after parsing starts, so the counter shows 1 at about
        // one second in.
        camHandler.postDelayed(tick, 1000);
    }

    // ═══ 快门：不同相位走不同分支 ═══
    private void onShutter() {
        // On a result or failure card, the shutter means "next page": it only warms the camera,
        // and a real shot needs another tap once the phase returns to idle.
        if (phase == PH_DONE || phase == PH_FAILED) {
            warmCamera(); // 点"下一张" / "继续拍" = 重新唤醒相机
            return;
        }
        if (phase == PH_WARMING) {
            Ui.toast(this, "相机正在启动，半秒");
            return;
        }
        if (phase == PH_UPLOADING || phase == PH_PARSING) {
            Ui.toast(this, "这一页还在识别，稍等");
            return;
        }
        takeShot();
    }

    // ═══ 冻结帧 ═══
    private void showFreeze(Bitmap b) {
        // A null bitmap leaves the previous frame in place; setPhase controls the freeze view's
        // visibility in every phase except this direct show.
        if (b == null) return;
        freeze.setImageBitmap(b);
        freeze.setVisibility(View.VISIBLE);
    }

    // ═══ 返回：识别中拦一下 ═══
    @Override
    public void onBackPressed() {
        // While a page is in flight, leaving needs confirmation; "wait" has no listener and only
        // dismisses, and "give up" finishes the activity, discarding the pending result.
        if (phase == PH_UPLOADING || phase == PH_PARSING) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("这一页还在识别")
                    .setMessage("现在离开，这一页的识别结果会丢掉（模型已经调用过了）。\n再等十几秒就好。")
                    .setPositiveButton("等一等", null)
                    .setNegativeButton("放弃这一页", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            finish();
                        }
                    }).create();
            dialog.show();
            Ui.tintDialog(dialog);
            return;
        }
        super.onBackPressed();
    }

    // ═══ 相机 ═══
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Surface creation and onResume can both call openCamera; the opening flag and the cam
        // check inside it keep that to a single Camera.open.
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
        // Each size change re-applies parameters and restarts the preview; a failure here is
        // dropped, and applyCamera's own check handles a preview that never starts.
        try { bindPreview(); } catch (Exception ignored) { }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    /**
     * When a camera is already held, this only re-binds the preview to the current surface.
     */
    private void openCamera() {
        if (cam != null) {
            try { bindPreview(); } catch (Exception ignored) { }
            return;
        }
        // Blocks a second open while the worker thread is still inside Camera.open.
        if (opening) return;
        opening = true;
        // Camera.open 可能较慢，放子线程，回主线程再接 surface，UI 不卡
        new Thread(new Runnable() {
            public void run() {
                Camera c = null;
                try {
                    c = Camera.open();
                } catch (Throwable t) {
                    // 失败就退避 260ms 再试一次
                    try { Thread.sleep(260); } catch (InterruptedException ignore) { }
                    // A camera just released (for example by closeCamera right before) can fail to
                    // open at first, so one retry after 260 ms is made; a second failure hands
                    // null to applyCamera.
                    try { c = Camera.open(); } catch (Throwable t2) { c = null; }
                }
                final Camera opened = c;
                // Cleared on the worker thread before the hand-off, so a new openCamera may start
                // while applyCamera is still queued on the main thread.
                opening = false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        applyCamera(opened);
                    }
                });
            }
        }, "cam-open").start();
    }

    // 主线程接住打开的相机：界面已没了就释放，否则起预览
    private void applyCamera(Camera c) {
        // The activity may have gone away during the slow open; the fresh camera is released so
        // the device is not left locked.
        if (isFinishing() || isDestroyed()) {
            if (c != null) { try { c.release(); } catch (Exception ignored) { } }
            return;
        }
        // A null camera means both open attempts failed: the gallery fallback is shown and a
        // pending warm-up falls back to idle.
        if (c == null) {
            permissionBox.setVisibility(View.VISIBLE);
            if (phase == PH_WARMING) setPhase(PH_IDLE);
            tvTip.setText("相机打不开，可以从相册选照片");
            tvTip.setTextColor(0xFFFF9A8A);
            return;
        }
        cam = c;
        boolean bound = false;
        // bound is true only if bindPreview reached startPreview; it returns early without error
        // when the surface is not yet valid.
        try { bindPreview(); bound = previewing; } catch (Exception ignored) { }
        boolean surfaceOk = sv.getHolder().getSurface() != null && sv.getHolder().getSurface().isValid();
        // A valid surface with no running preview counts as a camera failure; with no surface yet
        // the camera is kept, and surfaceChanged binds it later.
        if (!bound && surfaceOk) {
            // surface 已就绪却起不了预览 → 当打不开处理，回空闲态
            closeCamera();
            setPhase(PH_IDLE);
            permissionBox.setVisibility(View.VISIBLE);
            tvTip.setText("相机没起来，可以从相册选照片");
            tvTip.setTextColor(0xFFFF9A8A);
            return;
        }
        // surface 还没好时先留着相机，等 surface 回调再起预览
        camHandler.postDelayed(new Runnable() {
            public void run() {
                // Warming ends after 180 ms when the preview already runs, or 420 ms when it still
                // waits for the surface; the phase check skips this if a shot or upload has
                // started meanwhile.
                if (phase == PH_WARMING || phase == PH_IDLE) setPhase(PH_IDLE);
            }
        }, bound ? 180 : 420);
    }

    private void warmCamera() {
        // A second tap during warm-up neither restarts nor duplicates the 3-second timeout.
        if (phase == PH_WARMING) return;
        setPhase(PH_WARMING);
        // 唤醒超时：3 秒还没回到空闲，就当打不开，提示从相册选
        camHandler.postDelayed(new Runnable() {
            public void run() {
                // The timeout acts only if nothing has moved the phase out of PH_WARMING within 3
                // seconds.
                if (phase != PH_WARMING) return;
                closeCamera();
                setPhase(PH_IDLE);
                permissionBox.setVisibility(View.VISIBLE);
                tvTip.setText("相机启动有点慢，也可以点右上「相册」");
                tvTip.setTextColor(0xFFFFD79A);
            }
        }, 3000);
        // With a camera still held, only the preview is rebound and idle follows after 180 ms;
        // otherwise a full open runs and applyCamera ends the warm-up.
        if (cam != null) {
            try { bindPreview(); } catch (Exception ignored) { }
            camHandler.postDelayed(new Runnable() {
                public void run() {
                    if (phase == PH_WARMING) setPhase(PH_IDLE);
                }
            }, 180);
        } else {
            openCamera();
        }
    }

    /**
     * Configures and starts the preview. It returns quietly when there is no camera or no valid
     * surface, and any exception from the camera propagates to the caller, which ignores it.
     */
    private void bindPreview() throws Exception {
        if (cam == null) return;
        if (sv.getHolder().getSurface() == null || !sv.getHolder().getSurface().isValid()) return;
        Camera.Parameters p = cam.getParameters();
        // 预览最长边不超过 1440，优先 4:3
        Camera.Size ps = pickSize(p.getSupportedPreviewSizes(), 1440, true);
        // Preview size is capped at 1440 on the long side, with 4:3 preferred through pickSize.
        if (ps != null) p.setPreviewSize(ps.width, ps.height);
        // 比例：竖屏时相机是横的 → 预览比例取 h/w，让容器匹配实际画面形状
        if (cropBox != null && ps != null && ps.height > 0) {
            // The sensor frame is landscape while the screen is held upright, so in portrait the
            // width/height ratio is flipped; e.g. a 1440x1080 preview gives 1080/1440 = 0.75 for
            // CropBox.
            boolean portrait = getResources().getDisplayMetrics().heightPixels >= getResources().getDisplayMetrics().widthPixels;
            float ratio = portrait ? (ps.height * 1.0f / ps.width) : (ps.width * 1.0f / ps.height);
            cropBox.setRatio(ratio);
            Log.d("GBCamera", "ratio(portrait=" + portrait + ")=" + ratio);
        }
        // 出片要高清：最长边不超过 2600
        Camera.Size pic = pickSize(p.getSupportedPictureSizes(), 2600, true);
        // The picture size has its own cap of 2600 so the captured JPEG has more detail than the
        // preview; handleJpeg later scales it down to MAX_SIDE.
        if (pic != null) p.setPictureSize(pic.width, pic.height);
        Log.d("GBCamera", "preview=" + (ps == null ? "?" : ps.width + "x" + ps.height)
                + "  picture=" + (pic == null ? "?" : pic.width + "x" + pic.height)
                + "  screen=" + getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels);
        p.setPictureFormat(ImageFormat.JPEG);
        p.setJpegQuality(92);
        // Continuous-picture focus is preferred; focusLoop is set only when plain auto focus is
        // the best mode, and startFocusLoop then re-triggers focus periodically.
        focusLoop = false;
        try {
            List<String> fm = p.getSupportedFocusModes();
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                focusLoop = true;
            }
        } catch (Exception ignored) { }
        // Parameters are applied before display orientation and surface are set and before
        // startPreview, the order Camera expects for size changes.
        cam.setParameters(p);
        // Fixed 90-degree rotation for a portrait-held back camera; takeShot sets the matching
        // JPEG rotation.
        cam.setDisplayOrientation(90);
        cam.setPreviewDisplay(sv.getHolder());
        cam.startPreview();
        // previewing is set only after startPreview succeeds; closeCamera checks it before
        // stopPreview, and applyCamera reads it as success.
        previewing = true;
        startFocusLoop();
        // A preview that actually runs hides the camera-failure card shown by any earlier failed
        // attempt.
        permissionBox.setVisibility(View.GONE);
    }

    /**
     * 选一个最长边不超过 maxLong 的尺寸，取面积最大的。
     * preferRatio: 同时优先接近 4:3。
     */
    private static Camera.Size pickSize(List<Camera.Size> list, int maxLong, boolean preferRatio) {
        // Returns null only for a null or empty list; callers then keep the camera's current size.
        if (list == null || list.isEmpty()) return null;
        Camera.Size best = null, ratioBest = null;
        for (Camera.Size s : list) {
            // Long and short sides are compared regardless of orientation, so 1080x1440 and
            // 1440x1080 count the same.
            int lo = Math.max(s.width, s.height), sh = Math.min(s.width, s.height);
            if (lo > maxLong) continue;
            long area = (long) s.width * s.height;
            if (best == null || area > (long) best.width * best.height) best = s;
            // Sizes within 0.02 of a 0.75 short/long ratio count as 4:3; for example 1080/1440 =
            // 0.75 qualifies and 1080/1920 = 0.5625 does not.
            if (preferRatio && Math.abs(sh * 1.0f / lo - 0.75f) < 0.02f) {
                if (ratioBest == null || area > (long) ratioBest.width * ratioBest.height) ratioBest = s;
            }
        }
        // If every size exceeds maxLong, the smallest by area is returned instead.
        if (best == null) { // 全超了 → 退用最小的
            for (Camera.Size s : list) if (best == null || s.width * s.height < best.width * best.height) best = s;
            return best;
        }
        // 接近 4:3 且面积不小于最大者一半就用, 否则取面积最大的
        if (ratioBest != null && (long) ratioBest.width * ratioBest.height * 2 >= (long) best.width * best.height)
            return ratioBest;
        // For example, with maxLong 2600 and sizes 2560x1440 (3,686,400) and 2048x1536
        // (3,145,728), the 4:3 size has at least half the largest area (6,291,456 ≥ 3,686,400), so
        // 2048x1536 is chosen.
        return best;
    }

    /**
     * Periodic autoFocus only for cameras limited to FOCUS_MODE_AUTO, which focuses once per call
     * rather than continuously.
     */
    private void startFocusLoop() {
        if (!focusLoop || cam == null) return; // 连续对焦模式不需要循环补对焦
        // 只定时 autoFocus 补对焦，不重跑 startPreview
        final Camera c = cam;
        // Clears every pending callback on the shared handler before scheduling, so repeated binds
        // do not stack several focus loops.
        camHandler.removeCallbacksAndMessages(null);
        camHandler.postDelayed(new Runnable() {
            public void run() {
                // The loop ends by itself once the camera is replaced or closed, the preview
                // stops, or the phase leaves idle; a shot in progress is never interrupted by a
                // periodic focus.
                if (cam == null || cam != c || !previewing || phase != PH_IDLE) return;
                try { c.autoFocus(new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean ok, Camera cc) { }
                }); } catch (Exception ignored) { }
                // Re-posts itself every 2 seconds after the first run at 800 ms.
                camHandler.postDelayed(this, 2000);
            }
        }, 800);
    }

    /**
     * Besides releasing the camera, this clears all callbacks on camHandler: the seconds counter,
     * phase-change delays, the focus loop and the warm-up timeout.
     */
    private void closeCamera() {
        camHandler.removeCallbacksAndMessages(null);
        if (cam != null) {
            // stopPreview is skipped when no preview was started, and each step swallows its own
            // exception so release is still attempted.
            try { if (previewing) cam.stopPreview(); } catch (Exception ignored) { }
            try { cam.release(); } catch (Exception ignored) { }
            cam = null;
            previewing = false;
        }
    }

    // ═══ 拍照：先对焦再拍，对焦没回调 900ms 后兜底再拍 ═══
    private void takeShot() {
        // With no camera held, the shutter only toasts; the user can still use the gallery.
        if (cam == null) {
            Ui.toast(this, "相机不可用，请从相册选照片");
            return;
        }
        // 出片旋转到正（竖持）
        try {
            // JPEG rotation 90 matches the portrait display orientation set in bindPreview, so the
            // captured image comes out upright.
            Camera.Parameters par = cam.getParameters();
            par.setRotation(90);
            cam.setParameters(par);
        } catch (Exception e) {
            Ui.toast(this, "拍照失败：" + e.getMessage());
            return;
        }
        // Single-shot latch shared by the autofocus callback and the 900 ms fallback; whichever
        // runs first takes the picture and the other returns.
        final boolean[] fired = {false};
        final Runnable shoot = new Runnable() {
            public void run() {
                // takePicture must not be called twice for one shot, which can happen when focus
                // completes just around the fallback delay.
                if (fired[0]) return;
                fired[0] = true;
                if (cam == null) return;
                try {
                    cam.takePicture(null, null, new Camera.PictureCallback() {
                        public void onPictureTaken(byte[] jpeg, Camera c) {
                            // 拍完立刻关相机，再处理照片
                            camHandler.post(new Runnable() {
                                public void run() {
                                    // The camera is released right after the picture arrives,
                                    // matching the badge's "camera closed" state during upload.
                                    closeCamera();
                                }
                            });
                            // handleJpeg decodes, scales and uploads on a worker thread, as the
                            // gallery branch does; the camera is already queued for release, so
                            // the page is processed with the camera closed.
                            new Thread(new Runnable() { public void run() { handleJpeg(jpeg); } }, "ocr-shot").start();
                        }
                    });
                } catch (Exception e) {
                    Ui.toast(OcrShootActivity.this, "拍照失败：" + e.getMessage());
                    // A takePicture failure returns to idle with the camera still open, so the
                    // user can try again at once.
                    setPhase(PH_IDLE);
                }
            }
        };
        tvTip.setText("对焦中…");
        tvTip.setTextColor(0xCCFFFFFF);
        try {
            // Shoot after autofocus reports either way, success or not, since ok is ignored.
            cam.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean ok, Camera c) {
                    shoot.run();
                }
            });
            // Fallback for devices whose autofocus callback is slow or never comes; the fired
            // latch prevents a second shot.
            camHandler.postDelayed(shoot, 900); // 对焦拖不回来也得拍
        } catch (Exception e) {
            // When autoFocus itself throws, the shot goes ahead without focusing.
            shoot.run();
        }
    }

    // ═══ 从相册选 ═══
    private static final int REQ_PICK = 9002;

    private void pickFromAlbum() {
        // Releasing before the picker opens lets the chooser and another app use the camera;
        // onActivityResult reopens it on cancel.
        closeCamera();
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // 9002 is matched in onActivityResult; a device with no app for ACTION_GET_CONTENT
            // only gets a toast.
            startActivityForResult(Intent.createChooser(it, "选一张礼簿照片"), REQ_PICK);
        } catch (Exception e) {
            Ui.toast(this, "没有可用的相册应用");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes are ignored here.
        if (req != REQ_PICK) return;
        // A picked image is read off the main thread; a cancel, or a result without data, lands on
        // the last line and reopens the camera only when idle.
        if (res == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            tvTip.setText("正在读取照片…");
            tvTip.setTextColor(0xCCFFFFFF);
            new Thread(new Runnable() {
                public void run() {
                    Bitmap b = null;
                    // Img.bitmap receives MAX_SIDE; any throwable from it is treated the same as a
                    // null result.
                    try { b = Img.bitmap(OcrShootActivity.this, uri, MAX_SIDE); }
                    catch (Throwable t) { b = null; }
                    if (b == null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setPhase(PH_IDLE);
                                openCamera();
                                Ui.toast(OcrShootActivity.this, "这张图读不出来，换一张试试");
                            }
                        });
                        return;
                    }
                    // Encoded at quality 88, the same value toBase64 uses for camera shots.
                    final String b64 = Img.toJpegB64(b, 88);
                    final Bitmap shown = b;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The UI switch is queued to the main thread while this worker goes
                            // straight on to upload, so the upload may start before the freeze
                            // frame is visible.
                            closeCamera();
                            showFreeze(shown);
                            setPhase(PH_UPLOADING);
                            // Posted after closeCamera because closeCamera clears every handler
                            // callback; upload stays visible for at least 1.2 s before
                            // enterParsing moves to parsing if no result has come yet.
                            camHandler.postDelayed(new Runnable() {
                                public void run() {
                                    enterParsing();
                                }
                            }, 1200);
                        }
                    });
                    try {
                        // upload itself reports Api failures through fail; this catch covers a
                        // Net.E that escapes it.
                        upload(b64, shown);
                    } catch (Net.E e) {
                        final String m = e.getMessage();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                fail(m == null ? "识别失败" : m);
                            }
                        });
                    }
                }
            }, "ocr-pick").start();
            return;
        }
        // Cancelled picks return here; outside idle, for example on a result card, the camera
        // stays closed.
        if (phase == PH_IDLE) openCamera();
    }

    // ═══ 拍完：拿到 JPEG，进上传 ═══
    private void handleJpeg(byte[] jpeg) {
        // A null or undecodable JPEG sends the user back to idle with the camera reopened for a
        // retake.
        Bitmap b = null;
        try { b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length); } catch (Throwable t) { b = null; }
        if (b == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setPhase(PH_IDLE);
                    openCamera();
                    Ui.toast(OcrShootActivity.this, "这张没拍好，重拍一张");
                }
            });
            return;
        }
        // Scales the decoded photo to at most MAX_SIDE on its long side; the same bitmap becomes
        // the freeze frame and the source for the thumbnail and preview.
        final Bitmap bm = scale(b, MAX_SIDE);
        final String b64 = toBase64(bm);
        runOnUiThread(new Runnable() {
            public void run() {
                // Order matters: freeze frame and upload phase first, then closeCamera, which
                // clears all handler callbacks, and only after that the delayed switch to parsing,
                // which would otherwise be wiped.
                showFreeze(bm);
                setPhase(PH_UPLOADING);
                closeCamera();
                camHandler.postDelayed(new Runnable() {
                    public void run() {
                        enterParsing();
                    }
                }, 1200);
            }
        });
        try {
            // Same failure path as the gallery branch: a Net.E escaping upload becomes a failure
            // card with the default text if it has no message.
            upload(b64, bm);
        } catch (Net.E e) {
            final String m = e.getMessage();
            runOnUiThread(new Runnable() {
                public void run() {
                    fail(m == null ? "识别失败" : m);
                }
            });
        }
    }

    // ═══ 上传这一页（后台线程）═══
    private void upload(String b64, Bitmap thumbSrc) throws Net.E {
        // Kept so retryLast can resend the same image after a failure; it is cleared once a page
        // is stored.
        lastB64 = b64;
        int eid = P.eid(this);
        // Sent to the parser as the page number; pg.pageNo below is recomputed from CACHE when the
        // response arrives.
        int pageNo = CACHE.size() + 1;
        JSONObject jo;
        try {
            // On a Net.E the failure card is shown here and the method returns normally, so
            // callers' catch blocks do not see this error.
            jo = Api.ocrParse(this, eid, pageNo, b64);
        } catch (Net.E e) {
            final String m = e.getMessage();
            runOnUiThread(new Runnable() {
                public void run() {
                    fail(m);
                }
            });
            return;
        }
        final Page pg = new Page();
        // Each field falls back to 0 or empty when jo is null or lacks the key.
        pg.took = jo != null ? jo.optLong("ms_total", 0) : 0;
        pg.bid = jo == null ? 0 : jo.optInt("bid", 0);
        pg.pageNo = CACHE.size() + 1;
        pg.rowsN = jo != null ? jo.optInt("rows_n", 0) : 0;
        pg.amount = jo != null ? jo.optDouble("amount", 0) : 0;
        // optJSONArray gives null when the response has no "rows" array, so rows can be null even
        // with a non-null jo.
        pg.rows = jo == null ? new JSONArray() : jo.optJSONArray("rows");
        pg.imgUrl = jo != null ? jo.optString("img_url", "") : "";
        // A 34x42 dp bitmap for the bottom strip; retries pass null, so a retried page has no
        // thumbnail or preview.
        pg.thumb = thumbSrc == null ? null : Bitmap.createScaledBitmap(thumbSrc,
                Ui.dp(this, 34), Ui.dp(this, 42), true);
        if (thumbSrc != null) {
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                // The review preview is a separate JPEG at most 1200 px on the long side at
                // quality 82; an encoding failure leaves it null without failing the page.
                scale(thumbSrc, 1200).compress(Bitmap.CompressFormat.JPEG, 82, o);
                pg.preview = o.toByteArray();
            } catch (Throwable t) { pg.preview = null; }
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // CACHE is modified only on the main thread, so the strip, the page counter and
                // the review button read it without races.
                CACHE.add(pg);
                lastB64 = "";
                // The page is stored even if the screen has gone, since CACHE is static; only the
                // UI update is skipped.
                if (isFinishing() || isDestroyed()) return; // 界面没了，别碰
                done(pg);
            }
        });
    }

    // ═══ 完成：✓ + 结果卡 ═══
    private void done(Page pg) {
        // setPhase runs first so the page counter and tip already count the page just added to
        // CACHE.
        setPhase(PH_DONE);
        // Milliseconds to seconds with one decimal, e.g. 12345 ms gives "12.3"; Locale.US keeps a
        // dot as the decimal separator on every device locale.
        String sub = pg.took > 0
                ? ("耗时 " + String.format(Locale.US, "%.1f", pg.took / 1000f) + " 秒 · 相机未占用")
                : "相机已关闭";
        tvOkIcon.setText("✓");
        tvOkIcon.setTextColor(0xFF7BD3A6);
        tvOkIcon.setBackground(Ui.roundStroke(0x294ADE80, 99, 1, 0x804ADE80, this));
        tvR1.setText("第 " + pg.pageNo + " 页 · 认出 " + pg.rowsN + " 行");
        tvR2.setText("¥ " + Ui.money(pg.amount));
        tvR2.setTextColor(0xFFFFD79A);
        // Text size and line limit are set back here because fail enlarges tvR2 to five smaller
        // lines for error messages.
        tvR2.setTextSize(22f);
        tvR2.setMaxLines(1);
        tvR3.setText(sub);
        tvR3.setTextColor(0xFF8F8375);
        refreshThumbs();
    }

    // ═══ 失败：! + 重试/重拍 ═══
    private void fail(String m) {
        // Null or empty messages get the default text, so the card never shows a blank error line.
        if (m == null || m.isEmpty()) m = "识别失败，再试一次";
        setPhase(PH_FAILED);
        tvOkIcon.setText("!");
        tvOkIcon.setTextColor(0xFFFF9A8A);
        tvOkIcon.setBackground(Ui.roundStroke(0x24FF9A8A, 99, 1, 0x73FF9A8A, this));
        tvR1.setText("这一页没认上");
        tvR2.setText(m);
        tvR2.setTextColor(0xFFFF9A8A);
        // Error text is shown smaller and across up to five lines, since server messages can be
        // long; done restores the large single-line amount style.
        tvR2.setTextSize(12.5f);
        tvR2.setMaxLines(5);
        tvR2.setLineSpacing(Ui.dp(this, 3), 1f);
        tvR3.setText("照片还留着，点「重试识别」不用重拍");
        tvR3.setTextColor(0xFF8F8375);
        // Only short messages (18 characters or fewer) are also toasted; longer ones appear only
        // on the card.
        if (m.length() <= 18) Ui.toast(this, m);
    }

    private void retryLast() {
        // lastB64 is empty before any upload and after a successful one, so retry works only after
        // a failure.
        if (lastB64.isEmpty()) {
            Ui.toast(this, "这张没了，重拍一张吧");
            return;
        }
        // The freeze frame from the failed attempt is still set, so the upload tint is applied to
        // that same photo.
        setPhase(PH_UPLOADING);
        // Slightly shorter delay than a fresh shot (900 ms vs 1200 ms) before the counter starts;
        // enterParsing ignores it if the result arrived first.
        camHandler.postDelayed(new Runnable() {
            public void run() {
                enterParsing();
            }
        }, 900);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Resends the cached Base64 with no thumbnail source; upload fills lastB64
                    // again with the same value.
                    upload(lastB64, null);
                } catch (Net.E e) {
                    final String m = e.getMessage();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            fail(m);
                        }
                    });
                }
            }
        }, "ocr-retry").start();
    }

    // ═══ 底部缩略图带：每页一张 ═══
    private void refreshThumbs() {
        // The whole strip is rebuilt from CACHE each time, one framed thumbnail per page, in page
        // order.
        thumbsBox.removeAllViews();
        for (int i = 0; i < CACHE.size(); i++) {
            final Page pg = CACHE.get(i);
            FrameLayout wrap = new FrameLayout(this);
            // A page without a thumbnail, such as a retried one, still gets an empty gold-framed
            // slot so the count stays visible.
            wrap.setBackground(Ui.roundStroke(0x33FFFFFF, 6, 1, 0xFFFFD79A, this));
            if (pg.thumb != null) {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(pg.thumb);
                wrap.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(this, 34), Ui.dp(this, 42));
            lp.rightMargin = Ui.dp(this, 7);
            thumbsBox.addView(wrap, lp);
        }
        // With no pages, a short "none yet" label takes the strip's place.
        if (CACHE.isEmpty()) {
            TextView hint = W.tv(this, "还没拍", 11f, 0x77FFFFFF, false);
            thumbsBox.addView(hint);
        }
    }

    /**
     * Returns the same bitmap when it already fits; otherwise it scales both sides by one factor,
     * e.g. 2448x3264 with maxLong 1600 gives k ≈ 0.490 and 1200x1600.
     */
    private static Bitmap scale(Bitmap b, int maxLong) {
        int w = b.getWidth(), h = b.getHeight();
        float k = Math.min(1f, maxLong / (float) Math.max(w, h));
        if (k >= 1f) return b;
        return Bitmap.createScaledBitmap(b, Math.round(w * k), Math.round(h * k), true);
    }

    /**
     * JPEG at quality 88, Base64 without line breaks so the string travels as a single unbroken
     * token.
     */
    private static String toBase64(Bitmap b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 88, o);
        return Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Matches the request made in onCreate; an empty result array, which a cancelled request
        // can produce, is treated as a denial.
        if (req == 9001) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                permissionBox.setVisibility(View.VISIBLE);
                tvTip.setText("没给相机权限，可以从相册选照片");
            }
        }
    }

    // ═══ 小零件：取景框(FinderView) + 倒数环(RingView) ═══

    /** 取景框：四角卡尺(暗底白线) + 中线 */
    private static class FinderView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        FinderView(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // The frame sits 22 dp from the sides, 96 dp from the top and 190 dp above the bottom,
            // clearing the top and bottom bars that overlap the preview.
            float marginX = dp(22), top = dp(96), bottom = h - dp(190);
            float l = marginX, r = w - marginX;
            float arm = dp(28), sw = dp(3);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Each corner is drawn twice: a wider translucent dark stroke first, then the white
            // line on top, so the marks stay visible on light paper.
            p.setStrokeWidth(sw + dp(2));
            p.setColor(0x66000000);
            drawCorners(cv, l, top, r, bottom, arm, p);
            p.setStrokeWidth(sw);
            p.setColor(0xFFFFFFFF);
            drawCorners(cv, l, top, r, bottom, arm, p);
            // 中线：淡淡一条
            p.setStrokeWidth(dp(1));
            p.setColor(0x33FFD79A);
            // A faint horizontal guide across the frame's vertical centre, inset 8 dp from each
            // side.
            cv.drawLine(l + dp(8), (top + bottom) / 2f, r - dp(8), (top + bottom) / 2f, p);
        }

        /**
         * Draws an L of arm length a at each of the four corners, both strokes pointing inward.
         */
        private void drawCorners(Canvas cv, float l, float t, float r, float b, float a, Paint pp) {
            cv.drawLine(l, t, l + a, t, pp); cv.drawLine(l, t, l, t + a, pp);
            cv.drawLine(r, t, r - a, t, pp); cv.drawLine(r, t, r, t + a, pp);
            cv.drawLine(l, b, l + a, b, pp); cv.drawLine(l, b, l, b - a, pp);
            cv.drawLine(r, b, r - a, b, pp); cv.drawLine(r, b, r, b - a, pp);
        }

        private float dp(float v) {
            return getResources().getDisplayMetrics().density * v;
        }
    }

    /** 进度环：底环 + 进度弧，顺时针从上方填起 */
    private static class RingView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Fraction in 0..1 of the circle to fill; clamped by setProgress.
         */
        private float prog = 0f;
        private final int color;
        private final float strokePx;
        private final RectF oval = new RectF();

        RingView(Context c, float strokeDp, int color) {
            super(c);
            this.strokePx = getResources().getDisplayMetrics().density * strokeDp;
            this.color = color;
        }

        void setProgress(float frac) {
            // Values outside 0..1 are clamped, so a caller cannot draw more than one full turn.
            if (frac < 0f) frac = 0f; else if (frac > 1f) frac = 1f;
            prog = frac;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            if (w <= 0) return;
            // The radius subtracts half the stroke plus 1 dp so the full stroke width fits inside
            // the view without clipping.
            float r = Math.min(w, h) / 2f - strokePx / 2f - dp(1);
            float cx = w / 2f, cy = h / 2f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(strokePx);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0x24FFFFFF); // 底环
            cv.drawCircle(cx, cy, r, p);
            // Tiny fractions are skipped, because a round-capped arc of near-zero sweep would
            // still draw as a dot.
            if (prog > 0.001f) {
                p.setColor(color);
                oval.set(cx - r, cy - r, cx + r, cy + r);
                // Sweep starts at -90 degrees (12 o'clock) and runs clockwise; e.g. progress 0.5
                // draws 180 degrees down to 6 o'clock.
                cv.drawArc(oval, -90f, prog * 360f, false, p);
            }
        }

        private float dp(float v) {
            return getResources().getDisplayMetrics().density * v;
        }
    }

    /**
     * 预览容器：把 SurfaceView 居中、按相机画面真实比例铺满容器，多出的部分裁掉，画面不变形。
     * setRatio 由打开相机时喂进去；默认 4:3。
     */
    private static class CropBox extends FrameLayout {
        /**
         * Width/height of the preview picture; bindPreview replaces it once the real preview size
         * is known.
         */
        private float ratio = 4f / 3f; // 宽/高

        CropBox(Context c) {
            super(c);
        }

        void setRatio(float r) {
            // Ratios outside 0.2..5 are ignored and the previous ratio kept, which also covers
            // zero and NaN.
            if (r > 0.2f && r < 5f) {
                ratio = r;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // The container always takes its full offered size; only the single child is made
            // larger to fill and crop.
            int cw = MeasureSpec.getSize(wSpec), ch = MeasureSpec.getSize(hSpec);
            setMeasuredDimension(cw, ch);
            if (getChildCount() == 0 || cw <= 0 || ch <= 0) return;
            // Container aspect versus picture aspect decides which side to fill. For example, a
            // 1080x1920 container (0.5625) with ratio 0.75 gives a child of 1440x1920, which is
            // 360 px wider than the container.
            float cb = cw * 1f / ch;
            int vw, vh;
            if (cb < ratio) {          // 容器偏窄 → 顶满上下，左右超出裁掉
                vh = ch;  vw = Math.round(ch * ratio);
            } else {                   // 容器偏宽 → 顶满左右，上下超出裁掉
                vw = cw;  vh = Math.round(cw / ratio);
            }
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(vw, MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (getChildCount() == 0) return;
            View c = getChildAt(0);
            // Centres the child, so the overflow is split evenly; in the 1440-wide example left is
            // -180, cropping 180 px on each side.
            int left = (getWidth() - c.getMeasuredWidth()) / 2;
            int top = (getHeight() - c.getMeasuredHeight()) / 2;
            c.layout(left, top, left + c.getMeasuredWidth(), top + c.getMeasuredHeight());
        }
    }
}

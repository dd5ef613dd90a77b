/*
 * Shows and edits the site-wide settings: default layout, theme and font, app download entry, site
 * and about details, share text, images, SMTP mail, self-registration, automatic snapshots and the
 * auto-lock permission. onCreate applies the theme, builds every view in buildUi and only then
 * starts load. load fetches the settings and option lists on a worker thread and fills the views
 * and fields on the UI thread. doSave later reads those fields back into a single JSON patch.
 * Images follow a separate path: picking one uploads it at once and clearing one saves an empty
 * value at once, so neither waits for the save button.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 系统设置：界面默认值 / 站点信息 / 发信 / 快照 / 自动锁屏 / 注册开关。 */
public class SettingsActivity extends Activity {
    /**
     * buildUi must finish before load starts, because load's UI-thread callback writes straight
     * into the EditTexts, pickers and pills created there; with the order reversed those fields
     * would still be null.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); P.applyTheme(this); buildUi(); load(); }

    /**
     * Text inputs filled by load and read back by doSave; each is created by field() and sits
     * below its own label.
     */
    private EditText etIcp, etGongan, etIntro, etWx, etShareTitle, etShareDesc, etInterval, etKeep;
    private TextView tvTip;
    /**
     * On/off pills for snapshots, auto-lock, registration and the app download entry; each one's
     * colour and text follow the matching boolean below through paintPill.
     */
    private TextView tvSnap, tvLock, tvReg, tvAppDl;
    /**
     * The pills show these defaults until load's result arrives and overwrites them from the
     * server values.
     */
    private boolean snapOn = true, lockAllowed = false, allowRegister = true, smtpPassSet = false;
    private EditText etSmtpHost, etSmtpPort, etSmtpUser, etSmtpPass, etSmtpFrom;
    private TextView tvSecure;
    /**
     * The selected SMTP encryption key, one of "ssl", "tls" or "none"; it is changed only through
     * the encryption dialog or by load, and is sent as smtp_secure.
     */
    private String smtpSecure = "ssl";
    /**
     * Request code passed to startActivityForResult, so onActivityResult can skip results that
     * belong to other requests.
     */
    private static final int REQ_PICK = 8101;
    private ImageView imgWx, imgShare, imgReward;
    /**
     * Current image URL per slot, keyed "wx_qr", "reward_qr" and "share_img"; refreshImages reads
     * from this map, and load, uploads and clears write into it.
     */
    private final Map<String,String> imgUrl = new HashMap<String,String>();
    /**
     * Records which image slot opened the picker, because onActivityResult receives only the URI
     * and needs to know which kind to upload.
     */
    private String pickingKind = "";
    
    private TextView tvLayout, tvTheme, tvFont, tvAllow;
    /**
     * Option lists from the server; each entry is an object with key and name, and layouts and
     * themes may also carry desc. They stay null until load succeeds.
     */
    private JSONArray optLayouts, optThemes, optFonts;
    /**
     * The currently chosen option keys; doSave sends these keys, never the display names.
     */
    private String curLayout = "v4", curTheme = "classic", curFont = "";
    private boolean allowCustom = true, appDlShow = true;

    private void buildUi() {
        LinearLayout root = W.col(this);
            root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        root.addView(W.appBar(this, "系统设置", null, "‹", new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll view take all the height left under the app bar,
        // so the settings body scrolls while the bar stays fixed.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 26);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        body.addView(W.secTitle(this, "界面默认值", "没自选过的账号默认用这套", null), secLp());
        LinearLayout du = W.card(this);
        body.addView(du, new LinearLayout.LayoutParams(-1, -2));
        // Only the first picker row is marked first, so it alone has no top margin above its
        // label.
        tvLayout = pickerRow(du, "UI 界面（版式）", true);
        tvTheme = pickerRow(du, "界面主题", false);
        tvFont = pickerRow(du, "礼簿写字体", false);
        LinearLayout arow = W.row(this); arow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2); alp.topMargin = Ui.dp(this, 12); du.addView(arow, alp);
        LinearLayout acol = W.col(this);
        acol.addView(W.tv(this, "允许客户自行切换界面", 13.5f, Ui.c(this, R.attr.tcText), false));
        acol.addView(W.tv(this, "关掉后全站统一用上面的默认值，客户看不到切换入口", 10.5f, Ui.c(this, R.attr.tcTabOff), false));
        arow.addView(acol, W.lpw(1, -2));
        tvAllow = pill(allowCustom);
        // Tapping only flips the local flag and repaints the pill; nothing reaches the server
        // until doSave.
        tvAllow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { allowCustom = !allowCustom; paintPill(tvAllow, allowCustom); } });
        arow.addView(tvAllow, new LinearLayout.LayoutParams(-2, -2));

        // 手机 App 下载入口
        body.addView(W.secTitle(this, "手机 App 下载入口", "登录页飘窗 + 登录后悬浮球", null), secLp());
        LinearLayout appcard = W.menuBox(this);
        body.addView(appcard, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout arow2 = W.row(this); arow2.setGravity(Gravity.CENTER_VERTICAL); W.pad(arow2, this, 15, 13, 15, 13);
        LinearLayout acol2 = W.col(this);
        acol2.addView(W.tv(this, "显示下载入口", 13.5f, Ui.c(this, R.attr.tcText), false));
        acol2.addView(W.tv(this, "关掉后登录页飘窗与右侧悬浮球都不再出现", 10.5f, Ui.c(this, R.attr.tcTabOff), false));
        arow2.addView(acol2, W.lpw(1, -2));
        tvAppDl = pill(appDlShow);
        tvAppDl.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { appDlShow = !appDlShow; paintPill(tvAppDl, appDlShow); } });
        arow2.addView(tvAppDl, new LinearLayout.LayoutParams(-2, -2));
        appcard.addView(arow2);

        // 关于与备案
        body.addView(W.secTitle(this, "关于与备案", null, null), secLp());
        LinearLayout site = W.card(this);
        body.addView(site, new LinearLayout.LayoutParams(-1, -2));
        etIcp = field(site, "ICP 备案号（如 京ICP备12345678号）", false);
        etGongan = field(site, "公安备案号（如 京公网安备11010802050023号）", false);
        etIntro = field(site, "关于简介（显示在「关于」页）", true);
        etWx = field(site, "联系人微信号（选填，显示在「关于」页）", false);
        // 图片区（微信二维码 / 赞赏码）：选图即传，不进「保存设置」
        imgWx = imageBlock(site, "联系人微信二维码", "wx_qr", false);
        imgReward = imageBlock(site, "赞赏码（选填）", "reward_qr", false);

        // 分享给主家
        body.addView(W.secTitle(this, "分享给主家", null, null), secLp());
        LinearLayout share = W.card(this);
        body.addView(share, new LinearLayout.LayoutParams(-1, -2));
        etShareTitle = field(share, "分享标题", false);
        etShareDesc = field(share, "分享描述", false);
        imgShare = imageBlock(share, "分享缩略图（微信里显示的小图）", "share_img", false);

        // 发信设置（SMTP）
        body.addView(W.secTitle(this, "发信设置", "找回密码靠它", null), secLp());
        LinearLayout mailcard = W.card(this);
        body.addView(mailcard, new LinearLayout.LayoutParams(-1, -2));
        TextView mailTip = W.tv(this, "填好之后，用户才能用「忘记密码」收验证码，注册也会发通知邮件。QQ / 163 邮箱要填「授权码」，不是登录密码。", 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        mailTip.setLineSpacing(Ui.dp(this, 3), 1f);
        mailcard.addView(mailTip, new LinearLayout.LayoutParams(-1, -2));
        etSmtpHost = field(mailcard, "SMTP 服务器（如 smtp.qq.com）", false);
        etSmtpPort = field(mailcard, "端口（SSL 一般是 465，STARTTLS 是 587）", false);
        etSmtpUser = field(mailcard, "发件邮箱账号", false);
        // 密码留空 = 不改
        etSmtpPass = field(mailcard, "授权码 / 密码（留空表示不修改）", false);
        // The password variation hides the typed SMTP password; load never puts the stored
        // password into this field.
        etSmtpPass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etSmtpFrom = field(mailcard, "发件人显示名（如 电子礼簿）", false);
        tvSecure = W.tv(this, "加密方式：SSL  ›", 13, Ui.c(this, R.attr.tcText), false);
        tvSecure.setBackgroundResource(R.drawable.input);
        tvSecure.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams sclp2 = new LinearLayout.LayoutParams(-1, -2); sclp2.topMargin = Ui.dp(this, 10);
        mailcard.addView(tvSecure, sclp2);
        tvSecure.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // keys and names are parallel arrays, so the chosen index maps a display label back to
            // the stored key.
            final String[] keys = {"ssl","tls","none"}, names = {"SSL（465）","STARTTLS（587）","不加密（25）"};
            // pick starts at 0, so an unknown smtpSecure value opens the dialog with SSL
            // highlighted.
            int pick = 0; for (int i=0;i<3;i++) if (keys[i].equals(smtpSecure)) pick = i;
            new AlertDialog.Builder(SettingsActivity.this).setTitle("加密方式")
                    .setSingleChoiceItems(names, pick, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                        // Choosing an item stores its key, updates the label and closes the dialog
                        // right away; the change is sent only by doSave or by the test-mail path.
                        smtpSecure = keys[which]; tvSecure.setText("加密方式：" + names[which] + "  ›"); d.dismiss(); } }).show();
        } });
        TextView testBtn = W.tv(this, "发送测试邮件", 12.5f, Ui.c(this, R.attr.tcMoney), false);
        testBtn.setGravity(Gravity.CENTER); testBtn.setBackgroundResource(R.drawable.btn_ghost);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 42)); tlp.topMargin = Ui.dp(this, 12);
        mailcard.addView(testBtn, tlp);
        // The test button goes through askTestMail, which saves the SMTP fields before it sends
        // anything.
        testBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { askTestMail(); } });

        // 自主注册（关掉后只能管理员手动开号）
        body.addView(W.secTitle(this, "注册", null, null), secLp());
        LinearLayout regc = W.menuBox(this);
        body.addView(regc, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row0 = W.row(this); row0.setGravity(Gravity.CENTER_VERTICAL); W.pad(row0, this, 15, 13, 15, 13);
        LinearLayout col0 = W.col(this);
        col0.addView(W.tv(this, "允许自助注册", 13.5f, Ui.c(this, R.attr.tcText), false));
        col0.addView(W.tv(this, "关掉后只能由管理员在「用户与角色」里开号", 10.5f, Ui.c(this, R.attr.tcTabOff), false));
        row0.addView(col0, W.lpw(1, -2));
        tvReg = pill(allowRegister);
        tvReg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { allowRegister = !allowRegister; paintPill(tvReg, allowRegister); } });
        row0.addView(tvReg, new LinearLayout.LayoutParams(-2, -2)); regc.addView(row0);

        // 自动快照
        body.addView(W.secTitle(this, "自动快照", null, null), secLp());
        LinearLayout snapc = W.menuBox(this);
        body.addView(snapc, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row1 = W.row(this); row1.setGravity(Gravity.CENTER_VERTICAL); W.pad(row1, this, 15, 13, 15, 13);
        LinearLayout col1 = W.col(this);
        col1.addView(W.tv(this, "启用自动快照", 13.5f, Ui.c(this, R.attr.tcText), false));
        col1.addView(W.tv(this, "每次改动后按间隔留档，可回滚", 10.5f, Ui.c(this, R.attr.tcTabOff), false));
        row1.addView(col1, W.lpw(1, -2));
        tvSnap = pill(snapOn); tvSnap.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { snapOn = !snapOn; paintPill(tvSnap, snapOn); } });
        row1.addView(tvSnap, new LinearLayout.LayoutParams(-2, -2));
        snapc.addView(row1); snapc.addView(W.menuDivider(this));
        LinearLayout snapnums = W.card(this);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2); nlp.topMargin = Ui.dp(this, 11);
        body.addView(snapnums, nlp);
        // Both fields accept free text; doSave parses them as integers and replaces invalid or
        // too-small values with 30.
        etInterval = field(snapnums, "快照间隔（分钟，最小 1）", true);
        etKeep = field(snapnums, "保留份数（默认 30）", false);

        // 离开自动锁屏
        body.addView(W.secTitle(this, "离开自动锁屏", null, null), secLp());
        LinearLayout lockc = W.menuBox(this);
        body.addView(lockc, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row2 = W.row(this); row2.setGravity(Gravity.CENTER_VERTICAL); W.pad(row2, this, 15, 13, 15, 13);
        LinearLayout col2 = W.col(this);
        col2.addView(W.tv(this, "允许操作员自行开启锁屏", 13.5f, Ui.c(this, R.attr.tcText), false));
        col2.addView(W.tv(this, "关闭后所有人不能用「离开自动锁屏」", 10.5f, Ui.c(this, R.attr.tcTabOff), false));
        row2.addView(col2, W.lpw(1, -2));
        tvLock = pill(lockAllowed); tvLock.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { lockAllowed = !lockAllowed; paintPill(tvLock, lockAllowed); } });
        row2.addView(tvLock, new LinearLayout.LayoutParams(-2, -2));
        lockc.addView(row2);

        // The one button that sends the text fields, pickers and pills through doSave.
        TextView save = W.btn(this, "保存设置", 0);
        save.setTextSize(14.5f);
        LinearLayout.LayoutParams clp2 = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        clp2.topMargin = Ui.dp(this, 18);
        body.addView(save, clp2);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doSave(); } });

        // Shared status line: load, save, upload and test-mail progress and errors are all written
        // here, with a warning colour on failures.
        tvTip = W.tv(this, "", 11.5f, Ui.c(this, R.attr.tcSub), false);
        tvTip.setLineSpacing(Ui.dp(this, 3), 1f); tvTip.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tip = new LinearLayout.LayoutParams(-1, -2); tip.topMargin = Ui.dp(this, 12);
        body.addView(tvTip, tip);

        setContentView(root);
    }

    /**
     * Builds fresh LayoutParams on every call, so no two section titles share one params object.
     */
    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, -2);
        l.topMargin = Ui.dp(this, 16); l.bottomMargin = Ui.dp(this, 9); return l;
    }

    /** 一组键值行的「字段标签 + 可点的值」选择器。 */
    private TextView pickerRow(LinearLayout parent, String label, boolean first) {
        // Returns only the value view; the caller keeps it so paintPickers can fill in the display
        // name and attach its click handler.
        TextView lbl = W.tv(this, label, 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); if (!first) p.topMargin = Ui.dp(this, 11);
        parent.addView(lbl, p);
        // The dash placeholder stays until paintPickers runs after load.
        TextView val = W.tv(this, "—", 13.5f, Ui.c(this, R.attr.tcText), false);
        val.setBackgroundResource(R.drawable.input);
        val.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 4);
        parent.addView(val, lp);
        return val;
    }

    /**
     * Builds a label, a 58dp thumbnail and pick/clear links for one image slot; kind is captured
     * by the listeners so each slot uploads or clears its own key.
     */
    private ImageView imageBlock(LinearLayout parent, String label, final String kind, boolean first) {
        TextView lab = W.tv(this, label, 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, first ? 6 : 13);
        parent.addView(lab, p);
        LinearLayout rw = W.row(this); rw.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2); rlp.topMargin = Ui.dp(this, 5);
        parent.addView(rw, rlp);
        ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.roundStroke(0xFFF7F3EC, 10, 1, Ui.c(this, R.attr.tcSoftLine), this));
        rw.addView(iv, new LinearLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58)));
        LinearLayout mid = W.col(this);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, -2, 1); mlp.leftMargin = Ui.dp(this, 12);
        rw.addView(mid, mlp);
        final TextView pick = W.tv(this, "选择图片", 12.5f, Ui.c(this, R.attr.tcMoney), true);
        mid.addView(pick);
        final TextView clr = W.tv(this, "清除", 11, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2); clp.topMargin = Ui.dp(this, 5);
        mid.addView(clr, clp);
        View.OnClickListener pk = new View.OnClickListener() { public void onClick(View v) { pickImage(kind); } };
        // The thumbnail and the text link share one listener, so tapping either opens the picker
        // for this slot.
        iv.setOnClickListener(pk); pick.setOnClickListener(pk);
        clr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { clearImage(kind); } });
        return iv;
    }

    private void pickImage(String kind) {
        // Must be set before the chooser starts, because onActivityResult reads it back to decide
        // which slot the picked image belongs to.
        pickingKind = kind;
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
        // When no activity can handle the chooser intent, the exception is caught and a toast is
        // shown instead of crashing.
        try { startActivityForResult(Intent.createChooser(it, "选择图片"), REQ_PICK); }
        catch (Exception ex) { Ui.toast(this, "没有可用的相册应用"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled picker (result not OK) and a missing intent, so
        // backing out of the picker changes nothing.
        if (req != REQ_PICK || res != RESULT_OK || data == null) return;
        final Uri uri = data.getData(); if (uri == null) return;
        // The kind is copied into a final local before the thread starts, so the upload keeps its
        // target slot even if pickingKind changes later.
        final String kind = pickingKind;
        tvTip.setText("正在压缩并上传图片…"); tvTip.setTextColor(Ui.c(this, R.attr.tcSub));
        new Thread(new Runnable() { public void run() {
            try {
                // Reading, compressing and encoding the image and uploading it both happen on this
                // worker thread so the UI thread stays free.
                String b64 = Img.base64(SettingsActivity.this, uri, 900);
                final JSONObject resp = Api.uploadImage(SettingsActivity.this, kind, b64);
                runOnUiThread(new Runnable() { public void run() {
                    // A response with no url stores an empty string for the slot, and
                    // refreshImages then loads that value.
                    imgUrl.put(kind, resp.optString("url", ""));
                    refreshImages();
                    tvTip.setText("图片已上传"); tvTip.setTextColor(Ui.c(SettingsActivity.this, R.attr.tcSub));
                } });
            } catch (final Exception ex) { runOnUiThread(new Runnable() { public void run() {
                // Some exceptions carry no message, so a generic text is shown in that case rather
                // than the word null.
                tvTip.setText("图片上传失败：" + (ex.getMessage() == null ? "未知错误" : ex.getMessage()));
                tvTip.setTextColor(Ui.c(SettingsActivity.this, R.attr.tcWarn));
            } }); }
        } }, "gb-upload").start();
    }

    private void clearImage(final String kind) {
        new AlertDialog.Builder(this).setTitle("清除这张图？")
                .setMessage("清除后网页端「关于」页和微信分享里也会一起消失。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Maps the slot kind to the server field name: wx_qr becomes contact_wx_qr,
                    // reward_qr stays the same, and any other kind becomes share_img. These are
                    // the same names load reads from the imgs object.
                    final String field = kind.equals("wx_qr") ? "contact_wx_qr" : (kind.equals("reward_qr") ? "reward_qr" : "share_img");
                    new Thread(new Runnable() { public void run() {
                        try {
                            // The patch holds only this one field set to an empty string, so
                            // clearing an image leaves every other setting unchanged.
                            JSONObject patch = new JSONObject(); patch.put(field, "");
                            Api.settingsSave(SettingsActivity.this, patch);
                            runOnUiThread(new Runnable() { public void run() {
                                // The local URL is emptied only after the server call succeeds; on
                                // failure the thumbnail keeps its old image.
                                imgUrl.put(kind, ""); refreshImages(); Ui.toast(SettingsActivity.this, "已清除");
                            } });
                        } catch (final Exception ex) { runOnUiThread(new Runnable() { public void run() {
                            Ui.toast(SettingsActivity.this, "清除失败：" + ex.getMessage());
                        } }); }
                    } }, "gb-clear").start();
                } }).show();
    }

    private void refreshImages() {
        // Redraws all three thumbnails from imgUrl, so any change to a single slot just calls this
        // method.
        Img.load(imgWx, imgUrl.get("wx_qr"));
        Img.load(imgReward, imgUrl.get("reward_qr"));
        Img.load(imgShare, imgUrl.get("share_img"));
    }

    /** 把三格显示成它代表的中文。 */
    private void paintPickers() {
        // Each picker shows the name that matches its current key, or a fixed fallback name when
        // the list is missing or holds no match.
        if (tvLayout != null) tvLayout.setText(optName(optLayouts, curLayout, "仪表盘版"));
        if (tvTheme != null) tvTheme.setText(optName(optThemes, curTheme, "新中式朱红"));
        if (tvFont != null) tvFont.setText(optName(optFonts, curFont, "默认字体"));
        // Click handlers are attached here and not in buildUi, so before load succeeds tapping a
        // picker does nothing. Each call replaces the previous listener, so repeated calls never
        // stack handlers.
        if (tvLayout != null) tvLayout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { chooseOption(true); } });
        if (tvTheme != null) tvTheme.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { chooseOption(false); } });
        if (tvFont != null) tvFont.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { chooseFont(); } });
    }

    /** 按 key 在选项表里找显示名（找不到就用兜底）。 */
    private String optName(JSONArray a, String key, String fallback) {
        // A linear scan: the first entry whose key equals the given key wins, and an entry with no
        // name gets the fallback. For example, key "v4" with no matching entry returns "仪表盘版".
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && key.equals(o.optString("key"))) return o.optString("name", fallback);
        }
        return fallback;
    }

    /** 弹选项表挑一项（isV=true→版式 / false→主题）。 */
    private void chooseOption(final boolean isV) {
        // One dialog serves both layouts and themes; isV selects the option list, the current key
        // to highlight, and the field the choice is written to.
        final JSONArray arr = isV ? optLayouts : optThemes;
        // Covers both cases: load has not finished yet, or the server sent no options.
        if (arr == null || arr.length() == 0) { Ui.toast(this, "选项还没加载好，请稍后再点"); return; }
        String[] names = new String[arr.length()]; final String[] keys = new String[arr.length()];
        int pick = 0;
        for (int i = 0; i < arr.length(); i++) {
            // A non-object entry gets an empty key and name, so the indexes stay aligned with the
            // array and the dialog still opens.
            JSONObject o = arr.optJSONObject(i); keys[i] = o == null ? "" : o.optString("key");
            String desc = o == null ? "" : o.optString("desc");
            names[i] = (o == null ? "" : o.optString("name")) + (desc.isEmpty() ? "" : "　" + desc);
            // If no key matches, pick stays 0 and the first option is highlighted.
            if (keys[i].equals(isV ? curLayout : curTheme)) pick = i;
        }
        new AlertDialog.Builder(this).setTitle(isV ? "选择 UI 界面（版式）" : "选择界面主题")
                .setSingleChoiceItems(names, pick, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Only the local key changes; paintPickers refreshes the label, and the server
                    // sees the choice only after doSave.
                    if (isV) curLayout = keys[w]; else curTheme = keys[w];
                    paintPickers(); d.dismiss();
                } }).setNegativeButton("取消", null).show();
    }

    /** 弹字体表挑一款。 */
    private void chooseFont() {
        // Same guard as chooseOption: without a font list the dialog would be empty.
        if (optFonts == null || optFonts.length() == 0) { Ui.toast(this, "字体列表还没加载好"); return; }
        String[] names = new String[optFonts.length()]; final String[] keys = new String[optFonts.length()];
        int pick = 0;
        for (int i = 0; i < optFonts.length(); i++) {
            JSONObject o = optFonts.optJSONObject(i); keys[i] = o == null ? "" : o.optString("key");
            names[i] = o == null ? "" : o.optString("name");
            // Because curFont defaults to an empty key, a font entry whose key is empty will be
            // pre-selected when no font has been chosen.
            if (keys[i].equals(curFont)) pick = i;
        }
        new AlertDialog.Builder(this).setTitle("选择礼簿写字体")
                .setSingleChoiceItems(names, pick, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { curFont = keys[w]; paintPickers(); d.dismiss(); } })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Same label-plus-value layout as pickerRow, but it returns an editable field; first removes
     * the label's top margin.
     */
    private EditText field(LinearLayout parent, String label, boolean first) {
        TextView lab = W.tv(this, label, 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); if (!first) p.topMargin = Ui.dp(this, 10);
        parent.addView(lab, p);
        EditText et = new EditText(this); et.setHint(""); et.setTextSize(13.5f); et.setTextColor(Ui.c(this, R.attr.tcText)); et.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        et.setBackgroundResource(R.drawable.input);
        et.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 4);
        parent.addView(et, lp);
        return et;
    }

    /**
     * Fetches settings on a worker thread; every view update is posted back with runOnUiThread
     * because views may only be touched on the UI thread.
     */
    private void load() {
        new Thread(new Runnable() { public void run() {
            try {
                final JSONObject r = Api.settingsGet(SettingsActivity.this);
                runOnUiThread(new Runnable() { public void run() {
                    // A response without a settings object returns early, leaving the built-in
                    // defaults and an empty tip line.
                    JSONObject s = r.optJSONObject("settings"); if (s == null) return;
                    etIcp.setText(s.optString("site_icp", "")); etGongan.setText(s.optString("site_gongan", ""));
                    etIntro.setText(s.optString("about_intro", "")); etWx.setText(s.optString("contact_wx_id", ""));
                    etShareTitle.setText(s.optString("share_title", "")); etShareDesc.setText(s.optString("share_desc", ""));
                    // 三个挑选器：选项表 + 当前值
                    optLayouts = r.optJSONArray("layouts"); optThemes = r.optJSONArray("themes"); optFonts = r.optJSONArray("fonts");
                    curLayout = s.optString("ui_def_layout", "v4"); curTheme = s.optString("ui_def_theme", "classic");
                    curFont = s.optString("ui_def_font", "");
                    // Any value except "0" counts as on, so a missing ui_allow_custom key falls
                    // back to "1" and the switch shows on.
                    allowCustom = !"0".equals(s.optString("ui_allow_custom", "1"));
                    appDlShow = !"0".equals(s.optString("app_dl_show", "1"));   // 空值默认开
                    paintPickers();
                    paintPill(tvAllow, allowCustom);
                    paintPill(tvAppDl, appDlShow);
                    // 图片装载（展示值）：选图即传生效，不经这里的保存
                    imgUrl.clear();
                    JSONObject img = r.optJSONObject("imgs");
                    if (img != null) { imgUrl.put("wx_qr", img.optString("contact_wx_qr", "")); imgUrl.put("reward_qr", img.optString("reward_qr", "")); imgUrl.put("share_img", img.optString("share_img", "")); }
                    refreshImages();
                    etKeep.setText(s.optString("snapshot_auto_keep", "30"));
                    // 快照间隔存库为秒、界面显示分钟；不足 60 秒按 1800 秒算
                    int sSec; try { sSec = Integer.parseInt(s.optString("snapshot_auto_interval", "1800")); } catch (Exception ex) { sSec = 1800; }
                    if (sSec < 60) sSec = 1800;
                    // Integer division drops leftover seconds: 1800 shows as 30, and 90 shows as
                    // 1.
                    etInterval.setText(String.valueOf(sSec / 60)); // 秒→分钟（展示）
                    snapOn = !"0".equals(s.optString("snapshot_auto_enabled", "1"));
                    // Unlike the other switches, lock is on only when the value is exactly "1", so
                    // a missing key leaves it off.
                    lockAllowed = "1".equals(s.optString("lock_allowed", "0"));
                    etSmtpHost.setText(s.optString("smtp_host", ""));
                    etSmtpPort.setText(s.optString("smtp_port", "465"));
                    etSmtpUser.setText(s.optString("smtp_user", ""));
                    // 密码绝不往输入框灌已设值，只显示「已设置」发灰提示
                    etSmtpPass.setText("");
                    etSmtpPass.setHint(s.optBoolean("smtp_pass_set", false) ? "已设置（留空不修改）" : "还没设置");
                    etSmtpFrom.setText(s.optString("smtp_from_name", "电子礼簿"));
                    smtpSecure = s.optString("smtp_secure", "ssl");
                    // An empty stored value is treated as "ssl" so the key always matches one of
                    // the three dialog options.
                    if (smtpSecure.isEmpty()) smtpSecure = "ssl";
                    String[] skeys = {"ssl","tls","none"}, snames = {"SSL（465）","STARTTLS（587）","不加密（25）"};
                    // If the stored value matches none of the three keys, the label keeps the SSL
                    // text set in buildUi while smtpSecure keeps the unknown value.
                    for (int i=0;i<3;i++) if (skeys[i].equals(smtpSecure)) tvSecure.setText("加密方式：" + snames[i] + "  ›");
                    allowRegister = !"0".equals(s.optString("allow_register", "1")); paintPill(tvReg, allowRegister);
                    // The three pills are repainted here because their flags were just overwritten
                    // from the server.
                    tvTip.setText("改完记得点「保存设置」。图片是选完即上传，不用点保存。"); paintPill(tvSnap, snapOn); paintPill(tvLock, lockAllowed);
                } });
            } catch (final Net.E e) { runOnUiThread(new Runnable() { public void run() {
                // Only Net.E is caught here; the error message is shown in the tip line in the
                // warning colour.
                tvTip.setText(e.getMessage()); tvTip.setTextColor(Ui.c(SettingsActivity.this, R.attr.tcWarn));
            } }); }
        } }).start();
    }

    /**
     * Creates a pill and paints it immediately, so its text and colour match the flag from the
     * moment it is added.
     */
    private TextView pill(boolean on) {
        TextView pl = new TextView(this); pl.setTextSize(11f); pl.setGravity(Gravity.CENTER);
        pl.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        paintPill(pl, on); return pl;
    }
    private void paintPill(TextView pl, boolean on) {
        // The null check lets load repaint pills without first checking that each one exists.
        if (pl == null) return;
        pl.setText(on ? "已开启" : "已关闭");
        pl.setTextColor(Ui.c(this, on ? R.attr.tcGood : R.attr.tcTabOff));
        // A corner radius of 999 rounds the ends of the pill completely; the on state uses a fixed
        // light-green fill, and the off state uses the theme's soft colour.
        pl.setBackground(Ui.round(on ? 0xFFEAF7EE : Ui.c(this, R.attr.tcSoft), 999, this));
    }

    /** 弹框要一个收件邮箱，确定→先存发信设置再发测试邮件。 */
    private void askTestMail() {
        final EditText et = new EditText(this);
        et.setHint("收件邮箱"); et.setSingleLine(true);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The field is pre-filled with the address saved in preferences at the last send.
        et.setTextSize(14); et.setText(P.s(this, "test_mail_to", ""));
        et.setBackgroundResource(R.drawable.input);
        et.setPadding(Ui.dp(this, 13), Ui.dp(this, 11), Ui.dp(this, 13), Ui.dp(this, 11));
        LinearLayout body = W.col(this); W.pad(body, this, 20, 4, 20, 0);
        body.addView(W.tv(this, "会先保存当前发信设置，再往这个邮箱发一封测试邮件。", 11.5f, Ui.c(this, R.attr.tcSub), false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)); lp.topMargin = Ui.dp(this, 10);
        body.addView(et, lp);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("发送测试邮件").setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    final String to = et.getText().toString().trim();
                    // The address is stored before sending, even if the send later fails, so the
                    // next dialog offers it again.
                    P.set(SettingsActivity.this, "test_mail_to", to);
                    doSaveThenTest(to);
                } }).create();
        dlg.show(); Ui.tintDialog(dlg);
    }

    /** 先存一遍发信设置（保证服务器用的是眼前这套），再发测试邮件。两步同页串行。 */
    private void doSaveThenTest(final String to) {
        // Only SMTP keys go into this patch; unlike doSave it is sent even when the host is empty,
        // and the port is sent exactly as typed, with no 465 default.
        tvTip.setText("正在发送测试邮件…"); tvTip.setTextColor(Ui.c(this, R.attr.tcSub));
        final JSONObject patch = new JSONObject();
        try {
            patch.put("smtp_host", etSmtpHost.getText().toString().trim());
            patch.put("smtp_port", etSmtpPort.getText().toString().trim());
            patch.put("smtp_secure", smtpSecure);
            patch.put("smtp_user", etSmtpUser.getText().toString().trim());
            patch.put("smtp_from_name", etSmtpFrom.getText().toString().trim());
            // A blank password field leaves smtp_pass out of the patch, so the stored password is
            // kept.
            String pass = etSmtpPass.getText().toString().trim(); if (!pass.isEmpty()) patch.put("smtp_pass", pass);
        } catch (Exception ignored) {}
        new Thread(new Runnable() { public void run() {
            try {
                // Both calls run in order on one thread; if the save throws, testMail is never
                // called, so a test cannot run against settings that failed to save.
                Api.settingsSave(SettingsActivity.this, patch);   // 先存
                Api.testMail(SettingsActivity.this, to);          // 再发
                runOnUiThread(new Runnable() { public void run() {
                    tvTip.setText("测试邮件已发出，请到 " + to + " 查收（含垃圾箱）");
                    tvTip.setTextColor(Ui.c(SettingsActivity.this, R.attr.tcGood));
                    Ui.toast(SettingsActivity.this, "测试邮件已发送");
                } });
            } catch (final Net.E e) { runOnUiThread(new Runnable() { public void run() {
                tvTip.setText(e.getMessage()); tvTip.setTextColor(Ui.c(SettingsActivity.this, R.attr.tcWarn));
            } }); }
        } }).start();
    }

    /**
     * Collects every text field, picker key and switch into one patch and sends it in a single
     * settingsSave call; image fields are left out.
     */
    private void doSave() {
        final JSONObject patch = new JSONObject();
        try {
            patch.put("site_icp", etIcp.getText().toString().trim());
            patch.put("site_gongan", etGongan.getText().toString().trim());
            patch.put("about_intro", etIntro.getText().toString().trim());
            patch.put("contact_wx_id", etWx.getText().toString().trim());
            patch.put("share_title", etShareTitle.getText().toString().trim());
            patch.put("share_desc", etShareDesc.getText().toString().trim());
            // 图片是选完即上传：这里不带任何图片字段，要清除图片只能用各槽的【清除】
            // 三个挑选器的值（用 key）
            patch.put("ui_def_layout", curLayout);
            patch.put("ui_def_theme", curTheme);
            patch.put("ui_def_font", curFont);
            patch.put("ui_allow_custom", allowCustom ? "1" : "0");
            patch.put("app_dl_show", appDlShow ? "1" : "0");
            // Empty or non-numeric input falls back to 30; a value below 1, such as 0 or -5, is
            // also replaced by 30.
            int keep = 30; try { keep = Integer.parseInt(etKeep.getText().toString().trim()); } catch (Exception ignored) {};
            if (keep < 1) keep = 30;
            patch.put("snapshot_auto_keep", String.valueOf(keep));
            // 用户填的是「分钟」，存的是「秒」
            int m = 30; try { m = Integer.parseInt(etInterval.getText().toString().trim()); } catch (Exception ignored) {};
            if (m < 1) m = 30;
            // Minutes are converted to seconds for storage, e.g. 45 becomes 2700. load divides by
            // 60 to show minutes again.
            patch.put("snapshot_auto_interval", String.valueOf(m * 60));
            patch.put("snapshot_auto_enabled", snapOn ? "1" : "0");
            patch.put("lock_allowed", lockAllowed ? "1" : "0");
            patch.put("allow_register", allowRegister ? "1" : "0");
            // 发信设置：填了 host 才整套提交；密码留空=不改
            String smtpHost = etSmtpHost.getText().toString().trim();
            // With an empty host no SMTP key is sent at all, so the stored mail settings stay
            // untouched; with a host set, a blank port is sent as 465.
            if (!smtpHost.isEmpty()) {
                patch.put("smtp_host", smtpHost);
                String port = etSmtpPort.getText().toString().trim(); patch.put("smtp_port", port.isEmpty() ? "465" : port);
                patch.put("smtp_secure", smtpSecure);
                patch.put("smtp_user", etSmtpUser.getText().toString().trim());
                patch.put("smtp_from_name", etSmtpFrom.getText().toString().trim());
                String pass = etSmtpPass.getText().toString().trim(); if (!pass.isEmpty()) patch.put("smtp_pass", pass);
            }
        } catch (Exception ignored) {}

        tvTip.setText("正在保存…"); tvTip.setTextColor(Ui.c(this, R.attr.tcSub));
        new Thread(new Runnable() { public void run() {
            try {
                final JSONObject r = Api.settingsSave(SettingsActivity.this, patch);
                runOnUiThread(new Runnable() { public void run() {
                    // The count shown comes from the saved value in the server response, or 0 when
                    // that value is missing.
                    tvTip.setText("已保存 " + r.optInt("saved", 0) + " 项设置");
                    tvTip.setTextColor(Ui.c(SettingsActivity.this, R.attr.tcSub));
                    Ui.toast(SettingsActivity.this, "设置已保存");
                } });
            } catch (final Net.E e) { runOnUiThread(new Runnable() { public void run() {
                tvTip.setText(e.getMessage()); tvTip.setTextColor(Ui.c(SettingsActivity.this, R.attr.tcWarn));
            } }); }
        } }).start();
    }
}

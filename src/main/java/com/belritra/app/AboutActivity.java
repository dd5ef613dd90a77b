/*
 * Builds an about-and-filing screen entirely in code: a logo card with the app version, an intro,
 * ICP and public-security filing rows, an optional contact card, the server address row, an update
 * button and a fixed notice. onCreate applies the theme, builds the views with empty values, then
 * load fetches the about data through Api on a background thread and fills the views through
 * runOnUiThread. gonganTxt is shared between load and the public-security row's tap handler. On a
 * Net.E failure the intro shows the error message and the server row shows the unstripped base
 * address.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** 关于 / 备案：部署类信息（从 about 接口获取）+ 徽标 + 服务器地址 + 检查更新。 */
public class AboutActivity extends Activity {

    /**
     * Created in buildUi and written by load, so load must run after buildUi, as onCreate orders
     * it.
     */
    private TextView tvVer, tvIntro, tvIcp, tvGongan, tvServer;
    private LinearLayout contactBox;      // 「联系我们」动态区
    /**
     * Opened by the ICP row's tap handler; the shown code never reassigns it.
     */
    private String icpLink = "https://beian.miit.gov.cn/";
    /**
     * Starts empty, so taps on the public-security row do nothing until load stores a non-empty
     * value.
     */
    private String gonganTxt = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before buildUi so the colours buildUi resolves from R.attr attributes come from the
        // applied theme.
        P.applyTheme(this);
        buildUi();
        load();
    }

    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(W.appBar(this, "关于与备案", null, "‹", v -> finish()), new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll view take all the height left below the app bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 24);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // 徽标 logo + 名称 + 版本
        LinearLayout logo = W.col(this);
        logo.setGravity(Gravity.CENTER_HORIZONTAL);
        W.pad(logo, this, 16, 18, 16, 18);
        logo.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcCard), 16, 1, Ui.c(this, R.attr.tcLine), this));
        TextView mark = W.tv(this, "禮", 30, 0xFFF7E6C4, true);
        mark.setTypeface(Ui.serifBold()); mark.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ Ui.c(this, R.attr.tcBtn1), Ui.c(this, R.attr.tcBtn2) });
        g.setCornerRadius(Ui.dp(this, 13)); mark.setBackground(g);
        logo.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 58), Ui.dp(this, 58)));
        TextView nm = W.tv(this, "电子礼簿", 20, Ui.c(this, R.attr.tcText), true);
        nm.setTypeface(Ui.serifBold()); nm.setLetterSpacing(0.1f);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2); nlp.topMargin = Ui.dp(this, 12);
        logo.addView(nm, nlp);
        // Left empty here; load writes the local version first and adds the interface version
        // after the request succeeds.
        tvVer = W.tv(this, "", 11, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2); vlp.topMargin = Ui.dp(this, 6);
        logo.addView(tvVer, vlp);
        body.addView(logo, new LinearLayout.LayoutParams(-1, -2));

        // 简介
        tvIntro = W.tv(this, "", 12.5f, Ui.c(this, R.attr.tcSub), false);
        tvIntro.setLineSpacing(Ui.dp(this, 4), 1f);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, -2); ilp.topMargin = Ui.dp(this, 14);
        body.addView(tvIntro, ilp);

        // 备案信息（ICP + 公安）
        body.addView(W.secTitle(this, "备案信息", null, null), secLp());
        LinearLayout bg = W.menuBox(this);
        body.addView(bg, new LinearLayout.LayoutParams(-1, -2));
        // row returns the right-hand value view, which starts empty and is filled by load.
        tvIcp = row(bg, "ICP 备案", "", v -> Ui.openUrl(this, icpLink), true);
        bg.addView(W.menuDivider(this));
        tvGongan = row(bg, "公安备案", "", v -> { if (!gonganTxt.isEmpty()) Ui.openUrl(this, "https://beian.mps.gov.cn/"); }, true);

        // 联系我们（微信号 / 二维码 / 赞赏码，按需显示）
        contactBox = W.col(this);
        body.addView(contactBox, new LinearLayout.LayoutParams(-1, -2));

        // 服务器连接
        body.addView(W.secTitle(this, "连接", null, null), secLp());
        LinearLayout sg = W.menuBox(this);
        body.addView(sg, new LinearLayout.LayoutParams(-1, -2));
        tvServer = row(sg, "服务器地址", "", v -> Ui.copy(this, P.base(this), "服务器地址已复制"), false);

        // 检查更新
        TextView btnUp = W.btn(this, "检查更新", 0);
        btnUp.setTextSize(14.5f);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        ulp.topMargin = Ui.dp(this, 18);
        body.addView(btnUp, ulp);
        btnUp.setOnClickListener(v -> UpdateManager.check(this, true));

        TextView pledge = W.tv(this, "数据保存在你自己部署的服务器上，不经过第三方。\n礼簿记录只能修改或冲正、不能删除，以保证账目可追溯。", 10.5f, 0xFFB5AA9B, false);
        pledge.setGravity(Gravity.CENTER); pledge.setLineSpacing(Ui.dp(this, 4), 1f);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2); plp.topMargin = Ui.dp(this, 20);
        body.addView(pledge, plp);

        setContentView(root);
    }

    private LinearLayout.LayoutParams secLp() {
        // A new params object on each call, because one LayoutParams instance cannot be shared by
        // several views.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 16);
        lp.bottomMargin = Ui.dp(this, 9); return lp;
    }
    /** 菜单行；返回右侧值 TextView；arrow=true 显示右侧箭头 */
    private TextView row(LinearLayout box, String title, String val, View.OnClickListener click, boolean arrow) {
        LinearLayout r = W.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
        W.pad(r, this, 15, 13, 15, 13);
        // The title has weight 1, which pushes the value and the optional arrow to the right edge.
        r.addView(W.tv(this, title, 13.5f, Ui.c(this, R.attr.tcText), false), W.lpw(1, -2));
        TextView vc = W.tv(this, val, 11.5f, Ui.c(this, R.attr.tcTabOff), false);
        r.addView(vc);
        if (arrow) r.addView(W.tv(this, "›", 15, 0xFFCFC3B2, false));
        // With a null listener the row stays non-clickable.
        if (click != null) { r.setClickable(true); r.setOnClickListener(click); }
        box.addView(r);
        return vc;
    }

    /**
     * 「联系我们」区块：微信号（点一下复制）、加我微信二维码、赞赏支持二维码。
     * 都没填就整段不显示。
     */
    private void fillContact(JSONObject a) {
        if (contactBox == null) return;
        // Clearing first keeps a second call from stacking a duplicate section.
        contactBox.removeAllViews();
        // Only the WeChat id is trimmed, so an id of only spaces counts as empty, but a QR value
        // of spaces does not.
        final String wxid = a.optString("wx_id", "").trim();
        final String wxQr = a.optString("wx_qr", "");
        final String reward = a.optString("reward_qr", "");
        // For example, only reward_qr set: the id and its tip are skipped, and the card holds just
        // the 赞赏支持 QR block.
        if (wxid.isEmpty() && wxQr.isEmpty() && reward.isEmpty()) return; // 全空 → 整段不显示

        contactBox.addView(W.secTitle(this, "联系我们", null, null), secLp());
        LinearLayout card = W.card(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        W.pad(card, this, 15, 16, 15, 18);

        // 微信号（有才显示；点一下复制）
        if (!wxid.isEmpty()) {
            TextView id = W.tv(this, "微信：" + wxid, 13.5f, Ui.c(this, R.attr.tcText), false);
            id.setOnClickListener(v -> Ui.copy(this, wxid, "微信号已复制"));
            card.addView(id);
            TextView tip = W.tv(this, "点一下复制微信号", 10.5f, Ui.c(this, R.attr.tcTabOff), false);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2); tlp.topMargin = Ui.dp(this, 4);
            card.addView(tip, tlp);
        }
        // The blocks stack in a fixed order: id, add-friend QR, then reward QR.
        if (!wxQr.isEmpty()) card.addView(qrBlock("扫码加我微信", wxQr));
        if (!reward.isEmpty()) card.addView(qrBlock("赞赏支持", reward));
        contactBox.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    /** 一个大二维码（点开看大图）+ 标题 */
    private LinearLayout qrBlock(String title, String url) {
        LinearLayout b = W.col(this);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2); bp.topMargin = Ui.dp(this, 14);
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.roundStroke(0xFFFFFFFF, 10, 1, Ui.c(this, R.attr.tcSoftLine), this));
        b.addView(iv, new LinearLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 150)));
        // The small preview and the dialog in showBig each load the same url separately.
        Img.load(iv, url);
        iv.setOnClickListener(v -> showBig(url));
        TextView cap = W.tv(this, title, 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2); clp.topMargin = Ui.dp(this, 6);
        b.addView(cap, clp);
        return b;
    }
    private void showBig(String url) {
        ImageView big = new ImageView(this);
        big.setAdjustViewBounds(true); big.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout c = W.col(this); W.pad(c, this, 14, 14, 14, 6); c.addView(big, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dlg = new AlertDialog.Builder(this).setView(c).setPositiveButton("关闭", null).create();
        // The image loads after the dialog is shown and tinted, so the dialog can appear before
        // the picture arrives.
        dlg.show(); Ui.tintDialog(dlg); Img.load(big, url);
    }

    private void load() {
        // Shows the locally known version at once, before the network request returns.
        tvVer.setText("手机端 v" + versionName());
        // The request runs off the main thread, and every view update is posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                final JSONObject a = Api.about(this);
                runOnUiThread(() -> {
                    // api_ver falls back to "—" when the server omits it.
                    tvVer.setText("手机端 v" + versionName() + " · 接口 " + a.optString("api_ver", "—"));
                    String intro = a.optString("intro", "");
                    // An empty or missing intro is replaced by the built-in description.
                    tvIntro.setText(intro.isEmpty() ? "一本给红白喜事用的电子礼簿：现场扫码收款、手机边收边记、大屏实时上屏，主家还能拿到只读链接。" : intro);
                    // 联系我们（微信号 + 加微信二维码 + 赞赏码，全选填）
                    fillContact(a);
                    String icp = a.optString("icp", "");
                    // Empty ICP shows "未填写" in the muted colour and disables the value text view.
                    if (icp.isEmpty()) { tvIcp.setText("未填写"); tvIcp.setTextColor(Ui.c(this, R.attr.tcTabOff)); tvIcp.setEnabled(false); }
                    else tvIcp.setText(icp);
                    // Stored in the field so the row's tap handler can check whether a filing
                    // number exists.
                    gonganTxt = a.optString("gongan", "");
                    if (gonganTxt.isEmpty()) { tvGongan.setText("未填写"); tvGongan.setTextColor(Ui.c(this, R.attr.tcTabOff)); }
                    else tvGongan.setText(gonganTxt);
                    tvServer.setText(P.base(this).replaceAll("^https?://", ""));
                });
            } catch (Net.E e) {
                // The error message replaces the intro, and the server row shows the base address
                // with its scheme.
                runOnUiThread(() -> { tvIntro.setText(e.getMessage()); tvServer.setText(P.base(this)); });
            }
        }).start();
    }

    private String versionName() {
        // Any failure reading package info yields "—" instead of crashing the screen.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return "—"; }
    }
}

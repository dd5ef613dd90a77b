/*
 * Shows and edits the handwriting font used for names and amounts on the big-screen gift register.
 * onCreate builds the empty views first, then load fetches the profile on a worker thread and,
 * back on the UI thread, fills current, fonts, allow and isSuper before calling paintList and
 * paintAllow. A font row tap goes to saveFont and the switch goes to saveAllow. Each posts a
 * settings object on its own thread and touches views only through runOnUiThread. Non-super users
 * get a read-only list with no switch.
 */
package com.belritra.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 礼簿写字体: blurb + 可选字体列表(单选) + 允许客户自选开关. */
public class FontActivity extends Activity {
    /**
     * Key of the selected font; it stays empty until load succeeds and is the value each row's key
     * is compared with to mark it selected.
     */
    private String current = "";
    /**
     * Mirrors the server's font_allow flag and defaults to true when the field is absent.
     */
    private boolean allow = true;
    /**
     * Gates both row clicks and whether the allow switch is built at all.
     */
    private boolean isSuper = false;
    /**
     * Entries carrying key and name fields; null before load or when the response has no fonts
     * array, which paintList treats as zero rows.
     */
    private JSONArray fonts;
    private LinearLayout listBox, allowBox;
    private TextView tvTip;

    @Override protected void onCreate(Bundle b) {
        // buildUi must run before load so that listBox, allowBox and tvTip exist when the load
        // callbacks paint into them.
        super.onCreate(b); P.applyTheme(this); buildUi(); load();
    }

    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));
        root.addView(W.appBar(this, "礼簿写字体", null, "‹", v -> finish()),
                new LinearLayout.LayoutParams(-1, -2));
        ScrollView sv = new ScrollView(this);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout ct = W.col(this); W.pad(ct, this, 16, 0, 16, 24);
        sv.addView(ct, new LinearLayout.LayoutParams(-1, -2));

        // blurb
        LinearLayout blurb = W.row(this);
        blurb.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcSoft), 14,
                1, Ui.c(this, R.attr.tcSoftLine), this));
        W.pad(blurb, this, 14, 12, 14, 12);
        TextView bt = W.tv(this, "写字体只作用于大屏礼簿上的姓名和金额，让现场看起来像手写礼簿；手机 App 和网页界面的文字不受影响。",
                11.5f, Ui.c(this, R.attr.tcSub), false);
        bt.setLineSpacing(Ui.dp(this, 3), 1f);
        blurb.addView(bt, W.lpw(1, -2));
        ct.addView(blurb, new LinearLayout.LayoutParams(-1, -2));

        // fonts list
        ct.addView(W.secTitle(this, "可选字体", null, null), secLp());
        listBox = W.menuBox(this);
        ct.addView(listBox, new LinearLayout.LayoutParams(-1, -2));
        allowBox = W.col(this);
        ct.addView(allowBox, new LinearLayout.LayoutParams(-1, -2));

        tvTip = W.tv(this, "", 11.5f, Ui.c(this, R.attr.tcSub), false);
        tvTip.setLineSpacing(Ui.dp(this, 3), 1f); tvTip.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = Ui.dp(this, 16); ct.addView(tvTip, tp);

        setContentView(root);
    }
    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, -2);
        l.topMargin = Ui.dp(this, 16); l.bottomMargin = Ui.dp(this, 9); return l;
    }

    private void load() {
        // The network call runs off the main thread, and every field write and view update is
        // posted back with runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject r = Api.profileGet(this);
                runOnUiThread(() -> {
                    current = r.optString("font_current", "");
                    // fonts must be set before fontName() can map the key to its display name
                    fonts = r.optJSONArray("fonts");
                    P.set(this, "font_name", fontName(current));
                    allow = r.optBoolean("font_allow", true);
                    isSuper = r.optBoolean("i_am_super", false);
                    paintList(); paintAllow();
                });
            } catch (Net.E e) {
                // On failure the fields keep their defaults, so the list stays empty and only the
                // error text shows.
                runOnUiThread(() -> tvTip.setText(e.getMessage()));
            }
        }).start();
    }

    /**
     * Linear search for the entry whose key matches. With no match it falls back to the key
     * itself, or to the default-font label when the key is empty: no match for "" gives 默认字体, and
     * no match for "kai" gives "kai".
     */
    private String fontName(String key) {
        if (fonts != null)
            for (int i = 0; i < fonts.length(); i++) {
                JSONObject f = fonts.optJSONObject(i);
                if (f != null && key.equals(f.optString("key"))) return f.optString("name");
            }
        return key == null || key.isEmpty() ? "默认字体" : key;
    }

    private void paintList() {
        listBox.removeAllViews();
        int n = fonts == null ? 0 : fonts.length();
        for (int i = 0; i < n; i++) {
            JSONObject f = fonts.optJSONObject(i); if (f == null) continue;
            // A divider goes before every row except index 0, so separators sit only between rows.
            if (i > 0) listBox.addView(W.menuDivider(this));
            String key = f.optString("key", ""), name = f.optString("name", "");
            boolean sel = key.equals(current);
            LinearLayout row = W.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
            W.pad(row, this, 15, 13, 15, 13);
            LinearLayout col = W.col(this);
            col.addView(W.tv(this, name, 14, Ui.c(this, sel ? R.attr.tcMoney : R.attr.tcText), sel));
            // The same fixed sample line appears under every font name as a preview of how text
            // would look.
            TextView sub = W.tv(this, "张府婚宴 · 礼金 600", 11.5f, Ui.c(this, R.attr.tcTabOff), false);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
            sp.topMargin = Ui.dp(this, 3); col.addView(sub, sp);
            row.addView(col, W.lpw(1, -2));
            row.addView(W.tv(this, sel ? "✓ 当前" : "", 11.5f, Ui.c(this, R.attr.tcMoney), true));
            // Each listener captures its own row's key; the click is refused with a toast unless
            // the user is super.
            row.setClickable(true); row.setOnClickListener(v -> {
                if (!isSuper) { Ui.toast(this, "写字体由站点管理员统一设置"); return; }
                saveFont(key);
            });
            listBox.addView(row);
        }
        // Runs after a successful load and replaces any earlier text with a hint matched to the
        // user's role.
        if (tvTip != null)
            tvTip.setText(isSuper
                    ? "点一种字体即设为全站默认；客户在网页端 / 大屏仍可自选（如果允许）。"
                    : "当前使用管理员设置的默认字体。需要换字体请联系站点管理员。");
    }

    private void paintAllow() {
        allowBox.removeAllViews();
        if (!isSuper) return;
        LinearLayout box = W.menuBox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 12); allowBox.addView(box, lp);
        LinearLayout row = W.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
        W.pad(row, this, 15, 13, 15, 13);
        LinearLayout t = W.col(this);
        t.addView(W.tv(this, "允许客户自选字体", 13.5f, Ui.c(this, R.attr.tcText), false));
        t.addView(W.tv(this, "关掉后所有人只能用上面的默认字体", 10.5f, Ui.c(this, R.attr.tcTabOff), false));
        row.addView(t, W.lpw(1, -2));
        // A one-element array gives the callback a shared cell; the callback copies st[0] into
        // allow and then sends it.
        final boolean[] st = {allow};
        row.addView(W.toggle(this, st[0], st, () -> { allow = st[0]; saveAllow(allow); }),
                new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 25)));
        box.addView(row);
    }

    private void saveFont(final String key) {
        // Tapping the font that is already current sends no request.
        if (key.equals(current)) return;
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject();
                try { p.put("ui_def_font", key); } catch (Exception ignore) { }
                Api.settingsSave(this, p);
                // current and the stored name change only after settingsSave returns without
                // Net.E, and the repaint moves the check mark to the new row.
                runOnUiThread(() -> { current = key; P.set(this, "font_name", fontName(key));
                    paintList(); Ui.toast(this, "已设为默认字体，大屏刷新后生效"); });
            } catch (Net.E e) { runOnUiThread(() -> Ui.toast(this, e.getMessage())); }
        }).start();
    }

    private void saveAllow(final boolean on) {
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject();
                // The server field takes the flag as the string "1" or "0", not a JSON boolean.
                try { p.put("ui_allow_custom", on ? "1" : "0"); } catch (Exception ignore) { }
                Api.settingsSave(this, p);
                // allow was already changed in the switch callback, so this path only reports the
                // outcome; a failure shows a toast and puts allow and the switch back.
                runOnUiThread(() -> Ui.toast(this, on ? "已允许客户自选字体" : "已关闭客户自选"));
            } catch (Net.E e) { runOnUiThread(() -> { allow = !on; paintAllow(); Ui.toast(this, e.getMessage()); }); }
        }).start();
    }
}

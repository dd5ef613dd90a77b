/*
 * Shows a screen for managing payment-notification capture: a permission status card, an on/off
 * switch for automatic booking, and a list of recent captures. onCreate applies the stored theme
 * and builds the fixed layout once, leaving two empty containers, stateBox and logBox. onResume,
 * which also runs right after onCreate, refills both of them. The status card asks
 * PayListener.granted for its state, while the switch and the capture list read and write the
 * "pay_listen" and "pay_log" entries through P. So buildUi must run before the first fillState and
 * fillLog calls.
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

/**
 * 通知自动入账监听页：APP 内开启 / 管理通知监听权。
 *
 * • 状态卡点「去开启」直接 PayListener.openSettings() 跳系统「通知使用权」，回来时自动刷新；
 * • 「自动入账」开关 = pay_listen pref；
 * • 「最近捕获」显示 pay_log 里的记录；
 * • 始终显示常见不生效原因速查。
 */
public class PayListenActivity extends Activity {

    private LinearLayout root, body;
    private LinearLayout stateBox, logBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before any view is created, so the theme attributes read while building
        // the layout come from the chosen style.
        P.applyTheme(this);
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();                  // 从系统设置页切回时由此刷新授权状态
        // buildUi leaves both containers empty, so this is where they are first filled as well as
        // refreshed.
        fillState();
        fillLog();
    }

    private void buildUi() {
        root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        root.addView(W.appBar(this, "通知自动入账",
                null,
                "‹", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // -1 is MATCH_PARENT; a height of 0 with weight 1 makes the scroll area take all the
        // height left under the app bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        body = W.col(this);
        W.pad(body, this, 16, 0, 16, 26);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // —— 说明横幅 ——
        LinearLayout tip = W.row(this);
        tip.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcSoft), 14, 1,
                Ui.c(this, R.attr.tcSoftLine), this));
        W.pad(tip, this, 14, 13, 14, 13);
        TextView tt = W.tv(this,
                "手机收到微信 / 支付宝的到账通知时，会自动把「渠道 + 金额」记一笔并尝试入账，到账一两秒就能落到礼簿里，不用再开着电脑网页。\n\n" +
                "手机通知里没有付款备注，所以只按「金额 + 15 分钟内 + 填单唯一」来匹配；同金额有多笔时不会自动入，留给你在「到账认领」里点一下。",
                11.5f, Ui.c(this, R.attr.tcSub), false);
        tt.setLineSpacing(Ui.dp(this, 3), 1f);
        tip.addView(tt, W.lpw(1, -2));
        body.addView(tip, lpTop(12));

        // —— 授权状态（动态填充） ——
        body.addView(W.secTitle(this, "通知使用权", "系统开关", null), secLp());
        stateBox = W.col(this);
        body.addView(stateBox, new LinearLayout.LayoutParams(-1, -2));

        // —— 自动入账开关 ——
        body.addView(W.secTitle(this, "自动入账", "可随时关闭", null), secLp());
        LinearLayout sc = W.card(this);
        W.pad(sc, this, 15, 13, 15, 13);
        // A one-element array lets the anonymous Runnable read the current value, since anonymous
        // classes capture only effectively final locals. The default true means automatic booking
        // counts as on until the user first changes it.
        boolean[] st = {P.b(this, "pay_listen", true)};
        LinearLayout sRow = W.row(this);
        sRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout sTxt = W.col(this);
        sRow.addView(sTxt, W.lpw(1, -2));
        sTxt.addView(W.tv(this, "收到到账就自动入账", 14, Ui.c(this, R.attr.tcText), false));
        sTxt.addView(W.tv(this, "关闭后仍可手动认领，不会丢单", 11, Ui.c(this, R.attr.tcSub), false));
        sRow.addView(W.toggle(this, st[0], st, new Runnable() {
            @Override
            public void run() {
                // Saved as a boolean through setB, so this key must always be read with P.b, never
                // P.s.
                P.setB(PayListenActivity.this, "pay_listen", st[0]);
                Ui.toast(PayListenActivity.this, st[0] ? "已开启自动入账" : "已关闭自动入账");
            }
        }), new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 25)));
        sc.addView(sRow);
        body.addView(sc, new LinearLayout.LayoutParams(-1, -2));

        // —— 最近捕获 ——
        body.addView(W.secTitle(this, "最近捕获", "清空", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes an empty JSON array as a string, so fillLog parses it to length 0 and
                // shows the empty-state hint.
                P.set(PayListenActivity.this, "pay_log", "[]");
                fillLog();
                Ui.toast(PayListenActivity.this, "记录已清空");
            }
        }), secLp());
        logBox = W.menuBox(this);
        body.addView(logBox, new LinearLayout.LayoutParams(-1, -2));

        // —— 不生效时看这里 ——
        body.addView(W.secTitle(this, "不生效时看这里", null, null), secLp());
        LinearLayout fc = W.card(this);
        W.pad(fc, this, 15, 13, 15, 14);
        TextView ft = W.tv(this,
                "① 通知使用权没开 —— 上面的按钮进去，找到「电子礼簿」打开；\n" +
                "② 微信把通知设成「隐藏内容」—— 到账通知只显示「你收到一条新消息」，读不到金额；\n" +
                "③ 小米 / 华为要允许自启动、后台运行，否则系统清理后收不到通知；\n" +
                "④ 宾客直接扫原始收款码付款、没在收款页填姓名 —— 没有可匹配的填单，只能人工认领。",
                11.5f, Ui.c(this, R.attr.tcSub), false);
        ft.setLineSpacing(Ui.dp(this, 3.2f), 1f);
        fc.addView(ft);
        body.addView(fc, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
    }

    /** 填充授权状态卡（onResume 时刷新，用户从系统页回来即时反映）。 */
    private void fillState() {
        stateBox.removeAllViews();
        // This one result decides the badge text, its colour, both description lines and whether
        // the button is added.
        boolean on = PayListener.granted(this);

        LinearLayout sc = W.card(this);
        W.pad(sc, this, 15, 14, 15, 14);
        LinearLayout sRow = W.row(this);
        sRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView st = W.tv(this, on ? "✓" : "!", 13, on ? Ui.c(this, R.attr.tcGood) : Ui.c(this, R.attr.tcWarn), true);
        st.setGravity(Gravity.CENTER);
        st.setBackground(Ui.round(Ui.blend(on ? Ui.c(this, R.attr.tcGood) : Ui.c(this, R.attr.tcWarn), -1, 0.86f), 9, this));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26));
        sp.rightMargin = Ui.dp(this, 11);
        sRow.addView(st, sp);

        LinearLayout sTxt = W.col(this);
        sTxt.addView(W.tv(this, on ? "通知使用权已开启" : "通知使用权还没开", 13.5f, Ui.c(this, R.attr.tcText), false));
        sTxt.addView(W.tv(this, on ? "收到到账通知就会自动上报" : "不开这项，App 收不到任何微信 / 支付宝通知",
                11, on ? Ui.c(this, R.attr.tcSub) : Ui.c(this, R.attr.tcWarn), false));
        sRow.addView(sTxt, W.lpw(1, -2));
        sc.addView(sRow);

        // The button appears only while access is missing. After returning from settings, onResume
        // rebuilds this card, so the button is gone once access is granted.
        if (!on) {
            TextView go = W.btn(this, "去开启通知使用权", 0);
            go.setTextSize(14);
            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayListener.openSettings(PayListenActivity.this);
                }
            });
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
            bp.topMargin = Ui.dp(this, 12);
            sc.addView(go, bp);
        }
        stateBox.addView(sc, new LinearLayout.LayoutParams(-1, -2));
    }

    /** 填充最近捕获（pay_log 里的记录）。 */
    private void fillLog() {
        // Clearing first keeps repeated onResume calls from stacking duplicate rows.
        logBox.removeAllViews();
        JSONArray arr;
        // A malformed value, a non-array, or a pay_log key of another type (getString throws
        // ClassCastException) all fall back to an empty array, so the screen shows the hint
        // instead of crashing.
        try { arr = new JSONArray(P.s(this, "pay_log", "[]")); } catch (Exception e) { arr = new JSONArray(); }
        if (arr.length() == 0) {
            LinearLayout e = W.col(this);
            W.pad(e, this, 15, 18, 15, 18);
            e.addView(W.tv(this, "还没有捕获记录\n有到账通知时会自动出现在这里",
                    12, Ui.c(this, R.attr.tcTabOff), false));
            logBox.addView(e);
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a row.
            if (o == null) continue;
            if (i > 0) logBox.addView(W.menuDivider(this));
            LinearLayout r = W.row(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            W.pad(r, this, 15, 11, 15, 11);
            boolean ok = o.optBoolean("ok", false);
            String m = o.optString("m", "");
            // The ok flag is checked first, so a booked entry is green even if its message starts
            // with a failure prefix. For example, {"ok":false,"m":"上报失败…"} gets the muted "提示"
            // badge, and an entry that is not ok with any other message gets the warning "待认领".
            boolean fail = m.startsWith("识别失败") || m.startsWith("已忽略") || m.startsWith("通知监听") || m.startsWith("上报失败");
            String badge = ok ? "已入账" : (fail ? "提示" : "待认领");
            int bc = ok ? Ui.c(this, R.attr.tcGood) : (fail ? Ui.c(this, R.attr.tcTabOff) : Ui.c(this, R.attr.tcWarn));
            TextView bd = W.tv(this, badge, 9.5f, bc, false);
            bd.setBackground(Ui.round(Ui.blend(bc, -1, 0.86f), 6, this));
            bd.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
            LinearLayout.LayoutParams bdp = new LinearLayout.LayoutParams(-2, -2);
            bdp.rightMargin = Ui.dp(this, 9);
            r.addView(bd, bdp);
            LinearLayout mid = W.col(this);
            mid.addView(W.tv(this, m, 12, Ui.c(this, R.attr.tcText), false));
            // The "t" field is shown as the smaller second line, or left blank when it is absent.
            mid.addView(W.tv(this, o.optString("t", ""), 10, Ui.c(this, R.attr.tcTabOff), false));
            r.addView(mid, W.lpw(1, -2));
            logBox.addView(r);
        }
    }

    /** 区标题与卡片的标准间距（16dp 上 / 9dp 下）。 */
    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 16);
        lp.bottomMargin = Ui.dp(this, 9);
        return lp;
    }

    /**
     * Sets only a top margin; it is used to put 12dp above the intro banner.
     */
    private LinearLayout.LayoutParams lpTop(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }
}

/*
 * Shows the incoming WeChat and Alipay payments for one event that still await a guest name, and
 * the recently auto-booked ones. An owner-only switch turns auto-claiming on or off. onCreate
 * resolves the event id, buildUi builds the fixed view tree once, and load fetches the lists on a
 * worker thread. load then repaints listBox, doneBox and tvPending on the UI thread. Claim, ignore
 * and auto-switch actions follow the same pattern: a dialog or toggle, a worker-thread Api call,
 * then a toast. Successful claims and ignores call load again, so the screen re-reads the server
 * state instead of patching the lists locally.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 到账认领：列出微信/支付宝的待认领到账，由人工选择宾客入账或忽略，
 * 并展示最近已自动入账的记录。
 */
public class ClaimActivity extends Activity {

    /**
     * Read from MainActivity.I at creation and may be null. Every use in this class checks for
     * null first, and a null host counts as a non-owner.
     */
    private MainActivity host;
    /**
     * Event id sent to payList and payClaim. A value of 0 or less makes load a no-op, leaving the
     * empty initial views.
     */
    private int eid;

    private TextView tvPending, tvEmpty, tvDoneEmpty;
    private LinearLayout autoCard, listBox, doneBox;
    /**
     * Starts true, then gets overwritten by the "auto" field on each load and by the toggle's
     * callback.
     */
    private boolean autoOn = true;
    /** The auto-claim switch and its state, set from each load. */
    private final boolean[] tg = {true};
    private View autoTg;

    /**
     * Pending payments from the last successful load. It becomes null if the response has no
     * "items" array, which paintList treats as zero entries.
     */
    private JSONArray items = new JSONArray();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        host = MainActivity.I;
        // A missing "eid" extra yields 0. The next line then falls back to host.ev.eid, so an
        // intent with no extra still works when the host has an event loaded.
        eid = getIntent().getIntExtra("eid", 0);
        if (eid == 0 && host != null && host.ev != null) eid = host.ev.eid;

        // buildUi must run before load, because load's UI-thread callbacks write into listBox,
        // tvPending and doneBox, which exist only after buildUi.
        buildUi();
        load();
    }

    // =============================================================
    //  UI
    // =============================================================
    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        // 顶栏
        tvPending = W.tv(this, "0 待处理", 11, Ui.c(this, R.attr.tcTabOff), false);
        // The back arrow just finishes this screen; tvPending is handed to the bar as its trailing
        // view so paintList can update the count in place.
        root.addView(W.appBar(this, "到账认领", null, "‹",
                new View.OnClickListener() { @Override public void onClick(View v) { finish(); } },
                tvPending), new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll area take all height left under the app bar; -1
        // and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 26);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // 自动认领开关
        autoCard = W.row(this);
        autoCard.setGravity(Gravity.CENTER_VERTICAL);
        autoCard.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcCard), 16, 1,
                Ui.c(this, R.attr.tcLine), this));
        W.pad(autoCard, this, 14, 13, 14, 13);
        TextView zap = W.tv(this, "闪", 12, Ui.c(this, R.attr.tcGold), false);
        zap.setGravity(Gravity.CENTER); zap.setTypeface(Ui.serif());
        zap.setBackground(Ui.round(Ui.c(this, R.attr.tcGoldSoft), 8, this));
        LinearLayout.LayoutParams zapLp = new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26));
        zapLp.rightMargin = Ui.dp(this, 10);
        autoCard.addView(zap, zapLp);
        TextView atxt = W.tv(this, "自动认领（备注同名 + 金额唯一）", 12.5f, Ui.c(this, R.attr.tcText), false);
        autoCard.addView(atxt, W.lpw(1, -2));
        // The field tg gives the toggle and its Runnable a shared mutable flag, which load also
        // sets. The Runnable reads tg[0] as the new state, copies it into autoOn and sends it to
        // the server via saveAuto.
        autoTg = W.toggle(this, autoOn, tg, new Runnable() {
            @Override public void run() { autoOn = tg[0]; saveAuto(autoOn); }
        });
        autoCard.addView(autoTg, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 25)));
        // 自动认领开关仅对店主管理员显示；待认领列表对所有人可用。
        boolean isOwner = host != null && host.isOwnerAdmin();
        // The card is always added to the tree and only hidden with GONE for non-owners, so the
        // layout order is the same for everyone.
        body.addView(autoCard, new LinearLayout.LayoutParams(-1, -2));
        if (!isOwner) autoCard.setVisibility(View.GONE);

        // 待认领
        body.addView(W.secTitle(this, "待认领", "点击选择宾客完成入账", null), secLp());
        listBox = W.col(this);
        body.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        // 已入账
        body.addView(W.secTitle(this, "最近已入账", null, null), secLp());
        doneBox = W.menuBox(this);
        body.addView(doneBox, new LinearLayout.LayoutParams(-1, -2));

        // 友情提示
        LinearLayout hint = W.row(this);
        hint.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcSoft), 14, 1,
                Ui.c(this, R.attr.tcSoftLine), this));
        W.pad(hint, this, 14, 12, 14, 12);
        TextView ht = W.tv(this,
                "认领后的到账会按「微信/支付宝」渠道记一条礼金；若这笔钱之前已经手输过，请点「忽略」，避免重复记账。",
                11.5f, Ui.c(this, R.attr.tcSub), false);
        ht.setLineSpacing(Ui.dp(this, 3), 1);
        hint.addView(ht, W.lpw(1, -2));
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-1, -2);
        hintLp.topMargin = Ui.dp(this, 13);
        body.addView(hint, hintLp);

        setContentView(root);
    }

    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // Every section title gets its own params: 16dp above and 9dp below.
        lp.topMargin = Ui.dp(this, 16); lp.bottomMargin = Ui.dp(this, 9);
        return lp;
    }

    // =============================================================
    //  数据
    // =============================================================
    private void load() {
        if (eid <= 0) return;
        // The request runs off the main thread, and every view change is posted back with
        // runOnUiThread, since Android views may only be touched on the UI thread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                final JSONObject d = Api.payList(ClaimActivity.this, eid);
                runOnUiThread(new Runnable() { @Override public void run() {
                    // A response without "auto" is read as auto-claim on.
                    autoOn = d.optBoolean("auto", true);
                    tg[0] = autoOn; autoTg.invalidate();
                    items = d.optJSONArray("items");
                    paintList();
                    // The done list is passed straight through and not kept in a field, so it is
                    // only redrawn by the next load.
                    paintDone(d.optJSONArray("done"));
                }});
            } catch (Net.E e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    // On failure, only the pending list is replaced by the error text. tvPending
                    // and doneBox keep whatever the previous load drew.
                    listBox.removeAllViews();
                    listBox.addView(hintCard(e.getMessage()));
                }});
            }
        }}).start();
    }

    private void paintList() {
        listBox.removeAllViews();
        // The count drives both the header text and its colour. For example, 3 items gives "3 待处理"
        // in the money colour, while 0 gives the muted colour and a single hint card instead of
        // cards.
        int n = items == null ? 0 : items.length();
        tvPending.setText(n + " 待处理");
        tvPending.setTextColor(Ui.c(this, n > 0 ? R.attr.tcMoney : R.attr.tcTabOff));
        if (n == 0) {
            listBox.addView(hintCard("没有待认领的到账。微信/支付宝收款后会自动出现在这里。"));
            return;
        }
        for (int i = 0; i < n; i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            // The gap is keyed on the array index, not on cards actually added, so a skipped null
            // entry does not shift the spacing rule.
            if (i > 0) lp.topMargin = Ui.dp(this, 11);
            listBox.addView(payCard(it), lp);
        }
    }

    /** 一笔待认领的到账卡。 */
    private View payCard(JSONObject it) {
        // A missing pay_id becomes 0, and that id is what ignore and claim send to the server.
        final int payId = it.optInt("pay_id", 0);
        final String guessName = it.optString("guess_name", "");
        // A missing platform defaults to "weixin", which isAlipay reads as WeChat.
        final boolean ali = isAlipay(it.optString("platform", "weixin"));

        LinearLayout card = W.card(this);
        W.pad(card, this, 14, 13, 14, 13);
        // Payments without a guessed name get a distinct outlined border, so they stand out as
        // needing a manual pick.
        if (guessName.isEmpty())
            card.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcCard), 16, 1,
                    Ui.c(this, R.attr.tcGoldLine), this));

        // 顶部：徽章 + 金额 + 时间 + 状态标签
        LinearLayout top = W.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView pl = W.tv(this, ali ? "支" : "微", 15, ali ? 0xFF2C5C9E : 0xFF2E7D46, true);
        pl.setGravity(Gravity.CENTER); pl.setTypeface(Ui.serifBold());
        pl.setBackground(Ui.round(ali ? 0xFFEAF1FB : 0xFFEAF7EE, 12, this));
        top.addView(pl, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));

        LinearLayout mid = W.col(this);
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(0, -2, 1);
        midLp.leftMargin = Ui.dp(this, 10); top.addView(mid, midLp);
        mid.addView(W.moneyBig(this, it.optDouble("amount", 0), 17,
                Ui.c(this, R.attr.tcText)), new LinearLayout.LayoutParams(-2, -2));
        String rm = it.optString("remark", "");
        // Builds a line of time · remark · channel. For example, time "12:30" with an empty remark
        // on WeChat reads "12:30 · 无备注 · 微信支付".
        TextView meta = W.tv(this, it.optString("time", "") + " · "
                + (rm.isEmpty() ? "无备注" : ("备注：" + rm)) + " · "
                + (!ali ? "微信支付" : "支付宝"), 10.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2); mlp.topMargin = Ui.dp(this, 3);
        mid.addView(meta, mlp);

        // 状态：有同名记录 / 金额相同的笔数 / 需人工确认
        int sameCnt = 0;
        // The status tag has a fixed precedence: a non-empty same_name list wins, then a positive
        // same_money count, then the manual-confirm default. For example, 2 same-name matches and
        // same_money 5 shows "已有同名记录".
        JSONArray sameName = it.optJSONArray("same_name"); if (sameName != null) sameCnt = sameName.length();
        int sameMoney = it.optInt("same_money", 0);
        String stText; int stFg, stBg;
        if (sameName != null && sameCnt > 0) {
            stText = "已有同名记录"; stFg = Ui.c(this, R.attr.tcWarn); stBg = 0xFFFDF0EE;
        } else if (sameMoney > 0) {
            stText = "金额相同 " + sameMoney + " 笔"; stFg = 0xFF8A6520; stBg = 0xFFFBF3DE;
        } else {
            stText = "需人工确认"; stFg = Ui.c(this, R.attr.tcTabOff); stBg = Ui.c(this, R.attr.tcSoft);
        }
        top.addView(W.tag(this, stText, stFg, stBg), new LinearLayout.LayoutParams(-2, -2));
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));

        // 动作
        LinearLayout acts = W.row(this);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = Ui.dp(this, 12);
        card.addView(acts, alp);

        // Ignore does not act at once; askIgnore asks for confirmation first.
        TextView ignore = W.btn(this, "忽略", 1); ignore.setTextSize(12.5f);
        ignore.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { askIgnore(payId); } });
        acts.addView(ignore, W.lpw(1, Ui.dp(this, 40)));
        View gap = new View(this); acts.addView(gap, new LinearLayout.LayoutParams(Ui.dp(this, 9), 1));
        // With a guessed name, the button names the guest and uses style 0; without one, it reads
        // "选择宾客 →" with style 1 like the ignore button.
        TextView claim = W.btn(this, guessName.isEmpty() ? "选择宾客 →" : ("入账给「" + guessName + "」"),
                guessName.isEmpty() ? 1 : 0); claim.setTextSize(12.5f);
        // The whole item is passed, not just the id, because the dialog also needs the amount,
        // platform, guess_name and same_name.
        claim.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { askName(it); } });
        acts.addView(claim, W.lpw(1.6f, Ui.dp(this, 40)));
        return card;
    }

    private void paintDone(JSONArray done) {
        doneBox.removeAllViews();
        // A null or empty done array collapses to one hint row.
        if (done == null || done.length() == 0) {
            doneBox.addView(hintRow("最近还没有自动入账的到账")); return;
        }
        for (int i = 0; i < done.length(); i++) {
            JSONObject d = done.optJSONObject(i); if (d == null) continue;
            // A divider goes before every row except index 0, so dividers only ever sit between
            // rows.
            if (i > 0) doneBox.addView(W.menuDivider(this));
            LinearLayout r = W.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
            W.pad(r, this, 14, 10, 14, 10);
            boolean ali = isAlipay(d.optString("platform", "weixin"));
            r.addView(W.tag(this, ali ? "支付宝" : "微信",
                    ali ? 0xFF2C5C9E : 0xFF2E7D46, ali ? 0xFFEAF1FB : 0xFFEAF7EE), new LinearLayout.LayoutParams(-2, -2));
            String who = d.optString("name", "");
            // Shows the booked name with "· 自动入账", or falls back to the raw remark when no name
            // came back.
            TextView nm = W.tv(this,
                    (who.isEmpty() ? ("备注：" + d.optString("remark", "")) : (who + " · 自动入账")),
                    12.5f, Ui.c(this, R.attr.tcText), false);
            nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1);
            nlp.leftMargin = Ui.dp(this, 9); r.addView(nm, nlp);
            r.addView(W.tv(this, W.moneyFull(d.optDouble("amount", 0)), 13,
                    Ui.c(this, R.attr.tcMoney), true));
            doneBox.addView(r);
        }
    }

    /**
     * Any platform containing "ali" or "支付宝" is Alipay; everything else, including null and "", is
     * treated as WeChat. For example, "alipay" gives true and "weixin" gives false.
     */
    private boolean isAlipay(String platform) {
        return platform != null && (platform.contains("ali") || platform.contains("支付宝"));
    }

    // =============================================================
    //  提示视图与对话框
    // =============================================================
    private View hintCard(String txt) {
        LinearLayout c = W.card(this);
        TextView t = W.tv(this, txt, 12, Ui.c(this, R.attr.tcTabOff), false);
        t.setLineSpacing(Ui.dp(this, 3), 1);
        c.addView(t, new LinearLayout.LayoutParams(-1, -2));
        return c;
    }

    private View hintRow(String txt) {
        LinearLayout r = W.row(this); W.pad(r, this, 14, 12, 14, 12);
        r.addView(W.tv(this, txt, 11.5f, Ui.c(this, R.attr.tcTabOff), false));
        return r;
    }

    /** 输人名确认入账（单条认领）。 */
    private void askName(final JSONObject it) {
        final int payId = it.optInt("pay_id", 0);
        // The input is prefilled with the guessed name, so for a guessed payment confirming is one
        // tap.
        String defName = it.optString("guess_name", "");

        final EditText in = new EditText(this);
        in.setHint("亲友姓名"); in.setText(defName); in.setSingleLine(true);
        in.setTextSize(15);
        in.setTextColor(Ui.c(this, R.attr.tcText));
        in.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        in.setBackgroundResource(R.drawable.input);
        in.setPadding(Ui.dp(this, 13), Ui.dp(this, 11), Ui.dp(this, 13), Ui.dp(this, 11));
        LinearLayout col = W.col(this); W.pad(col, this, 20, 4, 20, 0);
        // optString without a default returns "" for a missing platform, which isAlipay reads as
        // WeChat.
        TextView ht = W.tv(this, "到账 ¥" + Ui.money(it.optDouble("amount", 0)) + "，"
                + (isAlipay(it.optString("platform")) ? "支付宝" : "微信") + "渠道。这笔钱记在谁名下？",
                12, Ui.c(this, R.attr.tcSub), false);
        ht.setLineSpacing(Ui.dp(this, 3), 1);
        col.addView(ht, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        ilp.topMargin = Ui.dp(this, 10); col.addView(in, ilp);

        // 同名候选快捷选
        JSONArray same = it.optJSONArray("same_name");
        if (same != null && same.length() > 0) {
            LinearLayout chips = W.row(this);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2); clp.topMargin = Ui.dp(this, 10);
            col.addView(chips, clp);
            // At most the first three candidates get chips. A null entry among them is skipped but
            // still uses one of the three slots.
            for (int i = 0; i < Math.min(3, same.length()); i++) {
                JSONObject s = same.optJSONObject(i); if (s == null) continue;
                TextView chip = W.chip(this, s.optString("name", ""), false);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2); cp.rightMargin = Ui.dp(this, 8);
                chips.addView(chip, cp);
                final String nm = s.optString("name", "");
                chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    // Tapping a chip replaces the typed name and puts the cursor at its end.
                    in.setText(nm); in.setSelection(nm.length());
                }});
            }
        }
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("入账到礼簿").setView(col)
                .setNegativeButton("取消", null).setPositiveButton("确认入账", null).create();
        // The positive button is given a null listener at build time and rewired in onShow.
        // getButton only returns the button once the dialog is shown, and a plain AlertDialog
        // button would close the dialog even when the name is blank.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dg) {
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        final String nm = in.getText().toString().trim();
                        // A blank or whitespace-only name keeps the dialog open with a toast; only
                        // a non-empty trimmed name dismisses it and claims.
                        if (nm.isEmpty()) { Ui.toast(ClaimActivity.this, "请填写这笔钱记在谁名下"); return; }
                        d.dismiss(); doClaim(payId, nm);
                    }});
            }});
        d.show(); Ui.tintDialog(d);
    }

    private void doClaim(final int payId, final String name) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                // On success the host is told to reload, and this screen calls load again, so the
                // pending and done lists are re-read from the server.
                Api.payClaim(ClaimActivity.this, eid, payId, name);
                runOnUiThread(new Runnable() { @Override public void run() {
                    Ui.toast(ClaimActivity.this, "已入账给「" + name + "」");
                    if (host != null) host.needReload();
                    load();
                }});
            } catch (Net.E e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    // A failed claim only shows the error; the dialog is already closed, and the
                    // list is left as it was.
                    Ui.toast(ClaimActivity.this, e.getMessage());
                }});
            }
        }}).start();
    }

    private void askIgnore(final int payId) {
        // Only the positive button leads to doIgnore; cancelling does nothing.
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("忽略这笔到账？")
                .setMessage("忽略后不再出现在待认领列表，礼簿不会新增记录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("忽略", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dg, int w) { doIgnore(payId); }
                }).create();
        d.show(); Ui.tintDialog(d);
    }

    private void doIgnore(final int payId) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Ignoring sends only the payment id, not eid. A successful ignore reloads the
                // lists just as a claim does.
                Api.payIgnore(ClaimActivity.this, payId);
                runOnUiThread(new Runnable() { @Override public void run() {
                    Ui.toast(ClaimActivity.this, "已忽略"); load();
                }});
            } catch (Net.E e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    Ui.toast(ClaimActivity.this, e.getMessage());
                }});
            }
        }}).start();
    }

    /**
     * Runs on every toggle change. Success confirms the new mode with a toast, and failure shows
     * only the error message.
     */
    private void saveAuto(final boolean on) {
        new Thread(new Runnable() { @Override public void run() {
            try { Api.payAuto(ClaimActivity.this, on);
                runOnUiThread(new Runnable() { @Override public void run() {
                    Ui.toast(ClaimActivity.this, on ? "已开启自动认领" : "已关闭自动认领，全部转人工");
                }});
            } catch (Net.E e) {
                runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(ClaimActivity.this, e.getMessage()); }});
            }
        }}).start();
    }
}

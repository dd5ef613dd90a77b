/*
 * Shows one gift-book record as a scrolling page of cards, with a fixed action bar below that
 * offers only the actions the record's state and the user's rights allow. The record is found by
 * the "rid" extra in the list held by MainActivity.I, and that same list is read by findReversal
 * and replaced in place by applyFresh after a refresh. Edits open EntryActivity for a result, and
 * any result triggers reloadRecord, which fetches the whole event off the main thread and then
 * rebuilds the screen. Reversal and name completion call Api on a worker thread, then ask the host
 * to reload and close this screen.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 记录详情页：头部卡、信息卡、修改机会、修改历史与底部动作区。
 */
public class DetailActivity extends Activity {

    /**
     * Taken from MainActivity.I in onCreate. When it is null, findReversal returns null and
     * buildActions treats editing as allowed.
     */
    private MainActivity host;
    /**
     * The record on screen. Every build method reads it directly, and applyFresh swaps it for the
     * refetched copy before rebuilding.
     */
    private Rec rec;
    /**
     * Both default to 0 when the extra is missing. eid goes to every Api call and child screen,
     * and rid is used to find the record again after a refresh.
     */
    private int eid, rid;
    /**
     * onActivityResult checks only this request code, not the result code, so a cancelled edit
     * also triggers a refresh.
     */
    private static final int REQ_EDIT = 11;

    /**
     * If there is no host or no record with this rid, the screen toasts and finishes before
     * buildUi, so later methods can assume rec is non-null.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        host = MainActivity.I;
        eid = getIntent().getIntExtra("eid", 0);
        rid = getIntent().getIntExtra("rid", 0);
        rec = host == null ? null : host.findRec(rid);
        if (rec == null) {
            Ui.toast(this, "记录不存在，请刷新"); finish(); return;
        }
        buildUi();
    }

    /**
     * Builds a complete new view tree and sets it as the content. applyFresh calls it again, so a
     * refresh replaces the whole screen instead of patching views. The action bar is added to root
     * outside the ScrollView, so it stays below the scrolling cards.
     */
    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        TextView more = W.iconButton(this, "⋯", new View.OnClickListener() { public void onClick(View v) { askMore(); } });
        root.addView(W.appBar(this, "记录详情", null, "‹", new View.OnClickListener() { public void onClick(View v) { finish(); } }, more),
                new LinearLayout.LayoutParams(-1, -2));

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(false);
        // Height 0 with weight 1 gives the scroll area whatever height is left after the app bar,
        // divider and action bar.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 14);
        sc.addView(body, new LinearLayout.LayoutParams(-1, -2));

        body.addView(buildHeadCard(), gap());
        body.addView(buildInfoCard(), gap());
        // The edit-chance card appears only when status is exactly "normal"; other statuses skip
        // it.
        if (rec.status.equals("normal")) body.addView(buildChanceCard(), gap());
        body.addView(buildHistory(), gap());

        View div = new View(this); div.setBackgroundColor(Ui.c(this, R.attr.tcLine));
        // Math.max keeps the divider at least one pixel tall even when the computed height comes
        // out as 0.
        root.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(this, 1))));
        LinearLayout act = buildActions();
        if (act != null) {
            act.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            root.addView(act);
        }
        setContentView(root);
    }

    /**
     * Returns a new params object on each call, because each card needs its own LayoutParams even
     * though all of them share the same full width and top margin.
     */
    private LinearLayout.LayoutParams gap() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = Ui.dp(this, 11); return p; }

    /* ---- 头部卡（头像+标题+大号金额+状态提示）---- */
    private LinearLayout buildHeadCard() {
        LinearLayout head = W.card(this);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        W.pad(head, this, 16, 20, 16, 20);
        // For a voided record the name is hidden: the avatar shows "?" and the title shows a
        // placeholder instead of rec.name.
        TextView av = W.avatar(this, rec.isVoided() ? "?" : rec.name, rec.isVoided());
        av.setTextSize(22);
        av.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcSoft), 18, 1,
                Ui.c(this, R.attr.tcSoftLine), this));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56));
        ap.gravity = Gravity.CENTER_HORIZONTAL;
        head.addView(av, ap);

        TextView name = W.title(this, rec.isVoided() ? "（已冲正）" : rec.name, 21, Ui.c(this, R.attr.tcText));
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2); np.topMargin = Ui.dp(this, 10);
        head.addView(name, np);

        // When createTime is empty, a dash is shown after the record number in its place.
        TextView sub = W.tv(this, "第 " + rec.id + " 号 · " + (rec.createTime.isEmpty() ? "—" : rec.createTime), 11.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.topMargin = Ui.dp(this, 5);
        head.addView(sub, sp);

        // 大号金额 + 大写金额
        TextView money = W.moneyBig(this, rec.absMoney(), 32, Ui.c(this, R.attr.tcMoney));
        // The large figure and the capital-form line below both use rec.absMoney(), so they always
        // show the same value.
        money.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp0 = new LinearLayout.LayoutParams(-1, -2); mp0.topMargin = Ui.dp(this, 12);
        head.addView(money, mp0);
        TextView cap = W.tv(this, "大写：" + Ui.capital(rec.absMoney()), 11.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        cap.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = Ui.dp(this, 3);
        head.addView(cap, cp);

        if (rec.isVoided()) {
            TextView note = W.tv(this, "这条记录已被冲正抵消，不计入合计", 11, Ui.c(this, R.attr.tcWarn), false);
            note.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams endp = new LinearLayout.LayoutParams(-1, -2); endp.topMargin = Ui.dp(this, 10);
            head.addView(note, endp);
            // The link to the correcting record is added only if a reversal pointing at this id
            // exists in the host list right now.
            Rec rev = findReversal();
            if (rev != null) {
                TextView go = W.tv(this, "查看更正后的第 " + rev.id + " 号（" + rev.name + "） ›", 11.5f,
                        Ui.c(this, R.attr.tcMoney), false);
                go.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.topMargin = Ui.dp(this, 8);
                head.addView(go, gp);
                go.setClickable(true);
                go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The reversal is looked up again at click time, so the current host list is
                    // used; if the reversal is gone, the click does nothing. Finishing after
                    // startActivity replaces this screen instead of stacking another detail screen
                    // on it.
                    Rec r = findReversal(); if (r == null) return;
                    Intent in = new Intent(DetailActivity.this, DetailActivity.class);
                    in.putExtra("eid", eid); in.putExtra("rid", r.id);
                    startActivity(in); finish();
                } });
            }
        }
        // Checked separately from isVoided, so a record for which both hold would show both
        // warnings.
        if (rec.isPending()) {
            TextView note = W.tv(this, "待冲正占位，补上正确姓名后才会计入合计", 11, Ui.c(this, R.attr.tcWarn), false);
            note.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = Ui.dp(this, 10);
            head.addView(note, rp);
        }
        return head;
    }

    /* ---- 信息卡 ---- */
    private LinearLayout buildInfoCard() {
        LinearLayout c = W.card(this);
        W.pad(c, this, 15, 6, 15, 6);
        infoRow(c, "地址", rec.address, true);
        // An empty payWay is shown with a cash label. Null, blank and dash values for the other
        // fields are handled inside infoRow.
        infoRow(c, "支付", rec.payWay.isEmpty() ? "现金" : rec.payWay, true);
        infoRow(c, "礼品", rec.gift, true);
        infoRow(c, "备注", rec.remark, false);
        return c;
    }
    /**
     * The label column has a fixed width and the value takes the rest through weight. withDiv is
     * false only for the last row, so no divider trails the card.
     */
    private void infoRow(LinearLayout parent, String label, String val, boolean withDiv) {
        LinearLayout row = W.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 11));
        TextView lb = W.tv(this, label, 12, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(Ui.dp(this, 52), -2);
        row.addView(lb, lbp);
        String s = val == null ? "" : val.trim();
        // Example: "  " trims to "" and a lone "—" stays "—"; both are replaced by the "none"
        // text, so a row never renders blank.
        if (s.isEmpty() || "—".equals(s)) s = "无";
        TextView vv = W.tv(this, s, 13, Ui.c(this, R.attr.tcTabOff), false);
        vv.setLineSpacing(Ui.dp(this, 2), 1);
        row.addView(vv, W.lpw(1, -2));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (withDiv) parent.addView(W.divider(this));
    }

    /* ---- 进度卡（纯 View 宽度占比 + 渐变填充）---- */
    private LinearLayout buildChanceCard() {
        LinearLayout c = W.card(this);
        // Capping at 3 keeps the text and the bar within the limit; editCount 5 shows "3 / 3" and
        // a full bar.
        int used = Math.min(rec.editCount, 3);
        LinearLayout top = W.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(W.tv(this, "修改机会", 12, Ui.c(this, R.attr.tcText), false), W.lpw(1, -2));
        top.addView(W.tv(this, "已用 " + used + " / 3 次", 12, Ui.c(this, R.attr.tcMoney), true));
        c.addView(top, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout track = new FrameLayout(this);
        track.setBackground(Ui.round(Ui.c(this, R.attr.tcSoft), 99, this));
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(-1, Ui.dp(this, 7));
        lpb.topMargin = Ui.dp(this, 8); c.addView(track, lpb);
        // Two weighted views split the track: used 2 gives weights 0.667 and 0.333, so two thirds
        // are filled. With used 0 nothing is added and only the empty track shows.
        if (used > 0) {
            LinearLayout fill = W.row(this);
            View fv = new View(this);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Ui.c(this, R.attr.tcGold), Ui.c(this, R.attr.tcMoney)});
            gd.setCornerRadius(Ui.dp(this, 99));
            fv.setBackground(gd);
            float ratio = used / 3f;
            fill.addView(fv, new LinearLayout.LayoutParams(0, -1, ratio));
            fill.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1f - ratio));
            track.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        }
        TextView note = W.tv(this, "修改满 3 次仍未纠正，请使用「冲正」，冲正不占修改次数", 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        note.setLineSpacing(Ui.dp(this, 2), 1);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2); np.topMargin = Ui.dp(this, 7);
        c.addView(note, np);
        return c;
    }

    /* ---- 历史改动时间线（紧凑，竖线 + 节点点）---- */
    private LinearLayout buildHistory() {
        LinearLayout wrap = W.col(this);
        LinearLayout th = W.row(this);
        th.addView(W.tv(this, "修改历史", 14, Ui.c(this, R.attr.tcText), true), W.lpw(1, -2));
        // The count is simply rec.edits.size(), taken before the list is drawn.
        th.addView(W.tv(this, rec.edits.size() + " 条", 11.5f, Ui.c(this, R.attr.tcTabOff), false));
        LinearLayout.LayoutParams thp = new LinearLayout.LayoutParams(-1, -2);
        thp.leftMargin = Ui.dp(this, 2); thp.rightMargin = Ui.dp(this, 2); thp.bottomMargin = Ui.dp(this, 9);
        wrap.addView(th, thp);

        LinearLayout tl = W.card(this);
        wrap.addView(tl, new LinearLayout.LayoutParams(-1, -2));
        W.pad(tl, this, 14, 14, 14, 14);
        if (rec.edits.isEmpty()) {
            tl.addView(W.tv(this, "暂无操作记录", 12, Ui.c(this, R.attr.tcTabOff), false), new LinearLayout.LayoutParams(-1, -2));
        } else {
            // Entries are drawn in list order. Only the final one is flagged, so its axis line
            // stops at its dot and it gets no bottom margin.
            for (int i = 0; i < rec.edits.size(); i++) {
                tl.addView(tlItem(rec.edits.get(i), i == rec.edits.size() - 1), new LinearLayout.LayoutParams(-1, -2));
            }
        }
        return wrap;
    }
    private LinearLayout tlItem(Rec.Edit e, boolean last) {
        LinearLayout row = W.row(this);
        row.setGravity(Gravity.TOP);
        // 竖线 + 节点点（最后一条的竖线只画到节点处）
        FrameLayout axis = new FrameLayout(this);
        // A fixed-width axis column whose height matches the row, so a full-height line can reach
        // the next item.
        row.addView(axis, new LinearLayout.LayoutParams(Ui.dp(this, 19), -1));
        View line = new View(this);
        line.setBackgroundColor(Ui.c(this, R.attr.tcLine));
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(Math.max(1, Ui.dp(this, 1)),
                last ? Ui.dp(this, 8) : -1);
        lp2.leftMargin = Ui.dp(this, 5);
        axis.addView(line, lp2);
        View dot = new View(this);
        dot.setBackground(Ui.roundStroke(0xFFFFFFFF, 99, 2, Ui.c(this, R.attr.tcGold), this));
        FrameLayout.LayoutParams dp2 = new FrameLayout.LayoutParams(Ui.dp(this, 10), Ui.dp(this, 10));
        dp2.leftMargin = 0; dp2.topMargin = Ui.dp(this, 4);
        axis.addView(dot, dp2);

        LinearLayout col = W.col(this);
        LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(0, -2, 1);
        cp2.bottomMargin = last ? 0 : Ui.dp(this, 14);
        row.addView(col, cp2);
        TextView tx = W.tv(this, e.text == null ? "" : e.text, 12, Ui.c(this, R.attr.tcText), false);
        tx.setLineSpacing(Ui.dp(this, 2), 1);
        col.addView(tx, new LinearLayout.LayoutParams(-1, -2));
        String tm = Ui.safe(e.time);
        // Cuts the time to at most 16 characters: a 19-character value keeps its first 16, and a
        // shorter value is kept whole.
        if (tm.length() >= 16) tm = tm.substring(0, 16);
        String who = Ui.safe(e.op);
        // The operator and its separator are appended only when the operator is non-empty.
        TextView meta = W.tv(this, tm + (who.isEmpty() ? "" : " · " + who), 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams mp2 = new LinearLayout.LayoutParams(-1, -2); mp2.topMargin = Ui.dp(this, 3);
        col.addView(meta, mp2);
        return row;
    }

    /* ---- 动作区 ---- */
    private LinearLayout buildActions() {
        // True when there is no host, or when host.canEdit is set and host.ev is null or has
        // closed equal to 0. Any non-zero closed blocks editing, but only closed == 1 gets the
        // locked tip; other values show the view-only-permission text.
        boolean canEdit = host == null
                || (host.canEdit && !(host.ev != null && host.ev.closed != 0));
        LinearLayout bar = W.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Ui.c(this, R.attr.tcCard));
        W.pad(bar, this, 16, 10, 16, 14);
        int h = Ui.dp(this, 48);

        // Pending, voided and reversal checks run before the permission check, so a pending record
        // shows its complete-name button even to a user without edit rights.
        if (rec.isPending()) {
            // 待冲正占位：补填正确姓名
            TextView b = W.btn(this, "补填正确姓名", 0);
            bar.addView(b, new LinearLayout.LayoutParams(-1, h));
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { askComplete(); } });
            return bar;
        }
        if (rec.isVoided()) {
            addCenterTip(bar, "已被冲正，只能查看"); return bar;
        }
        if (rec.isReversal()) {
            addCenterTip(bar, "冲正条目 · 已计入合计"); return bar;
        }
        if (!canEdit) {
            addCenterTip(bar, (host != null && host.ev != null && host.ev.closed == 1)
                    ? "礼簿已移交锁定，只能查看" : "当前账号只有查看权限");
            return bar;
        }

        TextView rv = W.btn(this, "冲正", 1);
        LinearLayout.LayoutParams rvp = new LinearLayout.LayoutParams(0, h, 1);
        rvp.rightMargin = Ui.dp(this, 10); bar.addView(rv, rvp);
        rv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { askReverse(); } });
        // Example: editCount 1 gives left 2 and the label "2 left". At 3 or more, a note replaces
        // the edit button, but the reversal button added above stays.
        int left = 3 - rec.editCount;
        if (left <= 0) {
            TextView nb = W.tv(this, "已改满 3 次\n请用「冲正」纠错", 12, Ui.c(this, R.attr.tcTabOff), false);
            nb.setGravity(Gravity.CENTER); bar.addView(nb, new LinearLayout.LayoutParams(0, h, 2)); return bar;
        }
        TextView eb = W.btn(this, "修改此记录（剩 " + left + " 次）", 0);
        bar.addView(eb, new LinearLayout.LayoutParams(0, h, 2));
        eb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Opens the entry screen in mode 1 with the record's current fields as extras, using
            // REQ_EDIT so that returning triggers reloadRecord.
            Intent ei = new Intent(DetailActivity.this, EntryActivity.class);
            ei.putExtra("eid", eid); ei.putExtra("mode", 1); ei.putExtra("rid", rec.id);
            ei.putExtra("name", rec.name); ei.putExtra("money", rec.money); ei.putExtra("pay", rec.payWay);
            ei.putExtra("gift", rec.gift); ei.putExtra("remark", rec.remark);
            ei.putExtra("address", rec.address); ei.putExtra("edit_count", rec.editCount);
            startActivityForResult(ei, REQ_EDIT);
        } });
        return bar;
    }

    /**
     * Fills the whole bar width with one centred message and no buttons.
     */
    private void addCenterTip(LinearLayout bar, String s) {
        TextView nb = W.tv(this, s, 12, Ui.c(this, R.attr.tcTabOff), false);
        nb.setGravity(Gravity.CENTER);
        bar.addView(nb, new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
    }

    /* ---- ⋯ 更多 ---- */
    private void askMore() {
        // items and acts are parallel lists holding one action code per shown entry, so the dialog
        // index maps back to an action even when optional entries are skipped. Example: a normal
        // record with editCount 3 lists copy (0) and refresh (3), so index 1 runs code 3.
        ArrayList<String> items = new ArrayList<String>();
        final ArrayList<Integer> acts = new ArrayList<Integer>();
        items.add("复制这条记录"); acts.add(0);
        final Rec viaRev = rec.isVoided() ? findReversal() : null;
        if (viaRev != null) { items.add("查看更正后的第 " + viaRev.id + " 号（" + viaRev.name + "）"); acts.add(1); }
        // The menu offers edit only for status "normal" with fewer than 3 edits and under the same
        // rights as the edit button, and builds the same EntryActivity request.
        if (rec.status.equals("normal") && rec.editCount < 3
                && (host == null || (host.canEdit && !(host.ev != null && host.ev.closed != 0)))) { items.add("修改此记录"); acts.add(2); }
        items.add("刷新本条数据"); acts.add(3);
        String[] opts = items.toArray(new String[0]);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("第 " + rec.id + " 号 · " + rec.name)
                .setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        int a = acts.get(which);
                        if (a == 0) copyRecord();
                        else if (a == 1) { Rec r = findReversal(); if (r != null) {
                            Intent x = new Intent(DetailActivity.this, DetailActivity.class);
                            x.putExtra("eid", eid); x.putExtra("rid", r.id);
                            startActivity(x); finish();
                        } }
                        else if (a == 2) { Intent ei = new Intent(DetailActivity.this, EntryActivity.class);
                            ei.putExtra("eid", eid); ei.putExtra("mode", 1); ei.putExtra("rid", rec.id);
                            ei.putExtra("name", rec.name); ei.putExtra("money", rec.money);
                            ei.putExtra("pay", rec.payWay); ei.putExtra("gift", rec.gift);
                            ei.putExtra("remark", rec.remark); ei.putExtra("address", rec.address);
                            ei.putExtra("edit_count", rec.editCount);
                            startActivityForResult(ei, REQ_EDIT); }
                        else reloadRecord();
                    } })
                .setNegativeButton("关闭", null).create();
        dlg.show();
        Ui.tintDialog(dlg);
    }
    private void copyRecord() {
        // Address, gift and remark lines are appended only when non-empty. payWay is inserted as
        // is, without the cash fallback used on the info card.
        String text = rec.name + " " + W.moneyFull(rec.absMoney()) + "（第 " + rec.id + " 号 · " + rec.payWay + "）"
                + (rec.address.isEmpty() ? "" : "\n地址：" + rec.address)
                + (rec.gift.isEmpty() ? "" : "\n礼品：" + rec.gift)
                + (rec.remark.isEmpty() ? "" : "\n备注：" + rec.remark);
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip is set and the toast shown only when the clipboard service is returned;
        // otherwise nothing happens.
        if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("记录", text)); Ui.toast(this, "已复制"); }
    }

    /* ---- 修改返回 → 刷新 ---- */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for this request code whatever the result code, so returning from the edit
        // screen in any way refreshes the data.
        if (requestCode == REQ_EDIT) reloadRecord();
    }

    // 重新拉取整本礼簿，再按 rid 找回本条并重建界面
    private void reloadRecord() {
        // The fetch runs on a new thread, and results go back through runOnUiThread because views
        // may only be touched on the main thread. The first catch shows the exception message as
        // is; any other exception gets a refresh-failed prefix.
        new Thread(new Runnable() { public void run() {
            try {
                final JSONObject d = Api.eventGet(DetailActivity.this, eid);
                runOnUiThread(new Runnable() { public void run() { applyFresh(d); } });
            } catch (Net.E e) {
                final String m = e.getMessage();
                runOnUiThread(new Runnable() { public void run() { Ui.toast(DetailActivity.this, m); } });
            } catch (Exception e) {
                final String m = e.getMessage();
                runOnUiThread(new Runnable() { public void run() { Ui.toast(DetailActivity.this, "刷新失败：" + m); } });
            }
        } }).start();
    }

    // 用新数据替换 host 的记录列表与礼簿信息，找回本条后重建界面
    private void applyFresh(JSONObject ev) {
        // Rebuilds the record list from the "records" array and drops entries for which Rec.from
        // returns null. A missing array gives an empty list, so the lookup below fails and the
        // screen closes.
        final ArrayList<Rec> fresh = new ArrayList<Rec>();
        JSONArray ra = ev.optJSONArray("records");
        if (ra != null) for (int i = 0; i < ra.length(); i++) { Rec r = Rec.from(ra.optJSONObject(i)); if (r != null) fresh.add(r); }
        if (host != null) {
            // The host's list is cleared and refilled in place rather than replaced, so anything
            // holding host.recs sees the new records. host.ev changes only when the response has
            // an "event" object.
            host.recs.clear(); host.recs.addAll(fresh);
            JSONObject eo = ev.optJSONObject("event"); if (eo != null) host.ev = Ev.from(eo);
        }
        // The record is found again by rid. If it is gone the screen toasts and closes; otherwise
        // rec is swapped and the whole UI rebuilt.
        Rec again = null; for (Rec r : fresh) if (r.id == rid) { again = r; break; }
        if (again == null) { Ui.toast(this, "这条记录已不存在，请返回列表刷新"); finish(); return; }
        rec = again; buildUi();
    }

    /* ---- 找冲正记录 ---- */
    private Rec findReversal() {
        // Scans host.recs and returns the first record for which isReversal() holds and voidOf
        // equals the current id, or null when there is no host or no match.
        if (host == null) return null;
        for (Rec x : host.recs) if (x.isReversal() && x.voidOf == rec.id) return x;
        return null;
    }


    /* ---- 单行输入 ---- */
    private EditText dialogInput(String hint) {
        // A single-line field shared by the reversal and name-completion dialogs.
        EditText et = new EditText(this); et.setBackgroundResource(R.drawable.input);
        et.setHint(hint); et.setTextSize(15); et.setSingleLine(true);
        et.setTextColor(Ui.c(this, R.attr.tcText));
        et.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        W.pad(et, this, 12, 0, 12, 0);
        return et;
    }


    /* ---- 冲正 ---- */
    private void askReverse() {
        LinearLayout lay = W.col(this);
        W.pad(lay, this, 20, 8, 20, 0);
        lay.addView(W.label(this, "错在哪（原因）"));
        final EditText etReason = dialogInput("如：姓名写错了 / 金额多写一个零");
        LinearLayout.LayoutParams rr = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        rr.bottomMargin = Ui.dp(this, 10); lay.addView(etReason, rr);
        lay.addView(W.label(this, "正确姓名（可留空，之后再补）"));
        final EditText etName = dialogInput("如：王五平");
        lay.addView(etName, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));
        TextView note = W.tv(this, "冲正会新增一条负数记录抵消这条，原记录保留可查，不会删除任何数据。",
                10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2); np.topMargin = Ui.dp(this, 10);
        lay.addView(note, np);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("冲正第 " + rec.id + " 号").setView(lay)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认冲正", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Both inputs are trimmed and passed on as they are. An empty reason or
                        // name is not rejected here, since the name may be filled in later.
                        doReverse(etReason.getText().toString().trim(), etName.getText().toString().trim());
                    } }).create();
        dlg.show(); Ui.tintDialog(dlg);
    }
    private void doReverse(final String reason, final String newName) {
        // Success shows the server's "msg", with a default when it is absent, asks the host to
        // reload and closes this screen. A failure caught here only shows its message, and the
        // screen stays open.
        Ui.toast(this, "正在冲正…");
        new Thread(new Runnable() { public void run() {
            try {
                final JSONObject d = Api.reverse(DetailActivity.this, eid, rec.id, reason, newName);
                final String m = d.optString("msg", "已冲正");
                runOnUiThread(new Runnable() { public void run() {
                    Ui.toastLong(DetailActivity.this, m);
                    if (host != null) host.needReload();
                    finish();
                } });
            } catch (final Net.E e) {
                runOnUiThread(new Runnable() { public void run() { Ui.toastLong(DetailActivity.this, e.getMessage()); } });
            }
        } }).start();
    }

    /* ---- 补填姓名（占位后续）---- */
    private void askComplete() {
        LinearLayout lay = W.col(this);
        W.pad(lay, this, 20, 8, 20, 0);
        lay.addView(W.label(this, "这条冲正记录的正确姓名"));
        final EditText etName = dialogInput("如：王五平");
        lay.addView(etName, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("补填正确姓名").setView(lay)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        final String name = etName.getText().toString().trim();
                        // Unlike reversal, completion needs a name. An empty one shows a toast,
                        // and the dialog still closes without sending a request.
                        if (name.isEmpty()) { Ui.toast(DetailActivity.this, "请填写姓名"); return; }
                        new Thread(new Runnable() { public void run() {
                            try {
                                // On success it follows the same steps as doReverse: show the
                                // message, ask the host to reload and finish this screen.
                                final JSONObject dd = Api.completeReverse(DetailActivity.this, eid, rec.id, name);
                                final String m = dd.optString("msg", "已更正");
                                runOnUiThread(new Runnable() { public void run() {
                                    Ui.toastLong(DetailActivity.this, m);
                                    if (host != null) host.needReload();
                                    finish();
                                } });
                            } catch (final Net.E e) {
                                runOnUiThread(new Runnable() { public void run() { Ui.toastLong(DetailActivity.this, e.getMessage()); } });
                            }
                        } }).start();
                    } }).create();
        dlg.show(); Ui.tintDialog(dlg);
    }
}

/*
 * Builds the home screen and keeps it in step with the activity's current event. build() creates
 * the view tree once and stores in fields the views it will later rewrite. refresh() then reads
 * activity.ev and activity.recs and writes totals, today's figures and the latest records into
 * those views. refresh() does nothing until build() has run, because hero is still null before
 * then. Taps go back to the activity through goEntry, select, goDetail and switchEvent, or start
 * ScreenActivity and ClaimActivity with the event id as the "eid" extra. Both header buttons open
 * the same event chooser.
 */
package com.belritra.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/** 
 *   首页： 
 *   顶栏（事簿名称、切换）、主卡金额、快捷操作、今日、最新记录；右上“⇄”和“☰”都是切换事簿
 */
public class HomePage implements Page {

    /**
     * Owning activity: the context for every view here, and the holder of the shared state this
     * page reads (ev, events and recs).
     */
    private final MainActivity activity;

    /**
     * Assigned in buildHero(); refresh() uses it as the sign that build() has already run.
     */
    private FrameLayout hero;
    /**
     * These text views are assigned in build() or the helpers it calls and rewritten by refresh(),
     * so none of them may be used before build().
     */
    private TextView tvName, tvSub, watermark;
    private TextView tvHeroLbl, tvBadge, tvMoney, tvPeople, tvCount, tvAvg, tvAvgLabel;
    private TextView tvGuestLabel, tvTodayCount, tvTodayMoney, tvUnclaimed;
    /**
     * quickRow holds the four shortcuts in fixed order (add, list, stats, screen), and
     * relabelQuick() indexes them 0 to 3 by that order; boxRecent is emptied and refilled on every
     * refresh.
     */
    private LinearLayout quickRow, todayRow, boxRecent;

    public HomePage(MainActivity activity) { this.activity = activity; }

    /**
     * Stacks a fixed app bar above a ScrollView; the ScrollView has height 0 with weight 1, so it
     * takes all the height the bar leaves.
     */
    @Override
    public View build() {
        LinearLayout root = W.col(activity);
        root.setBackgroundColor(Ui.c(activity, R.attr.tcBg));

        root.addView(buildAppBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity);
        // Fill viewport stretches the content to the visible height when it is shorter than the
        // screen.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout content = W.col(activity);
        // There is no top padding, so the hero card sits right under the app bar; the 26dp bottom
        // padding keeps the last card off the bottom edge.
        content.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), Ui.dp(activity, 26));
        scroll.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // —— 主卡（金额）
        content.addView(buildHero(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // —— 快捷操作（四等分）
        quickRow = W.row(activity);
        quickRow.setPadding(0, Ui.dp(activity, 5), 0, 0);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = Ui.dp(activity, 9);
        content.addView(quickRow, lp2);
        // The call order fixes each shortcut's child index, and relabelQuick() writes its words by
        // that index; adding or reordering a call shifts the labels.
        addQuick(R.drawable.ic_edit, "记一笔", false, new View.OnClickListener() { public void onClick(View v) { activity.goEntry(false); }});
        addQuick(R.drawable.ic_list, "礼簿", false, new View.OnClickListener() { public void onClick(View v) { activity.select(1); }});
        addQuick(R.drawable.ic_stats, "统计", true, new View.OnClickListener() { public void onClick(View v) { activity.select(2); }});
        addQuick(R.drawable.ic_screen, "大屏", true, new View.OnClickListener() { public void onClick(View v) {
            // The screen view needs an event id, so with no current event this only shows a toast
            // and starts nothing.
            if (activity.ev == null) { Ui.toast(activity, "还没有事务，请先在网页端新建礼簿"); return; }
            Intent it = new Intent(activity, ScreenActivity.class); it.putExtra("eid", activity.ev.eid); activity.startActivity(it); }});

        // —— 今日
        content.addView(W.secTitle(activity, "今日", "查看全部", new View.OnClickListener() { public void onClick(View v) { activity.select(2); }}), secLp());
        todayRow = W.row(activity);
        content.addView(todayRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each cell starts with a placeholder value; the value view is kept so refresh() can
        // overwrite it.
        LinearLayout c1 = W.miniCell(activity, "今日笔数", "0", false); tvTodayCount = W.miniValue(c1);
        LinearLayout c2 = W.miniCell(activity, "今日金额", "¥0", true); tvTodayMoney = W.miniValue(c2);
        LinearLayout c3 = W.miniCell(activity, "待认领", "0", true); tvUnclaimed = W.miniValue(c3);
        // Only the unclaimed cell is tappable. With no current event it returns silently, without
        // the toast the screen shortcut shows.
        c3.setClickable(true);
        c3.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (activity.ev == null) return;
                android.content.Intent it = new android.content.Intent(activity, ClaimActivity.class);
                it.putExtra("eid", activity.ev.eid);
                activity.startActivity(it);
            }
        });
        // The first two cells get an 11dp right margin and the last gets none, so the three equal
        // cells have gaps only between them.
        addGrid(todayRow, c1, true); addGrid(todayRow, c2, true); addGrid(todayRow, c3, false);

        // —— 最新记录
        content.addView(W.secTitle(activity, "最新记录", "全部 ›", new View.OnClickListener() { public void onClick(View v) { activity.select(1); }}), secLp());
        boxRecent = W.col(activity);
        content.addView(boxRecent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return root;
    }

    /**
     * Builds a new params object on each call, because one LayoutParams instance belongs to one
     * child; section titles get 16dp above and 9dp below.
     */
    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(activity, 16); lp.bottomMargin = Ui.dp(activity, 9); return lp;
    }
    /**
     * Width 0 with weight 1 makes the cells share the row width equally; marg adds the 11dp gap on
     * the right.
     */
    private void addGrid(LinearLayout row, View cell, boolean marg) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (marg) lp.rightMargin = Ui.dp(activity, 11); row.addView(cell, lp);
    }
    /**
     * Each shortcut gets weight 1 and width 0, so the four items take a quarter of the row each.
     */
    private void addQuick(int icon, String label, boolean pri, View.OnClickListener l) {
        LinearLayout item = W.quickItem(activity, icon, label, pri, l);
        quickRow.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    // —— 顶栏 ——
    private View buildAppBar() {
        // The row holds a 34dp menu button, a middle column with name and subtitle, and a 34dp
        // switch button; the middle column takes whatever width the two buttons leave.
        LinearLayout bar = W.row(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 4), Ui.dp(activity, 16), Ui.dp(activity, 12));

        // “☰”：切换事簿
        TextView menu = W.iconButton(activity, "☰", new View.OnClickListener() { @Override public void onClick(View v) { chooseEvent(); }});
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(activity, 34), Ui.dp(activity, 34));
        lp.rightMargin = Ui.dp(activity, 10); bar.addView(menu, lp);

        LinearLayout mid = W.col(activity); mid.setGravity(Gravity.CENTER_VERTICAL);
        // Placeholder title; refresh() replaces it with the event name or the no-event text, and a
        // long name is cut with an ellipsis at the end.
        tvName = W.title(activity, "礼簿", 19, Ui.c(activity, R.attr.tcText));
        tvName.setSingleLine(true); tvName.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(tvName);
        tvSub = W.tv(activity, "", 11, Ui.c(activity, R.attr.tcTabOff), false);
        tvSub.setSingleLine(true);
        LinearLayout.LayoutParams s = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        s.topMargin = Ui.dp(activity, 3); mid.addView(tvSub, s);
        bar.addView(mid, W.lpw(1, ViewGroup.LayoutParams.WRAP_CONTENT));

        // “⇄”：也是切换事簿
        TextView switchBtn = W.iconButton(activity, "⇄", new View.OnClickListener() { @Override public void onClick(View v) { chooseEvent(); }});
        bar.addView(switchBtn, new LinearLayout.LayoutParams(Ui.dp(activity, 34), Ui.dp(activity, 34)));
        return bar;
    }

    // —— 主卡（金额）———
    private View buildHero() {
        // A FrameLayout lets the ring and watermark lie under the text column, which is added last
        // and so is drawn on top.
        hero = new FrameLayout(activity);
        Ui.heroBg(hero, activity);
        // Clipping to the rounded outline also cuts off the parts of the ring and watermark that
        // negative margins push past the card's edges.
        clipRound(hero);

        // 右上亮环
        View ring = new View(activity);
        GradientDrawable gd = new GradientDrawable(); gd.setShape(GradientDrawable.OVAL); gd.setStroke(Ui.dp(activity, 1), 0x28FFFFFF);
        ring.setBackground(gd);
        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(Ui.dp(activity, 170), Ui.dp(activity, 170));
        // The negative margins move the 170dp ring 38dp past the right edge and 46dp above the
        // top, so only its lower-left arc shows inside the card.
        rl.gravity = Gravity.TOP | Gravity.RIGHT; rl.rightMargin = -Ui.dp(activity, 38); rl.topMargin = -Ui.dp(activity, 46);
        hero.addView(ring, rl);

        // 水印
        watermark = W.title(activity, "禮", 96, 0x12FFFFFF);
        FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative bottom margin sinks the large glyph 22dp below the card's bottom edge,
        // where the clip cuts it off.
        wl.gravity = Gravity.BOTTOM | Gravity.RIGHT; wl.rightMargin = Ui.dp(activity, 14); wl.bottomMargin = -Ui.dp(activity, 22);
        hero.addView(watermark, wl);

        LinearLayout inner = W.col(activity);
        inner.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 20), Ui.dp(activity, 18), Ui.dp(activity, 20));
        hero.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 顶部：标签 + 移交 徽标
        LinearLayout top = W.row(activity);
        tvHeroLbl = W.tv(activity, "收礼合计", 11.5f, 0xD1FFFFFF, false); tvHeroLbl.setLetterSpacing(0.10f);
        top.addView(tvHeroLbl, W.lpw(1, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvBadge = W.tv(activity, "已移交", 9.5f, Ui.c(activity, R.attr.tcHeroText), false);
        tvBadge.setBackground(W.glass(activity, 0.18f)); W.pad(tvBadge, activity, 7, 2, 7, 2);
        // The badge starts hidden; refresh() shows it only when the event's closed flag equals 1.
        tvBadge.setVisibility(View.GONE); top.addView(tvBadge); inner.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 金额
        tvMoney = W.moneyBig(activity, 0.0, 38, Ui.c(activity, R.attr.tcHeroText));
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ml.topMargin = Ui.dp(activity, 6); inner.addView(tvMoney, ml);

        // 三格：宾客 / 笔数 / 均礼
        LinearLayout row = W.row(activity); row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = Ui.dp(activity, 14); inner.addView(row, rp);
        // heroCell puts the label at child 0 and the value at child 1, and the casts below depend
        // on that order.
        LinearLayout cS = heroCell("宾客", "0 人"), cW = heroCell("笔数", "0 笔"), cA = heroCell("均礼", "¥0");
        // The guest and average labels are kept as well as the values, because refresh() changes
        // their words to match the event type.
        tvGuestLabel = (TextView) cS.getChildAt(0);
        tvPeople = (TextView) cS.getChildAt(1);
        tvCount = (TextView) cW.getChildAt(1); tvAvg = (TextView) cA.getChildAt(1);
        tvAvgLabel = (TextView) cA.getChildAt(0);
        addHeroCell(row, cS); addHeroCell(row, cW); addHeroCell(row, cA);
        return hero;
    }
    /**
     * Unlike addGrid, every hero cell gets the 18dp right margin, including the last one.
     */
    private void addHeroCell(LinearLayout row, View cell) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.rightMargin = Ui.dp(activity, 18); row.addView(cell, lp);
    }
    /**
     * Builds a label above a value; the value is kept to a single line in a bold number face.
     */
    private LinearLayout heroCell(String label, String val) {
        LinearLayout c = W.col(activity);
        TextView l = W.tv(activity, label, 12, 0xE6FFFFFF, false); c.addView(l, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView v = W.tv(activity, val, 17, Ui.c(activity, R.attr.tcHeroText), true); v.setTypeface(Ui.numBold());v.setSingleLine(true);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); vp.topMargin = Ui.dp(activity, 2);
        c.addView(v, vp); return c;
    }
    /**
     * The outline is computed from the view's size each time it is requested, so the 20dp rounded
     * corners follow later size changes.
     */
    private void clipRound(View v) {
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View view, Outline o) { o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Ui.dp(activity, 20)); } });
    }

    // —— 数据刷新 ——
    @Override public void refresh() {
        if (hero == null) return;
        Ev e = activity.ev;
        // With no current event, every figure goes back to zero and the recent box shows a hint,
        // so figures from an earlier event are not left on screen.
        if (e == null) {
            tvName.setText("暂无事簿"); tvSub.setText("请先在网页端新建礼簿");
            W.setMoney(tvMoney, 0.0); tvPeople.setText("0 人"); tvCount.setText("0 笔"); tvAvg.setText("¥0");
            tvTodayCount.setText("0"); tvTodayMoney.setText("¥0"); tvUnclaimed.setText("0");
            tvBadge.setVisibility(View.GONE);
            boxRecent.removeAllViews();
            boxRecent.addView(W.empty(activity, "还没有事务，去网页端新建一个吧"));
            return;
        }
        tvName.setText(e.name);
        // Shows the date and the event type joined by a dot, or only the type when the date is
        // empty; an empty date on a white event gives just 白事.
        tvSub.setText(e.date.isEmpty() ? (e.isWhite() ? "白事" : "红事") : (e.date + "  ·  " + (e.isWhite() ? "白事" : "红事")));
        watermark.setText(e.isWhite() ? "奠" : "禮");
        tvHeroLbl.setText(e.totalWord());
        tvGuestLabel.setText(e.guestWord());
        W.setMoney(tvMoney, e.money);
        tvPeople.setText(e.people + " 人");
        tvCount.setText(e.count + " 笔");
        // Average gift per guest. The guard makes zero guests give 0 rather than dividing by zero;
        // money 1000 with 4 people gives 250.
        double avg = e.people > 0 ? e.money / e.people : 0.0;
        tvAvg.setText("¥" + Ui.moneyShort(avg));
        tvAvgLabel.setText(e.avgWord());
        relabelQuick();
        tvTodayCount.setText(String.valueOf(e.todayCount));
        tvTodayMoney.setText("¥" + Ui.moneyShort(e.todayMoney));
        tvUnclaimed.setText(String.valueOf(e.unclaimed));
        // The badge appears only when closed is exactly 1; any other value hides it.
        tvBadge.setVisibility(e.closed == 1 ? View.VISIBLE : View.GONE);
        buildRecent();
    }

    /** 按事簿类型改快捷操作和主卡上的文字 */
    private void relabelQuick() {
        String[] words = {
                activity.ev == null ? "记一笔" : activity.ev.addWord(),
                (activity.ev != null && activity.ev.isWhite()) ? "奠仪" : "礼簿", "统计", "大屏"
        };
        // The loop stops at 4 or at the child count, whichever is smaller, so it never reads past
        // the words array; each item's label is assumed to be its child 1.
        for (int i = 0; i < quickRow.getChildCount() && i < 4; i++) {
            LinearLayout item = (LinearLayout) quickRow.getChildAt(i);
            ((TextView) item.getChildAt(1)).setText(words[i]);
        }
        // The null check covers a call made before buildHero() has created the hero labels.
        if (activity.ev != null && tvHeroLbl != null) {
            tvHeroLbl.setText(activity.ev.totalWord());
            tvGuestLabel.setText(activity.ev.guestWord());
        }
    }

    /**
     * Rebuilds the box from activity.recs on every call. An empty list gets a hint that names the
     * add shortcut's current word; otherwise one card shows the first records in list order.
     */
    private void buildRecent() {
        boxRecent.removeAllViews();
        ArrayList<Rec> list = activity.recs;
        if (list.isEmpty()) {
            boxRecent.addView(W.empty(activity, "还没有记录，点下面「" + (activity.ev != null ? activity.ev.addWord() : "记一笔") + "」开始"));
            return;
        }
        // At most three rows: 5 records show 3, and 2 records show 2.
        int show = Math.min(3, list.size());
        LinearLayout card = W.card(activity); card.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 2), Ui.dp(activity, 4), Ui.dp(activity, 2));
        for (int i = 0; i < show; i++) {
            // A divider goes before every row except the first, so n rows get n-1 dividers.
            if (i > 0) card.addView(W.menuDivider(activity));
            card.addView(RecAdapter.rowView(activity, list.get(i), false, new View.OnClickListener() { @Override public void onClick(View v) {
                // The tapped row's tag is read as the record id; when the tag is null nothing
                // opens.
                Integer iid = (Integer) v.getTag();
                if (iid != null) activity.goDetail(iid);
            }}));
        }
        boxRecent.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** 切换事簿 */
    private void chooseEvent() {
        // With no events there is only a toast and no dialog.
        if (activity.events.isEmpty()) { Ui.toast(activity, "还没有事务"); return; }
        String[] names = new String[activity.events.size()];
        for (int i = 0; i < activity.events.size(); i++) {
            Ev x = activity.events.get(i);
            // Each label joins the name, the type, a handed-over marker when closed is 1, and the
            // short money figure, separated by dots.
            names[i] = x.name + "  ·  " + (x.isWhite() ? "白事" : "红事") + (x.closed == 1 ? "  ·  已移交" : "") + "  ·  ¥" + Ui.moneyShort(x.money);
        }
        AlertDialog dlg = new AlertDialog.Builder(activity).setTitle("切换事簿")
                .setItems(names, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    // names was built in the same order as events, so the tapped index which
                    // points at the matching event.
                    activity.switchEvent(activity.events.get(which).eid);
                }})
                .setNegativeButton("取消", null).create();
        dlg.show(); Ui.tintDialog(dlg);
    }
}

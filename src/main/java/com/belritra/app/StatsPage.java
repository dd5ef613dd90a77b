/*
 * Builds and refreshes a statistics screen for a gift ledger: a hero card with the overall total,
 * head count and average, a grid of per-channel sums, channel share bars and an eight-bucket
 * time-of-day bar chart. build() creates the view tree once and keeps the views that change in
 * fields. refresh() does nothing until build() has run; after that it reads activity.stats,
 * activity.ev and activity.recs and rewrites those views. Channels are matched by substring on the
 * payment-way text, testing 现金, then 微信, then 支付宝; anything else counts as other. The header icon
 * opens an export dialog that passes the choice to the activity.
 */
package com.belritra.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsPage implements Page {
    /**
     * Short aliases for the layout size constants used throughout the page.
     */
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    private final MainActivity activity;

    private FrameLayout hero;
    /**
     * These views are created in build() and rewritten by refresh(). They stay null until build()
     * runs, which is why refresh() checks hero first.
     */
    private TextView tvWatermark, tvTotalLbl, tvMoney, tvPeopleLbl, tvPeople, tvAvgLbl, tvAvg;
    private TextView vCash, vWx, vAli, vOther, vPeople2;
    private LinearLayout wall, boxShare, boxHour;
    private TextView tvHourTip;

    public StatsPage(MainActivity a) { this.activity = a; }

    @Override
    public View build() {
        // The page is a column: a fixed header row, then a ScrollView that takes all the remaining
        // height.
        LinearLayout page = W.col(activity);
        page.setBackgroundColor(Ui.c(activity, R.attr.tcBg));

        // 顶部标题
        LinearLayout head = W.row(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 4),
                Ui.dp(activity, 18), Ui.dp(activity, 12));
        TextView tt = W.title(activity, "账目统计", 19, Ui.c(activity, R.attr.tcText));
        tt.setSingleLine(true);
        head.addView(tt, W.lpw(1, WRAP));
        // The export icon opens chooseExport(); the listener does nothing else.
        head.addView(W.iconButton(activity, "📤", new View.OnClickListener() {
            @Override
            public void onClick(View v) { chooseExport(); }}),
            new LinearLayout.LayoutParams(Ui.dp(activity, 34), Ui.dp(activity, 34)));
        page.addView(head, new LinearLayout.LayoutParams(MATCH, WRAP));

        ScrollView sv = new ScrollView(activity);
        // fillViewport stretches the body to at least the visible height when the content is
        // short.
        sv.setFillViewport(true);
        // A height of 0 with weight 1 lets the ScrollView take exactly the space left below the
        // header.
        page.addView(sv, new LinearLayout.LayoutParams(MATCH, 0, 1));

        LinearLayout body = W.col(activity);
        body.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), Ui.dp(activity, 26));
        sv.addView(body, new LinearLayout.LayoutParams(MATCH, WRAP));

        // ---------- 聚合大屏 Hero ----------
        body.addView(buildHero(), new LinearLayout.LayoutParams(MATCH, WRAP));

        // ---------- 渠道总合 ----------
        body.addView(buildWall(), lpTop(11));

        // ---------- 渠道占比 ----------
        body.addView(W.secTitle(activity, "渠道占比", "按金额", null), secLp());
        boxShare = W.card(activity);
        body.addView(boxShare, new LinearLayout.LayoutParams(MATCH, WRAP));

        // ---------- 时段分布 ----------
        LinearLayout hs = W.secTitle(activity, "时段分布", "今日 0 笔", null);
        // Assumes secTitle puts its subtitle TextView at child index 1. paintHourChart() later
        // rewrites it with the record count it charts.
        tvHourTip = (TextView) hs.getChildAt(1);
        body.addView(hs, secLp());
        boxHour = W.card(activity);
        boxHour.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 14),
                Ui.dp(activity, 14), Ui.dp(activity, 14));
        // The hour card has a fixed 96dp height, and paintHours() divides that height between bars
        // and spacers by weight.
        body.addView(boxHour, new LinearLayout.LayoutParams(MATCH, Ui.dp(activity, 96)));

        return page;
    }

    /**
     * Section titles get 16dp of space above and 9dp below.
     */
    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP);
        p.topMargin = Ui.dp(activity, 16); p.bottomMargin = Ui.dp(activity, 9);
        return p;
    }
    private LinearLayout.LayoutParams lpTop(int t) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, WRAP);
        p.topMargin = Ui.dp(activity, t); return p;
    }

    // ===================== 聚合大屏 =====================
    private View buildHero() {
        hero = new FrameLayout(activity);
        Ui.heroBg(hero, activity);
        // Clipping to a rounded outline cuts off the ring and watermark where their negative
        // margins push them past the card edge.
        clipRound(hero);

        // 装饰圈
        View ring = new View(activity);
        android.graphics.drawable.GradientDrawable rd = new android.graphics.drawable.GradientDrawable();
        rd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        rd.setStroke(Ui.dp(activity, 1), 0x28FFFFFF);
        ring.setBackground(rd);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
                Ui.dp(activity, 170), Ui.dp(activity, 170));
        rp.gravity = Gravity.TOP | Gravity.RIGHT;
        // The negative margins push the 170dp ring partly outside the top-right corner, so only an
        // arc of it shows.
        rp.rightMargin = -Ui.dp(activity, 38); rp.topMargin = -Ui.dp(activity, 46);
        hero.addView(ring, rp);

        // 水印字
        tvWatermark = W.title(activity, "禮", 96, 0x12FFFFFF);
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(WRAP, WRAP);
        wp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // The negative bottom margin drops the watermark partly below the card edge, so the clip
        // crops it.
        wp.rightMargin = Ui.dp(activity, 14); wp.bottomMargin = -Ui.dp(activity, 22);
        hero.addView(tvWatermark, wp);

        LinearLayout fg = W.col(activity);
        fg.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 22),
                Ui.dp(activity, 18), Ui.dp(activity, 22));
        hero.addView(fg, new FrameLayout.LayoutParams(MATCH, WRAP));

        tvTotalLbl = W.tv(activity, "礼金总合计", 11.5f, 0xD1FFFFFF, false);
        tvTotalLbl.setLetterSpacing(0.1f);
        fg.addView(tvTotalLbl, new LinearLayout.LayoutParams(WRAP, WRAP));

        tvMoney = W.moneyBig(activity, 0, 38, Ui.c(activity, R.attr.tcHeroText));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(WRAP, WRAP);
        mp.topMargin = Ui.dp(activity, 6);
        fg.addView(tvMoney, mp);

        // 2 列指标
        LinearLayout cols = W.row(activity);
        cols.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH, WRAP);
        cp.topMargin = Ui.dp(activity, 14);
        fg.addView(cols, cp);

        LinearLayout c1 = heroCell("送礼总人数", "0 人");
        LinearLayout c2 = heroCell("人均", "¥0");
        // These child indexes depend on heroCell adding the label first (index 0) and the value
        // second (index 1).
        tvPeopleLbl = (TextView) c1.getChildAt(0);
        tvPeople = (TextView) c1.getChildAt(1);
        tvAvgLbl = (TextView) c2.getChildAt(0);
        tvAvg = (TextView) c2.getChildAt(1);
        // Both cells use weight 1 with zero width, so they split the row equally; the first also
        // gets a 22dp gap on its right.
        LinearLayout.LayoutParams cc1 = new LinearLayout.LayoutParams(0, WRAP, 1);
        cc1.rightMargin = Ui.dp(activity, 22);
        cols.addView(c1, cc1);
        cols.addView(c2, new LinearLayout.LayoutParams(0, WRAP, 1));
        return hero;
    }

    /**
     * Returns a column with a small label at index 0 and a bold single-line value at index 1.
     */
    private LinearLayout heroCell(String label, String val) {
        LinearLayout l = W.col(activity);
        l.addView(W.tv(activity, label, 12f, 0xE6FFFFFF, false),
                new LinearLayout.LayoutParams(WRAP, WRAP));
        TextView v = W.tv(activity, val, 17f,
                Ui.c(activity, R.attr.tcHeroText), true);
        v.setTypeface(Ui.numBold());
        v.setSingleLine(true);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(WRAP, WRAP);
        vp.topMargin = Ui.dp(activity, 2);
        l.addView(v, vp);
        return l;
    }

    private void clipRound(final View v) {
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // The outline is recomputed from the view's current size, so the 20dp rounded
                // corners still fit after a resize.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Ui.dp(activity, 20));
            }
        });
    }

    // ===================== 渠道总合 =====================
    private View buildWall() {
        // Two rows of stat cells with a 1dp line between them; the first row holds three cells and
        // the second holds two.
        wall = W.menuBox(activity);
        wall.setBackground(Ui.roundStroke(Ui.c(activity, R.attr.tcCard), 16, 1, Ui.c(activity, R.attr.tcLine), activity));

        LinearLayout r1 = W.row(activity);
        // Passing true adds a vertical divider after the cell. The last cell in each row passes
        // false, so no divider trails at the edge.
        vCash = addStat(r1, "现金合计", true);
        vWx = addStat(r1, "微信合计", true);
        vAli = addStat(r1, "支付宝合计", false);
        wall.addView(r1, new LinearLayout.LayoutParams(MATCH, WRAP));

        View line = new View(activity);
        line.setBackgroundColor(Ui.c(activity, R.attr.tcLine));
        // Math.max keeps the line at least one pixel thick on low-density screens, where 1dp could
        // round down to 0.
        wall.addView(line, new LinearLayout.LayoutParams(MATCH, Math.max(1, Ui.dp(activity, 1))));

        LinearLayout r2 = W.row(activity);
        vOther = addStat(r2, "其它合计", true);
        vPeople2 = addStat(r2, "送礼总人数", false);
        wall.addView(r2, new LinearLayout.LayoutParams(MATCH, WRAP));
        return wall;
    }

    /**
     * Adds an equal-width label and value cell to the row and returns the value TextView, which
     * refresh() stores and updates.
     */
    private TextView addStat(LinearLayout row, String label, boolean right) {
        LinearLayout c = W.col(activity);
        c.setGravity(Gravity.CENTER);
        c.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 13),
                Ui.dp(activity, 6), Ui.dp(activity, 13));
        c.addView(W.tv(activity, label, 10.5f, Ui.c(activity, R.attr.tcTabOff), false),
                new LinearLayout.LayoutParams(WRAP, WRAP));
        TextView v = W.tv(activity, "¥0", 15f, Ui.c(activity, R.attr.tcMoney), true);
        v.setTypeface(Ui.numBold());
        v.setSingleLine(true);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(WRAP, WRAP);
        vp.topMargin = Ui.dp(activity, 4);
        c.addView(v, vp);
        row.addView(c, new LinearLayout.LayoutParams(0, WRAP, 1));
        if (right) {
            View div = new View(activity);
            div.setBackgroundColor(Ui.c(activity, R.attr.tcLine));
            row.addView(div, new LinearLayout.LayoutParams(Math.max(1, Ui.dp(activity, 1)), MATCH));
        }
        return v;
    }

    // ===================== 刷新 =====================
    @Override
    public void refresh() {
        // refresh() can be called before build(); in that case every view field is null, so it
        // returns at once.
        if (hero == null) return;
        Ev ev = activity.ev;
        JSONObject s = activity.stats;
        // A null event counts as non-white, so the default 禮 labels are used.
        boolean w = ev != null && ev.isWhite();

        tvWatermark.setText(w ? "奠" : "禮");
        tvTotalLbl.setText(w ? "奠金总合计" : "礼金总合计");
        tvPeopleLbl.setText("送礼总人数");
        tvAvgLbl.setText(w ? "人均奠金" : "人均礼金");

        // With no stats, every figure is reset to zero, the share box shows a placeholder and the
        // hour chart is drawn empty. The hour subtitle is left unchanged in this case.
        if (s == null) {
            W.setMoney(tvMoney, 0.0);
            tvPeople.setText("0 人"); tvAvg.setText("¥0");
            vCash.setText("¥0.00"); vWx.setText("¥0.00");
            vAli.setText("¥0.00"); vOther.setText("¥0.00");
            vPeople2.setText("0 人");
            boxShare.removeAllViews();
            boxShare.addView(W.empty(activity, "暂无数据"));
            // An all-zero array keeps max at 1 in paintHours(), so every column draws at the 0.06
            // stub height.
            paintHours(new int[8], 0, 0);
            return;
        }

        // Missing keys fall back to 0, so a partial stats object still renders.
        double total = s.optDouble("money", 0);
        int people = s.optInt("people");
        double avg = s.optDouble("avg", 0);

        W.setMoney(tvMoney, total);
        tvPeople.setText(people + " 人");
        tvAvg.setText("¥" + Ui.money(avg));

        // Each by_pay entry adds to at most one channel, tested in this order. An entry whose way
        // matches none of them adds nothing here and ends up inside other.
        double cash = 0, wx = 0, ali = 0, other;
        JSONArray by = s.optJSONArray("by_pay");
        if (by != null) {
            for (int i = 0; i < by.length(); i++) {
                JSONObject o = by.optJSONObject(i);
                if (o == null) continue;
                String way = o.optString("way", "");
                double m = o.optDouble("money", 0);
                if (way.contains("现金")) cash += m;
                else if (way.contains("微信")) wx += m;
                else if (way.contains("支付宝")) ali += m;
            }
        }
        // Other is whatever the three named channels leave of the total. For example, a total of
        // 1000 with cash 400, wx 300 and ali 200 gives other = 100. If the named sums exceed the
        // total, other is clamped to 0.
        other = Math.max(0, total - cash - wx - ali);
        vCash.setText("¥" + Ui.money(cash));
        vWx.setText("¥" + Ui.money(wx));
        vAli.setText("¥" + Ui.money(ali));
        vOther.setText("¥" + Ui.money(other));
        vPeople2.setText(people + " 人");

        // Amounts come from the stats object, while paintShare counts people from activity.recs.
        paintShare(total, cash, wx, ali, other);
        paintHourChart();
    }

    // ===================== 渠道占比（渐变条）=====================
    private void paintShare(double total, double cash, double wx, double ali, double other) {
        boxShare.removeAllViews();
        // The check for total <= 0 also guards the ratio divisions below against dividing by zero.
        if (total <= 0) { boxShare.addView(W.empty(activity, "暂无数据")); return; }

        // Counts are rebuilt from the counted records using the same keyword order as the amounts.
        // A null or empty payWay falls into other.
        int cash_n = 0, wx_n = 0, ali_n = 0, other_n = 0;
        for (int i = 0; i < activity.recs.size(); i++) {
            Rec r = activity.recs.get(i);
            if (!r.isCounted()) continue;
            String w = r.payWay == null ? "" : r.payWay;
            if (w.contains("现金")) cash_n++;
            else if (w.contains("微信")) wx_n++;
            else if (w.contains("支付宝")) ali_n++;
            else other_n++;
        }

        int money = Ui.c(activity, R.attr.tcMoney);
        int gold = Ui.c(activity, R.attr.tcGold);

        // Each row's ratio is its amount divided by the total. Cash uses theme colours; the other
        // rows use fixed colours.
        addShareRow("现金", cash_n, cash / total, gold, grad(gold, money));
        addShareRow("微信", wx_n, wx / total, 0xFF2E7D46, grad(0xFF5BA36A, 0xFF2E7D46));
        addShareRow("支付宝", ali_n, ali / total, 0xFF2C5C9E, grad(0xFF6F9BD1, 0xFF2C5C9E));
        addShareRow("其它", other_n, other / total, 0xFF8A6520, grad(0xFFD6B45E, 0xFF8A6520));
    }

    /**
     * A left-to-right two-colour gradient whose huge corner radius turns the bar fill into a pill
     * shape.
     */
    private android.graphics.drawable.GradientDrawable grad(int c1, int c2) {
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{c1, c2});
        d.setCornerRadius(Ui.dp(activity, 99));
        return d;
    }

    private void addShareRow(String name, int cnt, double ratio, int dotColor,
                             android.graphics.drawable.GradientDrawable fill) {
        // The ratio is clamped to 0..1 so an odd amount cannot produce a negative or overfull bar.
        double r = Math.max(0, Math.min(1, ratio));
        LinearLayout wrap = W.col(activity);
        wrap.setPadding(0, 0, 0, Ui.dp(activity, 11));

        LinearLayout lg = W.row(activity);
        View dot = new View(activity);
        dot.setBackground(Ui.round(dotColor, 99, activity));
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(activity, 8), Ui.dp(activity, 8));
        dp.rightMargin = Ui.dp(activity, 7);
        lg.addView(dot, dp);
        lg.addView(W.tv(activity, name + "  " + cnt + " 人", 11.5f, Ui.c(activity, R.attr.tcText), false),
                W.lpw(1, WRAP));
        // Shows one decimal place; for example, a ratio of 0.256 displays as 25.6%.
        TextView vv = W.tv(activity, String.format("%.1f%%", r * 100), 11.5f, Ui.c(activity, R.attr.tcText), true);
        vv.setTypeface(Ui.numBold());
        lg.addView(vv);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.bottomMargin = Ui.dp(activity, 5);
        wrap.addView(lg, lp);

        LinearLayout bar = W.row(activity);
        bar.setBackground(Ui.round(Ui.c(activity, R.attr.tcSoft), 99, activity));
        // A channel that has records but a tiny ratio still gets a visible 2% sliver. For example,
        // ratio 0.004 with cnt 3 gives 0.02. A channel with no records and ratio 0 gets no
        // segment.
        float wl = (float) Math.max(r, cnt > 0 ? 0.02 : 0);
        if (wl > 0) {
            View seg = new View(activity);
            seg.setBackground(fill);
            bar.addView(seg, new LinearLayout.LayoutParams(0, MATCH, wl));
        }
        // A spacer takes the rest of the track. Its weight is kept above zero so the weights
        // always sum to about 1.
        if (wl < 1) bar.addView(new View(activity),
                new LinearLayout.LayoutParams(0, MATCH, Math.max(0.0001f, 1 - wl)));
        wrap.addView(bar, new LinearLayout.LayoutParams(MATCH, Ui.dp(activity, 7)));
        boxShare.addView(wrap, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    // ===================== 时段分布 =====================
    private void paintHourChart() {
        // Eight buckets of three hours each, using the bucket index hour / 3. For example, hour 14
        // falls into bucket 4, which covers 12–14.
        int[] b = new int[8];
        int total = 0;
        for (int i = 0; i < activity.recs.size(); i++) {
            Rec r = activity.recs.get(i);
            if (!r.isCounted()) continue;
            String ct = r.createTime == null ? "" : r.createTime;
            int h = hourOf(ct);
            // Only records with a readable hour are added to the total shown in the subtitle.
            if (h >= 0) { b[h / 3]++; total++; }
        }

        // 今日
        int[] tb = new int[8];
        int tt = 0;
        // Today's pass runs only when there is an event. It uses the same counting rules as the
        // pass above but adds a date-prefix filter.
        if (activity.ev != null) {
            String today = todayPrefix();
            for (int i = 0; i < activity.recs.size(); i++) {
                Rec r = activity.recs.get(i);
                if (!r.isCounted()) continue;
                String ct = r.createTime == null ? "" : r.createTime;
                // The record's createTime must begin with today's yyyy-MM-dd string.
                if (ct.indexOf(today) != 0) continue;
                int h = hourOf(ct);
                if (h >= 0) { tb[h / 3]++; tt++; }
            }
        }
        // If any record falls on today, the chart shows today's distribution; otherwise it shows
        // all records, and the subtitle says which.
        boolean showToday = tt > 0;
        int[] dist = showToday ? tb : b;
        int showCnt = showToday ? tt : total;
        if (tvHourTip != null) tvHourTip.setText((showToday ? "今日 " : "全部 ") + showCnt + " 笔");
        paintHours(dist, showCnt, 0);
    }

    /**
     * Formats the current date in the device's default time zone, so the date-prefix match depends
     * on that zone.
     */
    private String todayPrefix() {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(new java.util.Date());
    }

    private int hourOf(String ct) {
        // Expects the layout "yyyy-MM-dd HH…", with the hour digits at positions 11 and 12.
        // Strings shorter than 13 characters return -1.
        if (ct == null || ct.length() < 13) return -1;
        char c1 = ct.charAt(11), c2 = ct.charAt(12);
        if (c1 < '0' || c1 > '9' || c2 < '0' || c2 > '9') return -1;
        // For example, the characters '0' and '9' at positions 11 and 12 give 9. A non-digit in
        // either position returns -1.
        return (c1 - '0') * 10 + (c2 - '0');
    }

    private void paintHours(int[] dist, int total, int dummy) {
        boxHour.removeAllViews();
        // Starting max at 1 keeps an all-zero distribution from dividing by zero.
        int max = 1;
        for (int i = 0; i < 8; i++) max = Math.max(max, dist[i]);

        LinearLayout chart = W.row(activity);
        chart.setGravity(Gravity.BOTTOM);
        int money = Ui.c(activity, R.attr.tcMoney);
        int soft = Ui.c(activity, R.attr.tcCard);
        for (int i = 0; i < 8; i++) {
            double h = dist[i] / (double) max;
            // Non-empty buckets scale between 0.16 and 1.0 of the column height, and empty ones
            // get a 0.06 stub. For example, with max 4, a bucket of 1 gives 0.16 + 0.25 × 0.84 =
            // 0.37.
            float barh = (float) (dist[i] > 0 ? (0.16 + h * 0.84) : 0.06);
            LinearLayout col = W.col(activity);
            col.setGravity(Gravity.BOTTOM);
            // A top spacer weighted 1 − barh pushes the bar to the bottom. The minimum of 0.001
            // keeps its weight positive when the bar fills the column.
            col.addView(new View(activity),
                    new LinearLayout.LayoutParams(MATCH, 0, Math.max(0.001f, 1 - barh)));
            View bar = new View(activity);
            // Taller bars are tinted closer to the money colour, and shorter ones closer to the
            // card colour.
            bar.setBackground(barTop(blend(money, soft, barh), 5));
            col.addView(bar, new LinearLayout.LayoutParams(MATCH, 0, barh));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, MATCH, 1);
            // Every column except the last gets a 7dp gap on its right.
            if (i < 7) cp.rightMargin = Ui.dp(activity, 7);
            chart.addView(col, cp);
        }
        boxHour.addView(chart, new LinearLayout.LayoutParams(MATCH, MATCH));
    }

    private android.graphics.drawable.GradientDrawable barTop(int color, float tr) {
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        d.setColor(color);
        float r = Ui.dp(activity, tr);
        // The radii go in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        d.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return d;
    }

    private int blend(int c1, int c2, float ratio) {
        // The ratio is clamped to 0.18..1, so even the 0.06 stub bars carry 18% of the first
        // colour.
        float rr = Math.max(0.18f, Math.min(1f, ratio));
        // Each channel is mixed linearly. Color.rgb returns an opaque colour, so any alpha in the
        // inputs is dropped.
        int r = (int) (Color.red(c1) * rr + Color.red(c2) * (1 - rr));
        int g = (int) (Color.green(c1) * rr + Color.green(c2) * (1 - rr));
        int b = (int) (Color.blue(c1) * rr + Color.blue(c2) * (1 - rr));
        return Color.rgb(r, g, b);
    }

    private void chooseExport() {
        // The listener maps list positions to actions, so the order of these labels matters.
        String[] items = {"导出 Excel（.xlsx）", "导出 CSV", "打印 / 另存为 PDF", "打开主家分享页"};
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("导出与分享").setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (which == 0) activity.openExport("xlsx");
                        else if (which == 1) activity.openExport("csv");
                        else if (which == 2) activity.openExport("print");
                        else activity.openShare();
                    }}).setNegativeButton("取消", null).create();
        dlg.show();
        // The dialog is tinted after show(), once it has been created.
        Ui.tintDialog(dlg);
    }
}

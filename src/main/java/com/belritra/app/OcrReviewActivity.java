/*
 * Runs the review screen for one recognised ledger page at a time, reading pages from the shared
 * static list OcrShootActivity.CACHE. loadPage turns the page's JSON rows into Row objects and
 * keeps their original values. status classifies each row, render rebuilds the list with at most
 * one expanded edit card, and updateFoot recomputes the pending count, total and save button.
 * Edits change the Row objects in place. doSave refuses while any included row is not ok;
 * otherwise it posts the rows on a background thread and hands the reply to afterSaved. afterSaved
 * removes the page from CACHE and either loads the next page or shows a completion view that
 * offers a batch undo.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拍照识别结果核对页：逐行比对数字金额与大写、可点开看原图，全部核对后入库。
 *
 * <p>数据结构（每行）：no / name / money / cn / conf(0..1置信) / note(核对提示) / crop(行裁图) / box / skip。
 */
public class OcrReviewActivity extends Activity {

    /** 核对行；o* 为识别原值，用于判断是否改过。 */
    private static class Row {
        /**
         * Position in rows, reassigned by loadPage and again on every render; click handlers
         * compare it with openIdx.
         */
        int idx;
        /**
         * Printed row number, taken from the JSON "no" or, when that is absent, the 1-based
         * position in the array.
         */
        int no;
        String name = "";
        double money = 0;
        String cn = "";
        /**
         * Recognition confidence; an unedited row below 0.80 gets the "不太确定" warning in status.
         * loadPage supplies 0.95 when the key is missing, overriding this default.
         */
        double conf = 1;
        String note = "";
        String crop = "";
        /** 行在整页上的位置（行顶、行高），用于从本机预览图裁出该行 */
        float[] box = null;
        /** 标记后不录入 */
        boolean skip = false;
        /** 点过「确认无误」：status 不再给出重名、无大写、不太确定的提醒 */
        boolean ok = false;
        /* 原值：用于判断是否被改过 */
        String oName = "";
        /**
         * Compared with money using a 0.001 tolerance in edited.
         */
        double oMoney = 0;
        String oCn = "";
    }

    /**
     * kind drives colours, backgrounds, which action buttons editCard shows, and whether a row
     * counts as pending; text is shown in the edit card's badge.
     */
    private static class Status {
        String kind;   // bad / warn / ok / skip（skip 行单独样式，不参与"待核对"）
        String text;
        Status(String kind, String text) { this.kind = kind; this.text = text; }
    }

    private LinearLayout root, listBox, footBar;
    private ScrollView sv;

    /**
     * Read from the intent extra "eid" with P.eid(this) as fallback, and sent together with bid to
     * Api.ocrSave and Api.ocrUndo.
     */
    private int eid;
    private int bid;            // 当前页的 bid，入库和退回时上传
    /**
     * Also serves as index + 1 into CACHE for localPage, showFullImage and afterSaved.
     */
    private int pageNo = 1;     // 当前页序号（从 1 开始）
    private int pageTotal = 1;

    /**
     * Rebuilt by each loadPage; text watchers and click handlers mutate these objects in place,
     * and updateFoot and doSave read them.
     */
    private final ArrayList<Row> rows = new ArrayList<Row>();
    /**
     * -1 means every row is collapsed; render draws editCard for the row at this index and
     * plainRow for the rest.
     */
    private int openIdx = -1;    // 当前展开编辑的行

    private TextView tvTitle, tvBad, tvSum, tvEdit, tvFootLeft, btnOk, tvTip;
    /**
     * Set just before the save thread starts and cleared on the UI thread in both outcomes, so
     * repeated taps during a request return early from doSave.
     */
    private boolean saving = false;

    /**
     * buildUi must run before loadPage, because loadPage writes tvTitle and render fills listBox.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        eid = getIntent().getIntExtra("eid", P.eid(this));
        // An empty shared cache ends the activity before any view exists; the return keeps
        // loadPage from calling get(0) on an empty list.
        if (OcrShootActivity.CACHE.isEmpty()) { Ui.toast(this, "没有待核对的内容，先拍一页"); finish(); return; }
        buildUi();
        loadPage(0);
    }

    /**
     * Builds the fixed frame once: title bar, stats ruler, scrolling list and footer. Later
     * updates only replace listBox children and the text of the stat and footer views.
     */
    private void buildUi() {
        root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        // ── 标题 ─────────────────────────────────
        LinearLayout bar = W.row(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 28), Ui.dp(this, 12), Ui.dp(this, 6));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(24);
        back.setTextColor(Ui.c(this, R.attr.tcText));
        back.setGravity(Gravity.CENTER);
        // The on-screen back arrow and the system back key both go through confirmQuit.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmQuit(); }
        });
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        tvTitle = W.tv(this, "核对第 1 页", 15.5f, Ui.c(this, R.attr.tcText), true);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, -2, 1);
        tLp.leftMargin = Ui.dp(this, 2);
        bar.addView(tvTitle, tLp);
        TextView zoom = W.tv(this, "整页原图", 11.5f, Ui.c(this, R.attr.tcSub), false);
        zoom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showFullImage(); }
        });
        bar.addView(zoom);

        // ── 统计栏：待核条数 + 合计 + 已改 ─
        LinearLayout ruler = W.row(this);
        ruler.setGravity(Gravity.CENTER_VERTICAL);
        ruler.setBackgroundColor(Ui.c(this, R.attr.tcCard));
        ruler.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        root.addView(ruler, new LinearLayout.LayoutParams(-1, -2));
        tvBad = W.tv(this, "待核对 0 行", 11.5f, Ui.c(this, R.attr.tcSub), false);
        ruler.addView(tvBad);
        tvSum = W.tv(this, "合计 ¥0", 11.5f, Ui.c(this, R.attr.tcSub), false);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-2, -2);
        sLp.leftMargin = Ui.dp(this, 14);
        ruler.addView(tvSum, sLp);
        // Stays empty until updateFoot finds at least one edited row.
        tvEdit = W.tv(this, "", 11.5f, 0xFF2F6FB0, false);
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(0, -2, 1);
        eLp.leftMargin = Ui.dp(this, 8);
        tvEdit.setGravity(Gravity.RIGHT);
        ruler.addView(tvEdit, eLp);

        // ── 中部可滚动列表 ─────────────────────────
        sv = new ScrollView(this);
        // Zero height with weight 1 lets the scroll list take whatever space remains between the
        // ruler and the footer.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        listBox = W.col(this);
        sv.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        // ── 底栏 ───────────────────────────────
        footBar = W.row(this);
        footBar.setGravity(Gravity.CENTER_VERTICAL);
        footBar.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 18));
        footBar.setBackgroundColor(Ui.c(this, R.attr.tcCard));
        root.addView(footBar, new LinearLayout.LayoutParams(-1, -2));
        tvFootLeft = W.tv(this, "", 10.5f, Ui.c(this, R.attr.tcSub), false);
        tvFootLeft.setLineSpacing(Ui.dp(this, 2), 1f);
        footBar.addView(tvFootLeft, W.lpw(1, -2));
        // The starting text and colours match updateFoot's pending branch; the first render
        // replaces them with real counts.
        btnOk = W.tv(this, "先处理", 14f, 0xFFB3A896, true);
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setSingleLine(true);
        btnOk.setBackground(Ui.round(0xFFEFE8DC, 10, this));
        // The button is always clickable; doSave itself decides whether to save or to jump to the
        // first pending row.
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doSave(); }
        });
        LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 46));
        oLp.leftMargin = Ui.dp(this, 12);
        footBar.addView(btnOk, oLp);

        setContentView(root);
    }

    /** 直接从 OcrShootActivity.CACHE 取第 idx 页的识别结果。 */
    private void loadPage(int idx) {
        // Re-read on every load because afterSaved removes saved pages from CACHE.
        pageTotal = OcrShootActivity.CACHE.size();
        OcrShootActivity.Page pg = OcrShootActivity.CACHE.get(idx);
        // Captured here for saving, and still used by askUndo after this page has been removed
        // from the cache.
        bid = pg.bid;
        pageNo = idx + 1;
        rows.clear();
        // A null rows array gives an empty page. Entries that are not objects are skipped, so the
        // default row numbers can jump while idx stays contiguous.
        JSONArray arr = pg.rows != null ? pg.rows : new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Row r = new Row();
            r.no = o.optInt("no", i + 1);
            r.name = o.optString("name", "");
            r.money = o.optDouble("money", 0);
            r.cn = o.optString("cn", "");
            // Rows without "conf" get 0.95, which is above the 0.80 threshold, so they never
            // receive the low-confidence warning.
            r.conf = o.optDouble("conf", 0.95);
            r.note = o.optString("note", "");
            r.crop = o.optString("crop", "");
            JSONArray bk = o.optJSONArray("box");
            // A box is kept only when at least two values exist; a non-numeric first value becomes
            // -1 and a non-numeric second becomes 0.
            if (bk != null && bk.length() >= 2) r.box = new float[]{(float) bk.optDouble(0, -1), (float) bk.optDouble(1, 0)};
            r.skip = o.optBoolean("skip", false);
            // Snapshot taken after all fields are read, so edited() is false for every row
            // straight after loading.
            r.oName = r.name; r.oMoney = r.money; r.oCn = r.cn;
            r.idx = rows.size();
            rows.add(r);
        }
        // Reset first so an open index from the previous page never carries over.
        openIdx = -1;
        tvTitle.setText("核对第 " + pageNo + " 页" + (pageTotal > 1 ? "（" + pageNo + "/" + pageTotal + "）" : ""));
        // 第一行待核的默认展开
        for (int i = 0; i < rows.size(); i++) {
            String k = status(rows.get(i)).kind;
            // Opens the first row that is bad or warn; when every row is ok or skipped, all rows
            // start collapsed.
            if (!"ok".equals(k) && !"skip".equals(k)) { openIdx = i; break; }
        }
        render();
        // Posted so the scroll runs after the new children are laid out, and each page starts at
        // the top.
        if (sv != null) sv.post(new Runnable() { public void run() { sv.scrollTo(0, 0); } });
    }

    // ── 行状态（置信度 + 大小写比对 + 低分阈值） ──────────────────────

    private Status status(Row r) {
        // Checks run in a fixed order and the first match wins, with skip above everything. For
        // example, money 500 with cn "伍拾元" parses to 50, a difference of 450, so the row is bad
        // "大小写不符" even if the name is also empty.
        if (r.skip) return new Status("skip", "不录入");
        double cn = cn2num(r.cn);
        // Zero or negative money is bad, and this includes text that parseNum could not read,
        // since it returns 0.
        if (r.money <= 0) return new Status("bad", "金额为空");
        // Compared only when cn parsed to a positive value; an empty cn gives -1 and falls through
        // to the "无大写" warning further down.
        if (cn > 0 && Math.abs(cn - r.money) > 0.001) return new Status("bad", "大小写不符");
        // A question mark in the name is only a warning, and it is tested before the empty-name
        // check.
        if (r.name.indexOf('?') >= 0) return new Status("warn", "姓名待认");
        if (r.name.trim().isEmpty()) return new Status("bad", "姓名空");
        if (r.ok) return new Status("ok", "已核对");
        if (r.note != null && r.note.contains("已有")) return new Status("warn", "重名");
        if (cn <= 0) return new Status("warn", "无大写");
        // Low confidence warns only while the row is unchanged; any edit to name, money or cn
        // clears this warning.
        if (r.conf < 0.80 && !edited(r)) return new Status("warn", "不太确定");
        return new Status("ok", "已核对");
    }

    /**
     * Name and cn are compared exactly; money uses a 0.001 tolerance so parse rounding does not
     * count as an edit.
     */
    private boolean edited(Row r) {
        return !r.name.equals(r.oName) || Math.abs(r.money - r.oMoney) > 0.001 || !r.cn.equals(r.oCn);
    }

    // ── 中文大写 → 数字（空串返回 -1，无法识别的字符跳过） ──────

    static double cn2num(String s) {
        if (s == null) return -1;
        // Removing 元 and 整 lets "伍佰元整" parse as "伍佰".
        String c = s.replace("元", "").replace("整", "").trim();
        if (c.isEmpty()) return -1;
        String d = "零壹贰叁肆伍陆柒捌玖", dChn = "一二三四五六七八九";
        final String Z = "拾十", B = "佰百", Q = "仟千";
        double v = 0, sect = 0, sub = 0; int i = 0;
        while (i < c.length()) {
            char ch = c.charAt(i);
            int n = d.indexOf(ch);
            // dChn has no zero, so its index is shifted by one: 一 becomes 1.
            if (n < 0) { int p = dChn.indexOf(ch); if (p >= 0) n = p + 1; }
            // A digit overwrites sub, so 零 resets it to 0, and of two consecutive digits only the
            // last is kept.
            if (n >= 0) { sub = n; i++; continue; }
            // A bare unit counts as one: "拾伍" gives sect 10, then sub 5, for 15.
            if (Z.indexOf(ch) >= 0) { sect += (sub == 0 ? 1 : sub) * 10; sub = 0; i++; continue; }
            if (B.indexOf(ch) >= 0) { sect += (sub == 0 ? 1 : sub) * 100; sub = 0; i++; continue; }
            if (Q.indexOf(ch) >= 0) { sect += (sub == 0 ? 1 : sub) * 1000; sub = 0; i++; continue; }
            // Everything accumulated since the previous 万 is scaled by 10000 and moved into v.
            if (ch == '万') { v += (sect + sub) * 10000; sect = 0; sub = 0; i++; continue; }
            // Any other character is passed over without changing the total.
            i++;
        }
        // A trailing digit with no unit is added as ones.
        return v + sect + sub;
    }

    /** 数字 → 中文大写（1 至 99999999 元，超出范围返回空串）。 */
    static String num2cn(double m) {
        long yi = Math.round(m); // 按整元
        if (yi <= 0 || yi >= 100000000) return "";
        String[] dg = {"零","壹","贰","叁","肆","伍","陆","柒","捌","玖"};
        String[] unit = {"","拾","佰","仟"};
        StringBuilder sb = new StringBuilder();
        long item = yi / 10000, rem = yi % 10000;
        if (item > 0) sb.append(sect(item, dg, unit)).append("万");
        if (rem > 0) {
            // A remainder below 1000 after a 万 part means the thousands place is empty, so one 零
            // is inserted: 10050 becomes "壹万零伍拾".
            if (item > 0 && rem < 1000) sb.append("零");
            sb.append(sect(rem, dg, unit));
        }
        sb.append("元整");
        return sb.toString();
    }
    /**
     * Renders 0 to 9999 from the thousands place down. Zeros only set zl, and one 零 is written
     * before the next non-zero digit only if something already precedes it. So 1005 gives "壹仟零伍",
     * 1000 gives "壹仟", and 50 gives "伍拾".
     */
    private static String sect(long n, String[] dg, String[] unit) {
        StringBuilder s = new StringBuilder();
        boolean zl = false;
        for (int g = 3; g >= 0; g--) {
            // Digit at place g: for 1005 at g = 3, 1005 / 1000 % 10 = 1.
            int dv = (int) (n / (long) Math.pow(10, g) % 10);
            if (dv == 0) { zl = true; continue; }
            if (zl && s.length() > 0) { s.append("零"); }
            zl = false;
            s.append(dg[dv]).append(unit[g]);
        }
        return s.toString();
    }

    // ── 渲染 ────────────────────────────────

    private void render() {
        // Rebuilds the whole list. Every state change calls it except typing, where paintCmp and
        // updateFoot refresh in place so the EditTexts being typed into are not recreated.
        listBox.removeAllViews();
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Keeps idx equal to the current position so the handlers' comparisons with openIdx
            // hold.
            r.idx = i;
            Status st = status(r);
            if (i == openIdx) listBox.addView(editCard(r, st));
            else listBox.addView(plainRow(r, st));
        }
        // 底部提示
        listBox.addView(tipLine());
        // The footer is recomputed after each rebuild so the counts match the rows just drawn.
        updateFoot();
    }

    private View tipLine() {
        TextView t = W.tv(this, "点任意一行都能改 · 灰色行点一下恢复录入", 10.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 10));
        return t;
    }

    /** 状态色：ok 绿 / warn 橙 / skip 灰 / 其余红 */
    private static int colorOf(Activity a, Status st) {
        // Any kind other than ok, warn or skip, which in status means bad, falls through to the
        // last colour.
        if ("ok".equals(st.kind)) return 0xFF2F7D4F;
        if ("warn".equals(st.kind)) return 0xFFB8830B;
        if ("skip".equals(st.kind)) return 0xFFC9C0B2;
        return 0xFFC0392B;
    }

    /** 紧凑行：点一下切展开编辑；灰色行点一下改回来。 */
    private View plainRow(final Row r, Status st) {
        LinearLayout row = W.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 12), 0);
        row.setBackgroundColor(rowBg(st.kind));
        TextView no = W.tv(this, String.valueOf(r.no), 11, Ui.c(this, R.attr.tcTabOff), false);
        no.setGravity(Gravity.RIGHT);
        row.addView(no, new LinearLayout.LayoutParams(Ui.dp(this, 20), -2));
        TextView nm = W.tv(this, r.name.isEmpty() ? "—" : r.name, 15,
                Ui.c(this, R.attr.tcText), false);
        nm.setSingleLine(true);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(0, -2, 1);
        nLp.leftMargin = Ui.dp(this, 10);
        row.addView(nm, nLp);
        // "已改" 标记：改过的行一眼可见
        if (edited(r) && !r.skip) {
            TextView ed = W.tv(this, "已改", 9, 0xFF2F6FB0, false);
            ed.setBackground(Ui.round(0xFFEAF2FB, 99, this));
            ed.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
            LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(-2, -2);
            eLp.leftMargin = Ui.dp(this, 4);
            row.addView(ed, eLp);
        }
        // Zero money shows a dash, and skipped rows use the muted colour for the amount.
        TextView mo = W.tv(this, r.money > 0 ? trimNum(r.money) : "—", 15.5f,
                r.skip ? Ui.c(this, R.attr.tcTabOff) : Ui.c(this, R.attr.tcMoney), true);
        mo.setSingleLine(true);
        mo.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(-2, -2);
        mLp.leftMargin = Ui.dp(this, 8);
        row.addView(mo, mLp);
        if (r.skip) {
            TextView sk = W.tv(this, "不录入", 9.5f, 0xFF8C8375, false);
            sk.setBackground(Ui.round(0xFFEFEAE0, 99, this));
            sk.setPadding(Ui.dp(this, 7), Ui.dp(this, 2), Ui.dp(this, 7), Ui.dp(this, 2));
            LinearLayout.LayoutParams skLp = new LinearLayout.LayoutParams(-2, -2);
            skLp.leftMargin = Ui.dp(this, 6);
            row.addView(sk, skLp);
        } else {
            // Non-skipped rows end with a small dot in their status colour.
            View k = new View(this);
            k.setBackground(Ui.round(colorOf(this, st), 99, this));
            LinearLayout.LayoutParams kLp = new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7));
            kLp.leftMargin = Ui.dp(this, 7);
            row.addView(k, kLp);
        }
        // This fixed height is what doSave's scroll estimate assumes for each collapsed row.
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (r.skip) { r.skip = false; openIdx = -1; render(); }
                else { openIdx = (openIdx == r.idx) ? -1 : r.idx; render(); }
            }
        });
        return row;
    }

    /**
     * Only bad and warn rows get a tinted background; ok and skip use the theme background.
     */
    private int rowBg(String kind) {
        if ("bad".equals(kind)) return 0xFFFCEDEA;
        if ("warn".equals(kind)) return 0xFFFFFDF4;
        return Ui.c(this, R.attr.tcBg);
    }

    // ── 展开编辑卡：原图裁图 + 判定 + 编辑框 + 比对提示 + 行动按钮 ──────

    private View editCard(final Row r, Status st) {
        LinearLayout c = W.col(this);
        c.setBackgroundColor(0xFFFFFDFA);

        // 行头
        LinearLayout head = W.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 8));
        TextView no = W.tv(this, String.valueOf(r.no), 11, Ui.c(this, R.attr.tcTabOff), false);
        head.addView(no, new LinearLayout.LayoutParams(Ui.dp(this, 20), -2));
        /* 判定胶囊 */
        TextView badge = W.tv(this, st.text, 11, colorOf(this, st), true);
        // The badge fill is the status colour blended 86% toward white, under text in the full
        // status colour.
        badge.setBackground(Ui.round(blend(colorOf(this, st), 0xFFFFFFFF, 0.86f), 99, this));
        badge.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(-2, -2);
        bLp.leftMargin = Ui.dp(this, 8);
        head.addView(badge, bLp);
        TextView hide = W.tv(this, "收起 ▴", 11, Ui.c(this, R.attr.tcSub), false);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(0, -2, 1);
        hLp.rightMargin = Ui.dp(this, 2);
        hide.setGravity(Gravity.RIGHT);
        head.addView(hide, hLp);
        // Tapping the header collapses the card by clearing openIdx.
        head.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openIdx = -1; render(); }
        });
        c.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // 原图裁图：优先用本机整页预览按 box 裁出该行，没有再加载服务器 crop；点开看整页
        boolean hasCrop = r.crop != null && !r.crop.isEmpty();
        // The image strip appears when there is a server crop path or a local preview; the local
        // preview is tried first.
        if (hasCrop || localPage() != null) {
            final FrameLayout crop = new FrameLayout(this);
            crop.setBackground(Ui.roundStroke(0xFFFBF3E2, 10, 1, 0xFFE8DCC4, this));
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            crop.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            // Null when there is no preview or no box, in which case the server crop is loaded
            // instead.
            Bitmap localRow = localRowBitmap(r);
            if (localRow != null) {
                iv.setImageBitmap(localRow);
            } else if (hasCrop) {
                // 加载失败时在这里显示原因
                final TextView loading = W.tv(this, "", 10, Ui.c(this, R.attr.tcTabOff), false);
                loading.setGravity(Gravity.CENTER);
                crop.addView(loading, new FrameLayout.LayoutParams(-1, -1));
                // On failure the image is cleared and the reason shown; tapping the strip still
                // opens showFullImage through the click listener below.
                Img.load(iv, absolute(r.crop), new Img.OnFail() {
                    public void onFail(String msg) {
                        iv.setImageDrawable(null);
                        loading.setText("原图加载失败（" + msg + "）\n点这里看本机那张");
                    }
                });
            }
            TextView zoom = W.tv(this, "点开看整页", 10, 0xFFFFFFFF, false);
            zoom.setBackground(Ui.round(0x9E1E140C, 99, this));
            zoom.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
            FrameLayout.LayoutParams zLp = new FrameLayout.LayoutParams(-2, -2);
            zLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            zLp.rightMargin = Ui.dp(this, 6);
            zLp.bottomMargin = Ui.dp(this, 6);
            crop.addView(zoom, zLp);
            crop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showFullImage(); }
            });
            LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 94));
            cLp.leftMargin = Ui.dp(this, 16);
            cLp.rightMargin = Ui.dp(this, 16);
            c.addView(crop, cLp);
        }

        // 编辑区：姓名 / 金额 / 大写
        LinearLayout ed = W.row(this);
        ed.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), 0);
        c.addView(ed, new LinearLayout.LayoutParams(-1, -2));
        // All three fields start from the row's current values; money shows empty rather than 0.
        final EditText etName = field(ed, "姓名", r.name, InputType.TYPE_CLASS_TEXT, 0);
        final EditText etMoney = field(ed, "金额（小写）", r.money > 0 ? trimNum(r.money) : "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 1);
        final EditText etCn = field(ed, "大写", r.cn, InputType.TYPE_CLASS_TEXT, 2);

        /* 大小写比对提示 */
        final TextView cmp = W.tv(this, "", 11, 0xFF9E3223, false);
        cmp.setLineSpacing(Ui.dp(this, 2), 1);
        cmp.setPadding(Ui.dp(this, 8), Ui.dp(this, 7), Ui.dp(this, 8), Ui.dp(this, 7));
        cmp.setBackground(Ui.roundStroke(0xFFFCEDEA, 8, 1, 0xFFF1CFC7, this));
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(-1, -2);
        cLp.leftMargin = Ui.dp(this, 16); cLp.rightMargin = Ui.dp(this, 16);
        cLp.topMargin = Ui.dp(this, 10);
        cmp.setVisibility(View.GONE);
        c.addView(cmp, cLp);

        // 行动按钮
        LinearLayout act = W.row(this);
        act.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 12));
        c.addView(act, new LinearLayout.LayoutParams(-1, -2));
        final TextView bUseCn = actionBtn("用大写", 0xFFAE3B29, 0xFFFFFFFF);
        final TextView bUseNum = actionBtn("用数字", 0xFFFFFFFF, 0xFF6B635A);
        final TextView bDrop = actionBtn("✕ 不录", 0xFFF8F5EF, 0xFF6B635A);
        // One watcher serves all three fields. Any change reads all three back into the row, so
        // money becomes parseNum of the current text (0 if unreadable), then refreshes the
        // comparison box and footer without re-rendering.
        TextWatcher upd = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                r.name = etName.getText().toString().trim();
                r.money = parseNum(etMoney.getText().toString());
                r.cn = etCn.getText().toString().trim();
                paintCmp(r, st, cmp, bUseCn, bUseNum, bDrop);
                updateFoot();
            }
        };
        etName.addTextChangedListener(upd);
        etMoney.addTextChangedListener(upd);
        etCn.addTextChangedListener(upd);
        bUseCn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                double d = cn2num(r.cn);
                // Acts only when cn parses to a positive value. setText fires the watcher, which
                // re-reads the fields, and render then rebuilds the list with everything
                // collapsed.
                if (d > 0) { r.money = d; etMoney.setText(trimNum(d)); openIdx = -1; render(); }
                else bUseNum.performClick(); // shown as 按数字补大写 when there is no 大写
            }
        });
        bUseNum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rewrites cn from the numeric amount, for example 500 becomes "伍佰元整", then
                // collapses.
                if (r.money > 0) { r.cn = num2cn(r.money); etCn.setText(r.cn); openIdx = -1; render(); }
            }
        });
        bDrop.setOnClickListener(new View.OnClickListener() {
            // A skipped row is left out of the totals, the pending count and the saved payload.
            public void onClick(View v) { r.skip = true; openIdx = -1; render(); }
        });
        /* 确认无误：记为已核对，收起当前行 */
        final TextView bOk = actionBtn("确认无误", 0xFFAE3B29, 0xFFFFFFFF);
        bOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { r.ok = true; openIdx = -1; render(); }
        });
        // Painted once up front so the button labels and visibility are correct before the buttons
        // are added.
        paintCmp(r, st, cmp, bUseCn, bUseNum, bDrop);
        // bad 行给出 用大写/用数字，其余行给出 确认无误；都带 不录
        boolean isBad = "bad".equals(st.kind);
        // Bad rows get the two resolution buttons; every other row gets the confirm button; all
        // rows get the drop button.
        act.addView(isBad ? bUseCn : bOk, btnLp(true));
        if (isBad) act.addView(bUseNum, btnLp(false));
        act.addView(bDrop, btnLp(false));

        /* 底边分隔 */
        View line = new View(this);
        line.setBackgroundColor(Ui.c(this, R.attr.tcSoftLine));
        c.addView(line, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));

        return c;
    }

    /** 刷新比对提示与按钮显隐。 */
    private void paintCmp(Row r, Status st, TextView cmp, TextView bUseCn, TextView bUseNum, TextView bDrop) {
        double cn = cn2num(r.cn);
        boolean mismatch = r.money > 0 && cn > 0 && Math.abs(cn - r.money) > 0.001;
        if (mismatch) {
            cmp.setVisibility(View.VISIBLE);
            cmp.setText("数字 " + trimNum(r.money) + " 和大写 " + r.cn + "（=" + trimNum(cn) + "）对不上，"
                    + "看原图确认到底写了多少，别猜。");
            bUseCn.setText("用大写 " + trimNum(cn)); bUseCn.setVisibility(View.VISIBLE);
            bUseNum.setText("用数字 " + trimNum(r.money)); bUseNum.setVisibility(View.VISIBLE);
        } else if (r.money > 0 && cn <= 0) {
            cmp.setVisibility(View.VISIBLE);
            cmp.setText("这行没有大写金额。以数字为准就给大写补上，以纸面为准就改数字。");
            bUseCn.setText("按数字补大写"); bUseCn.setVisibility(View.VISIBLE);
            bUseNum.setVisibility(View.GONE);
        } else {
            cmp.setVisibility(View.GONE);
            bUseCn.setVisibility(View.GONE); bUseNum.setVisibility(View.GONE);
        }
        // bDrop starts visible; this only re-asserts visibility for bad rows and never hides it.
        if ("bad".equals(st.kind)) bDrop.setVisibility(View.VISIBLE);
    }

    private TextView actionBtn(String t, int bg, int fg) {
        TextView b = W.tv(this, t, 12.5f, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        // 浅色底用固定边框色，其余按底色加深
        b.setBackground(Ui.roundStroke(bg, 9, 1,
                bg != 0xFFF8F5EF && bg != 0xFFFFFFFF ? blend(bg, 0xFF000000, 0.88f) : 0xFFE4D9C6, this));
        return b;
    }
    /**
     * Interpolates each RGB channel linearly from a toward b by t and forces full alpha. Example:
     * a red channel of 0xAE (174) blended toward black with t = 0.88 gives 174 - 174 × 0.88 =
     * 20.88, truncated to 20.
     */
    static int blend(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 | ((int) (ar + (br - ar) * t) << 16) | ((int) (ag + (bg - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }
    /**
     * Only the first button in a row has no left margin.
     */
    private LinearLayout.LayoutParams btnLp(boolean first) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, Ui.dp(this, 38));
        if (!first) p.leftMargin = Ui.dp(this, 6);
        return p;
    }

    /** w: 0 左（姓名，权重1）/ 1 中（金额，权重1，加粗）/ 2 右（大写，权重1.15） */
    private EditText field(LinearLayout row, String label, String val, int inputType, int w) {
        LinearLayout col = W.col(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, w == 2 ? 1.15f : 1);
        if (w > 0) lp.leftMargin = Ui.dp(this, 8);
        row.addView(col, lp);
        col.addView(W.tv(this, label, 10, Ui.c(this, R.attr.tcTabOff), false));
        final EditText et = new EditText(this);
        et.setText(val);
        et.setTextSize(w == 1 ? 15.5f : 14.5f);
        et.setSingleLine(true);
        et.setInputType(inputType);
        et.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        et.setTextColor(Ui.c(this, w == 1 ? R.attr.tcMoney : R.attr.tcText));
        if (w == 1) et.setTypeface(Typeface.DEFAULT_BOLD);
        et.setBackground(Ui.roundStroke(0xFFFFFFFF, 10, 1, 0xFFE4D9C6, this));
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        eLp.topMargin = Ui.dp(this, 4);
        col.addView(et, eLp);
        return et;
    }

    // ── 底栏：进度 + 按钮动态（待核对 N 行 / 确认入账） ───────────

    private void updateFoot() {
        // Counts only non-skipped rows, and any of them not ok (bad or warn) is pending. Example:
        // five rows with one skipped and one warn give include 4 and bad 1, so the button reads
        // "先处理 1 行".
        int bad = 0; double sum = 0; int edits = 0, include = 0;
        for (Row r : rows) {
            if (r.skip) continue;
            // The sum uses live amounts, so a row whose money failed to parse adds 0.
            include++; sum += r.money;
            boolean bd = edited(r);
            if (bd) edits++;
            if (!"ok".equals(status(r).kind)) bad++;
        }
        tvBad.setText(Html.fromHtml("待核对 <b>" + bad + "</b> 行"));
        tvSum.setText(Html.fromHtml("合计 <b>¥" + trimNum(sum) + "</b>"));
        tvEdit.setText(edits > 0 ? "已改 " + edits : "");
        if (bad > 0) {
            // Html.fromHtml is used so the counts can be bold and the hint can break onto two
            // lines.
            tvFootLeft.setText(Html.fromHtml("还有 <b>" + bad + "</b> 行没确认<br>不能跳过，礼簿不能猜"));
            btnOk.setText("先处理 " + bad + " 行");
            btnOk.setTextColor(0xFFB3A896);
            btnOk.setBackground(Ui.round(0xFFEFE8DC, 10, this));
        } else {
            tvFootLeft.setText("都核对过了\n入库后仍可修改（每条最多 3 次）");
            btnOk.setText("确认入库 " + include + " 条");
            btnOk.setTextColor(0xFFFFFFFF);
            btnOk.setBackground(Ui.round(Ui.c(this, R.attr.tcAccent), 10, this));
        }
    }

    /**
     * Does nothing while a save is in flight. Pending rows block the save and the first one is
     * opened instead.
     */
    private void doSave() {
        if (saving) return;
        /* 还有待核对 → 跳到第一个待核对 */
        int bad = 0;
        // Uses the same pending rule as updateFoot, so the toast count matches the button text.
        for (Row r : rows) if (!r.skip && !"ok".equals(status(r).kind)) bad++;
        if (bad > 0) {
            for (int i = 0; i < rows.size(); i++) {
                Row r = rows.get(i);
                if (r.skip || "ok".equals(status(r).kind)) continue;
                openIdx = i; render();
                final int ii = i;
                sv.post(new Runnable() { public void run() {
                    // Estimates the open row's offset as its index times the Ui.dp(this, 46) row
                    // height minus a small margin, never below 0. Example: i = 3 gives 138 - 10 =
                    // 128 units. Every row above the open card is a plain row of that fixed
                    // height.
                    sv.smoothScrollTo(0, Math.max(0, ii * Ui.dp(OcrReviewActivity.this, 46) - Ui.dp(OcrReviewActivity.this, 10)));
                } });
                break;
            }
            Ui.toast(this, "还有 " + bad + " 行要处理");
            return;
        }
        // Only non-skipped rows are serialised; box, skip and the original values are not sent.
        JSONArray arr = new JSONArray();
        for (Row r : rows) {
            if (r.skip) continue;
            try {
                JSONObject o = new JSONObject();
                o.put("no", r.no); o.put("name", r.name); o.put("money", r.money);
                o.put("cn", r.cn); o.put("conf", r.conf); o.put("note", r.note);
                o.put("crop", r.crop);
                arr.put(o);
            } catch (Exception ignore) { }
        }
        // When every row is skipped no request is made, and saving stays false.
        if (arr.length() == 0) { Ui.toast(this, "这一页一行都没留，直接跳过？"); return; }
        saving = true;
        btnOk.setText("正在入库…");
        final JSONArray rowsParam = arr;
        // Summed from the payload, so the amount shown afterwards equals what was submitted.
        final double total = sumOf(arr);
        // The network call runs off the UI thread, and both outcomes come back through
        // runOnUiThread.
        new Thread(new Runnable() { public void run() {
            try {
                final JSONObject res = Api.ocrSave(OcrReviewActivity.this, eid, bid, rowsParam);
                runOnUiThread(new Runnable() { public void run() { saving = false; afterSaved(res, total); } });
            } catch (Net.E e) {
                runOnUiThread(new Runnable() { public void run() {
                    saving = false;
                    // updateFoot restores the button text that was replaced with "正在入库…".
                    updateFoot();
                    Ui.toast(OcrReviewActivity.this, "入库失败：" + (e.getMessage() == null ? "未知错误" : e.getMessage()));
                } });
            }
        } }, "ocr-save").start();
    }

    private double sumOf(JSONArray arr) {
        double s = 0;
        for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) s += o.optDouble("money", 0); }
        return s;
    }

    /** 入库成功：本页移出缓存；没有剩余页就显示完成页，否则询问是否核对下一页。 */
    private void afterSaved(final JSONObject res, double total) {
        int added = res != null ? res.optInt("saved", 0) : 0;
        if (added > 0) MainActivity.markDirty();
        final String bno = res != null ? res.optString("batch_no", "") : "";
        int errs = res != null && res.optJSONArray("errors") != null ? res.optJSONArray("errors").length() : 0;
        /* 已入库的页从缓存移除 */
        if (pageNo - 1 < OcrShootActivity.CACHE.size()) OcrShootActivity.CACHE.remove(pageNo - 1);
        String msg = "已录入 " + added + " 条 · ¥" + trimNum(total);
        // The message shows the full error count but only the first error's text.
        if (errs > 0) msg += "\n另有 " + errs + " 条没存上：" + res.optJSONArray("errors").optString(0);
        if (!bno.isEmpty()) msg += "\n批次 " + bno;

        if (OcrShootActivity.CACHE.isEmpty()) {
            showDone(msg, bno, added, total);
        } else {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("这一页已入账")
                    .setMessage(msg + "\n\n还有 " + OcrShootActivity.CACHE.size() + " 页待核对。")
                    .setCancelable(false)
                    .setPositiveButton("核对下一页", new android.content.DialogInterface.OnClickListener() {
                        // The saved page has just been removed, so the next pending page is now at
                        // index 0.
                        public void onClick(android.content.DialogInterface d, int w) { loadPage(0); }
                    })
                    .setNegativeButton("先回礼簿", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) { finish(); }
                    })
                    .show();
        }
    }

    /** 完成页：✓ + 已入账 + 本批结果 + 继续拍/回礼簿/整批退回。 */
    private void showDone(String msg, final String bno, int added, double total) {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(this, 24), Ui.dp(this, 90), Ui.dp(this, 24), Ui.dp(this, 24));

        FrameLayout circle = new FrameLayout(this);
        circle.setBackground(Ui.round(0xFFEAF3EC, 99, this));
        TextView ck = W.tv(this, "✓", 30, 0xFF2F7D4F, true);
        ck.setGravity(Gravity.CENTER);
        circle.addView(ck, new FrameLayout.LayoutParams(-1, -1));
        root.addView(circle, new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 72)));

        TextView t1 = W.tv(this, "这一页已入账", 19, Ui.c(this, R.attr.tcText), true);
        LinearLayout.LayoutParams sm = new LinearLayout.LayoutParams(-2, -2);
        sm.topMargin = Ui.dp(this, 16);
        root.addView(t1, sm);
        TextView t2 = W.tv(this, msg.replace("\n", " · "), 12, Ui.c(this, R.attr.tcSub), false);
        t2.setGravity(Gravity.CENTER);
        t2.setLineSpacing(Ui.dp(this, 3), 1);
        LinearLayout.LayoutParams m2 = new LinearLayout.LayoutParams(-1, -2);
        m2.topMargin = Ui.dp(this, 8);
        root.addView(t2, m2);

        TextView b1 = W.btn(this, "继续拍下一页", 0);
        LinearLayout.LayoutParams b1p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        b1p.topMargin = Ui.dp(this, 26);
        b1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(OcrReviewActivity.this, OcrShootActivity.class));
            finish(); // 关掉本页，返回时不再回到完成页
        } });
        root.addView(b1, b1p);
        TextView b2 = W.btn(this, "回礼簿看看", 1);
        LinearLayout.LayoutParams b2p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        b2p.topMargin = Ui.dp(this, 10);
        b2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        root.addView(b2, b2p);
        TextView undo = W.tv(this, "这一页录错了？整批退回", 12, Ui.c(this, R.attr.tcSub), false);
        undo.setPadding(0, Ui.dp(this, 18), 0, 0);
        undo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { askUndo(bno); } });
        root.addView(undo);
        setContentView(root);
    }

    /**
     * Sends the bid captured by loadPage for the page just saved, shows the "undone" count from
     * the reply, and finishes. On failure it stays on the completion view.
     */
    private void askUndo(final String bno) {
        new android.app.AlertDialog.Builder(this)
                .setTitle("整批退回这一页？")
                .setMessage("这一页写入的记录会标记作废（不计金额、不计人数，礼簿里也不会再显示）。\n数据仍留在库里可查，不是物理删除。")
                .setNegativeButton("不了", null)
                .setPositiveButton("退回", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) {
                        new Thread(new Runnable() { public void run() {
                            try {
                                JSONObject j = Api.ocrUndo(OcrReviewActivity.this, eid, bid);
                                final int u = j != null ? j.optInt("undone", 0) : 0;
                                runOnUiThread(new Runnable() { public void run() {
                                    Ui.toast(OcrReviewActivity.this, "已退回 " + u + " 条");
                                    finish();
                                } });
                            } catch (Net.E e) {
                                runOnUiThread(new Runnable() { public void run() {
                                    Ui.toast(OcrReviewActivity.this, "退回失败：" + e.getMessage());
                                } });
                            }
                        } }, "ocr-undo").start();
                    }
                })
                .show();
    }

    /** 看整页原图：优先本机预览，没有再从服务器加载 imgUrl。 */
    private void showFullImage() {
        Bitmap lpv = localPage();
        // Guarded because after a save this page may no longer be in the cache, which leaves raw
        // empty.
        String raw = pageNo > 0 && pageNo - 1 < OcrShootActivity.CACHE.size()
                ? OcrShootActivity.CACHE.get(pageNo - 1).imgUrl : "";
        String full = raw != null && !raw.isEmpty() ? absolute(raw) : "";
        if (full.isEmpty() && lpv == null) {
            /* 没有整页图时退到任一行的裁图，至少给张图 */
            for (Row r : rows) {
                if (r.crop != null && !r.crop.isEmpty()) { full = absolute(r.crop); break; }
            }
        }
        if (full.isEmpty() && lpv == null) { Ui.toast(this, "没有原图"); return; }
        final ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(true);
        LinearLayout body = W.col(this);
        W.pad(body, this, 8, 8, 8, 4);
        /* 图片区高度取屏高的 0.56 */
        int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.56f);
        body.addView(iv, new LinearLayout.LayoutParams(-1, h));
        final TextView tip = W.tv(this, "", 11, Ui.c(this, R.attr.tcTabOff), false);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, Ui.dp(this, 6), 0, 0);
        body.addView(tip, new LinearLayout.LayoutParams(-1, -2));
        // The local preview is set directly; otherwise Img.load fetches the URL and writes any
        // failure reason into tip.
        if (lpv != null) {
            iv.setImageBitmap(lpv);
        } else Img.load(iv, full, new Img.OnFail() {
            public void onFail(String msg) {
                iv.setImageDrawable(null);
                tip.setText("原图加载失败：" + msg + "\n服务器上的图可能没开外链访问，截图发给技术就能定位。");
                tip.setTextColor(Ui.c(OcrReviewActivity.this, R.attr.tcWarn));
            }
        });
        android.app.AlertDialog dg = new android.app.AlertDialog.Builder(this)
                .setTitle("原图（第 " + pageNo + " 页）")
                .setView(body)
                .setPositiveButton("关闭", null).create();
        dg.show();
        Ui.tintDialog(dg);
    }

    /** 把拍照页留下的本机预览字节解码成 Bitmap。 */
    private Bitmap localPage() {
        if (pageNo <= 0 || pageNo > OcrShootActivity.CACHE.size()) return null;
        OcrShootActivity.Page pg = OcrShootActivity.CACHE.get(pageNo - 1);
        if (pg == null || pg.preview == null || pg.preview.length == 0) return null;
        try { return BitmapFactory.decodeByteArray(pg.preview, 0, pg.preview.length); }
        catch (Throwable ignore) { return null; }
    }

    /** 在本机预览图上按 box（行顶、行高）裁出该行附近。 */
    private Bitmap localRowBitmap(Row r) {
        Bitmap src = localPage();
        if (src == null || r.box == null) return null;
        try {
            int W = src.getWidth(), H = src.getHeight();
            float y = r.box[0], rowH = r.box[1];
            /* box 是像素值（>1）时先换算成比例（优先按 box[2]，没有则按图高） */
            if (y > 1 || rowH > 1) {
                // Boxes built by loadPage hold two values, so the divisor is the image height
                // here. A pixel box {600, 40} with H 2000 becomes 0.3 and 0.02.
                int denom = r.box.length > 2 && r.box[2] > 0 ? (int) r.box[2] : H;
                // A non-positive row height also zeroes y, placing the crop at the top of the
                // page.
                y = rowH > 0 ? y / denom : 0;
                rowH = rowH > 0 ? rowH / denom : 0;
            }
            int top = (int) (y * H);
            int h = (int) (rowH * H);
            // A missing or tiny row height falls back to max(24, H / 20); with H 2000 that is 100.
            float fh = h < 8 ? Math.max(24, H / 20) : h;
            /* 行上下各扩一点留姓名/大写，避免裁切太紧读不清 */
            int ct = Math.max(0, top - (int) (0.6f * fh));
            int ch = Math.min(H, top + (int) (fh * 1.6f)) - ct;
            // A strip under 20 pixels returns null, so editCard falls back to the server crop.
            if (ch < 20) return null;
            return Bitmap.createBitmap(src, 0, ct, W, ch);
        } catch (Throwable ignore) { return null; }
    }

    /** 返回/退出保护：已识别但没入库 → 确认。 */
    private void confirmQuit() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("先不核对了？")
                .setMessage("这一页已经识别出来，但还没入库。退出后可以重新拍，也可以稍后在网页端核对。")
                .setNegativeButton("继续核对", null)
                .setPositiveButton("退出", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) { finish(); }
                })
                .show();
    }

    /**
     * The system back key goes through the same confirmation, including on the completion view.
     */
    @Override public void onBackPressed() { confirmQuit(); }

    // ── 工具 ────────────────────────────────

    private static double parseNum(String s) {
        if (s == null) return 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if ((c >= '0' && c <= '9') || c == '.') sb.append(c); }
        try { return Math.round(Double.parseDouble(sb.toString()) * 100) / 100.0; }
        catch (Exception e) { return 0; }
    }
    /**
     * Values within 0.005 of a whole number print without decimals; others print rounded to cents.
     * So 100.004 gives "100", 12.5 gives "12.5", and 12.345 gives "12.35".
     */
    private static String trimNum(double d) {
        if (Math.abs(d - Math.round(d)) < 0.005) return String.valueOf(Math.round(d));
        return String.valueOf(Math.round(d * 100) / 100.0);
    }

    /**
     * Strings starting with "http" are returned unchanged, which also covers https. Other paths
     * are joined to P.base(this) with a slash, and null gives an empty string.
     */
    private String absolute(String p) {
        if (p == null) return "";
        if (p.startsWith("http")) return p;
        return P.base(this) + "/" + p;
    }
}

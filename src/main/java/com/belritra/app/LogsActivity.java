/*
 * Shows a scrolling, paged list of operation-log entries. onCreate builds the page and calls
 * load(true), load fetches one page of up to PAGE items on a worker thread, and its UI-thread
 * callback hands the result to paint, which appends one card per entry built by row. The fields
 * offset, loading and more carry state between these steps: offset advances by the items received,
 * loading blocks a second tap while a fetch is in flight, and more decides whether the load-more
 * button stays visible.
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

/** 操作日志，分页读取。 */
public class LogsActivity extends Activity {

    /**
     * Page size sent with each request, and also the fallback test for more when the reply has no
     * more flag: a full page of 30 implies another page may exist.
     */
    private static final int PAGE = 30;

    /**
     * Items received so far, sent as the offset of the next request; a reset load puts it back to
     * 0.
     */
    private int offset = 0;
    /**
     * Set at the start of load and cleared in either UI-thread callback; the load-more click
     * ignores taps while it is set.
     */
    private boolean loading = false;
    private boolean more = true;

    private LinearLayout listBox;
    private TextView tvTip;
    private TextView tvMore;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        root.addView(W.appBar(this, "操作日志", null, "‹", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout page = W.col(this);
        W.pad(page, this, 16, 0, 16, 24);
        sv.addView(page, new LinearLayout.LayoutParams(-1, -2));

        tvTip = W.tv(this, "正在读取…", 11.5f, Ui.c(this, R.attr.tcTabOff), false);
        tvTip.setGravity(Gravity.CENTER);
        page.addView(tvTip, new LinearLayout.LayoutParams(-1, -2));

        listBox = W.col(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 10);
        page.addView(listBox, lp);

        tvMore = W.tv(this, "", 12.5f, Ui.c(this, R.attr.tcMoney), false);
        tvMore.setGravity(Gravity.CENTER);
        tvMore.setBackgroundResource(R.drawable.btn_ghost);
        LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        lm.topMargin = Ui.dp(this, 14);
        page.addView(tvMore, lm);
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (!loading && more) load(false); }
        });

        setContentView(root);
        // The first load resets offset, more and the list so paging starts clean.
        load(true);
    }

    private void load(final boolean reset) {
        loading = true;
        if (reset) {
            offset = 0;
            more = true;
            listBox.removeAllViews();
            tvTip.setText("正在读取…");
        }
        tvMore.setText("加载中…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // offset is read on the worker thread, while it only changes in the UI
                    // callbacks after this request returns.
                    final JSONObject d = Api.logsList(LogsActivity.this, PAGE, offset);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            loading = false;
                            JSONArray arr = d.optJSONArray("items");
                            int n = arr == null ? 0 : arr.length();
                            offset += n;
                            // The server's more flag wins; without it, a page shorter than PAGE
                            // ends paging, e.g. 30 items gives true, 12 gives false.
                            more = d.optBoolean("more", n >= PAGE);
                            paint(arr, n);
                        }
                    });
                } catch (final Net.E e) {
                    // On failure offset is unchanged, so tapping the retry button requests the
                    // same page again.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            loading = false;
                            tvTip.setText(e.getMessage());
                            tvMore.setText("重试");
                        }
                    });
                }
            }
        }).start();
    }

    private void paint(JSONArray arr, int n) {
        // offset was just advanced by n, so the two are equal only on the first page received: a
        // first page of 12 shows a total of 12, later pages show the running count, e.g. 60 after
        // two full pages.
        if (offset == n) {
            tvTip.setText(n == 0 ? "还没有日志" : "共 " + n + " 条");
        } else {
            tvTip.setText("已加载 " + offset + " 条");
        }
        // An empty page hides the load-more button and returns without touching the list.
        if (n == 0) { tvMore.setVisibility(View.GONE); return; }
        for (int i = 0; i < n; i++) {
            JSONObject it = arr.optJSONObject(i);
            // Non-object entries are skipped, so fewer than n cards can appear although offset
            // counted them all.
            if (it == null) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            // The gap goes only between cards, not above the first one.
            if (listBox.getChildCount() > 0) lp.topMargin = Ui.dp(this, 9);
            listBox.addView(row(it), lp);
        }
        tvMore.setVisibility(more ? View.VISIBLE : View.GONE);
        tvMore.setText("加载更多");
    }

    private View row(JSONObject it) {
        LinearLayout c = W.card(this);
        W.pad(c, this, 14, 12, 14, 12);

        LinearLayout head = W.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        String action = it.optString("text", "");
        int fg = Ui.c(this, R.attr.tcSub);
        int bg = Ui.c(this, R.attr.tcSoft);
        // Text containing the failure or reversal keywords gets warning colours, text with the add
        // or login-success keywords gets good colours, and anything else keeps the neutral pair;
        // the warning test runs first, so text matching both lists is shown as a warning.
        if (action.contains("登录失败") || action.contains("冲正")) { fg = Ui.c(this, R.attr.tcWarn); bg = 0xFFFDF0EE; }
        else if (action.contains("新增") || action.contains("登录成功")) { fg = Ui.c(this, R.attr.tcGood); bg = 0xFFEAF7EE; }
        // An empty text falls back to the action field as the tag label.
        head.addView(W.tag(this, action.isEmpty() ? it.optString("action") : action, fg, bg),
                new LinearLayout.LayoutParams(-2, -2));
        TextView time = W.tv(this, it.optString("time", ""), 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        time.setGravity(Gravity.END);
        head.addView(time, W.lpw(1, -2));
        c.addView(head, new LinearLayout.LayoutParams(-1, -2));

        String detail = it.optString("detail", "");
        // The detail line is added only when the entry has non-empty detail text.
        if (!detail.isEmpty()) {
            TextView du = W.tv(this, detail, 12.5f, Ui.c(this, R.attr.tcText), false);
            du.setLineSpacing(Ui.dp(this, 3), 1f);
            LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(-1, -2);
            ld.topMargin = Ui.dp(this, 7);
            c.addView(du, ld);
        }

        // The footer shows the user, or a fixed system label when the user is empty, then the IP
        // only when one is present.
        String who = it.optString("user", "");
        String ip = it.optString("ip", "");
        TextView by = W.tv(this, (who.isEmpty() ? "系统" : who) + (ip.isEmpty() ? "" : " · " + ip),
                10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(-1, -2);
        lb.topMargin = Ui.dp(this, 6);
        c.addView(by, lb);
        return c;
    }
}

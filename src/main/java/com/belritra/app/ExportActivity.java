/*
 * Builds one scrollable screen for a single event, identified by eid, that offers PDF/print
 * export, Excel or CSV export, a read-only share link with QR code, handover locking and snapshot
 * rollback. onCreate resolves eid and the event name, builds the views, then starts two background
 * fetches: loadLinks fills the URL fields and the share card, and loadBackups fills the snapshot
 * list. Each network call runs on a new Thread and posts its result back with runOnUiThread, so
 * the URL fields and containers are written on the UI thread. Export, print and copy actions read
 * those URL fields, so they only work once a links response has arrived.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** 导出分享：导出CSV/打印/主家只读/移交/备份 */
public class ExportActivity extends Activity {

    /**
     * Taken from MainActivity.I at creation; every use checks it for null first, and its state
     * decides the handover card and whether rollback buttons appear.
     */
    private MainActivity host;
    /**
     * A value of 0 or less means no event: loadLinks, loadBackups and openPrint return early in
     * that case.
     */
    private int eid;
    private String eventName = "";
    /**
     * Filled from the server's links response; an empty string means not loaded yet or not
     * returned. Click handlers call isEmpty() on these, so they must stay non-null.
     */
    private String shareUrl = "", screenUrl = "", printUrl = "", csvUrl = "", xlsxUrl = "";
    private TextView tvShareUrl;          // 主家链接地址（生成后回填）
    private LinearLayout qrHolder;        // 二维码容器
    /**
     * Both containers are emptied with removeAllViews and rebuilt by paintHandover and
     * paintBackups, so repainting never stacks duplicate cards.
     */
    private LinearLayout handoverBox, backupBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        host = MainActivity.I;
        eid = getIntent().getIntExtra("eid", 0);
        // The intent extra wins; only when it is missing or 0 does eid fall back to host.ev.eid.
        // For example, an intent without "eid" gives 0, and host.ev.eid is used.
        if (eid == 0 && host != null && host.ev != null) eid = host.ev.eid;
        eventName = host != null && host.ev != null ? host.ev.name : "";
        // buildUi must run before the two loads, because their callbacks write into tvShareUrl,
        // qrHolder and backupBox, and loadBackups returns early while backupBox is null.
        buildUi();
        loadLinks();
        loadBackups();
    }

    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));
        root.addView(W.appBar(this, "导出与分享", null, "‹", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll view take all the height left under the app bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 26);
        scroll.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // 导出礼簿
        body.addView(W.secTitle(this, "导出礼簿", "版式同纸质礼簿", null), secLp());
        LinearLayout m1 = W.menuBox(this);
        body.addView(m1, new LinearLayout.LayoutParams(-1, -2));
        // This row and the print row below both call openPrint, so they open the same print URL.
        m1.addView(item("本", "导出 PDF 礼簿", "封面 / 奖品 / 礼簿格 / 统计 / 二维码", new View.OnClickListener() {
            @Override public void onClick(View v) { openPrint(); }
        }));
        m1.addView(W.menuDivider(this));
        m1.addView(item("表", "导出 Excel（CSV）", "明细 + 渠道汇总，可直接对账", new View.OnClickListener() {
            @Override public void onClick(View v) { chooseExcel(); }
        }));
        m1.addView(W.menuDivider(this));
        m1.addView(item("印", "生成打印稿", "手机直接分享到打印机 / A4 纸", new View.OnClickListener() {
            @Override public void onClick(View v) { openPrint(); }
        }));

        // 移交礼簿
        body.addView(W.secTitle(this, "移交礼簿", "锁定后只读", null), secLp());
        // Created here, before the paintHandover call at the end of buildUi, which fills it.
        handoverBox = W.col(this);
        body.addView(handoverBox, new LinearLayout.LayoutParams(-1, -2));

        // 主家分享
        body.addView(W.secTitle(this, "主家分享", "无需登录", null), secLp());
        body.addView(buildShareCard(), new LinearLayout.LayoutParams(-1, -2));

        // 快照备份
        body.addView(W.secTitle(this, "快照备份", "每次改动后自动留档", null), secLp());
        backupBox = W.col(this);
        body.addView(backupBox, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
        // Runs only after handoverBox exists; doHandover calls it again to switch the card to its
        // locked state.
        paintHandover();
    }

    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 16); p.bottomMargin = Ui.dp(this, 9); return p;
    }

    /** 菜单行：图标 + 标题 + 说明 + 右箭头 */
    private LinearLayout item(String badge, String title, String sub, View.OnClickListener l) {
        LinearLayout r = W.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
        W.pad(r, this, 15, 13, 15, 13);
        // The whole row is the click target, so a tap on the badge, the text or the arrow triggers
        // the same action.
        r.setOnClickListener(l); r.setClickable(true);
        TextView b = W.tv(this, badge, 12.5f, Ui.c(this, R.attr.tcSub), false);
        b.setGravity(Gravity.CENTER); b.setTypeface(Ui.serif());
        b.setBackground(Ui.round(Ui.c(this, R.attr.tcSoft), 9, this));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30));
        bl.rightMargin = Ui.dp(this, 12); r.addView(b, bl);

        LinearLayout texts = W.col(this);
        texts.addView(W.tv(this, title, 13.5f, Ui.c(this, R.attr.tcText), false), new LinearLayout.LayoutParams(-1, -2));
        TextView s = W.tv(this, sub, 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2); sl.topMargin = Ui.dp(this, 2);
        texts.addView(s, sl);
        r.addView(texts, W.lpw(1, -2));
        r.addView(W.tv(this, "›", 15f, 0xFFCFC3B2, false));
        return r;
    }

    /** 刷新移交卡：无权限且未锁定时显示说明，否则显示按钮 */
    private void paintHandover() {
        handoverBox.removeAllViews();
        // Only closed == 1 counts as locked; any other value, a null host or a null host.ev counts
        // as open.
        boolean closed = host != null && host.ev != null && host.ev.closed == 1;
        boolean admin = host != null && host.isOwnerAdmin();
        LinearLayout c = W.col(this);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.c(this, R.attr.tcGoldSoft), Ui.c(this, R.attr.tcCard)});
        gd.setCornerRadius(Ui.dp(this, 16)); gd.setStroke(Math.max(1, Ui.dp(this, 1)), Ui.c(this, R.attr.tcGoldLine));
        c.setBackground(gd); W.pad(c, this, 14, 14, 14, 14);

        LinearLayout head = W.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView mb = W.tv(this, "移", 13f, Ui.c(this, R.attr.tcGold), false);
        mb.setGravity(Gravity.CENTER); mb.setTypeface(Ui.serif());
        mb.setBackground(Ui.round(Ui.c(this, R.attr.tcGoldSoft), 12, this));
        head.addView(mb, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout hc = W.col(this);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(0, -2, 1); hl.leftMargin = Ui.dp(this, 11);
        head.addView(hc, hl);
        hc.addView(W.tv(this, closed ? "已移交给主家" : "移交给主家", 14f, Ui.c(this, R.attr.tcText), true));
        hc.addView(W.tv(this,
                closed ? "礼簿已锁定，链接永久有效" : "生成永久只读链接，礼簿同时锁定", 10.5f,
                Ui.blend(Ui.c(this, R.attr.tcGold), Ui.c(this, R.attr.tcText), .5f), false));
        c.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // Three outcomes: a non-admin on an open book sees only this hint; a locked book always
        // gets the "view link" button, even for non-admins; an admin on an open book gets the
        // handover button.
        if (!admin && !closed) {
            TextView hint = W.tv(this, "移交会让礼簿锁定为只读，只有礼簿主人或站点管理员可以操作。",
                    10.5f, Ui.c(this, R.attr.tcTabOff), false);
            hint.setLineSpacing(Ui.dp(this, 3), 1f);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.topMargin = Ui.dp(this, 12);
            c.addView(hint, hp);
        } else {
            TextView btn = W.btn(this, closed ? "查看主家链接" : "立即移交并生成链接", 2);
            btn.setTextSize(13.5f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
            bp.topMargin = Ui.dp(this, 13); c.addView(btn, bp);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The locked state is checked again at click time rather than taken from the
                    // painted label, so after doHandover sets closed to 1 the same button leads to
                    // the link dialog.
                    if (host == null || host.ev == null || host.ev.closed != 1) askHandover();
                    else askShareLink();                  // 已锁定：直接给分享链接
                }
            });
        }
        handoverBox.addView(c, new LinearLayout.LayoutParams(-1, -2));
    }

    /** 主家分享卡：二维码 + 链接 + 操作 */
    private View buildShareCard() {
        LinearLayout c = W.card(this); c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL); W.pad(c, this, 14, 14, 14, 14);

        LinearLayout qrBox = W.col(this); qrBox.setGravity(Gravity.CENTER);
        qrBox.setBackground(Ui.roundStroke(0xFFFFFFFF, 10, 1, Ui.c(this, R.attr.tcGoldLine), this));
        // Empty placeholder that fills the 76dp box until renderQr replaces it.
        qrBox.addView(new View(this), new LinearLayout.LayoutParams(-1, -1));
        c.addView(qrBox, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)));
        // qrHolder is the bordered box itself, so renderQr's removeAllViews drops the placeholder
        // and keeps the border.
        qrHolder = qrBox;

        LinearLayout right = W.col(this);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, -2, 1); rl.leftMargin = Ui.dp(this, 14);
        c.addView(right, rl);
        tvShareUrl = W.tv(this, "正在生成分享链接…", 11.5f, Ui.c(this, R.attr.tcTabOff), false);
        tvShareUrl.setLineSpacing(Ui.dp(this, 3), 1f);
        right.addView(tvShareUrl, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout acts = W.row(this); acts.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-1, -2);
        al.topMargin = Ui.dp(this, 9); right.addView(acts, al);
        acts.addView(action("复制", new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (shareUrl.isEmpty()) { Ui.toast(ExportActivity.this, "链接还没生成好，请稍等"); return; }
                Ui.copy(ExportActivity.this, shareUrl, "链接已复制，可直接发给主家");
            }
        })); acts.addView(sep());
        acts.addView(action("保存二维码", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With no link yet this returns without a message, unlike the copy action above.
                if (shareUrl.isEmpty()) return;
                // Opens the server-rendered QR page for the share link, where the user can
                // long-press to save the image.
                Ui.openUrl(ExportActivity.this, qrPage(shareUrl, 420));
                Ui.toast(ExportActivity.this, "长按二维码即可保存到相册");
            }
        })); acts.addView(sep());
        acts.addView(action("打开", new View.OnClickListener() {
            @Override public void onClick(View v) { Ui.openUrl(ExportActivity.this, shareUrl); }
        }));
        return c;
    }

    private TextView action(String t, View.OnClickListener l) {
        TextView b = W.tv(this, t, 11f, Ui.c(this, R.attr.tcMoney), false);
        b.setOnClickListener(l); b.setClickable(true); return b;
    }
    private TextView sep() { return W.tv(this, "｜", 11f, Ui.c(this, R.attr.tcLine), false); }

    /** 渲染二维码 */
    private void renderQr(LinearLayout holder, String url) {
        // With no URL the placeholder stays, so a response with no share link leaves an empty QR
        // box.
        if (holder == null || url == null || url.isEmpty()) return;
        QrView qv = new QrView(this);
        qv.setText(url);
        // 前景取主文本色偏黑，背景白色
        qv.setColors(Ui.blend(Ui.c(this, R.attr.tcText), 0xFF000000, .25f), 0xFFFFFFFF);
        // The holder is cleared first, so repeated calls (load, then handover) show a single code.
        holder.removeAllViews();
        holder.addView(qv, new LinearLayout.LayoutParams(-1, -1));
    }

    /** 二维码页地址（供保存二维码用） */
    private String qrPage(String url, int _unused) {
        // Trailing slashes are stripped so the path joins with exactly one slash; a base ending in
        // "//" loses both. A null base leaves a relative "/gb_qr.php" path.
        String b = P.base(this); b = (b == null ? "" : b).replaceAll("/+$", "");
        // The share link is URL-encoded so its own "?" and "&" stay inside the d parameter; if
        // encoding throws, the raw link is appended instead.
        try { return b + "/gb_qr.php?d=" + URLEncoder.encode(url, "UTF-8"); }
        catch (Exception e) { return b + "/gb_qr.php?d=" + url; }
    }

    // ===== 数据 =====

    private void loadLinks() {
        // With no event the share card keeps its "generating" text and every link field stays
        // empty.
        if (eid <= 0) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Api.links runs on the worker thread; only the parsed result crosses to the
                    // UI thread.
                    final JSONObject d = Api.links(ExportActivity.this, eid);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            shareUrl = d.optString("share", "");
                            screenUrl = d.optString("screen", "");
                            printUrl = d.optString("print", "");
                            csvUrl = d.optString("export_csv", "");
                            xlsxUrl = d.optString("export_xlsx", "");
                            // The full URL stays in shareUrl for copy and open; only the label is
                            // shortened by pretty.
                            if (tvShareUrl != null) tvShareUrl.setText(shareUrl.isEmpty() ? "服务器没有返回分享链接" : pretty(shareUrl));
                            renderQr(qrHolder, shareUrl);
                        }
                    });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if (tvShareUrl != null) tvShareUrl.setText(e.getMessage());
                    } });
                }
            }
        }).start();
    }

    /** 链接换行展示，不整串截成省略号 */
    private String pretty(String url) {
        // Links of 46 characters or fewer are shown whole, scheme included.
        if (url.length() <= 46) return url;
        int q = url.indexOf("?");
        // The split needs q > 0, so a "?" at position 0 or no "?" at all makes the whole URL the
        // base and leaves the second line empty.
        String base = q > 0 ? url.substring(0, q) : url;
        String obase = base.replaceAll("^https?://", "");
        String query = q > 0 ? url.substring(q) : "";
        // The query keeps its first 26 characters, "?" included. For example, "?token=" followed
        // by 40 characters becomes "?token=" plus 19 characters and "…".
        if (query.length() > 26) query = query.substring(0, 26) + "…";
        return obase + "\n" + query;
    }

    private void loadBackups() {
        // backupBox is null until buildUi runs, so this guard keeps an early call from failing.
        if (eid <= 0 || backupBox == null) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // optJSONArray gives null when "items" is missing or not an array;
                    // paintBackups treats that the same as an empty list.
                    final JSONArray items = Api.backupList(ExportActivity.this, eid).optJSONArray("items");
                    runOnUiThread(new Runnable() {
                        @Override public void run() { paintBackups(items); }
                    });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // On failure the old list is replaced by an error card, not left in place.
                        backupBox.removeAllViews();
                        backupBox.addView(hint("快照列表拉取失败，稍后再试"));
                    } });
                }
            }
        }).start();
    }

    private void paintBackups(JSONArray items) {
        backupBox.removeAllViews();
        // Empty or missing lists show an explanatory card instead of an empty menu box.
        if (items == null || items.length() == 0) { backupBox.addView(hint("还没有快照，改动一次礼簿后会自动留档")); return; }
        LinearLayout menu = W.menuBox(this);
        backupBox.addView(menu, new LinearLayout.LayoutParams(-1, -2));
        for (int i = 0; i < items.length(); i++) {
            final JSONObject it = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (it == null) continue;
            // A divider goes before every row after index 0, so none sits above the first row.
            if (i > 0) menu.addView(W.menuDivider(this));
            LinearLayout r = W.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
            W.pad(r, this, 14, 11, 14, 11);
            // A missing kind defaults to "auto"; any value other than "manual" gets the green auto
            // tag.
            String kind = it.optString("kind", "auto");
            r.addView(W.tag(this, "manual".equals(kind) ? "手动" : "自动",
                    "manual".equals(kind) ? Ui.c(this, R.attr.tcMoney) : Ui.c(this, R.attr.tcGood),
                    "manual".equals(kind) ? 0xFFFDEDEA : 0xFFEAF7EE), new LinearLayout.LayoutParams(-2, -2));
            TextView dt = W.tv(this, it.optString("time", "") + " · " + it.optInt("count", 0) + " 条",
                    11.5f, Ui.c(this, R.attr.tcSub), false);
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, -2, 1); dl.leftMargin = Ui.dp(this, 9);
            r.addView(dt, dl);
            // The rollback action appears only for the owner admin, and this is checked when the
            // list is painted, not when it is tapped.
            if (host != null && host.isOwnerAdmin()) {
                TextView rb = W.tv(this, "回滚", 11f, Ui.c(this, R.attr.tcMoney), false);
                rb.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), 0, Ui.dp(this, 2));
                rb.setOnClickListener(new View.OnClickListener() {
                    // Each row's listener keeps its own final it, so the dialog shows that
                    // snapshot's time and count.
                    @Override public void onClick(View v) { askRestore(it); }
                });
                r.addView(rb);
            }
            menu.addView(r);
        }
    }

    private View hint(String t) {
        LinearLayout c = W.card(this);
        c.addView(W.tv(this, t, 11.5f, Ui.c(this, R.attr.tcTabOff), false), new LinearLayout.LayoutParams(-1, -2));
        return c;
    }

    // ===== 导出/打印 =====

    /** 打印稿：已有链接直接打开，否则先向服务器取链接 */
    private void openPrint() {
        // A print URL already loaded by loadLinks or an earlier tap opens at once with no network
        // call.
        if (!printUrl.isEmpty()) { Ui.openUrl(this, printUrl); return; }
        if (eid <= 0) { Ui.toast(this, "还没有事务"); return; }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject d = Api.links(ExportActivity.this, eid);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // Stored so the next tap takes the fast path above; the other URL fields
                        // are not updated here.
                        printUrl = d.optString("print", "");
                        if (printUrl.isEmpty()) { Ui.toast(ExportActivity.this, "服务器没有返回打印链接"); return; }
                        Ui.openUrl(ExportActivity.this, printUrl);
                    } });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(ExportActivity.this, e.getMessage()); } });
                }
            }
        }).start();
    }

    private void chooseExcel() {
        String[] items = {"Excel（xlsx）", "CSV（纯文本）"};
        AlertDialog d = new AlertDialog.Builder(this)
            .setTitle("导出明细")
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // which follows the items array order: 0 is xlsx and 1 is CSV.
                    String u = which == 0 ? xlsxUrl : csvUrl;
                    // Both URLs come only from loadLinks, so this message appears until that
                    // response has arrived.
                    if (u.isEmpty()) { Ui.toast(ExportActivity.this, "链接还没生成好，请稍等"); return; }
                    Ui.openUrl(ExportActivity.this, u);
                }
            }).create();
        d.show(); Ui.tintDialog(d);
    }

    private void askShareLink() {
        // A locked book can still lack a link if loadLinks failed, so this shows a toast instead
        // of an empty dialog.
        if (shareUrl.isEmpty()) { Ui.toast(this, "链接还没生成好，请稍等"); return; }
        LinearLayout box = W.col(this); W.pad(box, this, 20, 4, 20, 0);
        // The dialog shows the full URL, not the shortened pretty form.
        TextView t = W.tv(this, shareUrl, 11f, Ui.c(this, R.attr.tcTabOff), false);
        t.setLineSpacing(Ui.dp(this, 3), 1f);
        box.addView(t, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog d = new AlertDialog.Builder(this)
            .setTitle("主家只读链接").setView(box)
            .setNegativeButton("关闭", null)
            .setNeutralButton("复制", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { Ui.copy(ExportActivity.this, shareUrl, "链接已复制"); }
            }).setPositiveButton("打开", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { Ui.openUrl(ExportActivity.this, shareUrl); }
            }).create();
        d.show(); Ui.tintDialog(d);
    }

    /** 输入登录密码确认后移交 */
    private void askHandover() {
        final EditText pw = new EditText(this);
        pw.setHint("登录密码"); pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pw.setTextSize(15f); pw.setBackgroundResource(R.drawable.input);
        pw.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout box = W.col(this); W.pad(box, this, 20, 4, 20, 0);
        TextView warn = W.tv(this,
                "移交后礼簿锁定为只读，并生成永久主家链接。锁定后不能录入、修改、冲正。", 11.5f, Ui.c(this, R.attr.tcWarn), false);
        warn.setLineSpacing(Ui.dp(this, 3), 1f);
        box.addView(warn, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        pl.topMargin = Ui.dp(this, 12); box.addView(pw, pl);

        // The positive button gets a null listener here and a real one in onShow, because
        // AlertDialog's own button handling would dismiss the dialog even when the password is
        // empty.
        final AlertDialog d = new AlertDialog.Builder(this)
            .setTitle("移交「" + eventName + "」").setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认移交", null).create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface i) {
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String p = pw.getText().toString();
                        // An empty password keeps the dialog open with a toast; nothing is sent.
                        if (p.isEmpty()) { Ui.toast(ExportActivity.this, "请输入登录密码"); return; }
                        // The dialog closes before the request starts; failures show only as a
                        // toast.
                        d.dismiss(); doHandover(p);
                    }
                });
            }
        });
        d.show(); Ui.tintDialog(d);
    }

    private void doHandover(final String pw) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The entered password goes to the server with the handover call; a Net.E
                    // failure changes no local state.
                    final JSONObject r = Api.handover(ExportActivity.this, eid, pw);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // The local closed flag is set so that paintHandover below shows the
                        // locked card and its button opens the link dialog.
                        if (host != null && host.ev != null) host.ev.closed = 1;
                        // host.needReload() is called so the host picks up the locked state
                        // instead of keeping stale data.
                        if (host != null) host.needReload();
                        // If the response has no "share" key, the link already loaded is kept.
                        shareUrl = r.optString("share", shareUrl);
                        // An empty link stays empty, because pretty returns short strings
                        // unchanged.
                        if (tvShareUrl != null) tvShareUrl.setText(pretty(shareUrl));
                        renderQr(qrHolder, shareUrl);
                        paintHandover();
                        Ui.toast(ExportActivity.this, "已移交，礼簿已锁定为只读");
                    } });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(ExportActivity.this, e.getMessage()); } });
                }
            }
        }).start();
    }

    private void askRestore(final JSONObject it) {
        AlertDialog d = new AlertDialog.Builder(this)
            .setTitle("回滚到这份快照？")
            .setMessage(it.optString("time", "") + " · " + it.optInt("count", 0)
                + " 条记录\n\n当前数据会先自动留一份「回滚前」快照，再恢复到该时间点。")
            .setNegativeButton("取消", null)
            .setPositiveButton("回滚", new DialogInterface.OnClickListener() {
                // A snapshot without an id sends 0 to doRestore.
                @Override public void onClick(DialogInterface dialog, int which) { doRestore(it.optInt("id", 0)); }
            }).create();
        d.show(); Ui.tintDialog(d);
    }

    private void doRestore(final int bakId) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject r = Api.backupRestore(ExportActivity.this, bakId);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if (host != null) host.needReload();
                        // The toast count comes from the restore response, not from the snapshot
                        // row.
                        Ui.toast(ExportActivity.this, "已回滚，当前 " + r.optInt("count", 0) + " 条记录");
                        // The snapshot list is fetched again so it matches the server after the
                        // restore.
                        loadBackups();
                    } });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(ExportActivity.this, e.getMessage()); } });
                }
            }
        }).start();
    }
}

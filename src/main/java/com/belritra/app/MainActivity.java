/*
 * Hosts the main screen: a four-tab bottom bar with a raised centre button, a content frame where
 * each tab's page view is built on first use, and a loading overlay. loadAll fetches the user,
 * site and event list on a worker thread, picks the event to show and fetches its detail, then
 * apply stores everything in the public fields that the page objects read before each built page
 * is refreshed. onResume reloads when markDirty was called or the last completed load is older
 * than 20 seconds. The remaining public methods open the entry, detail and login screens or open
 * server-provided links in a browser.
 */
package com.belritra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** App 主壳：底部四页 + 中间大按钮。加载时把用户信息与当前事务详情一起拉回来。 */
public class MainActivity extends Activity {

    /* 当前显示的用户与站点 */
    public JSONObject user;
    public JSONObject site;
    /**
     * Filled by apply after each load: events holds every returned event, ev the selected one, and
     * recs and stats come from its detail; all three are cleared when no event is selected.
     */
    public final ArrayList<Ev> events = new ArrayList<Ev>();
    public Ev ev;
    public final ArrayList<Rec> recs = new ArrayList<Rec>();
    public JSONObject stats;
    /**
     * Starts from the user's can_edit flag, then the event detail's flag overrides it; goEntry
     * refuses to open entry while it is false.
     */
    public boolean canEdit = true;

    /* 标签页 */
    private int cur = 0;
    private boolean firstLoad = true;
    /** Counts loadAll calls; only the latest load's result is applied. */
    private int loadSeq = 0;
    /**
     * One index names the same tab across pages, views, icons and tabs: 0 home, 1 list, 2 stats, 3
     * me, matching the tabItem calls in buildBar and the branches in select.
     */
    public final Page[] pages = new Page[4];
    private final View[] views = new View[4];
    private final ImageView[] icons = new ImageView[4];
    private final TextView[] tabs = new TextView[4];
    private FrameLayout content;
    private View loading;
    private TextView fabLabel;

    /** 角色，用户信息里没有时退回本地缓存。 */
    public String role() {
        // An empty or missing role in the loaded user falls back to P.s under the key role, which
        // apply writes with P.set, passing viewer as the default.
        String r = user == null ? "" : user.optString("role", "");
        if (!r.isEmpty()) return r;
        return P.s(this, "role", "viewer");
    }

    public boolean isSuper() { return "super_admin".equals(role()); }
    /**
     * True for super_admin or owner, while isSuper accepts only super_admin.
     */
    public boolean isOwnerAdmin() { String r = role(); return "super_admin".equals(r) || "owner".equals(r); }

    /** 后台删除 filesDir/asr 下残留的旧语音模型目录，不阻塞主界面。 */
    private void cleanOldAsrModel() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    deleteTree(new File(getFilesDir(), "asr"));
                } catch (Exception ignored) { /* 删不删都不影响功能 */ }
            }
        }, "gb-clean-asr").start();
    }

    /**
     * Children are deleted depth first so each directory is empty before its own delete; a null
     * listFiles result, as for a plain file, skips straight to deleting f.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** 上次加载完成的时刻，回到前台时超过 20 秒会重新加载。 */
    private static long lastLoadAt = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        I = this;
        P.applyTheme(this);
        cleanOldAsrModel();
        // Returns before any view is built; goLogin also finishes this activity.
        if (P.token(this).isEmpty() || P.base(this).isEmpty()) { goLogin("请先登录"); return; }

        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));
        // Clipping is turned off on root, content and the bar wrapper so the centre button,
        // shifted up by a negative margin, can draw above the bar's top edge.
        root.setClipChildren(false);

        content = new FrameLayout(this);
        content.setClipChildren(false);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(buildBar(), new LinearLayout.LayoutParams(-1, Ui.dp(this, 70)));

        loading = W.loadingView(this);
        // Added before any page view; select and showLoading bring it to the front again, since
        // page views added later would otherwise cover it.
        content.addView(loading, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
        // The home tab is built and shown before data arrives; apply refreshes it once the load
        // completes.
        select(0);
        loadAll(true);
        UpdateManager.autoCheck(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        I = this;
        long now = System.currentTimeMillis();
        // lastLoadAt stays 0 until the first apply, so a failed or unfinished first load never
        // counts as stale; resuming 25000 ms after the last load triggers a reload.
        boolean stale = (lastLoadAt > 0 && now - lastLoadAt > 20000L);
        if (DIRTY || stale) {
            // The flag is cleared before reloading, so one markDirty causes one reload.
            DIRTY = false;
            loadAll(false);
        }
    }

    /** 置位后，下次回到主页时重新加载一次。 */
    public static boolean DIRTY = false;

    public static void markDirty() { DIRTY = true; }

    /* ===== 底栏 ===== */
    private View buildBar() {
        FrameLayout wrap = new FrameLayout(this);
        wrap.setClipChildren(false);

        LinearLayout bar = W.col(this);
        bar.setBackgroundColor(Ui.c(this, R.attr.tcCard));
        View line = new View(this); line.setBackgroundColor(Ui.c(this, R.attr.tcLine));
        // Math.max keeps the top line at least 1 pixel high whatever Ui.dp returns for 0.7.
        bar.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(this, 0.7f))));

        LinearLayout row = W.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(this, 8), 0, 0);
        row.addView(tabItem(0, "首页", R.drawable.ic_home), new LinearLayout.LayoutParams(0, -1, 1f));
        row.addView(tabItem(1, "礼簿", R.drawable.ic_list), new LinearLayout.LayoutParams(0, -1, 1f));
        // A weighted spacer between tabs 1 and 2 leaves room under the floating centre button; it
        // gets no tab index, so the tabs keep indices 0 to 3.
        row.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 1.12f));
        row.addView(tabItem(2, "统计", R.drawable.ic_stats), new LinearLayout.LayoutParams(0, -1, 1f));
        row.addView(tabItem(3, "我的", R.drawable.ic_me), new LinearLayout.LayoutParams(0, -1, 1f));
        bar.addView(row, new LinearLayout.LayoutParams(-1, 0, 1f));
        wrap.addView(bar, new FrameLayout.LayoutParams(-1, -1));

        wrap.addView(fabFloat(), fabParams());
        return wrap;
    }

    /** 中间“录入”按钮贴顶水平居中，上移超出底栏顶边，做出悬浮效果。 */
    private FrameLayout.LayoutParams fabParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.topMargin = -Ui.dp(this, 14);
        return lp;
    }

    private View fabFloat() {
        LinearLayout b = W.col(this);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setClickable(true);
        TextView circle = W.tv(this, "＋", 26, Ui.c(this, R.attr.tcHeroText), false);
        circle.setGravity(Gravity.CENTER);
        circle.setBackgroundResource(R.drawable.fab);
        int d = Ui.dp(this, 52);
        b.addView(circle, new LinearLayout.LayoutParams(d, d));
        fabLabel = W.tv(this, "记一笔", 9.5f, Ui.c(this, R.attr.tcSub), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 4);
        b.addView(fabLabel, lp);
        // The centre button opens manual entry with voice false; goEntry does all the checks.
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { goEntry(false); } });
        return b;
    }

    private View tabItem(final int idx, String text, int iconRes) {
        LinearLayout b = W.col(this);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setClickable(true);
        b.setPadding(0, Ui.dp(this, 3), 0, 0);
        ImageView ic = new ImageView(this);
        ic.setImageResource(iconRes);
        int s = Ui.dp(this, 19);
        b.addView(ic, new LinearLayout.LayoutParams(s, s));
        TextView t = W.tv(this, text, 10f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Ui.dp(this, 3);
        b.addView(t, lp);
        // Kept under the tab index so select can recolour them.
        icons[idx] = ic; tabs[idx] = t;
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { select(idx); } });
        return b;
    }

    public void select(int idx) {
        cur = idx;
        int on = Ui.c(this, R.attr.tcAccent);
        int off = Ui.c(this, R.attr.tcTabOff);
        // Recolours all four tabs and hides every built view except the chosen one.
        for (int i = 0; i < 4; i++) {
            boolean a = (i == idx);
            if (tabs[i] != null) tabs[i].setTextColor(a ? on : off);
            if (icons[i] != null) icons[i].setColorFilter(a ? on : off, PorterDuff.Mode.SRC_IN);
            if (views[i] != null) views[i].setVisibility(a ? View.VISIBLE : View.GONE);
        }
        // A page and its view are created only on first selection and then kept, so switching back
        // reuses the same view.
        if (pages[idx] == null) {
            if (idx == 0) pages[idx] = new HomePage(this);
            else if (idx == 1) pages[idx] = new ListPage(this);
            else if (idx == 2) pages[idx] = new StatsPage(this);
            else pages[idx] = new MePage(this);
        }
        if (views[idx] == null) {
            views[idx] = pages[idx].build();
            content.addView(views[idx], new FrameLayout.LayoutParams(-1, -1));
        }
        views[idx].setVisibility(View.VISIBLE);
        // Keeps the overlay above a page view that was just added while a load is still running.
        if (loading != null && loading.getVisibility() == View.VISIBLE) loading.bringToFront();
        // Refresh runs on every selection, including the one that first builds the page.
        pages[idx].refresh();
    }

    public void showLoading() {
        if (loading != null) { loading.setVisibility(View.VISIBLE); loading.bringToFront(); }
    }
    public void hideLoading() {
        if (loading != null) loading.setVisibility(View.GONE);
    }

    /* ===== 数据 ===== */
    public void loadAll(boolean first) {
        // Only a first load shows the overlay here; switchEvent shows it itself before calling
        // loadAll(false), and onResume reloads without it.
        if (first) showLoading();
        final int seq = ++loadSeq;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject me = Api.me(MainActivity.this);
                    final ArrayList<Ev> list = new ArrayList<Ev>();
                    JSONArray ja = me.optJSONArray("events");
                    if (ja != null) for (int i = 0; i < ja.length(); i++) list.add(Ev.from(ja.optJSONObject(i)));
                    // The stored event id is kept only if it is still in the returned list,
                    // otherwise the first event is used, or 0 when the list is empty; e.g. stored
                    // 7 with events 3 and 5 selects 3.
                    int eid = P.eid(MainActivity.this);
                    boolean has = false;
                    for (int i = 0; i < list.size(); i++) if (list.get(i).eid == eid) has = true;
                    if (!has) eid = list.isEmpty() ? 0 : list.get(0).eid;
                    if (eid > 0) P.setEid(MainActivity.this, eid);
                    // Detail is requested only when an event was chosen; a null detail makes apply
                    // clear ev, recs and stats.
                    final JSONObject detail = eid > 0 ? Api.eventGet(MainActivity.this, eid) : null;
                    runOnUiThread(new Runnable() { @Override public void run() { if (seq == loadSeq) apply(me.optJSONObject("user"), list, detail, me.optJSONObject("site")); } });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() {
                        // An error whose code is auth logs out and goes to login, any other error
                        // only toasts; both hide the overlay first.
                        @Override public void run() { hideLoading(); if ("auth".equals(e.code)) goLogin(e.getMessage()); else Ui.toast(MainActivity.this, e.getMessage()); }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() { @Override public void run() { hideLoading(); Ui.toast(MainActivity.this, "加载失败：" + e.getMessage()); } });
                }
            }
        }).start();
    }

    private void apply(JSONObject u, ArrayList<Ev> list, JSONObject detail, JSONObject s) {
        hideLoading();
        // Set before the theme branch can return, so the 20 second check in onResume counts from
        // here.
        lastLoadAt = System.currentTimeMillis();
        site = s;
        if (u != null) {
            user = u;
            canEdit = u.optBoolean("can_edit", true);
            // Passes the current token back with the fresh name, role label and edit flag.
            P.saveAuth(this, P.token(this), u.optString("name", ""),
                    u.optString("role_label", ""), canEdit);
            P.set(this, "role", u.optString("role", ""));
        }
        events.clear(); events.addAll(list);
        if (detail != null) {
            ev = Ev.from(detail.optJSONObject("event"));
            // The event's can_edit overrides the user's, keeping the user's value when the detail
            // lacks the key.
            canEdit = detail.optBoolean("can_edit", canEdit);
            recs.clear();
            JSONArray ra = detail.optJSONArray("records");
            if (ra != null) for (int i = 0; i < ra.length(); i++) recs.add(Rec.from(ra.optJSONObject(i)));
            stats = detail.optJSONObject("stats");
        } else {
            ev = null; recs.clear(); stats = null;
        }
        // When P.themeFollow is true and ev.theme differs from P.theme, the new name is stored and
        // the activity recreated; returning skips refreshing pages that are about to be rebuilt.
        if (ev != null && P.themeFollow(this) && !ev.theme.equals(P.theme(this))) {
            P.setThemeName(this, ev.theme);
            recreate();
            return;
        }
        if (fabLabel != null) fabLabel.setText(ev == null ? "记一笔" : ev.addWord());
        // Only pages whose views were already built are refreshed; the rest read the shared fields
        // when first selected.
        for (int i = 0; i < 4; i++) if (pages[i] != null && views[i] != null) pages[i].refresh();
        firstLoad = false;
    }

    /** 切换当前事务并重新加载。 */
    public void switchEvent(int eid) {
        // The id must be stored first, since loadAll reads it back to choose which event to load.
        P.setEid(this, eid);
        showLoading();
        loadAll(false);
    }

    public void needReload() { loadAll(true); }

    private void goLogin(String msg) {
        P.logout(this);
        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on the login screen
        // cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (msg != null && !msg.isEmpty()) i.putExtra("msg", msg);
        startActivity(i);
        finish();
    }

    public void goLoginPublic(String msg) { goLogin(msg); }

    /* ===== 页面跳转 ===== */
    public void goEntry(boolean voice) {
        // Checks run in order: no event, no edit right, then closed == 1; only after all pass does
        // the entry screen get the eid and voice flag.
        if (ev == null) { Ui.toast(this, "还没有事务，请先在网页端新建礼簿"); return; }
        if (!canEdit) { Ui.toast(this, "当前账号只有查看权限"); return; }
        if (ev.closed == 1) { Ui.toast(this, "礼簿已移交锁定，不能再录入"); return; }
        Intent i = new Intent(this, EntryActivity.class);
        i.putExtra("eid", ev.eid);
        i.putExtra("voice", voice);
        startActivity(i);
    }

    public void goDetail(int rid) {
        Intent i = new Intent(this, DetailActivity.class);
        // eid 0 is sent when no event is selected.
        i.putExtra("eid", ev == null ? 0 : ev.eid);
        i.putExtra("rid", rid);
        startActivity(i);
    }

    /** 签到屏：向服务器取链接后在浏览器打开。 */
    public void openScreen() {
        openLink("screen", null);
    }

    /** 导出：取 print 或 export_ 开头的链接，在浏览器打开。 */
    public void openExport(String key) {
        // print stays print and any other key k becomes export_k, e.g. x gives export_x.
        openLink("print".equals(key) ? "print" : "export_" + key, null);
    }

    /** 分享：取 share 链接，在浏览器打开。 */
    public void openShare() {
        openLink("share", null);
    }

    private void openLink(final String key, String preBusy) {
        if (ev == null) { Ui.toast(this, "还没有事务，请先在网页端新建礼簿"); return; }
        // The eid is captured on the UI thread, so a later change of ev does not affect this
        // request.
        final int eid = ev.eid;
        if (preBusy != null) Ui.toast(this, preBusy);
        new Thread(new Runnable() {
            @Override public void run() {
                String url = "";
                try {
                    JSONObject d = Api.links(MainActivity.this, eid);
                    // A null reply or a missing key leaves the url empty, which the UI callback
                    // reports as no usable link.
                    url = d == null ? "" : d.optString(key, "");
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(MainActivity.this, e.getMessage()); } });
                    return;
                }
                final String u = url;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (u == null || u.isEmpty()) { Ui.toast(MainActivity.this, "服务器没有返回可用链接"); return; }
                        // startActivity throws when no installed app handles ACTION_VIEW for the
                        // url; that is caught and shown as a toast.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {
                            Ui.toast(MainActivity.this, "这台手机上找不到可用的浏览器");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Linear search of the loaded records by id, returning null when none matches, including after
     * a load with no selected event.
     */
    public Rec findRec(int id) {
        for (int i = 0; i < recs.size(); i++) if (recs.get(i).id == id) return recs.get(i);
        return null;
    }

    /** 衬线粗体。 */
    public static Typeface serifBold() {
        return Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }

    public static MainActivity I;
}

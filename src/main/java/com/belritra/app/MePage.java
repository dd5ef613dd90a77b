/*
 * Builds and updates the "我的" tab as one scrolling column. It holds an account card, three
 * statistics cells, grouped menu rows that open other activities, toggles, a theme picker, a
 * logout button and a footer. build() creates the views once and keeps references to the TextViews
 * whose text changes. refresh() fills those views from activity.user, activity.events and
 * activity.site, and shows or hides the admin section and gear button according to
 * activity.isSuper(). Theme choices are saved first and take effect when the activity is
 * recreated.
 */
package com.belritra.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** "我的" Tab。 */
public class MePage implements Page {

    /**
     * The host activity supplies the context for every view and intent. It also holds the shared
     * state (ev, events, user, site) that refresh() and the click handlers read at the moment they
     * run, not when build() ran.
     */
    private final MainActivity activity;
    /**
     * adminMenu is pointed at the same box as adminBox, so rows added through either name end up
     * in the one admin container.
     */
    private LinearLayout root, adminMenu;

    /**
     * Assigned during build() and rewritten by refresh(). Several are used there without null
     * checks, so the root check at the top of refresh() is what stops them being touched before
     * build().
     */
    private TextView tvAva, tvName, tvRole, tvSum, tvTxn, tvGuests, tvUserCount, tvVer, tvFoot;
    /**
     * Stays null if the font row was built with an empty right-hand text, because row() sets a tag
     * only for non-empty text; refresh() checks for this.
     */
    private TextView tvFontVal;
    private LinearLayout adminBox, secAdmin, boxThemePick;
    /**
     * Its visibility follows isSuper() both at build time and on every refresh(), so a role seen
     * later by refresh() still updates it.
     */
    private TextView ivGear;

    public MePage(MainActivity a) { this.activity = a; }

    @Override
    public View build() {
        root = W.col(activity);
        root.setBackgroundColor(Ui.c(activity, R.attr.tcBg));

        // 顶部工具条
        LinearLayout top = W.row(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(activity,18), Ui.dp(activity,4), Ui.dp(activity,18), Ui.dp(activity,12));
        TextView t = W.title(activity, "我的", 19, Ui.c(activity, R.attr.tcText));
        top.addView(t, W.lpw(1, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Opens the same SettingsActivity as the "系统设置" row in the admin box.
        ivGear = W.iconButton(activity, "⚙", new View.OnClickListener() {
            @Override public void onClick(View v) {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
        });
        ivGear.setVisibility(activity.isSuper() ? View.VISIBLE : View.GONE);
        top.addView(ivGear, new LinearLayout.LayoutParams(Ui.dp(activity,34), Ui.dp(activity,34)));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With height 0 and weight 1, the scroll view takes all the space below the toolbar, so
        // the toolbar stays fixed while the rest scrolls. fillViewport stretches the column when
        // it is shorter than the screen.
        ScrollView sv = new ScrollView(activity);
        sv.setFillViewport(true);
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout col = W.col(activity);
        col.setPadding(Ui.dp(activity,16), 0, Ui.dp(activity,16), Ui.dp(activity,26));
        sv.addView(col, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── 账号卡 ──
        View acct = buildAccount();
        col.addView(acct, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── 3 个统计格（值由 refresh() 填） ──
        LinearLayout stats = W.row(activity);
        LinearLayout cTxn   = W.miniCell(activity, "事务", "0", false);
        // The money and guest labels are picked from isWhite() once, here; refresh() changes only
        // the values, not these captions.
        LinearLayout cMoney = W.miniCell(activity, "累计" + (isWhite() ? "奠金" : "礼金"), "¥0", true);
        LinearLayout cGuest = W.miniCell(activity, "累计" + (isWhite() ? "亲友" : "宾客"), "0", false);
        tvTxn = W.miniValue(cTxn);
        tvSum = W.miniValue(cMoney);
        tvGuests = W.miniValue(cGuest);
        // The first two cells get a right margin and the last gets none, so three equal-weight
        // cells share the width with exactly two gaps.
        addGrid(stats, cTxn, true);
        addGrid(stats, cMoney, true);
        addGrid(stats, cGuest, false);
        LinearLayout.LayoutParams lpStats = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpStats.topMargin = Ui.dp(activity,11);
        col.addView(stats, lpStats);

        // ── 礼簿与现场 ──
        col.addView(W.secTitle(activity, "礼簿与现场", null, null), secLp());
        LinearLayout menu1 = W.menuBox(activity);
        col.addView(menu1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu1.addView(row("册", "事务管理", "多事务切换 · 红事白事", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.startActivity(new Intent(activity, TxnActivity.class)); }
        }));
        menu1.addView(divider());
        menu1.addView(row("屏", "大屏投屏", "翻页 · 二维码 · 投屏链接", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This handler, and the screen and export handlers, pass the current event's eid.
                // With no current event they show a toast and start nothing.
                if (activity.ev == null) { Ui.toast(activity, "还没有事务，请先在网页端新建礼簿"); return; }
                Intent it = new Intent(activity, ScreenActivity.class); it.putExtra("eid", activity.ev.eid);
                activity.startActivity(it);
            }
        }));
        menu1.addView(divider());
        menu1.addView(row("账", "到账认领", "微信 / 支付宝到账自动匹配", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (activity.ev == null) { Ui.toast(activity, "还没有事务，请先在网页端新建礼簿"); return; }
                Intent it = new Intent(activity, ClaimActivity.class); it.putExtra("eid", activity.ev.eid);
                activity.startActivity(it);
            }
        }));
        menu1.addView(divider());
        menu1.addView(row("拍", "手写礼簿识别", "拍纸页自动认字，核对后入账", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                activity.startActivity(new Intent(activity, OcrShootActivity.class));
            }
        }));
        menu1.addView(divider());
        menu1.addView(row("识", "识图服务设置", "换平台 / 填 API Key", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                activity.startActivity(new Intent(activity, OcrConfigActivity.class));
            }
        }));
        menu1.addView(divider());
        menu1.addView(row("知", "通知自动入账", "收到到账通知自动记一笔", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                activity.startActivity(new Intent(activity, PayListenActivity.class));
            }
        }));
        menu1.addView(divider());
        menu1.addView(row("导", "导出与分享", "PDF / Excel / 主家链接", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (activity.ev == null) { Ui.toast(activity, "还没有事务，请先在网页端新建礼簿"); return; }
                Intent it = new Intent(activity, ExportActivity.class); it.putExtra("eid", activity.ev.eid);
                activity.startActivity(it);
            }
        }));

        // ── 个性化 ──
        col.addView(W.secTitle(activity, "个性化", null, null), secLp());
        LinearLayout menu2 = W.menuBox(activity);
        col.addView(menu2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 配色跟随事务
        final boolean[] follow = new boolean[]{ P.themeFollow(activity) };
        menu2.addView(row("色", "配色跟随事务", null, false,
            W.toggle(activity, follow[0], follow, new Runnable() { @Override public void run() {
                P.setThemeFollow(activity, follow[0]);
                // Example: follow switched on, current event theme "white", stored theme "red".
                // The theme is stored as "white" and recreate() rebuilds the page in it. If follow
                // is on but there is no event, or the themes already match, the picker is only
                // hidden. Switching follow off shows the picker.
                if (follow[0] && activity.ev != null &&
                    !activity.ev.theme.equals(P.theme(activity))) {
                    P.setThemeName(activity, activity.ev.theme);
                    activity.recreate();
                } else if (!follow[0]) boxThemePick.setVisibility(View.VISIBLE);
                  else boxThemePick.setVisibility(View.GONE);
            }}), null));
        // 手动配色卡（不跟随时显示）
        boxThemePick = W.row(activity);
        boxThemePick.setPadding(Ui.dp(activity,15), 0, Ui.dp(activity,15), Ui.dp(activity,14));
        // The initial visibility uses the same saved follow value as the toggle, so the picker
        // appears only when following is off.
        boxThemePick.setVisibility(follow[0] ? View.GONE : View.VISIBLE);
        boxThemePick.setBackgroundColor(Ui.c(activity, R.attr.tcCard));
        boxThemePick.addView(themeCard("红事", "红 · 金 · 米白", "red"), W.lpw(1, Ui.dp(activity,52)));
        View sp = W.spaceW(activity, 10); boxThemePick.addView(sp);
        boxThemePick.addView(themeCard("白事", "素白 · 墨 · 灰青", "white"), W.lpw(1, Ui.dp(activity,52)));
        menu2.addView(boxThemePick, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu2.addView(divider());
        LinearLayout rFont = row("字", "礼簿写字体", P.s(activity, "font_name", "默认字体"), true, null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.startActivity(new Intent(activity, FontActivity.class)); }
        });
        menu2.addView(rFont);
        // The tag is the right-hand TextView that row() created from the saved font name.
        // refresh() rewrites it after FontActivity returns.
        tvFontVal = (TextView) rFont.getTag();

        menu2.addView(divider());
        // Same holder pattern as above. The callback saves the new state and confirms it with a
        // toast.
        final boolean[] tts = new boolean[]{ P.ttsOn(activity) };
        menu2.addView(row("话", "语音回读播报", null, false,
            W.toggle(activity, tts[0], tts, new Runnable() { @Override public void run() {
                P.setTtsOn(activity, tts[0]);
                Ui.toast(activity, tts[0] ? "已开启语音播报" : "已关闭语音播报");
            }}), null));
        menu2.addView(divider());
        final boolean[] wifi = new boolean[]{ P.wifiOnly(activity) };
        menu2.addView(row("网", "仅 Wi-Fi 下载更新", null, false,
            W.toggle(activity, wifi[0], wifi, new Runnable() { @Override public void run() {
                P.setWifiOnly(activity, wifi[0]);
            }}), null));

        // ── 账号 ──
        col.addView(W.secTitle(activity, "账号", null, null), secLp());
        LinearLayout menu3 = W.menuBox(activity);
        col.addView(menu3, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu3.addView(row("己", "个人中心", "资料 · 密码 · 锁屏", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.startActivity(new Intent(activity, ProfileActivity.class)); }
        }));
        // 仅超级管理员 · 管理
        secAdmin = W.secTitle(activity, "管理", null, null);
        col.addView(secAdmin, secLp());
        adminBox = W.menuBox(activity);
        adminMenu = adminBox; // refresh() 控制显隐
        col.addView(adminBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The placeholder "0 人" is non-empty, so row() creates and tags a TextView here. refresh()
        // later replaces it with the real count or with an empty string.
        LinearLayout rUsers = row("员", "用户与角色", "0 人", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.startActivity(new Intent(activity, UsersActivity.class)); }
        });
        tvUserCount = (TextView) rUsers.getTag();
        adminMenu.addView(rUsers);
        adminMenu.addView(divider());
        adminMenu.addView(row("设", "系统设置", "", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.startActivity(new Intent(activity, SettingsActivity.class)); }
        }));
        adminMenu.addView(divider());
        adminMenu.addView(row("志", "操作日志", "", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.startActivity(new Intent(activity, LogsActivity.class)); }
        }));

        // ── 关于 ──
        col.addView(W.secTitle(activity, "关于", null, null), secLp());
        LinearLayout menu4 = W.menuBox(activity);
        col.addView(menu4, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu4.addView(row("备", "关于与备案", "版本 / 备案号", true, null, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.startActivity(new Intent(activity, AboutActivity.class)); }
        }));
        menu4.addView(divider());
        // The "v" prefix keeps the right text non-empty, so the row always gets a tag for
        // refresh() to update.
        LinearLayout rVer = row("更", "检查更新", "v" + UpdateManager.versionName(activity), true, null, new View.OnClickListener() {
            @Override public void onClick(View v) { UpdateManager.check(activity, true); }
        });
        menu4.addView(rVer);
        tvVer = (TextView) rVer.getTag();

        // 退出
        TextView btnOut = W.tv(activity, "退出登录", 14, Ui.c(activity, R.attr.tcSub), false);
        btnOut.setGravity(Gravity.CENTER);
        btnOut.setBackgroundResource(R.drawable.btn_ghost);
        LinearLayout.LayoutParams lpOut = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity,48));
        lpOut.topMargin = Ui.dp(activity,20);
        col.addView(btnOut, lpOut);
        btnOut.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { confirmLogout(); } });

        // Empty until refresh() fills in the version and any site registration lines.
        tvFoot = W.tv(activity, "", 10.5f, 0xFFB5AA9B, false);
        tvFoot.setGravity(Gravity.CENTER);
        tvFoot.setLineSpacing(Ui.dp(activity,3), 1f);
        LinearLayout.LayoutParams lpFoot = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpFoot.topMargin = Ui.dp(activity,18);
        col.addView(tvFoot, lpFoot);

        return root;
    }

    /**
     * Returns false when there is no current event, so labels and themes fall back to the
     * red-event wording.
     */
    private boolean isWhite() { return activity.ev != null && activity.ev.isWhite(); }

    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(activity,16); lp.bottomMargin = Ui.dp(activity,9);
        return lp;
    }
    /**
     * Gives every cell weight 1 with zero width, so cells split the row evenly. gap adds the
     * right-hand spacing between cells.
     */
    private void addGrid(LinearLayout row, View cell, boolean gap) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (gap) lp.rightMargin = Ui.dp(activity,11);
        row.addView(cell, lp);
    }
    private View divider() {
        View d = new View(activity);
        d.setBackgroundColor(Ui.c(activity, R.attr.tcLine));
        // Math.max keeps the divider height at least 1 even when Ui.dp(activity, 0.8f) returns 0.
        d.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(activity,0.8f))));
        return d;
    }

    /**
     * Builds the tappable account card: avatar text on a gradient drawn from two theme colours,
     * then name and role lines, then an arrow. It opens the same ProfileActivity as the "个人中心"
     * row. tvAva, tvName and tvRole get placeholder text here and their real values from
     * refresh().
     */
    private View buildAccount() {
        LinearLayout acct = W.card(activity);
        acct.setPadding(Ui.dp(activity,16), Ui.dp(activity,17), Ui.dp(activity,16), Ui.dp(activity,17));
        acct.setClickable(true);
        acct.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { activity.startActivity(new Intent(activity, ProfileActivity.class)); }
        });

        LinearLayout ar = W.row(activity);
        acct.addView(ar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tvAva = W.tv(activity, "礼", 20, 0xFFFFF1D8, true);
        tvAva.setTypeface(Ui.serifBold());
        tvAva.setGravity(Gravity.CENTER);
        GradientDrawable avgd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{ Ui.c(activity, R.attr.tcBtn1), Ui.c(activity, R.attr.tcBtn2) });
        avgd.setCornerRadius(Ui.dp(activity,17));
        tvAva.setBackground(avgd);
        ar.addView(tvAva, new LinearLayout.LayoutParams(Ui.dp(activity,52), Ui.dp(activity,52)));

        LinearLayout tc = W.col(activity);
        LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpT.leftMargin = Ui.dp(activity,13);
        ar.addView(tc, lpT);
        tvName = W.tv(activity, "—", 16, Ui.c(activity, R.attr.tcText), true);
        tc.addView(tvName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvRole = W.tv(activity, "", 11, Ui.c(activity, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpR.topMargin = Ui.dp(activity,4);
        tc.addView(tvRole, lpR);

        ar.addView(W.tv(activity, "›", 18, 0xFFCFC3B2, false));
        return acct;
    }

    /**
     * Builds one menu row from left to right: glyph badge, label (weight 1, taking the free
     * space), optional right text, optional trailing view, optional arrow. A row with a null click
     * handler, such as a toggle row, is left non-clickable.
     */
    private LinearLayout row(String glyph, String label, String right, boolean arrow, View trailing, View.OnClickListener click) {
        LinearLayout r = W.row(activity);
        r.setPadding(Ui.dp(activity,15), Ui.dp(activity,14), Ui.dp(activity,15), Ui.dp(activity,14));
        if (click != null) { r.setClickable(true); r.setOnClickListener(click); }

        TextView ico = W.tv(activity, glyph, 13.5f, Ui.c(activity, R.attr.tcSub), false);
        ico.setGravity(Gravity.CENTER);
        ico.setTypeface(Ui.serif());
        ico.setBackground(Ui.round(Ui.c(activity, R.attr.tcSoft), 9, activity));
        LinearLayout.LayoutParams lpIco = new LinearLayout.LayoutParams(Ui.dp(activity,30), Ui.dp(activity,30));
        lpIco.rightMargin = Ui.dp(activity,12);
        r.addView(ico, lpIco);

        r.addView(W.tv(activity, label, 13.5f, Ui.c(activity, R.attr.tcText), false),
                  W.lpw(1, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A null or empty right string adds no TextView and sets no tag, so callers that call
        // getTag() on such a row get null.
        if (right != null && right.length() > 0) {
            TextView rv = W.tv(activity, right, 11.5f, Ui.c(activity, R.attr.tcTabOff), false);
            // The right text is kept to one line no wider than 120 scaled units and cut with an
            // ellipsis at the end, so long values cannot push the label aside.
            rv.setSingleLine(true);
            rv.setEllipsize(TextUtils.TruncateAt.END);
            rv.setMaxWidth(Ui.dp(activity,120));
            r.addView(rv);
            r.setTag(rv); // 给需要更新的行留引用
        }
        if (trailing != null) {
            // A trailing FrameLayout gets a fixed 44 by 25 size; any other trailing view wraps its
            // content.
            LinearLayout.LayoutParams lpTr = new LinearLayout.LayoutParams(
                    trailing instanceof FrameLayout ? Ui.dp(activity,44) : ViewGroup.LayoutParams.WRAP_CONTENT,
                    trailing instanceof FrameLayout ? Ui.dp(activity,25) : ViewGroup.LayoutParams.WRAP_CONTENT);
            lpTr.leftMargin = Ui.dp(activity,8);
            r.addView(trailing, lpTr);
        }
        if (arrow) {
            TextView a = W.tv(activity, "›", 15, 0xFFCFC3B2, false);
            LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpA.leftMargin = Ui.dp(activity,6);
            r.addView(a, lpA);
        }
        return r;
    }

    /**
     * Builds one manual theme card. The card whose theme equals the stored theme gets a 2-wide
     * accent border; the others get a 1-wide border in their own colour. The value "white" picks
     * one colour set and any other value picks the other.
     */
    private View themeCard(String name, String sub, final String theme) {
        boolean sel = theme.equals(P.theme(activity));
        LinearLayout ck = W.col(activity);
        ck.setGravity(Gravity.CENTER);
        int bg = "white".equals(theme) ? 0xFFEEF1EF : 0xFFFDF3EE;
        int bd = "white".equals(theme) ? 0xFFDDE3DF : 0xFFF3E1D8;
        ck.setBackground(Ui.roundStroke(bg, 13, sel ? 2 : 1, sel ? Ui.accent(activity) : bd, activity));
        ck.setClickable(true);
        ck.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Tapping the theme that is already active does nothing, which avoids an unneeded
                // recreate(). Otherwise following is switched off, so the manual choice sticks,
                // and the page is rebuilt.
                if (theme.equals(P.theme(activity))) return;
                P.setThemeFollow(activity, false); P.setThemeName(activity, theme);
                activity.recreate();
            }
        });
        ck.addView(W.tv(activity, name, 12, "white".equals(theme) ? 0xFF2C3532 : 0xFFB7282E, true),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView tvs = W.tv(activity, sub, 9.5f, 0xFF9A9187, false);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.topMargin = Ui.dp(activity,2);
        ck.addView(tvs, lps);
        return ck;
    }

    // ── 在系统浏览器中打开服务器页面 ──
    private void openWeb(String path) {
        // Without a saved base address it shows a toast and opens no dialog.
        String base = P.base(activity);
        if (base == null || base.isEmpty()) { Ui.toast(activity, "还没配置服务器地址"); return; }
        // All trailing slashes are removed before a single slash and the path are appended, so a
        // base ending in "//" still yields exactly one separator.
        final String u = base.replaceAll("/+$", "") + "/" + path;
        AlertDialog dlg = new AlertDialog.Builder(activity)
            .setTitle("在浏览器中打开")
            .setMessage(u + "\n\n需要在浏览器里用同一账号登录一次。")
            .setNegativeButton("取消", null)
            .setPositiveButton("打开", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Any failure to start the view intent, for example when no app can handle it,
                    // is turned into a toast instead of a crash.
                    try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); activity.startActivity(i); }
                    catch (Exception e) { Ui.toast(activity, "这台手机上找不到可用的浏览器"); }
                }
            }).create();
        dlg.show();
        Ui.tintDialog(dlg);
    }

    private void confirmLogout() {
        AlertDialog dlg = new AlertDialog.Builder(activity)
            .setTitle("退出登录")
            .setMessage("退出后需要重新输入账号密码，礼簿数据不受影响。")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Api.logout runs on a new thread so the UI thread stays free while it works.
                    // goLoginPublic is then posted back to the UI thread, because views may only
                    // be changed there.
                    new Thread(new Runnable() { @Override public void run() {
                        Api.logout(activity);
                        activity.runOnUiThread(new Runnable() { @Override public void run() {
                            activity.goLoginPublic("已退出登录");
                        }});
                    }}).start();
                }
            }).create();
        dlg.show();
        Ui.tintDialog(dlg);
    }

    // ── 刷新 ──
    @Override
    public void refresh() {
        if (root == null) return;
        // Uses the loaded user object when there is one; otherwise name and role come from the P
        // values and the username is left empty.
        String name = activity.user != null ? activity.user.optString("name","") : P.userName(activity);
        String role = activity.user != null ? activity.user.optString("role_label","") : P.roleLabel(activity);
        String uname = activity.user != null ? activity.user.optString("username","") : "";
        tvName.setText(name.isEmpty() ? "—" : name);
        // The avatar shows the first character of the name, so "张三" shows "张". With no name it
        // falls back to "礼".
        tvAva.setText(name.isEmpty() ? "礼" : name.substring(0, 1));
        // Example: role "管理员" and username "li" give "管理员 · li". An empty role becomes "操作员", and
        // an empty username adds no separator.
        tvRole.setText((role.isEmpty() ? "操作员" : role) + (uname.isEmpty() ? "" : " · " + uname));
        if (tvFontVal != null) tvFontVal.setText(P.s(activity, "font_name", "默认字体"));

        // 仅超级管理员可见「管理」整段（用户与角色 / 系统设置 / 操作日志）
        boolean isSuper = activity.isSuper();
        if (this.adminBox != null) this.adminBox.setVisibility(isSuper ? View.VISIBLE : View.GONE);
        if (secAdmin != null) secAdmin.setVisibility(isSuper ? View.VISIBLE : View.GONE);
        if (ivGear != null) ivGear.setVisibility(isSuper ? View.VISIBLE : View.GONE);

        double sum = 0; int guests = 0;
        // Adds money and people across every loaded event. With no events this shows 0, "¥" plus
        // Ui.moneyShort(0), and 0.
        for (int i = 0; i < activity.events.size(); i++) { sum += activity.events.get(i).money; guests += activity.events.get(i).people; }
        tvTxn.setText(String.valueOf(activity.events.size()));
        tvSum.setText("¥" + Ui.moneyShort(sum));
        tvGuests.setText(String.valueOf(guests));

        int users = 0; String icp = "";
        if (activity.site != null) {
            users = activity.site.optInt("users", 0);
            icp = activity.site.optString("icp", "");
            String gongan = activity.site.optString("gongan", "");
            // Joins the two site lines with a newline when both exist. With only one, it uses that
            // one alone, so the footer never starts with a blank line.
            if (!gongan.isEmpty()) icp = icp.isEmpty() ? gongan : icp + "\n" + gongan;
        }
        // A count of 0, or no site data, clears the text instead of showing "0 人".
        if (tvUserCount != null) tvUserCount.setText(users > 0 ? users + " 人" : "");
        String ver = "v" + UpdateManager.versionName(activity);
        if (tvVer != null) tvVer.setText(ver);
        if (tvFoot != null) {
            // The footer always shows the version; the registration lines are added below it only
            // when present.
            String foot = "电子礼簿 手机端 " + ver;
            if (!icp.isEmpty()) foot += "\n" + icp;
            tvFoot.setText(foot);
        }
    }
}

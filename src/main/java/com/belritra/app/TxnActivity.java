/*
 * Shows the events in MainActivity.I's events list as cards and filters them with three chips:
 * all, open, or handed over. Owners and admins can also create, edit and hand over events from
 * here. onCreate takes the host and quits if there is none; buildUi lays out the screen once, and
 * refresh repaints the chip counts and the card list from host.events. Each network call runs on a
 * plain background thread and posts its result back with runOnUiThread, which updates the
 * in-memory event, calls host.needReload and redraws. An event counts as handed over only when its
 * closed field equals 1, and any other value is treated as open.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** "我的礼簿事务"：筛选（全部/进行中/已移交）、卡片操作（进入/编辑/
 *  移交礼簿/新建礼簿；已移交只读），移交完成后展示主家只读链接。 */
public class TxnActivity extends Activity {

    /**
     * Source of the events list and of the permission check; set once in onCreate, and buildUi
     * only runs when it is non-null.
     */
    private MainActivity host;
    /**
     * Selected chip index, written only by addChip's listener and read by paintChips and fillList;
     * 1 keeps events whose closed != 1, 2 keeps closed == 1.
     */
    private int filter = 0;             // 0全部 1进行中 2已移交
    /**
     * Emptied and refilled by every fillList call; doCreate also posts its delayed refresh through
     * it.
     */
    private LinearLayout listBox;
    private TextView chipAll, chipOpen, chipClosed;

    /**
     * P.applyTheme is called before any view is created. Without a host there is no list to show,
     * so the screen toasts and closes; the return is required or buildUi would dereference the
     * null host.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        P.applyTheme(this);
        host = MainActivity.I;
        if (host == null) {
            Ui.toast(this, "请先打开 App 首页");
            finish();
            return;
        }
        buildUi();
    }

    private void buildUi() {
        LinearLayout r = W.col(this);
        r.setBackgroundColor(Ui.c(this, R.attr.tcBg));
        // 新建礼簿按钮只对礼簿主人或站点管理员显示
        final boolean admin = (host != null && host.isOwnerAdmin());
        TextView add = W.iconButton(this, "＋", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Second check behind the hidden button, so a click can only reach askNewEvent
                // when admin was true at build time.
                if (!admin) {
                    Ui.toast(TxnActivity.this, "只有礼簿主人或站点管理员可以新建礼簿");
                    return;
                }
                askNewEvent();
            }
        });
        add.setVisibility(admin ? View.VISIBLE : View.GONE);
        // The add button is handed to the app bar as its trailing action; when hidden it takes no
        // space.
        r.addView(W.appBar(this, "我的礼簿事务", null, null, null, add),
                new LinearLayout.LayoutParams(-1, -2));

        ScrollView sc = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area take all height left under the app bar.
        r.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout box = W.col(this);
        W.pad(box, this, 16, 0, 16, 26);
        sc.addView(box, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout cr = W.row(this);
        chipAll = W.chip(this, "全部", true);
        chipOpen = W.chip(this, "进行中", false);
        chipClosed = W.chip(this, "已移交", false);
        // The int passed here must match the filter codes fillList tests: 0, 1, 2.
        addChip(cr, chipAll, 0);
        addChip(cr, chipOpen, 1);
        addChip(cr, chipClosed, 2);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.bottomMargin = Ui.dp(this, 11);
        box.addView(cr, clp);

        listBox = W.col(this);
        box.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        // 底部只读提示
        LinearLayout note = W.row(this);
        note.setBackground(Ui.roundStroke(
                Ui.c(this, R.attr.tcGoldSoft), 14, 1,
                Ui.c(this, R.attr.tcGoldLine), this));
        W.pad(note, this, 14, 12, 14, 12);
        TextView nt = W.tv(this,
                "已移交的礼簿为只读状态，仍可查看、导出 PDF/Excel。如需补录，请在网页端由管理员解锁。",
                11.5f, Ui.c(this, R.attr.tcGold), false);
        nt.setLineSpacing(Ui.dp(this, 3), 1f);
        note.addView(nt, W.lpw(1, -2));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = Ui.dp(this, 13);
        box.addView(note, np);

        setContentView(r);
        // Runs after setContentView so the chips get their counts and on/off state from the
        // current filter and the list is filled.
        refresh();
    }

    /**
     * Tapping the chip that is already selected does nothing; otherwise the filter changes and
     * both counts and list are redrawn.
     */
    private void addChip(LinearLayout row, TextView c, final int f) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = Ui.dp(this, 8);
        row.addView(c, lp);
        c.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (filter == f) return;
                filter = f;
                paintChips();
                fillList();
            }
        });
    }

    /**
     * Single redraw entry point, used after build, save, handover and create.
     */
    private void refresh() {
        paintChips();
        fillList();
    }

    /**
     * Counts events with closed == 1 when openOnly is false, and all others when true. For closed
     * values 0, 1, 2 it returns 2 with openOnly and 1 without.
     */
    private int count(boolean openOnly) {
        int n = 0;
        for (int i = 0; i < host.events.size(); i++) {
            int c = host.events.get(i).closed;
            boolean closed = (c == 1);
            if (openOnly ? !closed : closed) n++;
        }
        return n;
    }

    private void paintChips() {
        int total = host.events.size();
        int open = count(true);
        // Derived rather than counted again: 5 events of which 2 have closed == 1 give open 3 and
        // closedN 2.
        int closedN = total - open;
        chipAll.setText("全部 " + total);
        chipOpen.setText("进行中 " + open);
        chipClosed.setText("已移交 " + closedN);
        W.setChipOn(chipAll, filter == 0);
        W.setChipOn(chipOpen, filter == 1);
        W.setChipOn(chipClosed, filter == 2);
    }

    /**
     * Rebuilds cards in host.events order, skipping those the filter excludes.
     */
    private void fillList() {
        listBox.removeAllViews();
        int shown = 0;
        for (int i = 0; i < host.events.size(); i++) {
            final Ev e = host.events.get(i);
            if (filter == 1 && e.closed == 1) continue;
            if (filter == 2 && e.closed != 1) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            // Only cards after the first get a top gap, so the list starts flush under the chips.
            if (shown > 0) lp.topMargin = Ui.dp(this, 11);
            listBox.addView(txnCard(e), lp);
            shown++;
        }
        // Filter 2 has its own empty text; filters 0 and 1 share the admin and non-admin texts,
        // which differ because only admins see the ＋ button.
        if (shown == 0) {
            boolean admin = (host != null && host.isOwnerAdmin());
            String msg = (filter == 2) ? "还没有移交过的礼簿"
                    : (admin ? "还没有礼簿事务，点右上角 ＋ 新建一本"
                             : "还没有分配给你的礼簿。\n礼簿由主人创建，操作员账号只能录自己名下的事务。");
            TextView tip = W.tv(this, msg,
                    12.5f, Ui.c(this, R.attr.tcTabOff), false);
            tip.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
            tp.topMargin = Ui.dp(this, 40);
            listBox.addView(tip, tp);
        }
    }

    /** 礼簿事务卡 */
    private View txnCard(final Ev e) {
        // Open cards use the money colour for events where isWhite is false and gold where it is
        // true; handed-over cards are always gold.
        boolean open = (e.closed != 1);
        // 左侧彩条颜色
        int accent = open
                ? Ui.c(this,
                        !e.isWhite() ? R.attr.tcMoney : R.attr.tcGold)
                : Ui.c(this, R.attr.tcGold);
        LinearLayout cd = W.col(this);
        GradientDrawable strip = Ui.round(accent, 16, this);
        GradientDrawable face = Ui.roundStroke(Ui.c(this, R.attr.tcCard), 16, 1,
                Ui.c(this, R.attr.tcLine), this);
        // The strip is layer 0 under the card face, layer 1; setLayerInset targets index 1, so
        // swapping the order would hide the strip.
        LayerDrawable bg = new LayerDrawable(new Drawable[]{strip, face});
        bg.setLayerInset(1, Ui.dp(this, 4), 0, 0, 0);   // 露出左侧 4dp 彩条
        cd.setBackground(bg);
        LinearLayout body = W.col(this);
        W.pad(body, this, 17, 13, 14, 13);
        cd.addView(body, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout top = W.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = W.tv(this, e.name, 15.5f,
                Ui.c(this, R.attr.tcText), true);
        name.setTypeface(Ui.serifBold());
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(name, W.lpw(1, -2));
        top.addView(typeBadge(e), params(6, 0));
        top.addView(statusBadge(open), params(6, 0));
        body.addView(top, new LinearLayout.LayoutParams(-1, -2));

        // Date may be null or empty, but place and account are called with isEmpty directly and
        // must be non-null. Example: no date, place "A", open with account "B" gives "未填日期 · A ·
        // 管礼：B".
        String date = (e.date == null || e.date.isEmpty()) ? "未填日期" : e.date;
        if (!e.place.isEmpty()) date += " · " + e.place;
        // 只读事务不展示管礼人
        if (open && !e.account.isEmpty()) date += " · 管礼：" + e.account;
        if (!open) date += " · 只读查看";
        TextView sub = W.tv(this, date, 11,
                Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(this, 7);
        body.addView(sub, sp);

        LinearLayout nums = W.row(this);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = Ui.dp(this, 12);
        body.addView(nums, np);
        // Money cell takes its label from e.moneyWord() and shows a shortened amount; the record
        // count appears only on open cards.
        nums.addView(numCell(e.moneyWord(), "¥" + Ui.moneyShort(e.money), true),
                params(0, 18));
        nums.addView(numCell("人数", String.valueOf(e.people), false), params(0, 18));
        if (open) {
            nums.addView(numCell("记录", String.valueOf(e.count), false), params(0, 0));
        }

        // 操作条：编辑 / 移交礼簿 / 进入
        boolean admin = (host != null && host.isOwnerAdmin());
        // Permission is checked again for each card; handed-over cards fall through both branches
        // and get no action row.
        if (open && admin) {
            // 编辑与移交只对主人/管理员显示，其余账号只有"进入"。
            LinearLayout act = W.row(this);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
            ap.topMargin = Ui.dp(this, 13);
            body.addView(act, ap);
            TextView mini = smallBtn("编辑", 1);
            mini.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { askEditEvent(now(e)); }
            });
            TextView hand = smallBtn("移交礼簿", 2);
            hand.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { askHandover(now(e)); }
            });
            TextView go = smallBtn("进入 →", 0);
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { enterEvent(e); }
            });
            // Edit and handover get weight 1 each, enter 1.2, with 9dp spacers between them, all
            // 34dp high.
            act.addView(mini, W.lpw(1, Ui.dp(this, 34)));
            addSpace(act, 9);
            act.addView(hand, W.lpw(1, Ui.dp(this, 34)));
            addSpace(act, 9);
            act.addView(go, W.lpw(1.2f, Ui.dp(this, 34)));
        } else if (open) {
            TextView go = smallBtn("进入 →", 0);
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { enterEvent(e); }
            });
            LinearLayout act = W.row(this);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
            ap.topMargin = Ui.dp(this, 13);
            body.addView(act, ap);
            act.addView(go, new LinearLayout.LayoutParams(-1, Ui.dp(this, 34)));
        }
        // Handed-over cards get alpha 0.94 on top of the gold strip and the missing buttons.
        if (!open) cd.setAlpha(0.94f);
        return cd;
    }

    /**
     * Two stacked lines, label then value, each single-line with a 34dp minimum width; gold
     * switches the value to the money colour.
     */
    private View numCell(String label, String value, boolean gold) {
        LinearLayout c = W.col(this);
        TextView t1 = W.tv(this, label, 10f,
                Ui.c(this, R.attr.tcTabOff), false);
        t1.setSingleLine(true);
        t1.setMinWidth(Ui.dp(this, 34));
        c.addView(t1);
        TextView t2 = W.tv(this, value, 15f,
                Ui.c(this, gold ? R.attr.tcMoney : R.attr.tcText), true);
        t2.setSingleLine(true);
        t2.setMinWidth(Ui.dp(this, 34));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = Ui.dp(this, 3);
        c.addView(t2, p);
        return c;
    }

    /**
     * isWhite picks the 白事 badge; every other event gets 红事.
     */
    private TextView typeBadge(Ev e) {
        if (e.isWhite()) {
            return W.tag(this, "白事",
                    Ui.c(this, R.attr.tcSub),
                    Ui.c(this, R.attr.tcSoft));
        }
        return W.tag(this, "红事", Ui.c(this, R.attr.tcMoney), 0xFFFDEDEA);
    }

    /**
     * Open cards show 进行中, all others 已移交, matching the closed == 1 split.
     */
    private TextView statusBadge(boolean open) {
        if (open) {
            return W.tag(this, "进行中",
                    Ui.c(this, R.attr.tcGood), 0xFFEAF7EE);
        }
        return W.tag(this, "已移交",
                Ui.c(this, R.attr.tcTabOff),
                Ui.c(this, R.attr.tcSoft));
    }

    /**
     * Callers give these buttons a fixed 34dp height, and here the text is set to 12.5 and the
     * padding cleared; kind is passed on to W.btn unchanged.
     */
    private TextView smallBtn(String text, int kind) {
        TextView b = W.btn(this, text, kind);
        b.setTextSize(12.5f);
        b.setPadding(0, 0, 0, 0);
        return b;
    }

    /**
     * Margins are given in dp and converted here; size is wrap-content both ways.
     */
    private LinearLayout.LayoutParams params(int left, int right) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.leftMargin = Ui.dp(this, left);
        p.rightMargin = Ui.dp(this, right);
        return p;
    }

    /**
     * Empty view with a fixed dp width and 1px height, used as a gap in a weighted row.
     */
    private void addSpace(LinearLayout row, int dp) {
        row.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(this, dp), 1));
    }

    // ---- 行为 ----

    /** The Ev of the card's eid that host.events holds now: a reload replaces every one. */
    private Ev now(Ev e) {
        for (Ev x : host.events) if (x.eid == e.eid) return x;
        return e;
    }

    private void enterEvent(Ev e) {
        // Hands the chosen eid to the host and closes this screen, returning to it.
        if (host == null) { finish(); return; }
        host.switchEvent(e.eid);
        finish();
    }

    /** 编辑：名称/日期需网页端维护，App 端先支持地点/管礼人 */
    private void askEditEvent(final Ev e) {
        // The toast explains that only place and account can be changed here. Both fields open
        // pre-filled with the current values.
        Ui.toast(this, "名称与日期在网页端「事务设置」里改；App 内可先改管礼人与地点");
        LinearLayout box = formBox();
        final EditText etPlace = field(box, "地点", e.place);
        final EditText etAcc = field(box, "管礼人", e.account);
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("编辑「" + e.name + "」")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        // The positive button's listener is replaced in onShow, so the dialog closes only through
        // the explicit dismiss. Empty fields are not rejected and are sent as empty strings.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        saveEvent(e,
                                etPlace.getText().toString().trim(),
                                etAcc.getText().toString().trim());
                        dlg.dismiss();
                    }
                });
            }
        });
        dlg.show();
        Ui.tintDialog(dlg);
    }

    private void saveEvent(final Ev e, final String place, final String account) {
        // Network work runs off the UI thread. Only Net.E is caught, and its message is shown as a
        // toast.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // 名称/类型/日期按当前状态原样带回
                    JSONObject put = Api.eventUpdate(TxnActivity.this, e.eid,
                            e.name, e.type, e.date, place, account);
                    // When the reply has no "event" object the local values stay as they were, but
                    // reload, refresh and the saved toast still happen.
                    final JSONObject ev = put.optJSONObject("event");
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if (ev != null) {
                            // 只把服务端返回的值写回当前这一条
                            e.place = ev.optString("place", e.place);
                            e.account = ev.optString("account", e.account);
                        }
                        // needReload is requested before refresh so the host can update its copy;
                        // refresh itself reads the event already changed above.
                        if (host != null) host.needReload();
                        refresh();
                        Ui.toast(TxnActivity.this, "已保存");
                    }});
                } catch (Net.E ex) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        Ui.toast(TxnActivity.this, ex.getMessage());
                    }});
                }
            }
        }).start();
    }

    /** 移交礼簿：二次确认 + 登录密码，成功后弹出分享链接 */
    private void askHandover(final Ev e) {
        // The warning text tells the user the book becomes read-only and a permanent share link is
        // created. The confirm button is blocked while the password is empty.
        final EditText pwd = new EditText(this);
        pwd.setHint("登录密码");
        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwd.setTextSize(15);
        pwd.setBackgroundResource(R.drawable.input);
        pwd.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout box = W.col(this);
        W.pad(box, this, 20, 4, 20, 0);
        TextView warn = W.tv(this,
                "移交后礼簿锁定为只读，并自动生成永久主家只读链接。锁定后 App 内不能再录入、修改、冲正。",
                11.5f, Ui.c(this, R.attr.tcWarn), false);
        warn.setLineSpacing(Ui.dp(this, 3), 1f);
        box.addView(warn, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        pp.topMargin = Ui.dp(this, 12);
        box.addView(pwd, pp);

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("移交「" + e.name + "」")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认移交", null)
                .create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The password is sent as typed, not trimmed, so leading or trailing
                        // spaces count.
                        String p = pwd.getText().toString();
                        if (p.isEmpty()) {
                            Ui.toast(TxnActivity.this, "请输入登录密码");
                            return;
                        }
                        // The dialog closes before the request starts; a failure shows up only as
                        // a toast.
                        dlg.dismiss();
                        doHandover(e, p);
                    }
                });
            }
        });
        dlg.show();
        Ui.tintDialog(dlg);
    }

    /**
     * On success the local event gets closed = 1 at once, so the card moves to the handed-over
     * chip and loses its buttons without waiting for a reload.
     */
    private void doHandover(final Ev e, final String pwd) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject r = Api.handover(TxnActivity.this, e.eid, pwd);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        e.closed = 1;
                        if (host != null) host.needReload();
                        refresh();
                        // 移交成功后展示只读链接
                        showShare(r.optString("share", ""));
                    }});
                } catch (Net.E ex) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        Ui.toast(TxnActivity.this, ex.getMessage());
                    }});
                }
            }
        }).start();
    }

    /**
     * Copy uses the neutral button and open the positive one; both are builder buttons, so the
     * dialog closes after either action.
     */
    private void showShare(final String url) {
        LinearLayout box = W.col(this);
        W.pad(box, this, 20, 4, 20, 0);
        TextView ok = W.tv(this, "已生成主家只读链接，可发给主家。链接永久有效，无需登录。",
                12.5f, Ui.c(this, R.attr.tcText), false);
        ok.setLineSpacing(Ui.dp(this, 3), 1f);
        box.addView(ok, new LinearLayout.LayoutParams(-1, -2));
        TextView u = W.tv(this, url, 10.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        u.setLineSpacing(Ui.dp(this, 2), 1f);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-1, -2);
        up.topMargin = Ui.dp(this, 10);
        box.addView(u, up);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("移交完成")
                .setView(box)
                .setNegativeButton("关闭", null)
                .setNeutralButton("复制链接", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Ui.copy(TxnActivity.this, url, "链接已复制");
                    }
                })
                .setPositiveButton("打开", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Ui.openUrl(TxnActivity.this, url);
                    }
                })
                .create();
        dlg.show();
        Ui.tintDialog(dlg);
    }

    /** 新建礼簿 */
    private void askNewEvent() {
        // The date field is pre-filled with today in yyyy-MM-dd; place and account may stay empty.
        LinearLayout box = formBox();
        final EditText etName = field(box, "礼簿名称（如 张府婚宴）", "");
        final EditText etDate = field(box, "日期 2026-10-21",
                new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        final EditText etPlace = field(box, "地点（可空）", "");
        final EditText etAcc = field(box, "管礼人（可空）", "");
        // One-element array so the chip listeners can change the chosen type from inside anonymous
        // classes; it starts as 红事, matching the chip shown as on.
        final String[] type = {"红事"};
        LinearLayout tr = W.row(this);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = Ui.dp(this, 10);
        box.addView(tr, tlp);
        final TextView cRed = W.chip(this, "红事", true);
        final TextView cWhite = W.chip(this, "白事", false);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.rightMargin = Ui.dp(this, 8);
        tr.addView(cRed, clp);
        tr.addView(cWhite, new LinearLayout.LayoutParams(-2, -2));
        cRed.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { type[0] = "红事"; W.setChipOn(cRed, true); W.setChipOn(cWhite, false); }
        });
        cWhite.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { type[0] = "白事"; W.setChipOn(cRed, false); W.setChipOn(cWhite, true); }
        });

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("新建礼簿")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("创建", null)
                .create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Only the name is required; the date, place and account are trimmed and
                        // may be empty.
                        String name = etName.getText().toString().trim();
                        if (name.isEmpty()) {
                            Ui.toast(TxnActivity.this, "请填写礼簿名称");
                            return;
                        }
                        dlg.dismiss();
                        doCreate(name, type[0],
                                etDate.getText().toString().trim(),
                                etPlace.getText().toString().trim(),
                                etAcc.getText().toString().trim());
                    }
                });
            }
        });
        dlg.show();
        Ui.tintDialog(dlg);
    }

    private void doCreate(final String name, final String type, final String date,
                          final String place, final String account) {
        // The result of Api.eventAdd is not read and nothing is added to the list here; only Net.E
        // is caught.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Api.eventAdd(TxnActivity.this, name, type, date, place, account);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if (host != null) host.needReload();
                        // 稍后再刷新列表
                        Ui.toast(TxnActivity.this, "已新建「" + name + "」，正在刷新列表");
                        // The list is redrawn from host.events 1200 ms later rather than at once,
                        // after needReload has been requested.
                        listBox.postDelayed(new Runnable() { @Override public void run() {
                            refresh();
                        }}, 1200);
                    }});
                } catch (Net.E ex) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        Ui.toast(TxnActivity.this, ex.getMessage());
                    }});
                }
            }
        }).start();
    }

    /**
     * Shared padded container for the edit and create forms.
     */
    private LinearLayout formBox() {
        LinearLayout box = W.col(this);
        W.pad(box, this, 20, 6, 20, 0);
        return box;
    }

    /**
     * Appends a single-line input with a 9dp top gap, pre-filled with value, and returns it so the
     * caller can read the text when the dialog confirms.
     */
    private EditText field(LinearLayout box, String hint, String value) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setText(value);
        et.setSingleLine(true);
        et.setTextSize(14);
        et.setTextColor(Ui.c(this, R.attr.tcText));
        et.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        et.setBackgroundResource(R.drawable.input);
        et.setPadding(Ui.dp(this, 13), Ui.dp(this, 11),
                Ui.dp(this, 13), Ui.dp(this, 11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 9);
        box.addView(et, lp);
        return et;
    }
}

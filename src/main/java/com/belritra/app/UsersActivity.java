/*
 * Lists the accounts that can log in and lets a site administrator create, edit, disable or
 * re-enable them. load() fetches the list on a worker thread. Back on the UI thread it records the
 * server's i_am_super flag and the signed-in uid, and paint() rebuilds every row. The plus button
 * and a row tap open askEdit, and a long press opens askToggle. These hand off to save or
 * setStatus, which call the server on a worker thread and call load() again on success, so the
 * list is always redrawn from server data. Failures arrive as Net.E and show as a toast or in the
 * tip line.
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
 * 用户 / 账号管理。
 * - 列表：所有能登录的人；停用的账号单独标出
 * - 新增 / 编辑账号：姓名、手机号、邮箱、角色（站点管理员 / 礼簿主人 / 录入员 / 查看员）、重置密码
 * - 长按一行：停用 / 启用
 * - 只有「站点管理员」能改账号；别的角色看得到名单
 */
public class UsersActivity extends Activity {

    // 服务端角色值   ↔   页面显示的名字。
    private static final String[] ROLE_KEY  = {"super_admin", "owner", "editor", "viewer"};
    /**
     * ROLE_KEY and ROLE_NAME are parallel: index i of one matches index i of the other. roleIdx
     * therefore picks both the label shown and the value sent to save(), so reordering only one
     * array sends the wrong role.
     */
    private static final String[] ROLE_NAME = {"站点管理员", "礼簿主人", "录入员", "查看员"};

    private LinearLayout listBox;
    private TextView tvCount, tvTip;

    /**
     * Starts false, so until load() succeeds the add and edit actions refuse. It is replaced by
     * the server's i_am_super flag on each load.
     */
    private boolean iAmSuper = false;
    /**
     * Stays 0 if MainActivity.I or its user is unavailable. In that case only a row whose id is 0
     * or missing (optInt defaults to 0) gets the "我" tag.
     */
    private int myId = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        buildUi();
        // buildUi must run first, because load()'s callbacks write into tvTip and listBox.
        load();
    }

    private void buildUi() {
        LinearLayout page = W.col(this);
        page.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        TextView add = W.iconButton(this, "＋", new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!iAmSuper) { Ui.toast(UsersActivity.this, "只有站点管理员可以新增账号"); return; }
                askEdit(null);
            }
        });
        tvCount = W.tv(this, "", 11, Ui.c(this, R.attr.tcTabOff), false);
        page.addView(W.appBar(this, "用户与角色", null, "‹",
                new View.OnClickListener() { @Override public void onClick(View v) { finish(); } }, add),
                new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll view take all the space below the app bar.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 24);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        body.addView(tvCount, new LinearLayout.LayoutParams(-1, -2));
        listBox = W.menuBox(this);
        body.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        tvTip = W.tv(this, "", 11.5f, Ui.c(this, R.attr.tcSub), false);
        tvTip.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = Ui.dp(this, 14);
        body.addView(tvTip, tp);

        setContentView(page);
    }

    private void load() {
        // The network call runs off the main thread, and every view change goes through
        // runOnUiThread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject r = Api.usersList(UsersActivity.this);
                runOnUiThread(new Runnable() { @Override public void run() {
                    iAmSuper = r.optBoolean("i_am_super", false);
                    if (MainActivity.I != null && MainActivity.I.user != null)
                        myId = MainActivity.I.user.optInt("uid", 0);
                    // A missing "users" key gives null, which paint() treats as an empty list.
                    paint(r.optJSONArray("users"));
                }});
            } catch (final Net.E e) {
                // On failure the rows from the previous paint stay, and the tip line shows the
                // error text instead.
                runOnUiThread(new Runnable() { @Override public void run() { tvTip.setText(e.getMessage()); }});
            }
        }}).start();
    }

    private void paint(JSONArray users) {
        // Every call clears and redraws all rows, so repeated loads never stack duplicates.
        listBox.removeAllViews();
        int n = users == null ? 0 : users.length();
        tvCount.setText(n + " 人");

        tvTip.setText(iAmSuper
                ? "点一行可改姓名、手机、角色或重置密码；长按可停用 / 启用。礼簿记录不会因为停用账号而丢失。"
                : "你的账号是「礼簿主人」以上，可以查看成员；新增和修改需要站点管理员。");

        for (int i = 0; i < n; i++) {
            final JSONObject u = users.optJSONObject(i);
            if (u == null) continue;
            // The divider is added before each entry after index 0, so it sits between rows rather
            // than above the first.
            if (i > 0) listBox.addView(W.menuDivider(this));

            final int uid = u.optInt("id", 0);
            // Only status 1 counts as active, and a missing status also counts as active. Any
            // other value marks the row as disabled and greys it.
            final boolean off = u.optInt("status", 1) != 1;
            String name = u.optString("name", "");

            LinearLayout row = W.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            W.pad(row, this, 14, 12, 14, 12);

            // The avatar shows the first UTF-16 unit of the name, for example "王芳" gives "王". An
            // empty name shows "?".
            TextView av = W.tv(this, name.isEmpty() ? "?" : name.substring(0, 1), 14,
                    off ? 0xFF9A9187 : Ui.c(this, R.attr.tcMoney), true);
            av.setGravity(Gravity.CENTER);
            av.setTypeface(Ui.serifBold());
            av.setBackground(Ui.round(off ? 0xFFF1EFEC : Ui.c(this, R.attr.tcSoft), 11, this));
            row.addView(av, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));

            LinearLayout info = W.col(this);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1);
            ip.leftMargin = Ui.dp(this, 11);
            row.addView(info, ip);

            // 标题行：姓名 + 「我」+ 「已停用」
            LinearLayout title = W.row(this);
            title.setGravity(Gravity.CENTER_VERTICAL);
            // Falls back to the login name when the display name is empty.
            title.addView(W.tv(this, name.isEmpty() ? u.optString("username") : name, 14,
                    Ui.c(this, R.attr.tcText), false));
            if (uid == myId) {
                TextView me = W.tag(this, "我", Ui.c(this, R.attr.tcMoney), 0xFFFDEDEA);
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
                mp.leftMargin = Ui.dp(this, 6); title.addView(me, mp);
            }
            if (off) {
                TextView gone = W.tag(this, "已停用", 0xFF9A9187, 0xFFF1EFEC);
                LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
                gp.leftMargin = Ui.dp(this, 6); title.addView(gone, gp);
            }
            info.addView(title);

            // 第二行：角色 · 账号 · 手机号 · 邮箱（有才显示）
            String sub = u.optString("role_label", "") + " · " + u.optString("username", "");
            String phone = u.optString("phone", "");
            if (!phone.isEmpty()) sub += " · " + phone;
            String mail = u.optString("email", "");
            if (!mail.isEmpty()) sub += " · " + mail;
            TextView info2 = W.tv(this, sub, 10.5f, Ui.c(this, R.attr.tcTabOff), false);
            // Long detail lines are cut to one line ending in an ellipsis, so row heights stay
            // equal.
            info2.setSingleLine(true);
            info2.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams i2 = new LinearLayout.LayoutParams(-1, -2);
            i2.topMargin = Ui.dp(this, 3); info.addView(info2, i2);

            row.addView(W.tv(this, "›", 15, 0xFFCFC3B2, false));

            // 点击 = 编辑，长按 = 停用 / 启用。
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (!iAmSuper) { Ui.toast(UsersActivity.this, "只有站点管理员可以修改账号"); return; }
                    askEdit(u);
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed.
                    if (!iAmSuper) return false;             // 非管理员长按没有反应
                    askToggle(u);
                    return true;
                }
            });
            listBox.addView(row);
        }
    }

    // 新增 / 编辑账号。u == null 为新增；否则编辑这一位。
    private void askEdit(final JSONObject u) {
        final boolean isNew = u == null;

        LinearLayout form = W.col(this);
        W.pad(form, this, 20, 4, 20, 0);

        final EditText etUser = input(form, "登录账号（字母数字）", isNew ? "" : u.optString("username"));
        etUser.setEnabled(isNew);                 // 账号一创建就不让改
        // Greyed text marks the disabled account field as fixed.
        if (!isNew) etUser.setTextColor(Ui.c(this, R.attr.tcTabOff));
        final EditText etName  = input(form, "姓名", isNew ? "" : u.optString("name"));
        final EditText etPhone = input(form, "手机号（可空）", isNew ? "" : u.optString("phone"));
        final EditText etEmail = input(form, "邮箱（找回密码用，可空）", isNew ? "" : u.optString("email"));
        // The password field starts empty in both modes, so editing never shows the stored
        // password.
        final EditText etPwd   = input(form, isNew ? "初始密码（至少 6 位）" : "重置密码（留空不改）", "");

        // A one-element array lets the picker's anonymous listener change the index while the
        // variable stays final. An unknown stored role falls back to index 2 through roleIndexOf.
        final int[] roleIdx = { isNew ? 2 : roleIndexOf(u.optString("role")) };   // 新增默认「录入员」
        final TextView role = W.tv(this, "角色：" + ROLE_NAME[roleIdx[0]] + "  ›", 13,
                Ui.c(this, R.attr.tcText), false);
        role.setBackgroundResource(R.drawable.input);
        role.setPadding(Ui.dp(this, 13), Ui.dp(this, 11), Ui.dp(this, 13), Ui.dp(this, 11));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Ui.dp(this, 8); form.addView(role, rp);
        role.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AlertDialog.Builder(UsersActivity.this).setTitle("选择角色")
                    .setSingleChoiceItems(ROLE_NAME, roleIdx[0], new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // Updates both the index read by the save handler and the visible
                            // label; dismiss closes only the picker, not the form.
                            roleIdx[0] = w; role.setText("角色：" + ROLE_NAME[w] + "  ›"); d.dismiss();
                        }}).show();
            }});

        // The positive button gets a null listener here and its click is replaced in onShow. Left
        // as is, AlertDialog would close on every click; replacing it keeps the form open when
        // validation fails. getButton only returns the button once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(isNew ? "新增账号" : "编辑账号").setView(form)
            .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface d) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String username = etUser.getText().toString().trim();
                    String name  = etName.getText().toString().trim();
                    String phone = etPhone.getText().toString().trim();
                    String pwd   = etPwd.getText().toString();
                    String email = etEmail.getText().toString().trim();
                    if (name.isEmpty()) { Ui.toast(UsersActivity.this, "请填写姓名"); return; }
                    // Length checks apply only when creating. For example, username "ab" or a
                    // five-character password is rejected, while an edit skips both checks.
                    if (isNew && (username.length() < 3 || pwd.length() < 6)) {
                        Ui.toast(UsersActivity.this, "账号至少 3 位、密码至少 6 位"); return;
                    }
                    dialog.dismiss();
                    // id 0 tells save() to create. The password is passed untrimmed, unlike the
                    // other fields.
                    save(isNew ? 0 : u.optInt("id"), username, name, phone, email, ROLE_KEY[roleIdx[0]], pwd);
                }});
        }});
        dialog.show();
        // Tinting happens after show(), once the dialog's buttons exist.
        Ui.tintDialog(dialog);
    }

    private void askToggle(final JSONObject u) {
        final int id = u.optInt("id");
        // Offers "enable" when the account is currently not status 1. A missing status counts as
        // active, so the dialog offers "disable".
        final boolean turnOn = u.optInt("status", 1) != 1;
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(turnOn ? "启用这个账号？" : "停用这个账号？")
            .setMessage(turnOn ? "启用后可以正常登录与记账。"
                               : "停用后该账号无法登录，但它录入的记录全部保留。")
            .setNegativeButton("取消", null)
            .setPositiveButton(turnOn ? "启用" : "停用", new DialogInterface.OnClickListener() {
                // id and turnOn are captured when the dialog is built, so the choice applies to
                // the row that was long-pressed.
                @Override public void onClick(DialogInterface d, int w) { setStatus(id, turnOn); }}).create();
        dialog.show();
        Ui.tintDialog(dialog);
    }

    /**
     * Each field is appended to p in call order, which fixes the field order in askEdit's form.
     */
    private EditText input(LinearLayout p, String hint, String text) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setText(text); e.setSingleLine(true);
        e.setTextSize(14); e.setTextColor(Ui.c(this, R.attr.tcText));
        e.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        e.setBackgroundResource(R.drawable.input);
        e.setPadding(Ui.dp(this, 13), Ui.dp(this, 11), Ui.dp(this, 13), Ui.dp(this, 11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 8); p.addView(e, lp);
        return e;
    }

    private int roleIndexOf(String role) {
        for (int i = 0; i < ROLE_KEY.length; i++) if (ROLE_KEY[i].equals(role)) return i;
        // An unknown or missing role maps to index 2, "editor". Saving such an account without
        // touching the picker therefore sends "editor".
        return 2;
    }

    // id=0 建新账号；id>0 改这一位（空密码 = 不重置）
    private void save(final int id, final String username, final String name, final String phone,
                      final String email, final String role, final String password) {
        // The server call runs on a worker thread; results and errors are posted back with
        // runOnUiThread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                Api.usersSave(UsersActivity.this, id, username, name, phone, email, role, password);
                runOnUiThread(new Runnable() { @Override public void run() {
                    Ui.toast(UsersActivity.this, id > 0 ? "已保存" : "账号已创建");
                    // Reloads the whole list instead of patching one row, so names, roles and
                    // status reflect what the server stored.
                    load();
                }});
            } catch (final Net.E e) {
                runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(UsersActivity.this, e.getMessage()); }});
            }
        }}).start();
    }

    private void setStatus(final int id, final boolean on) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                // on true asks the server to enable the account, and false to disable it.
                Api.usersStatus(UsersActivity.this, id, on);
                runOnUiThread(new Runnable() { @Override public void run() {
                    Ui.toast(UsersActivity.this, on ? "账号已启用" : "账号已停用");
                    // Reloading redraws the row with its new status tag and the colours that match
                    // it.
                    load();
                }});
            } catch (final Net.E e) {
                runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(UsersActivity.this, e.getMessage()); }});
            }
        }}).start();
    }
}

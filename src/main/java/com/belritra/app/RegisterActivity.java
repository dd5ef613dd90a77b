/*
 * Registration screen that builds its form in code, checks the entries when the register button is
 * tapped, then sends the new account off the UI thread and reports the outcome. buildUi creates
 * the input fields that doRegister later reads, so the layout must exist before any click.
 * doRegister stops at the first failed check and shows its message in tvTip. On success a dialog
 * appears whose button closes the screen. On a Net.E failure the button is re-enabled and the
 * error text is shown.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class RegisterActivity extends Activity {

    /**
     * Assigned once in buildUi and read in doRegister; btnReg doubles as the guard against repeat
     * submissions while a request is running.
     */
    private EditText etUser, etName, etEmail, etPwd, etPwd2;
    private TextView tvTip;
    private LinearLayout btnReg;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before buildUi, so the theme attributes read through Ui.c below are resolved after
        // P.applyTheme has been called.
        P.applyTheme(this);
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        root.addView(W.appBar(this, "新用户注册", null, "‹",
                new View.OnClickListener() { public void onClick(View v) { finish(); } }),
                new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll area take all the height left under the app bar,
        // so the form scrolls while the bar stays fixed.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout col = W.col(this);
        W.pad(col, this, 26, 4, 26, 26);
        sv.addView(col, new LinearLayout.LayoutParams(-1, -2));

        TextView tip = W.tv(this,
                "注册后是「礼簿主人」：可以建自己的礼簿、录入、移交，但进不了系统设置。"
              + "账号和邮箱都填常用的，忘记密码要靠邮箱找回。", 11.5f,
                Ui.c(this, R.attr.tcSub), false);
        tip.setLineSpacing(Ui.dp(this, 3), 1f);
        col.addView(tip, new LinearLayout.LayoutParams(-1, -2));

        etUser = addField(col, "登录账号（字母/数字/下划线，3–32 位）", InputType.TYPE_CLASS_TEXT, "");
        etName = addField(col, "真实姓名", InputType.TYPE_CLASS_TEXT, "");
        etEmail = addField(col, "常用邮箱（找回密码用）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
        etPwd = addField(col, "密码（至少 6 位）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        etPwd2 = addField(col, "再输一次密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");

        btnReg = W.row(this);
        btnReg.setGravity(Gravity.CENTER);
        // The button background is a top-left to bottom-right gradient between two theme colours,
        // rounded to 14dp.
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{ Ui.c(this, R.attr.tcBtn1), Ui.c(this, R.attr.tcBtn2) });
        g.setCornerRadius(Ui.dp(this, 14));
        btnReg.setBackground(g);
        TextView bt = W.tv(this, "注 册", 15, Ui.c(this, R.attr.tcHeroText), true);
        bt.setLetterSpacing(0.2f);
        btnReg.addView(bt, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 50));
        blp.topMargin = Ui.dp(this, 20);
        col.addView(btnReg, blp);
        btnReg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doRegister(); }
        });

        tvTip = W.tv(this, "", 11.5f, Ui.c(this, R.attr.tcWarn), false);
        tvTip.setGravity(Gravity.CENTER);
        tvTip.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = Ui.dp(this, 14);
        col.addView(tvTip, tlp);

        TextView agree = W.tv(this,
                "注册即表示同意《服务协议》与《隐私政策》", 10.5f, 0xFFB5AA9B, false);
        agree.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = Ui.dp(this, 22);
        col.addView(agree, alp);

        setContentView(root);
    }

    /**
     * Adds a label above a single-line, 48dp-high input to the column and returns the input so the
     * caller can keep it in a field; value is the starting text, and every caller passes an empty
     * string.
     */
    private EditText addField(LinearLayout col, String label, int inputType, String value) {
        TextView lb = W.tv(this, label, 11.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        lb.setPadding(Ui.dp(this, 2), Ui.dp(this, 14), 0, 0);
        col.addView(lb, new LinearLayout.LayoutParams(-1, -2));
        EditText e = new EditText(this);
        e.setText(value); e.setSingleLine(true);
        e.setInputType(inputType);
        e.setTextSize(14f); e.setTextColor(Ui.c(this, R.attr.tcText)); e.setHintTextColor(0xFFB5AA9B);
        e.setBackgroundResource(R.drawable.input);
        e.setPadding(Ui.dp(this, 13), Ui.dp(this, 11),
                Ui.dp(this, 13), Ui.dp(this, 11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        lp.topMargin = Ui.dp(this, 6);
        col.addView(e, lp);
        return e;
    }

    private void doRegister() {
        final String u = etUser.getText().toString().trim();
        final String n = etName.getText().toString().trim();
        final String m = etEmail.getText().toString().trim();
        // Passwords are trimmed like the other fields, as LoginActivity trims them at login.
        final String p = etPwd.getText().toString().trim();
        String p2 = etPwd2.getText().toString().trim();

        // The pattern accepts letters, digits and underscore, 3 to 32 characters
        // long; "ab" fails on length.
        if (!u.matches("[A-Za-z0-9_]{3,32}")) { tip("账号只能字母、数字、下划线，3–32 位"); return; }
        if (n.isEmpty()) { tip("请填写真实姓名"); return; }
        if (!m.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) { tip("请填写正确的邮箱，忘记密码时靠它找回"); return; }
        if (p.length() < 6) { tip("密码至少 6 位"); return; }
        if (!p.equals(p2)) { tip("两次输入的密码不一样"); return; }

        // Disabling the button before starting the thread keeps a second tap from sending a
        // duplicate registration. It is re-enabled only in the failure path, because success ends
        // in the dialog that finishes the activity.
        btnReg.setEnabled(false); tip("");
        tvTip.setTextColor(Ui.c(this, R.attr.tcSub)); tvTip.setText("正在注册…");

        // The registration call runs on a new thread. Every view change from inside it goes back
        // through runOnUiThread, since views may only be touched on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Api.register(RegisterActivity.this, u, n, m, p);
                    runOnUiThread(new Runnable() { public void run() {
                        // Saves the new account name under the key last_user before the success
                        // dialog appears.
                        P.set(RegisterActivity.this, "last_user", u);
                        if (isFinishing() || isDestroyed()) return;
                        AlertDialog.Builder b = new AlertDialog.Builder(RegisterActivity.this)
                                .setTitle("注册成功")
                                .setMessage("账号「" + u + "」已创建，现在用刚才的密码登录即可。\n\n"
                                          + "忘记密码时，在登录页点「忘记密码」，验证码会发到 " + m + "。")
                                .setPositiveButton("去登录",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface d, int i) { finish(); }
                                        });
                        AlertDialog dlg = b.create();
                        dlg.show();
                        Ui.tintDialog(dlg);
                    }});
                } catch (final Net.E e) {
                    // Restores the button and switches tvTip from the neutral progress colour back
                    // to the warning colour before showing the Net.E message. Only Net.E is caught
                    // here.
                    runOnUiThread(new Runnable() { public void run() {
                        btnReg.setEnabled(true);
                        tvTip.setText(e.getMessage());
                        tvTip.setTextColor(Ui.c(RegisterActivity.this, R.attr.tcWarn));
                    }});
                }
            }
        }).start();
    }

    /**
     * Shared by the validation checks and the pre-request reset; passing an empty string clears
     * the message.
     */
    private void tip(String s) { tvTip.setText(s); tvTip.setTextColor(Ui.c(this, R.attr.tcWarn)); }
}

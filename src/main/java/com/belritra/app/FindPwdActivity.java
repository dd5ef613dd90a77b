/*
 * Runs a two-step password reset screen. Step one sends the account or email to Api.authFind. If
 * the reply carries a positive uid, the first panel is hidden and the second is shown. Step two
 * checks the code and the two passwords locally, then sends uid, code and new password to
 * Api.authReset; on success it saves the account under "last_user" and closes once the dialog is
 * confirmed. Both requests run on new threads and post their results back with runOnUiThread,
 * because views may only be touched on the UI thread. uid links the two steps, and tvTip reports
 * progress and errors for both.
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

import org.json.JSONObject;

/**
 * 找回密码：通过邮箱发送验证码，再用验证码重设密码。
 * 
 * 第一步：输入账号或邮箱，请求发送验证码
 * 第二步：输入 6 位验证码 + 新密码，重置后回到登录页重新登录
 */
public class FindPwdActivity extends Activity {

    private EditText etUser, etCode, etPwd, etPwd2;
    private TextView tvSent, tvTip;
    private LinearLayout step1, step2;
    /**
     * Stays 0 until authFind returns a positive uid, and doReset sends whatever value it holds.
     * Going back through the resend link does not clear it; a new doFind overwrites it.
     */
    private int uid = 0;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Runs before buildUi, which reads colour attributes through Ui.c while building the
        // views.
        P.applyTheme(this);
        buildUi();
    }

    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        /* app bar */
        root.addView(W.appBar(this, "找回密码", null, "‹", new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(this);
        // Zero height with weight 1 makes the scroll view fill all the space below the app bar.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        LinearLayout box = W.col(this);
        W.pad(box, this, 26, 8, 26, 24);
        sv.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tip = W.tv(this,
                "填注册时用的邮箱，我们会发一个 6 位验证码过来。没填邮箱的老账号，"
                        + "请让管理员在「用户与角色」里补填。",
                11.5f, Ui.c(this, R.attr.tcSub), false);
        tip.setLineSpacing(Ui.dp(this, 3), 1f);
        box.addView(tip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 第一步：发送验证码
        step1 = W.col(this);
        LinearLayout.LayoutParams c1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        c1.topMargin = Ui.dp(this, 16);
        box.addView(step1, c1);

        step1.addView(label("账号 或 注册邮箱"), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        etUser = input("例如 guest01 或 guest01@mail.example", InputType.TYPE_CLASS_TEXT);
        // Prefills with the value doReset saves after a successful reset, or an empty string the
        // first time.
        etUser.setText(P.s(this, "last_user", ""));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 48));
        lp.topMargin = Ui.dp(this, 6);
        step1.addView(etUser, lp);

        TextView btnSend = W.btn(this, "发送验证码", 0);
        btnSend.setTextSize(14.5f);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        lpb.topMargin = Ui.dp(this, 14);
        step1.addView(btnSend, lpb);
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doFind();
            }
        });

        // 第二步：已发送验证码。输入验证码和新密码后重置密码。
        step2 = W.col(this);
        // Starts hidden; the only thing that shows it is the positive-uid branch of doFind.
        step2.setVisibility(View.GONE);
        LinearLayout.LayoutParams c2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        c2.topMargin = Ui.dp(this, 16);
        box.addView(step2, c2);

        tvSent = W.tv(this, "", 11.5f, Ui.c(this, R.attr.tcGood), false);
        tvSent.setLineSpacing(Ui.dp(this, 3), 1f);
        step2.addView(tvSent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        step2.addView(label("6 位验证码"), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        etCode = input("邮件里的 6 位数字", InputType.TYPE_CLASS_NUMBER);
        etCode.setLetterSpacing(0.3f);
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        codeLp.topMargin = Ui.dp(this, 6);
        step2.addView(etCode, codeLp);

        step2.addView(label("新密码（至少 6 位）"), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        etPwd = input("新密码", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        pLp.topMargin = Ui.dp(this, 6);
        step2.addView(etPwd, pLp);

        step2.addView(label("再输一次"), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        etPwd2 = input("再输一次新密码", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        rLp.topMargin = Ui.dp(this, 6);
        step2.addView(etPwd2, rLp);

        TextView btnReset = W.btn(this, "重置密码", 0);
        btnReset.setTextSize(14.5f);
        LinearLayout.LayoutParams lpb2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        lpb2.topMargin = Ui.dp(this, 16);
        step2.addView(btnReset, lpb2);
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doReset();
            }
        });
        TextView resend = W.tv(this, "没收到？重新发送", 11.5f, Ui.c(this, R.attr.tcMoney), false);
        resend.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rsL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rsL.topMargin = Ui.dp(this, 12);
        step2.addView(resend, rsL);
        // Only swaps the panels back. The code already typed stays in its field, and the user must
        // press the send button again to request a new one.
        resend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step2.setVisibility(View.GONE);
                step1.setVisibility(View.VISIBLE);
            }
        });

        tvTip = W.tv(this, "", 11.5f, Ui.c(this, R.attr.tcWarn), false);
        tvTip.setGravity(Gravity.CENTER);
        tvTip.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams tL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tL.topMargin = Ui.dp(this, 14);
        // Added to box after both step panels, so messages stay visible whichever step is shown.
        box.addView(tvTip, tL);

        setContentView(root);
    }

    private TextView label(String s) {
        TextView t = W.tv(this, s, 11.5f, Ui.c(this, R.attr.tcTabOff), false);
        t.setPadding(Ui.dp(this, 2), Ui.dp(this, 12), 0, 0);
        return t;
    }

    private EditText input(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(type);
        e.setTextSize(14);
        e.setTextColor(Ui.c(this, R.attr.tcText));
        // A fixed hint colour, not read from the theme the way the text colour is.
        e.setHintTextColor(0xFFB5AA9B);
        e.setBackgroundResource(R.drawable.input);
        e.setPadding(Ui.dp(this, 13), Ui.dp(this, 11), Ui.dp(this, 13),
                Ui.dp(this, 11));
        return e;
    }

    /** 第一步：提交账号或邮箱，请求发送验证码。 */
    private void doFind() {
        final String user = etUser.getText().toString().trim();
        // An empty or all-space entry shows a warning and sends no request.
        if (user.length() == 0) {
            tip("请填写账号或邮箱");
            return;
        }
        // tip() always switches to the warning colour, so the colour is set back to neutral before
        // the progress text is shown.
        tip("");
        tvTip.setTextColor(Ui.c(this, R.attr.tcSub));
        tvTip.setText("正在发送…");
        new Thread(new Runnable() {
            public void run() {
                try {
                    final JSONObject r = Api.authFind(FindPwdActivity.this, user);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A missing uid counts as 0 and is treated as no match.
                            uid = r.optInt("uid", 0);
                            tvTip.setText("");
                            if (uid > 0) {
                                step1.setVisibility(View.GONE);
                                step2.setVisibility(View.VISIBLE);
                                tvSent.setText(r.optString("tip", "验证码已发出"));
                                etCode.requestFocus();
                            } else {
                                tip(r.optString("tip", "如果信息匹配，验证码已经发出"));
                                tvTip.setTextColor(Ui.c(FindPwdActivity.this, R.attr.tcSub));
                            }
                        }
                    });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tip(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /** 第二步：校验验证码格式和密码长度后提交重置。 */
    private void doReset() {
        final String code = etCode.getText().toString().trim();
        final String pwd = etPwd.getText().toString().trim();
        String pwd2 = etPwd2.getText().toString().trim();
        // Only the trimmed length is checked. For example, "12345" is rejected, while six
        // characters pass even if they are not digits; the number input type only changes the
        // keyboard.
        if (code.length() != 6) {
            tip("验证码是 6 位数字");
            return;
        }
        // The password is trimmed, as LoginActivity trims it at login.
        if (pwd.length() < 6) {
            tip("新密码至少 6 位");
            return;
        }
        // Exact string match, so a difference in case fails.
        if (!pwd.equals(pwd2)) {
            tip("两次输入的新密码不一样");
            return;
        }
        tip("");
        tvTip.setText("正在重置…");
        tvTip.setTextColor(Ui.c(this, R.attr.tcSub));
        new Thread(new Runnable() {
            public void run() {
                try {
                    Api.authReset(FindPwdActivity.this, uid, code, pwd);
                    // 重置密码完成后，需要用新密码重新登录。
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Reads the account field at success time, so the value saved is
                            // whatever the field holds then. That is also the value the login
                            // screen can prefill from "last_user".
                            String user = etUser.getText().toString().trim();
                            P.set(FindPwdActivity.this, "last_user", user);
                            new AlertDialog.Builder(FindPwdActivity.this).setTitle("密码已重置")
                                    .setMessage("请用新密码登录。如果这个账号在别的手机上还登着，"
                                            + "那些设备需要重新登录。")
                                    .setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int w) {
                                            // Closing this screen is the only action of the
                                            // dialog's button; the login itself happens wherever
                                            // the user returns to.
                                            finish();
                                        }
                                    }).show();
                        }
                    });
                } catch (final Net.E e) {
                    // A failed reset keeps the second panel open, so the user can correct the code
                    // or password and try again with the same uid.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tip(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Every call sets the warning colour, so a caller that wants neutral text must recolour after
     * calling it, as doFind does.
     */
    private void tip(String s) {
        tvTip.setText(s);
        tvTip.setTextColor(Ui.c(this, R.attr.tcWarn));
    }
}

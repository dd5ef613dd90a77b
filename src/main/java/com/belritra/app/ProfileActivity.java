/*
 * Builds a profile screen in code: an account card, a profile form, a password form, a row that
 * opens the lock screen, and one shared message line. onCreate builds every view first and then
 * calls load, which fetches the profile on a background thread and passes the JSON to apply on the
 * UI thread. Saving the profile and changing the password both follow the same path: check the
 * input on the UI thread, call the network on a new thread, then post the result or the exception
 * message back through runOnUiThread to tip. The view fields are assigned once in buildUi and read
 * by every later callback.
 */
package com.belritra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** 个人中心：资料 / 改密码。 */
public class ProfileActivity extends Activity {

    private LinearLayout root;
    /**
     * tvAva, tvName and tvRole are filled by apply. tvMsg is the single status line, and only tip
     * writes to it.
     */
    private TextView tvAva, tvName, tvRole, tvMsg;
    private EditText etName, etPhone, etEmail;
    private EditText etOld, etNew, etNew2;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The theme is applied before any view exists, so the attribute colours resolved in
        // buildUi follow it.
        P.applyTheme(this);
        buildUi();
        // load must come after buildUi, because apply and tip write into the views that buildUi
        // assigns.
        load();
    }

    private void buildUi() {
        root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        // The back arrow simply finishes this activity.
        root.addView(W.appBar(this, "个人中心", null, "‹", new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // A height of 0 with weight 1 makes the scroll view fill the space below the app bar, so
        // only the body scrolls.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 24);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        body.addView(accountCard(), new LinearLayout.LayoutParams(-1, -2));

        // 个人资料表单
        body.addView(W.secTitle(this, "个人资料", "账号不可改", null), secLp());
        LinearLayout fc = W.card(this);
        body.addView(fc, new LinearLayout.LayoutParams(-1, -2));
        // Passing first=true drops the 12dp top margin from the name label only.
        etName = field(fc, "姓名", true);
        etPhone = field(fc, "手机号", false);
        etEmail = field(fc, "邮箱", false);
        TextView bProf = W.btn(this, "保存资料", 0);
        bProf.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        lp.topMargin = Ui.dp(this, 14);
        fc.addView(bProf, lp);
        bProf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveProfile(); } });

        // 改密码表单
        body.addView(W.secTitle(this, "修改密码", "至少 6 位", null), secLp());
        LinearLayout pc = W.card(this);
        body.addView(pc, new LinearLayout.LayoutParams(-1, -2));
        etOld = fieldPwd(pc, "原登录密码");
        etNew = fieldPwd(pc, "新密码（至少 6 位）");
        etNew2 = fieldPwd(pc, "再输一次新密码");
        TextView bPwd = W.btn(this, "修改密码", 0);
        bPwd.setTextSize(14);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        lp2.topMargin = Ui.dp(this, 14);
        pc.addView(bPwd, lp2);
        bPwd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { savePwd(); } });

        // 安全 · 离开锁屏
        body.addView(W.secTitle(this, "安全", null, null), secLp());
        LinearLayout box = W.menuBox(this);
        body.addView(box, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout lockRow = W.row(this);
        lockRow.setGravity(Gravity.CENTER_VERTICAL);
        W.pad(lockRow, this, 15, 13, 15, 13);
        LinearLayout lt = W.col(this);
        lt.addView(W.tv(this, "离开自动锁屏", 13.5f, Ui.c(this, R.attr.tcText), false));
        lt.addView(W.tv(this, "操作员离开时自动锁定，需 4 位密码", 10.5f,
                Ui.c(this, R.attr.tcTabOff), false));
        lockRow.addView(lt, W.lpw(1, -2));
        // The chevron is drawn only as text. The whole row carries the click listener.
        lockRow.addView(W.tv(this, "›", 15, 0xFFCFC3B2, false));
        lockRow.setClickable(true);
        lockRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(ProfileActivity.this, LockActivity.class)); }
        });
        box.addView(lockRow);

        // The line starts empty. tip changes both its text and its colour.
        tvMsg = W.tv(this, "", 11.5f, Ui.c(this, R.attr.tcSub), false);
        tvMsg.setLineSpacing(Ui.dp(this, 3), 1);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.topMargin = Ui.dp(this, 14);
        body.addView(tvMsg, mp);

        // The content view is set only after the whole tree has been built.
        setContentView(root);
    }

    /**
     * Each call returns a new LayoutParams, because one instance holds the margins of a single
     * view. Section titles get 16dp above and 9dp below.
     */
    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 16); lp.bottomMargin = Ui.dp(this, 9);
        return lp;
    }

    /**
     * The avatar tile is 52dp with a 16dp corner radius and a top-left to bottom-right gradient.
     * The name and role column has width 0 and weight 1, so it takes the rest of the row. The
     * placeholders "—" and "礼" stay until apply replaces them.
     */
    private View accountCard() {
        LinearLayout c = W.row(this);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcCard), 16, 1,
                Ui.c(this, R.attr.tcLine), this));
        W.pad(c, this, 16, 16, 16, 16);
        tvAva = W.tv(this, "礼", 20, 0xFFFFF1D8, true);
        tvAva.setTypeface(Ui.serifBold());
        tvAva.setGravity(Gravity.CENTER);
        GradientDrawable ad = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.c(this, R.attr.tcBtn1), Ui.c(this, R.attr.tcBtn2)});
        ad.setCornerRadius(Ui.dp(this, 16));
        tvAva.setBackground(ad);
        c.addView(tvAva, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout mid = W.col(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.leftMargin = Ui.dp(this, 13);
        c.addView(mid, lp);
        tvName = W.tv(this, "—", 16, Ui.c(this, R.attr.tcText), true);
        mid.addView(tvName);
        tvRole = W.tv(this, "", 11, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = Ui.dp(this, 4);
        mid.addView(tvRole, rp);
        return c;
    }

    /**
     * Adds a label and then a single-line EditText to p, and returns the EditText so the caller
     * can keep it in a field.
     */
    private EditText field(LinearLayout p, String label, boolean first) {
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-1, -2);
        if (!first) labelLp.topMargin = Ui.dp(this, 12);
        p.addView(W.tv(this, label, 11, Ui.c(this, R.attr.tcTabOff), false), labelLp);
        EditText e = new EditText(this);
        e.setHint(""); e.setSingleLine(true); e.setTextSize(14);
        e.setTextColor(Ui.c(this, R.attr.tcText));
        e.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        e.setBackgroundResource(R.drawable.input);
        e.setPadding(Ui.dp(this, 13), Ui.dp(this, 10), Ui.dp(this, 13), Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 5);
        p.addView(e, lp);
        return e;
    }

    private EditText fieldPwd(LinearLayout p, String label) {
        EditText e = field(p, label, false);
        // OR-ing the text class with the password variation masks the typed characters. These
        // fields always pass first=false, so each label gets the 12dp margin.
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    private void load() {
        // The request runs off the main thread, because Android does not allow network calls on
        // it. Any Net.E message is shown as a warning.
        new Thread() {
            public void run() {
                try {
                    final JSONObject d = Api.profileGet(ProfileActivity.this);
                    runOnUiThread(new Runnable() { public void run() { apply(d); } });
                } catch (Net.E e) {
                    final String m = e.getMessage();
                    runOnUiThread(new Runnable() { public void run() { tip(m, true); } });
                }
            }
        }.start();
    }

    /**
     * If the response has no "user" object, every view keeps its current text.
     */
    private void apply(JSONObject d) {
        JSONObject u = d.optJSONObject("user");
        if (u == null) return;
        String name = u.optString("name", "");
        tvName.setText(name.isEmpty() ? "—" : name);
        // The avatar shows the first character of the name, so "张三" gives "张". An empty name falls
        // back to "礼".
        tvAva.setText(name.isEmpty() ? "礼" : name.substring(0, 1));
        // The role line is built as "role_label · username". A missing key becomes an empty
        // string, so both missing gives just " · ".
        tvRole.setText(u.optString("role_label", "") + " · " + u.optString("username", ""));
        etName.setText(name);
        etPhone.setText(u.optString("phone", ""));
        etEmail.setText(u.optString("email", ""));
        // 同步到首页缓存
        if (MainActivity.I != null && MainActivity.I.user != null) {
            try {
                MainActivity.I.user.put("name", name);
                MainActivity.I.user.put("phone", u.optString("phone", ""));
                MainActivity.I.user.put("email", u.optString("email", ""));
            } catch (Exception x) { /* ignore */ }
        }
    }

    private void saveProfile() {
        // Values are trimmed before they are checked and sent. Only an empty name is rejected;
        // phone and email may be blank.
        final String name = etName.getText().toString().trim();
        final String phone = etPhone.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        if (name.isEmpty()) { tip("请填写姓名", true); return; }
        // The progress text appears before the thread starts, and a later success or error message
        // replaces it.
        tip("正在保存…", false);
        new Thread() {
            public void run() {
                try {
                    final JSONObject d = Api.profileUpdate(ProfileActivity.this, name, phone, email);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            JSONObject u = d.optJSONObject("user");
                            // The name text prefers the server's value and falls back to the
                            // submitted one. The avatar uses the submitted name, which the earlier
                            // check guarantees is not empty.
                            if (u != null) { tvName.setText(u.optString("name", name)); tvAva.setText(name.substring(0, 1)); }
                            // MainActivity.I is told to reload only after a successful save.
                            if (MainActivity.I != null) MainActivity.I.needReload();
                            tip("资料已保存", false); Ui.toast(ProfileActivity.this, "资料已保存");
                        }
                    });
                } catch (Net.E e) {
                    final String m = e.getMessage();
                    runOnUiThread(new Runnable() { public void run() { tip(m, true); } });
                }
            }
        }.start();
    }

    /**
     * Passwords are not trimmed, so spaces count. The checks run in order: old password present,
     * new password at least 6 characters, confirmation equal. For example, "abc12" fails on
     * length, and "abc123" against "abc124" fails on match.
     */
    private void savePwd() {
        final String oldP = etOld.getText().toString();
        final String np = etNew.getText().toString();
        final String confirm = etNew2.getText().toString();
        if (oldP.isEmpty()) { tip("请填写原密码", true); return; }
        if (np.length() < 6) { tip("新密码至少 6 位", true); return; }
        if (!np.equals(confirm)) { tip("两次输入的新密码不一样", true); return; }
        tip("正在修改…", false);
        new Thread() {
            public void run() {
                try {
                    // The return value is not used. Success means only that no Net.E was thrown.
                    Api.profilePassword(ProfileActivity.this, oldP, np);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The three inputs are cleared only on success. After a failure the
                            // typed values stay so they can be corrected.
                            etOld.setText(""); etNew.setText(""); etNew2.setText("");
                            tip("密码已修改，下次登录请用新密码", false);
                            Ui.toast(ProfileActivity.this, "密码已修改");
                        }
                    });
                } catch (Net.E e) {
                    final String m = e.getMessage();
                    runOnUiThread(new Runnable() { public void run() { tip(m, true); } });
                }
            }
        }.start();
    }

    private void tip(String s, boolean warn) {
        // The guard skips any call made before buildUi has assigned tvMsg.
        if (tvMsg == null) return;
        tvMsg.setText(s);
        // A warning uses tcWarn; a normal message uses tcSub.
        tvMsg.setTextColor(Ui.c(this, warn ? R.attr.tcWarn : R.attr.tcSub));
    }
}

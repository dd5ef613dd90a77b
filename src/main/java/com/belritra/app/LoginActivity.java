/*
 * Login screen: if P.token and P.base both return non-empty strings, it goes straight to
 * MainActivity; otherwise it builds its whole view tree in code and, on first run, asks for a
 * server address. doLogin checks the inputs and calls Api.login on a worker thread. It stores the
 * returned name, role, edit flag and possibly the first event's theme and eid, then posts either
 * navigation or an error message back to the UI thread. The enabled state of btnLogin is the only
 * guard against a second submit while a request is in flight, and every view field is assigned in
 * buildUi before any handler can read it.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 登录页 */
public class LoginActivity extends Activity {

    /**
     * Assigned in buildUi and read by doLogin, the eye button and the dialogs, so nothing may
     * touch them before buildUi has run.
     */
    private EditText etUser, etPwd;
    private TextView tvMsg, tvServer;
    private TextView tvRemember;
    private LinearLayout btnLogin;
    /**
     * Starts false to match etPwd, which is created with the password variation; only the eye
     * button flips it.
     */
    private boolean pwdVisible = false;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Kept ahead of buildUi, where every colour is looked up through R.attr values against
        // this activity.
        P.applyTheme(this);
        // Finishing here keeps the login screen off the back stack, and the return skips buildUi,
        // so the view fields stay null on this path.
        if (!P.token(this).isEmpty() && !P.base(this).isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        buildUi();
        tvMsg.setText(getIntent().getStringExtra("msg"));
        // 第一次使用：自动弹服务器地址
        if (P.base(this).isEmpty()) {
            // Posted through etUser after 500 ms instead of called directly, so the forced dialog
            // opens once the new layout is attached.
            etUser.postDelayed(new Runnable() { public void run(){ askServer(true); } }, 500);
        }
    }

    private String shownUser;

    @Override
    protected void onResume() {
        super.onResume();
        // Back from RegisterActivity or FindPwdActivity: only a newly stored account replaces the typed one.
        String u = P.s(this, "last_user", "");
        if (etUser != null && !u.equals(shownUser)) etUser.setText(u);
        shownUser = u;
    }

    private void buildUi() {
        // In the layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT; height 0 with weight 1
        // makes the ScrollView take all of root's height.
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        // setFillViewport stretches the column to the viewport when its content is shorter than
        // the screen.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout col = W.col(this);
        sv.addView(col, new LinearLayout.LayoutParams(-1, -2));

        // 顶部服务器条
        LinearLayout topBar = W.row(this);
        topBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        W.pad(topBar, this, 18, 10, 18, 0);
        // Kept as a field so the Save handler in askServer can refresh its text after the address
        // changes.
        tvServer = W.tv(this, serverLabel(), 10.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        tvServer.setPadding(Ui.dp(this,8), Ui.dp(this,4), 0, Ui.dp(this,4));
        tvServer.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ askServer(false); } });
        topBar.addView(tvServer); col.addView(topBar, new LinearLayout.LayoutParams(-1, -2));

        // Logo 块：印章 + 主标题 + 副标
        LinearLayout top = W.col(this);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        W.pad(top, this, 30, 32, 30, 0);

        TextView logo = W.tv(this, "禮", 46, 0xFFF7E6C4, true);
        logo.setTypeface(Ui.serifBold());
        logo.setGravity(Gravity.CENTER);
        // The tile gradient runs top-left to bottom-right between two theme attributes, the same
        // pair the login button uses.
        GradientDrawable lg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ Ui.c(this, R.attr.tcBtn1), Ui.c(this, R.attr.tcBtn2) });
        lg.setCornerRadius(Ui.dp(this,18)); logo.setBackground(lg);
        logo.setLetterSpacing(-0.04f);
        logo.setElevation(Ui.dp(this,8f));
        // 长按 Logo 在红/白主题之间切换
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Any stored theme other than "white", including one named after an event,
                // switches to "white"; only "white" switches to "red". recreate() reruns onCreate,
                // so the new name goes through P.applyTheme again.
                boolean asWhite = "white".equals(P.theme(LoginActivity.this));
                P.setThemeName(LoginActivity.this, asWhite ? "red" : "white");
                recreate();
                return true;
            }
        });
        top.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this,88), Ui.dp(this,88)));

        TextView app = W.tv(this, "电子礼簿", 26, Ui.c(this, R.attr.tcText), true);
        app.setTypeface(Ui.serifBold()); app.setLetterSpacing(0.16f);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(-2,-2);
        lp1.topMargin = Ui.dp(this,22); top.addView(app, lp1);
        // 副标
        TextView sub = W.tv(this, "人 情 往 来 · 一 笔 不 落", 11.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        sub.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2,-2);
        lp2.topMargin = Ui.dp(this,8); top.addView(sub, lp2);
        col.addView(top, new LinearLayout.LayoutParams(-1, -2));

        // 表单
        LinearLayout fm = W.col(this);
        W.pad(fm, this, 30, 34, 30, 0);

        fm.addView(fieldLabel("账号"), new LinearLayout.LayoutParams(-1,-2));
        // Prefilled from "last_user", which doLogin writes after a successful login as the typed
        // account or as "" when remembering is off.
        etUser = newEdit("请输入账号", false); etUser.setText(P.s(this, "last_user", ""));
        etUser.setInputType(InputType.TYPE_CLASS_TEXT);
        etUser.setImeOptions(EditorInfo.IME_ACTION_NEXT); // 键盘出"下一项"，点了跳到密码框
        fm.addView(inputBox(R.drawable.ic_person, etUser, null),
                W.lpm(-1, Ui.dp(this,50), this, 0,6,0,15));

        fm.addView(fieldLabel("密码"), new LinearLayout.LayoutParams(-1,-2));
        etPwd = newEdit("请输入密码", true);
        // Triggers on the keyboard's Done action, or on a hardware Enter key, where the KeyEvent
        // is non-null. Returning true consumes the event.
        etPwd.setImeOptions(EditorInfo.IME_ACTION_DONE); etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actId, KeyEvent e) {
                if (actId == EditorInfo.IME_ACTION_DONE || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    doLogin(); return true;
                } return false;
            }
        });
        fm.addView(inputBox(R.drawable.ic_lock, etPwd, eyeButton()),
                W.lpm(-1, Ui.dp(this,50), this, 0,6,0,9));

        // 记账号 + 忘记密码（同一行）
        LinearLayout rememberRow = W.row(this); rememberRow.setGravity(Gravity.CENTER_VERTICAL);
        // A one-element array lets the anonymous listener flip a value captured from a local. It
        // starts from the stored "remember_user" (default true) and is persisted on every tap;
        // doLogin reads the preference again rather than this array.
        final boolean[] rememberFlag = { P.b(this, "remember_user", true) };
        tvRemember = new TextView(this);
        tvRemember.setText(rememberFlag[0] ? "☑  记住账号" : "☐  记住账号");
        tvRemember.setTextSize(11.5f); tvRemember.setTextColor(Ui.c(this, R.attr.tcSub));
        tvRemember.setPadding(0, Ui.dp(this,4), 0, Ui.dp(this,4));
        tvRemember.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            rememberFlag[0] = !rememberFlag[0]; P.setB(LoginActivity.this, "remember_user", rememberFlag[0]);
            tvRemember.setText(rememberFlag[0] ? "☑  记住账号" : "☐  记住账号");
        } });
        // Weight 1 lets the checkbox text fill the row and pushes the forgot link to the right
        // edge.
        rememberRow.addView(tvRemember, W.lpw(1, -2));
        TextView forgotLink = W.tv(this, "忘记密码？", 11.5f,
                Ui.c(this, R.attr.tcMoney), false);
        forgotLink.setPadding(0, Ui.dp(this,4), 0, Ui.dp(this,4));
        forgotLink.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ startActivity(new Intent(LoginActivity.this, FindPwdActivity.class)); } });
        rememberRow.addView(forgotLink);
        fm.addView(rememberRow, W.lpm(-1, -2, this, 2,0,2,20));

        // 登录按钮
        btnLogin = W.row(this); btnLogin.setGravity(Gravity.CENTER);
        GradientDrawable bd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ Ui.c(this, R.attr.tcBtn1), Ui.c(this, R.attr.tcBtn2) });
        bd.setCornerRadius(Ui.dp(this,14)); btnLogin.setBackground(bd);
        btnLogin.setElevation(Ui.dp(this,4));
        TextView bt = W.tv(this, "登 录", 15, Ui.c(this, R.attr.tcHeroText), true);
        bt.setLetterSpacing(0.24f); btnLogin.addView(bt, new LinearLayout.LayoutParams(-2,-2));
        btnLogin.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ doLogin(); } });
        fm.addView(btnLogin, new LinearLayout.LayoutParams(-1, Ui.dp(this,50)));

        // 注册
        TextView reg = W.tv(this, "新用户注册", 15,
                Ui.c(this, R.attr.tcSub), false);
        reg.setGravity(Gravity.CENTER); reg.setBackgroundResource(R.drawable.btn_ghost);
        reg.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ startActivity(new Intent(LoginActivity.this, RegisterActivity.class)); } });
        fm.addView(reg, W.lpm(-1, Ui.dp(this,48), this, 0,12,0,0));

        // Starts empty; shows local validation messages and login errors, and doLogin clears it
        // before each request.
        tvMsg = W.tv(this, "", 11.5f, Ui.c(this, R.attr.tcWarn), false);
        tvMsg.setGravity(Gravity.CENTER); tvMsg.setLineSpacing(Ui.dp(this,3), 1);
        fm.addView(tvMsg, W.lpm(-1, -2, this, 0,12,0,0));

        // 隐私 / 条款链接
        TextView agree = new TextView(this);
        agree.setTextSize(10.5f); agree.setGravity(Gravity.CENTER);
        agree.setLineSpacing(Ui.dp(this,4), 1); agree.setTextColor(0xFFB5AA9B);
        agree.setText(agreementText());
        // LinkMovementMethod is what routes taps to the ClickableSpans; highlight colour 0 removes
        // the tint drawn over a tapped span.
        agree.setMovementMethod(LinkMovementMethod.getInstance()); agree.setHighlightColor(0);
        fm.addView(agree, W.lpm(-1, -2, this, 0,22,0,0));

        col.addView(fm, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private TextView fieldLabel(String t) {
        TextView tv = W.tv(this, t, 11.5f,
                Ui.c(this, R.attr.tcTabOff), false);
        tv.setPadding(Ui.dp(this,2), 0, 0, Ui.dp(this,6));
        return tv;
    }
    /**
     * pwd picks the password variation. The background and padding are cleared because inputBox
     * supplies the rounded border and inner padding.
     */
    private EditText newEdit(String hint, boolean pwd) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextSize(14);
        e.setTextColor(Ui.c(this, R.attr.tcText));
        e.setHintTextColor(0xFFB5AA9B); e.setSingleLine(true);
        e.setBackground(null); e.setPadding(0,0,0,0);
        e.setInputType(pwd ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        return e;
    }
    /** 带左图标的输入盒 */
    private View inputBox(int iconRes, EditText field, View right) {
        // The field gets weight 1 so it fills the space between the left icon and the optional
        // right view. A non-null right view is fixed at 26 dp with an 8 dp gap.
        LinearLayout row = W.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.roundStroke(
                Ui.c(this, R.attr.tcCard), 13, 1,
                Ui.c(this, R.attr.tcLine), this));
        W.pad(row, this, 14, 0, 12, 0);
        ImageView ic = new ImageView(this); ic.setImageResource(iconRes);
        ic.setColorFilter(Ui.c(this, R.attr.tcTabOff));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this,17), Ui.dp(this,17));
        ip.rightMargin = Ui.dp(this,10); row.addView(ic, ip);
        row.addView(field, W.lpw(1, -2));
        if (right != null) {
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(Ui.dp(this,26), Ui.dp(this,26));
            ep.leftMargin = Ui.dp(this,8); row.addView(right, ep);
        }
        return row;
    }
    /** 眼睛按钮：切换密码明文/密文显示 */
    private View eyeButton() {
        final ImageView eye = new ImageView(this);
        eye.setImageResource(R.drawable.ic_eye);
        eye.setColorFilter(0xFFB5AA9B); eye.setAlpha(0.55f);
        eye.setPadding(Ui.dp(this,4), Ui.dp(this,4), Ui.dp(this,4), Ui.dp(this,4));
        eye.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Only the variation bits change, so etPwd stays single-line text; the eye's alpha and
            // tint follow the same flag.
            pwdVisible = !pwdVisible;
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT
                    | (pwdVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                  : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // Changing the input type can move the cursor, so it is put back after the last
            // character.
            etPwd.setSelection(etPwd.getText().length());
            eye.setAlpha(pwdVisible ? 1f : 0.55f);
            eye.setColorFilter(pwdVisible ? Ui.c(LoginActivity.this, R.attr.tcMoney) : 0xFFB5AA9B);
        } });
        return eye;
    }

    /**
     * force is true on first run and when doLogin finds no server. Then the dialog cannot be
     * dismissed by back or outside taps and has no Cancel button, so Save is the only way out.
     */
    private void askServer(final boolean force) {
        final EditText inp = new EditText(this);
        // Prefilled with the current address so an edit starts from the stored value.
        inp.setText(P.base(this));
        inp.setHint("例如 192.168.1.10:8080 或 https://libu.example.com");
        inp.setTextSize(14); inp.setSingleLine(true);
        inp.setBackgroundResource(R.drawable.input);
        inp.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
        LinearLayout wrap = W.col(this);
        W.pad(wrap, this, 20, 4, 20, 0);
        TextView hint = W.tv(this, "填礼簿网站的访问地址（不用带 /api.php）。手机上必须先能打开网页端，App 才能登录。",
                11.5f, Ui.c(this, R.attr.tcSub), false);
        hint.setLineSpacing(Ui.dp(this,3), 1);
        wrap.addView(hint, new LinearLayout.LayoutParams(-1,-2));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, Ui.dp(this,46));
        ip.topMargin = Ui.dp(this,10); wrap.addView(inp, ip);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(force ? "先填服务器地址" : "服务器地址")
                .setView(wrap).setCancelable(!force)
                .setNegativeButton(force ? null : "取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // A blank or whitespace-only entry is ignored and the previous address
                        // stays. The label is refreshed either way.
                        String v = inp.getText().toString().trim();
                        if (!v.isEmpty()) P.setBase(LoginActivity.this, v);
                        if (tvServer != null) tvServer.setText(serverLabel());
                    } }).create();
        dlg.show(); Ui.tintDialog(dlg);
    }
    private String serverLabel() {
        String b = P.base(this);
        if (b == null || b.isEmpty()) return "服务器：未设置 ›";
        String host = b.replaceAll("^https?://", "");
        return "服务器：" + host + " ›";
    }
    private void askForgot() {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("忘记密码")
                .setMessage("手机端不保存密码，也不能自助重置。\n\n可以这样做：\n"
                        + "· 在网页端登录页点「忘记密码」，按邮箱找回；\n"
                        + "· 或让管理员在网页端「用户与角色」里给你重设一个新密码。\n\n"
                        + "改完密码后回手机端用新密码登录即可。")
                .setNegativeButton("知道了", null)
                .setPositiveButton("打开网页端", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){
                    String b = P.base(LoginActivity.this);
                    if (b != null && !b.isEmpty()) Ui.openUrl(LoginActivity.this, b.replaceAll("/+$","") + "/gb_find_password.php");
                    else askServer(true);
                } }).create();
        dlg.show(); Ui.tintDialog(dlg);
    }
    private void askRegister() {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("新用户注册")
                .setMessage("手机号注册需要接收短信，服务器还没开通短信通道，所以账号统一由管理员开：\n\n"
                        + "1. 管理员在网页端「我的 → 用户与角色」里新建账号，填姓名和手机号；\n"
                        + "2. 把账号和初始密码告诉你；\n"
                        + "3. 你在这里登录后，可在「我的 → 修改密码」里自己改。\n\n"
                        + "如果你就是管理员，登录后可以直接在 App 内新增操作员。")
                .setPositiveButton("知道了", null).create();
        dlg.show(); Ui.tintDialog(dlg);
    }
    private CharSequence agreementText() {
        // The offsets below are found with indexOf on this literal. If a bracketed title changes
        // or disappears, an index of -1 or a wrong span end follows.
        String full = "登录即表示同意《服务协议》与《隐私政策》";
        SpannableString ss = new SpannableString(full);
        int a = full.indexOf("《服务协议》");
        int c = full.indexOf("《隐私政策》");
        ClickableSpan links = new ClickableSpan() { public void onClick(View w){ showTerms("服务协议"); } };
        // 6 is the character count of "《服务协议》" and of "《隐私政策》" (two brackets plus four
        // characters), so each span covers exactly one bracketed title.
        ss.setSpan(links, a, a+6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan priv = new ClickableSpan() { public void onClick(View w){ showTerms("隐私政策"); } };
        ss.setSpan(priv, c, c+6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour span runs from the first title's start to the second title's end, so the "与"
        // between them takes the link colour too.
        ss.setSpan(new ForegroundColorSpan(Ui.c(this, R.attr.tcMoney)),
                a, c+6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
    /** 弹出服务协议或隐私政策正文，标题即传入的名称 */
    private void showTerms(String kind) {
        String body;
        // Any kind other than "服务协议" gets the privacy text; the dialog title is the kind passed
        // in.
        if ("服务协议".equals(kind)) {
            body = "本应用用于记录婚丧嫁娶的人情往来（礼金、奠金）。\n\n"
                  + "· 数据存放在你自己部署的服务器上，不经过第三方；\n"
                  + "· 礼簿记录一旦入账只能修改或冲正，不能删除，以保证账目可追溯；\n"
                  + "· 请勿把账号借给无关人员，移交礼簿后账号对该礼簿变为只读。";
        } else {
            body = "本应用只采集记账必需的信息：\n\n"
                  + "· 账号、姓名、手机号、邮箱——用于登录与识别操作人；\n"
                  + "· 宾客姓名、礼金、备注、地址——礼簿本身的内容；\n"
                  + "· 语音录入在本机完成识别，录音不上传服务器，也不发给任何第三方；\n"
                  + "· 所有数据保存在你部署的服务器数据库里，可随时导出 Excel / PDF。";
        }
        AlertDialog d = new AlertDialog.Builder(this).setTitle(kind).setMessage(body)
                .setPositiveButton("知道了", null).create();
        d.show(); Ui.tintDialog(d);
    }

    private void hideKb() {
        // Hides the keyboard only when a view has focus. Any exception is dropped, so the login
        // still goes ahead.
        try { InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0); } catch (Exception e) {}
    }
    private void doLogin() {
        if (!btnLogin.isEnabled()) return; // 登录中：忽略重复点击/回车，防重复提交
        final String user = etUser.getText().toString().trim();
        final String pwd = etPwd.getText().toString().trim();
        // The server check runs before the field checks and returns before the button is disabled,
        // so the forced address dialog opens with the form unchanged.
        if (P.base(this).isEmpty()) { askServer(true); return; }
        if (user.isEmpty()) { tvMsg.setText("请填写账号"); return; }
        if (pwd.isEmpty()) { tvMsg.setText("请填写密码"); return; }
        // The button is disabled before the thread starts, so the guard at the top of this method
        // catches every repeat until an error path re-enables it.
        hideKb(); tvMsg.setText(""); btnLogin.setEnabled(false);
        ((TextView)btnLogin.getChildAt(0)).setText("登录中…");
        new Thread(new Runnable() { public void run() {
            try {
                // The network call runs off the main thread. A response without "token" yields "",
                // which is still saved and is followed by navigation.
                JSONObject d = Api.login(LoginActivity.this, user, pwd);
                String token = d.optString("token","");
                JSONObject u = d.optJSONObject("user");
                // Fallbacks: with no "user" object the name becomes the typed account, the role ""
                // and canEditMeta true; inside the object, a missing "can_edit" also counts as
                // true.
                String realName = u != null ? u.optString("name", user) : user;
                String roleName = u != null ? u.optString("role_label","") : "";
                boolean canEditMeta = u == null || u.optBoolean("can_edit", true);
                P.saveAuth(LoginActivity.this, token, realName, roleName, canEditMeta);
                // Reads the preference when the request succeeds, so a checkbox toggle made during
                // the request still counts.
                if (P.b(LoginActivity.this, "remember_user", true))
                    P.set(LoginActivity.this, "last_user", user);
                else P.set(LoginActivity.this, "last_user", "");
                // 跟随礼簿换肤：登录返回的第一本簿的配色写进主题、记下当前 eid
                if (P.themeFollow(LoginActivity.this) && d.has("events")) {
                    JSONArray evs = d.optJSONArray("events");
                    if (evs != null && evs.length() > 0) {
                        JSONObject ev0 = evs.optJSONObject(0);
                        if (ev0 != null) {
                            P.setThemeName(LoginActivity.this, ev0.optString("theme", "red"));
                            P.setEid(LoginActivity.this, ev0.optInt("eid"));
                        }
                    }
                }
                // Views may only be touched on the UI thread, so navigation is posted back.
                // finish() removes this screen from the back stack.
                runOnUiThread(new Runnable() { public void run() {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class)); finish();
                }});
            } catch (final Net.E e) {
                runOnUiThread(new Runnable() { public void run() {
                    // Restoring the button and its label lets the next tap pass the guard again.
                    btnLogin.setEnabled(true); ((TextView)btnLogin.getChildAt(0)).setText("登 录");
                    tvMsg.setText(e.getMessage());
                }});
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() {
                    btnLogin.setEnabled(true); ((TextView)btnLogin.getChildAt(0)).setText("登 录");
                    tvMsg.setText("登录失败：" + e.getMessage());
                }});
            }
        }}).start();
    }
}

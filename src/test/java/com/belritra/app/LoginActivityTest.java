/*
 * Drives LoginActivity and the screens it opens against a local ApiServer, finding views by the
 * text a user sees through Drive. @Before starts the server and keeps its loopback URL, and @After
 * stops it. The tests cover the launcher entry and the server address dialog, the field checks
 * with a wrong and then a right password, the theme long press and the terms links, registration,
 * and password recovery through a code read from System.out.
 */
package com.belritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.belritra.stub.ApiServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    ApiServer server;
    Context c;
    String url;
    @Before public void start() throws Exception {
        server = new ApiServer(0);
        c = RuntimeEnvironment.getApplication();
        url = "http://127.0.0.1:" + server.port();
    }
    @After public void stop() { server.stop(); }

    /**
     * Takes the most recent AlertDialog Robolectric recorded and asserts it is showing with
     * exactly this title, so a dialog left over from an earlier step fails the title check.
     */
    static AlertDialog dialog(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    @Test public void launcherOpensLoginAndTheServerDialogSavesTheAddress() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Exactly one activity of this package may answer the launcher intent, and it must turn
        // out to be LoginActivity.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        assertTrue(a instanceof LoginActivity);
        // This test sets no base address, so the main looper is advanced 600 ms to let the 先填服务器地址
        // dialog appear before it is looked up.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        AlertDialog d = dialog("先填服务器地址");
        // The spaces around the address check that P.base later returns it without them.
        Drive.find(d.getWindow().getDecorView(), EditText.class, null).setText(" " + url + " ");
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(url, P.base(c));
        // The label shows host and port without the scheme, and tapping it reopens the dialog as
        // 服务器地址, prefilled with the saved URL.
        Drive.tap(Drive.find(a, TextView.class, "服务器：127.0.0.1:" + server.port()));
        d = dialog("服务器地址");
        assertEquals(url, Drive.find(d.getWindow().getDecorView(), EditText.class, null).getText().toString());
    }

    @Test public void loginChecksTheFieldsRemembersTheAccountAndOpensMain() throws Exception {
        P.setBase(c, url);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Drive.fields lists EditTexts in view-tree order, so index 0 is the account and index 1
        // the password.
        EditText user = Drive.fields(a).get(0), pwd = Drive.fields(a).get(1);
        TextView login = Drive.find(a, TextView.class, "登 录");
        Drive.tap(login);
        // With both fields empty the error names the account first, and once the account is filled
        // the next tap names the password.
        assertEquals("请填写账号", Drive.find(a, TextView.class, "请填写").getText().toString());
        user.setText("admin");
        Drive.tap(login);
        assertEquals("请填写密码", Drive.find(a, TextView.class, "请填写").getText().toString());
        pwd.setText("wrong");
        Drive.tap(login);
        // The wrong-password reply arrives asynchronously, so the test polls for the message and
        // then checks that no token was stored.
        Drive.waitFor(() -> Drive.find(a.getWindow().getDecorView(), TextView.class, "账号或密码错误") != null);
        assertEquals("", P.token(c));
        // The password padded with a trailing space is expected to log in and start MainActivity.
        pwd.setText("admin123 ");
        Drive.tap(login);
        Drive.started(a, MainActivity.class);
        assertFalse(P.token(c).isEmpty());
        P.logout(c);
        // After logout a fresh LoginActivity must still prefill the remembered account name.
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("admin", Drive.fields(b).get(0).getText().toString());
    }

    @Test public void logoLongPressSwitchesTheThemeAndTheLinksOpenTheTerms() throws Exception {
        P.setBase(c, url);
        ActivityController<LoginActivity> ctl = Robolectric.buildActivity(LoginActivity.class).setup();
        // Long-pressing the view whose text starts with 禮 must switch P.theme to white.
        Drive.find(ctl.get(), TextView.class, "禮").performLongClick();
        assertEquals("white", P.theme(c));
        TextView agree = Drive.find(ctl.get(), TextView.class, "登录即表示同意");
        // The agreement text holds its links as ClickableSpans in order: the first opens 服务协议 and
        // the second 隐私政策.
        ClickableSpan[] links = ((Spanned) agree.getText()).getSpans(0, agree.getText().length(), ClickableSpan.class);
        links[0].onClick(agree);
        dialog("服务协议");
        links[1].onClick(agree);
        dialog("隐私政策");
    }

    @Test public void registerThenLogInWithTheNewAccount() throws Exception {
        P.setBase(c, url);
        ActivityController<LoginActivity> ctl = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = ctl.get();
        Drive.tap(Drive.find(a, TextView.class, "新用户注册"));
        RegisterActivity r = Drive.next(a, RegisterActivity.class);
        String[] in = {"guest01", "王客", "guest01@mail.example", "secret1 ", "secret1 "};
        // Fills account, name, email, password and confirmation in field order, and both passwords
        // carry a trailing space.
        for (int i = 0; i < in.length; i++) Drive.fields(r).get(i).setText(in[i]);
        Drive.tap(Drive.find(r, TextView.class, "注 册"));
        Drive.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Drive.tap(dialog("注册成功").getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the success dialog finishes RegisterActivity, and the pause and resume of the
        // login screen then shows the new account prefilled.
        assertTrue(r.isFinishing());
        ctl.pause().resume();
        assertEquals("guest01", Drive.fields(a).get(0).getText().toString());
        Drive.fields(a).get(1).setText("secret1");
        Drive.tap(Drive.find(a, TextView.class, "登 录"));
        Drive.started(a, MainActivity.class);
        // A freshly registered account logs in with the role label 簿主.
        assertEquals("簿主", P.roleLabel(c));
    }

    @Test public void findPasswordThenLogInWithTheNewOne() throws Exception {
        P.setBase(c, url);
        ActivityController<LoginActivity> ctl = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = ctl.get();
        // The account is registered through Api directly, so only the recovery steps go through
        // the screens.
        Api.register(c, "guest02", "李客", "guest02@mail.example", "secret2");
        Drive.fields(a).get(0).setText("typed");
        Drive.tap(Drive.find(a, TextView.class, "忘记密码"));
        ctl.pause().resume(); // back without finishing there: the typed account stays
        assertEquals("typed", Drive.fields(a).get(0).getText().toString());
        FindPwdActivity f = Drive.next(a, FindPwdActivity.class);
        List<EditText> in = Drive.fields(f);
        in.get(0).setText("guest02@mail.example");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream was = System.out;
        // System.out is swapped for a UTF-8 buffer so the reset code printed during the send can
        // be read, and the finally block puts it back even if the wait times out.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Drive.tap(Drive.find(f, TextView.class, "发送验证码"));
            // The code field only becomes shown after the send, which is what the wait polls for.
            Drive.waitFor(() -> in.get(1).isShown());
        } finally { System.setOut(was); }
        Matcher m = Pattern.compile("reset code for guest02: (\\d{6})").matcher(out.toString("UTF-8"));
        assertTrue(m.find());
        in.get(1).setText(m.group(1));
        // The new password and its confirmation differ only by a trailing space, and the form is
        // expected to accept them.
        in.get(2).setText("newpass1 ");
        in.get(3).setText("newpass1");
        Drive.tap(Drive.find(f, TextView.class, "重置密码"));
        Drive.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Drive.tap(dialog("密码已重置").getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(f.isFinishing());
        ctl.pause().resume();
        // After the reset, the login screen prefills the email used for recovery instead of the
        // account typed earlier.
        assertEquals("guest02@mail.example", Drive.fields(a).get(0).getText().toString());
        Drive.fields(a).get(1).setText("newpass1");
        Drive.tap(Drive.find(a, TextView.class, "登 录"));
        Drive.started(a, MainActivity.class);
    }
}

/*
 * Robolectric tests that drive the account and admin screens of MainActivity against a local
 * ApiServer and then check the saved results through the Api helpers. Each test starts a new
 * ApiServer, signs in as admin through Drive.admin, opens MainActivity on tab index 3 and stops
 * the server afterwards. Views are located, tapped and awaited through Drive, and the small static
 * helpers below add dialog, toast and button lookups. Results the screens load later are awaited
 * with Drive.waitFor before asserting on them.
 */
package com.belritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.belritra.stub.ApiServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Me page's account and admin screens, reached from MainActivity as admin, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Each test gets its own server instance, which stop() shuts down after the test.
     */
    ApiServer server;
    Context c;
    MainActivity m;

    @Before public void start() throws Exception {
        server = new ApiServer(0);
        c = RuntimeEnvironment.getApplication();
        Drive.admin(server);
        m = Drive.main();
        // Index 3 opens the page that holds the entries each test taps.
        m.select(3);
    }
    @After public void stop() { server.stop(); }

    /**
     * Views inside an AlertDialog live in the dialog's own window, not in the activity's view
     * tree.
     */
    static View in(AlertDialog d) { return d.getWindow().getDecorView(); }
    static void shows(Activity a, String prefix) throws InterruptedException {
        // Waits until a matching TextView appears anywhere in the activity's window.
        Drive.waitFor(() -> Drive.find(a.getWindow().getDecorView(), TextView.class, prefix) != null);
    }
    static void toast(String prefix) throws InterruptedException {
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        Drive.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
    }
    /**
     * Confirms the dialog shown most recently by tapping its positive button.
     */
    static void ok() { Drive.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); }
    static View button(Activity a, String text) {
        for (TextView t : Drive.all(a.getWindow().getDecorView(), TextView.class, new java.util.ArrayList<>()))
            if (t.hasOnClickListeners() && t.getText().toString().equals(text)) return t;
        throw new AssertionError(text);
    }
    /** The switch or pill standing right of a label's column. */
    static View switchOf(Activity a, String label) { return MainActivityTest.nextTo((View) Drive.find(a, TextView.class, label).getParent()); }

    @Test public void settingsSaveUploadClearAndTestMail() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "系统设置"));
        SettingsActivity s = Drive.next(m, SettingsActivity.class);
        // Waits until the loaded settings fill a field with 465 before editing, so the load cannot
        // overwrite the edits.
        Drive.waitFor(() -> Drive.find(s.getWindow().getDecorView(), EditText.class, "465") != null);
        ((EditText) MainActivityTest.nextTo(Drive.find(s, TextView.class, "ICP 备案号"))).setText("京ICP备1号");
        Drive.tap(switchOf(s, "允许操作员自行开启锁屏"));
        Drive.tap(Drive.find(s, TextView.class, "保存设置"));
        shows(s, "已保存 ");
        // The saved filing number and lock flag must reach both the about data and the profile.
        assertEquals("京ICP备1号", Api.about(c).getString("icp"));
        assertTrue(Api.profileGet(c).getBoolean("lock_allowed"));

        File f = new File(c.getCacheDir(), "qr.png");
        // Writes a 40×40 PNG into the cache directory to return as the picked image.
        try (FileOutputStream o = new FileOutputStream(f)) { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o); }
        Drive.tap(Drive.find(s, TextView.class, "选择图片"));
        // Answers the picker intent the screen started with the file URI, as a picker would return
        // it.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        shows(s, "图片已上传");
        String url = Api.settingsGet(c).getJSONObject("imgs").getString("contact_wx_qr");
        assertEquals(url, Api.about(c).getString("wx_qr"));
        // Reading the image back from the returned URL shows the server stored and serves the
        // upload.
        assertNotNull(javax.imageio.ImageIO.read(new java.net.URL(url)));
        Drive.tap(Drive.find(s, TextView.class, "清除"));
        // Confirms the clear prompt; afterwards the public QR field must be empty.
        ok();
        toast("已清除");
        assertEquals("", Api.about(c).getString("wx_qr"));

        ((EditText) MainActivityTest.nextTo(Drive.find(s, TextView.class, "SMTP 服务器"))).setText("smtp.mail.example");
        Drive.tap(Drive.find(s, TextView.class, "发送测试邮件"));
        // Fills the recipient field of the test-mail dialog before confirming.
        Drive.find(in(ShadowAlertDialog.getLatestAlertDialog()), EditText.class, null).setText("me@mail.example");
        ok();
        toast("测试邮件已发送");
        // Sending the test mail also saves the edited SMTP host.
        assertEquals("smtp.mail.example", Api.settingsGet(c).getJSONObject("settings").getString("smtp_host"));
    }

    @Test public void usersAreCreatedEditedDisabledAndEnabled() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "用户与角色"));
        UsersActivity u = Drive.next(m, UsersActivity.class);
        shows(u, "管理员");
        Drive.tap(Drive.find(u, TextView.class, "＋"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> f = Drive.all(in(d), EditText.class, new java.util.ArrayList<>());
        // Field order as the checks show: 0 account, 1 display name, 4 password; the name is
        // checked before the length rules.
        f.get(0).setText("ab");
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        f.get(1).setText("录入甲");
        f.get(4).setText("secret1");
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // "ab" has two characters, below the 3-character account minimum shown in the message.
        assertEquals("账号至少 3 位、密码至少 6 位", ShadowToast.getTextOfLatestToast());
        f.get(0).setText("clerk1");
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        shows(u, "录入甲");
        // No role field was set, yet the new user logs in with the role labelled 录入员.
        assertEquals("录入员", Api.login(c, "clerk1", "secret1").getJSONObject("user").getString("role_label"));
        Drive.tap(Drive.find(u, TextView.class, "录入甲"));
        Drive.all(in(ShadowAlertDialog.getLatestAlertDialog()), EditText.class, new java.util.ArrayList<>()).get(1).setText("录入乙");
        ok();
        shows(u, "录入乙");
        // Disables and then re-enables the account; login is refused only after the disable step.
        for (String state : new String[]{"停用", "启用"}) {
            View row = Drive.find(u, TextView.class, "录入乙");
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performLongClick();
            assertEquals(state + "这个账号？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ok();
            toast("账号已" + state);
            if (state.equals("停用")) {
                shows(u, "已停用");
                try { Api.login(c, "clerk1", "secret1"); fail(); } catch (Net.E e) { assertEquals("账号已停用", e.getMessage()); }
            }
        }
        String clerk = Api.login(c, "clerk1", "secret1").getString("token");
        // Stores the clerk's token as the current login, so the calls and screens below run as a
        // non-admin.
        P.saveAuth(c, clerk, "", "", true);
        // The server refuses the save with code "perm".
        try { Api.usersSave(c, 0, "clerk2", "录入丙", "", "", "editor", "secret2"); fail(); } catch (Net.E e) { assertEquals("perm", e.code); }
        // A new UsersActivity built under the clerk's login shows the permission notice and blocks
        // adding.
        UsersActivity v = Robolectric.buildActivity(UsersActivity.class).setup().get();
        shows(v, "没有权限");
        Drive.tap(Drive.find(v, TextView.class, "＋"));
        assertEquals("只有站点管理员可以新增账号", ShadowToast.getTextOfLatestToast());
    }

    @Test public void profileSavesTheNameAndChangesThePassword() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "个人中心"));
        ProfileActivity p = Drive.next(m, ProfileActivity.class);
        // Field order used below: 0 name, 3 old password, 4 new password, 5 confirmation.
        List<EditText> f = Drive.fields(p);
        Drive.waitFor(() -> f.get(0).getText().toString().equals("管理员"));
        f.get(0).setText("张管家");
        Drive.tap(Drive.find(p, TextView.class, "保存资料"));
        toast("资料已保存");
        // The new name must also appear back on the main page.
        shows(m, "张管家");
        f.get(3).setText("wrong1");
        f.get(4).setText("newpass1");
        f.get(5).setText("newpass1");
        Drive.tap(button(p, "修改密码"));
        // A wrong old password is reported on the page itself, not in a toast.
        shows(p, "原密码不正确");
        f.get(3).setText("admin123");
        Drive.tap(button(p, "修改密码"));
        toast("密码已修改");
        assertFalse(Api.login(c, "admin", "newpass1").getString("token").isEmpty());
    }

    @Test public void lockNeedsTheAdminsLeaveAFourDigitPinAndTheLoginPassword() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "个人中心"));
        ProfileActivity p = Drive.next(m, ProfileActivity.class);
        Drive.tap(Drive.find(p, TextView.class, "离开自动锁屏"));
        LockActivity l = Drive.next(p, LockActivity.class);
        // Locking stays blocked until the admin allows it, both on screen and on save.
        shows(l, "管理员还没开放锁屏权限");
        Drive.tap(Drive.find(l, TextView.class, "保存设置"));
        assertEquals("管理员还没开放锁屏权限", ShadowToast.getTextOfLatestToast());
        Api.settingsSave(c, new JSONObject().put("lock_allowed", "1"));
        // A new activity is built so it reloads the permission saved just before.
        LockActivity k = Robolectric.buildActivity(LockActivity.class).setup().get();
        shows(k, "未启用，");
        for (int i = 0; i < 6; i++) Drive.tap(Drive.find(k, TextView.class, "−"));
        // Six minus taps end on 1 minute, showing the stepper stops there.
        assertNotNull(Drive.find(k, TextView.class, "1 分钟"));
        // From 1, 31 plus taps and one minus would reach 31 without a limit; the saved 29 checked
        // below shows the stepper stops at 30.
        for (int i = 0; i < 31; i++) Drive.tap(Drive.find(k, TextView.class, "＋"));
        Drive.tap(Drive.find(k, TextView.class, "−"));
        Drive.tap(switchOf(k, "启用自动锁屏"));
        Drive.tap(Drive.find(k, TextView.class, "保存设置"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("设置锁屏密码", shadowOf(d).getTitle().toString());
        // Both PIN fields get "123", which fails the four-digit rule.
        for (EditText e : Drive.all(in(d), EditText.class, new java.util.ArrayList<>())) e.setText("123");
        ok();
        assertEquals("要 4 位数字", ShadowToast.getTextOfLatestToast());
        Drive.tap(Drive.find(k, TextView.class, "设置 / 修改锁屏密码"));
        // Sets PIN 4321 in both fields before saving again.
        for (EditText e : Drive.all(in(ShadowAlertDialog.getLatestAlertDialog()), EditText.class, new java.util.ArrayList<>())) e.setText("4321");
        ok();
        Drive.tap(Drive.find(k, TextView.class, "保存设置"));
        // Saving the lock settings asks for the login password in a dialog.
        Drive.find(in(ShadowAlertDialog.getLatestAlertDialog()), EditText.class, null).setText("admin123");
        ok();
        toast("锁屏设置已保存");
        JSONObject r = Api.profileGet(c);
        assertEquals(1, r.getInt("lock_enabled"));
        assertEquals(29, r.getInt("lock_minutes"));
        assertTrue(r.getBoolean("pin_set"));
        // A new activity shows the enabled state; switching off and saving must store lock_enabled
        // 0.
        LockActivity again = Robolectric.buildActivity(LockActivity.class).setup().get();
        shows(again, "已启用，");
        Drive.tap(switchOf(again, "启用自动锁屏"));
        shows(again, "未启用，");
        Drive.tap(Drive.find(again, TextView.class, "保存设置"));
        shows(again, "已保存。");
        assertEquals(0, Api.profileGet(c).getInt("lock_enabled"));
    }

    @Test public void logsPageThroughWhatTheActionsDid() throws Exception {
        // 35 added records plus earlier entries such as the login make 37 logs: the first page
        // shows 30, and one load-more brings the rest.
        for (int i = 0; i < 35; i++) Api.add(c, P.eid(c), "宾客" + i, 100, "现金", "", "", "");
        Drive.tap(Drive.find(m, TextView.class, "操作日志"));
        LogsActivity g = Drive.next(m, LogsActivity.class);
        shows(g, "共 30 条");
        assertNotNull(Drive.find(g, TextView.class, "新增记录"));
        Drive.tap(Drive.find(g, TextView.class, "加载更多"));
        shows(g, "已加载 37 条");
        assertNotNull(Drive.find(g, TextView.class, "登录成功"));
        // Searches the whole window to show the load-more button is gone once all entries are
        // loaded.
        assertNull(Drive.find(g.getWindow().getDecorView(), TextView.class, "加载更多"));
    }

    @Test public void aboutShowsTheSiteAndChecksForUpdatesAndTheFontIsChosen() throws Exception {
        Api.settingsSave(c, new JSONObject().put("site_icp", "京ICP备2号").put("site_gongan", "京公网安备3号"));
        // Reloads the main page so its footer picks up the saved filing numbers.
        m.loadAll(false);
        Drive.waitFor(() -> Drive.find(m, TextView.class, "电子礼簿 手机端").getText().toString().endsWith("\n京ICP备2号\n京公网安备3号"));
        Drive.tap(Drive.find(m, TextView.class, "关于与备案"));
        AboutActivity a = Drive.next(m, AboutActivity.class);
        shows(a, "京ICP备2号");
        // The about page shows the server's address including its port.
        assertNotNull(Drive.find(a, TextView.class, "127.0.0.1:" + server.port()));
        Drive.tap(Drive.find(a, TextView.class, "检查更新"));
        toast("已是最新版本");

        Drive.tap(Drive.find(m, TextView.class, "礼簿写字体"));
        FontActivity f = Drive.next(m, FontActivity.class);
        shows(f, "楷体");
        Drive.tap(Drive.find(f, TextView.class, "楷体"));
        toast("已设为默认字体");
        Drive.tap(switchOf(f, "允许客户自选字体"));
        toast("已关闭客户自选");
        assertFalse(Api.profileGet(c).getBoolean("font_allow"));
        // Clearing the local font name and opening the font page again must restore it from the
        // server's default.
        P.set(c, "font_name", "");
        FontActivity again = Robolectric.buildActivity(FontActivity.class).setup().get();
        Drive.waitFor(() -> "楷体".equals(P.s(c, "font_name", "")));
        // The server keeps the chosen default font under the key "kai".
        assertEquals("kai", Api.settingsGet(c).getJSONObject("settings").getString("ui_def_font"));
    }
}

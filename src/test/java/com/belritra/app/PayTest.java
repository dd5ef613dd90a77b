/*
 * Exercises the payment flow end to end under Robolectric: payments are reported through
 * PayListener, then claimed, ignored or auto-claimed on ClaimActivity; notifications are fed to
 * PayNotifyService; and an app update is offered, downloaded and handed to PackageInstaller.
 * Before each test a fresh ApiServer opens on a free local port and Drive.admin gives the event id
 * the test works on, so pending payments and the auto-claim flag do not carry over between tests.
 * Results are checked both on screen and through the server's pay.list and event.get. Steps inside
 * a test depend on their order, because each one changes the pending count the next step asserts.
 */
package com.belritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.TextView;
import com.belritra.stub.ApiServer;
import org.json.JSONArray;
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

/** Claiming payments, listening to payment notifications and updating the app, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Built anew for each test, so its users, events, payments and auto flag start from the
     * constructor's state.
     */
    ApiServer server;
    Context c;
    int eid;

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back through port().
        server = new ApiServer(0);
        c = RuntimeEnvironment.getApplication();
        eid = Drive.admin(server);
    }
    /**
     * stop(0) closes the listener without waiting for open exchanges.
     */
    @After public void stop() { server.stop(); }

    /**
     * The server's pay.list puts only payments still in status pending under items, each copied
     * with same_name and same_money added; auto-claimed ones go under done instead.
     */
    JSONArray pending() throws Exception { return Api.payList(c, eid).getJSONArray("items"); }

    @Test public void paymentsAreClaimedIgnoredAndAutoClaimedByTheirRemark() throws Exception {
        // Neither message has a 备注 remark, so guess_name is empty and the server leaves both
        // payments pending rather than claiming them.
        PayListener.report(c, eid, "weixin", 200, "微信支付收款200.00元", "m1");
        PayListener.report(c, eid, "alipay", 300, "支付宝成功收款300.00元", "m2");
        // A repeated msg_id is caught before anything is stored, so only two payments exist after
        // this line.
        assertTrue(PayListener.report(c, eid, "alipay", 300, "支付宝成功收款300.00元", "m2").getBoolean("duplicate"));
        MainActivity m = Drive.main();
        assertEquals(2, m.ev.unclaimed);
        Drive.tap(Drive.find(m, TextView.class, "待认领"));
        // pay.list keeps report order, so the first payment listed is the 200 weixin one, as the
        // record check below confirms.
        ClaimActivity a = Drive.next(m, ClaimActivity.class);
        AccountTest.shows(a, "2 待处理");
        Drive.tap(Drive.find(a, TextView.class, "选择宾客 →"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // The toast text is the same one the server's pay.claim gives for a blank name.
        assertEquals("请填写这笔钱记在谁名下", ShadowToast.getTextOfLatestToast());
        Drive.find(AccountTest.in(d), EditText.class, null).setText("赵六");
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        AccountTest.toast("已入账给「赵六」");
        // Claiming moved the 200 payment out of pending, leaving the 300 one.
        AccountTest.shows(a, "1 待处理");
        Drive.waitFor(() -> m.ev.count == 1 && m.ev.unclaimed == 1);
        // event.get lists records newest first; here there is only one. claim books pay_way 支付宝
        // only when the platform contains ali, so weixin gives 微信.
        JSONObject r = Api.eventGet(c, eid).getJSONArray("records").getJSONObject(0);
        assertEquals("赵六 200.0 微信", r.getString("name") + " " + r.getDouble("money") + " " + r.getString("pay_way"));
        // Ignoring sets the payment's status to ignored and adds no record, so the record count
        // below stays 1.
        Drive.tap(AccountTest.button(a, "忽略"));
        AccountTest.ok();
        AccountTest.shows(a, "0 待处理");
        assertEquals(1, Api.eventGet(c, eid).getJSONArray("records").length());

        // The server keeps a single auto flag for all events, so this switch turns auto-claim off
        // server-wide.
        Drive.tap(MainActivityTest.nextTo(Drive.find(a, TextView.class, "自动认领")));
        AccountTest.toast("已关闭自动认领");
        assertFalse(PayListener.report(c, eid, "alipay", 500, "支付宝成功收款500.00元 备注：钱七", "m3").has("claimed"));
        // The word after 备注： becomes both remark and guess_name.
        assertEquals("钱七", pending().getJSONObject(0).getString("guess_name"));
        Drive.tap(Drive.find(m, TextView.class, "待认领"));
        ClaimActivity again = Drive.next(m, ClaimActivity.class);
        AccountTest.shows(again, "1 待处理");
        Drive.tap(MainActivityTest.nextTo(Drive.find(again, TextView.class, "自动认领")));
        AccountTest.toast("已开启自动认领");
        // The pending 500 payment for 钱七 has the same amount, so sameMoney is 1 and ambiguous is
        // reported as 1 + 1 = 2; auto-claim requires sameMoney to be 0.
        JSONObject same = PayListener.report(c, eid, "alipay", 500, "支付宝成功收款500.00元 备注：孙八", "m4");
        assertTrue(same.getInt("ambiguous") > 0 && !same.has("claimed")); // the amount is not unique
        // No other pending payment has 600, so with auto back on it is claimed at once. Only the
        // amount is compared, so the pending 孙八 at 500 does not matter.
        assertEquals("孙八", PayListener.report(c, eid, "alipay", 600, "支付宝成功收款600.00元 备注：孙八", "m5").getJSONArray("claimed").getJSONObject(0).getString("name"));
    }

    /**
     * Wraps a notification as the system would deliver it: pkg as both package and op package, id
     * 1, no tag, uid 0, the current user and the current time as post time.
     */
    static StatusBarNotification posted(String pkg, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "pay").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test public void notificationsOfThePaymentAppsAreReported() throws Exception {
        MainActivity m = Drive.main();
        m.select(3);
        Drive.tap(Drive.find(m, TextView.class, "通知自动入账"));
        // Rebuilding the activity from the intent the tap started keeps its controller in the
        // test, so the test can pause and resume it later.
        org.robolectric.android.controller.ActivityController<PayListenActivity> ctl =
                Robolectric.buildActivity(PayListenActivity.class, Drive.started(m, PayListenActivity.class)).setup();
        PayListenActivity l = ctl.get();
        assertNotNull(Drive.find(l, TextView.class, "通知使用权还没开"));
        Drive.tap(Drive.find(l, TextView.class, "去开启通知使用权"));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", Drive.started(l, null).getAction());
        // Grants listener access the way the system records it: enabled_notification_listeners
        // holds package/class component names.
        Settings.Secure.putString(c.getContentResolver(), "enabled_notification_listeners", c.getPackageName() + "/" + PayNotifyService.class.getName());
        // The access text is checked again only after a pause and resume, so the screen must
        // re-read the setting then.
        ctl.pause().resume();
        assertNotNull(Drive.find(l, TextView.class, "通知使用权已开启"));

        // setupService creates the service directly; nothing binds it as the system would.
        PayNotifyService s = Robolectric.setupService(PayNotifyService.class);
        // The sender is not one of the payment apps, so this 88 payment must be dropped; only the
        // 200 one ends up pending.
        s.onNotificationPosted(posted("com.example.chat", "微信支付", "微信支付收款88.00元"));
        s.onNotificationPosted(posted(PayListener.PKG_WX, "微信支付", "微信支付收款200.00元"));
        // Polls the server instead of asserting at once; any error while polling counts as not
        // yet.
        Drive.waitFor(() -> { try { return pending().length() == 1; } catch (Exception e) { return false; } });
        // Auto is on by default on a new server and no other pending payment is 300, so the remark
        // 钱七 is claimed at once.
        s.onNotificationPosted(posted(PayListener.PKG_ALI, "支付宝通知", "支付宝成功收款300.00元 备注：钱七"));
        Drive.waitFor(() -> P.s(c, "pay_log", "").contains("已自动入账 钱七"));
        // The 300 payment left the pending list when it was auto-claimed, so the 88 skip and the
        // claim leave only the 200.
        assertEquals(200, pending().getJSONObject(0).getDouble("amount"), 0.001);
        ctl.pause().resume();
        assertNotNull(Drive.find(l, TextView.class, "已自动入账 钱七"));
        assertNotNull(Drive.find(l, TextView.class, "收到 ¥200，待人工认领"));
        // Opening ClaimActivity straight from an intent carrying eid shows the same single pending
        // payment.
        Intent i = new Intent(m, ClaimActivity.class).putExtra("eid", eid);
        AccountTest.shows(Robolectric.buildActivity(ClaimActivity.class, i).setup().get(), "1 待处理");
    }

    @Test public void aNewerBuildIsOfferedDownloadedAndInstalled() throws Exception {
        MainActivity m = Drive.main();
        // Blanking last_check lets the wait below tell when autoCheck has recorded a date.
        P.set(c, "last_check", "");
        UpdateManager.autoCheck(m);
        Drive.waitFor(() -> !P.lastCheckDate(c).isEmpty());
        // latest is still null, so /app_update.php answers has_update false and no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Offered whenever the app's current versionCode is below 2. The download is versionName
        // repeated 4096 times, so "1.1" gives 3 × 4096 = 12288 bytes, the same figure sent as
        // size.
        server.latest = new JSONObject().put("versionCode", 2).put("versionName", "1.1").put("notes", new JSONArray().put("新的大屏"));
        P.setWifiOnly(c, false);
        // Makes canRequestPackageInstalls() return true for the install step.
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        m.select(3);
        Drive.tap(Drive.find(m, TextView.class, "检查更新"));
        Drive.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 v1.1", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("新的大屏"));
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        AccountTest.toast("下载完成");
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        // The downloaded file is written into exactly one PackageInstaller session.
        assertEquals(1, pi.getAllSessions().size());

        // The receiver is called directly with the status extras PackageInstaller sends.
        InstallReceiver r = new InstallReceiver();
        r.onReceive(c, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
        r.onReceive(c, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "签名不一致"));
        assertEquals("安装未完成：签名不一致", ShadowToast.getTextOfLatestToast());
        // For STATUS_PENDING_USER_ACTION, PackageInstaller puts the confirmation intent in
        // EXTRA_INTENT; the receiver has to start it so the user can approve the install.
        r.onReceive(c, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}

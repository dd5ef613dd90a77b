/*
 * Exercises MainActivity's tabs and the activities it opens against a local ApiServer that @Before
 * seeds with a wedding and a birthday event. MainActivity is built from the intent LoginActivity
 * fires, and every test starts once m.ev has loaded. Tests switch tabs with select or with taps,
 * find views by their visible text, and check each result both on screen and through direct Api
 * calls. Later steps often wait on MainActivity's reloaded events while another activity is in
 * front.
 */
package com.belritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.belritra.stub.ApiServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ApiServer server;
    Context c;
    /**
     * Event ids returned by eventAdd, used to tell which event MainActivity has loaded.
     */
    int wedding, birthday;
    ActivityController<MainActivity> ctl;
    MainActivity m;

    /** Logs in as admin with two events, the first holding four records, one of them reversed. */
    @Before public void start() throws Exception {
        server = new ApiServer(0);
        c = RuntimeEnvironment.getApplication();
        P.setBase(c, "http://127.0.0.1:" + server.port());
        JSONObject d = Api.login(c, "admin", "admin123");
        P.saveAuth(c, d.getString("token"), "", "", true);
        wedding = Api.eventAdd(c, "张府婚宴", "婚宴", "2026-12-25", "酒楼", "").getInt("eid");
        birthday = Api.eventAdd(c, "李府寿宴", "寿宴", "", "", "").getInt("eid");
        Api.add(c, wedding, "张三", 600, "现金", "", "", "");
        Api.add(c, wedding, "李四", 400, "微信", "", "", "");
        Api.add(c, wedding, "王五", 200, "", "", "", "");
        // Reversing rid 2 with the name 李思 keeps the total at 1200, so the home tab still shows 3
        // 人 and 3 笔.
        Api.reverse(c, wedding, 2, "姓名写错", "李思");
        P.setEid(c, wedding);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a token already saved, LoginActivity is expected to start MainActivity at once, and
        // its intent supplies the extras a real login hands over.
        Intent i = Drive.started(login, MainActivity.class);
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        m = ctl.get();
        Drive.waitFor(() -> m.ev != null);
    }
    @After public void stop() { server.stop(); }

    @Test public void homeShowsTheEventAndSwitchingReloads() throws Exception {
        assertNotNull(Drive.find(m, TextView.class, "张府婚宴"));
        assertNotNull(Drive.find(m, TextView.class, "3 人"));
        assertNotNull(Drive.find(m, TextView.class, "3 笔"));
        // ⇄ opens the 切换事簿 picker, and item 1 is the birthday event created second, which P.eid
        // must then return.
        Drive.tap(Drive.find(m, TextView.class, "⇄"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("切换事簿", shadowOf(d).getTitle().toString());
        shadowOf(d).clickOnItem(1);
        Drive.waitFor(() -> m.ev.eid == birthday);
        assertEquals(birthday, P.eid(c));
        assertNotNull(Drive.find(m, TextView.class, "李府寿宴"));
        assertNotNull(Drive.find(m, TextView.class, "0 笔"));
    }

    @Test public void aRefusedTokenGoesBackToLoginWithTheReason() throws Exception {
        // After Api.logout the saved token is expected to be refused, and markDirty with a pause
        // and resume forces the reload that discovers this.
        Api.logout(c);
        MainActivity.markDirty();
        ctl.pause().resume();
        LoginActivity a = Drive.next(m, LoginActivity.class);
        assertEquals("", P.token(c));
        assertNotNull(Drive.find(a, TextView.class, "登录已失效"));
    }

    @Test public void logoutClearsTheSession() throws Exception {
        // select(3) switches to the tab holding the account actions, the same tab the later tests
        // use for 事务管理, 导出与分享 and the me figures.
        m.select(3);
        Drive.tap(Drive.find(m, TextView.class, "退出登录"));
        Drive.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        LoginActivity a = Drive.next(m, LoginActivity.class);
        assertEquals("", P.token(c));
        // Logging out also clears the current event, so P.eid falls back to 0.
        assertEquals(0, P.eid(c));
        assertNotNull(Drive.find(a, TextView.class, "已退出登录"));
    }

    @Test public void listFiltersAndOpensDetailOcrAndEntry() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "礼簿"));
        ListView list = Drive.find(m, ListView.class, null);
        // The list starts with 4 rows, and the switch beside 含冲正 narrows it to 2. The 现金 chip then
        // keeps 2, and after 全部 the search 王 leaves only 王五, the third record added, so its detail
        // intent carries rid 3.
        assertEquals(4, list.getAdapter().getCount());
        Drive.tap(nextTo(Drive.find(m, TextView.class, "含冲正")));
        assertEquals(2, list.getAdapter().getCount());
        Drive.tap(Drive.find(m, TextView.class, "现金"));
        assertEquals(2, list.getAdapter().getCount());
        Drive.tap(Drive.find(m, TextView.class, "全部"));
        Drive.find(m, EditText.class, "搜").setText("王");
        assertEquals(1, list.getAdapter().getCount());
        // populateItems makes the ListView create its row views so that child 0 exists to be
        // tapped.
        shadowOf(list).populateItems();
        Drive.tap(list.getChildAt(0));
        Intent i = Drive.started(m, DetailActivity.class);
        assertEquals(wedding, i.getIntExtra("eid", 0));
        assertEquals(3, i.getIntExtra("rid", 0));
        // 拍 opens the photo capture and ＋ opens EntryActivity, both for the current wedding eid.
        Drive.tap(Drive.find(m, TextView.class, "拍"));
        Drive.started(m, OcrShootActivity.class);
        Drive.tap(Drive.find(m, TextView.class, "＋"));
        assertEquals(wedding, Drive.started(m, EntryActivity.class).getIntExtra("eid", 0));
    }

    /**
     * Returns the sibling placed right after v in its parent, used to reach a switch beside its
     * label, or null when v is the last child.
     */
    static View nextTo(View v) {
        android.view.ViewGroup g = (android.view.ViewGroup) v.getParent();
        return g.getChildAt(g.indexOfChild(v) + 1);
    }

    /**
     * The dialog's decor view, searched with Drive.find to reach fields and chips inside it.
     */
    static android.view.View in(AlertDialog d) { return d.getWindow().getDecorView(); }

    @Test public void eventsAreCreatedEditedAndHandedOver() throws Exception {
        m.select(3);
        Drive.tap(Drive.find(m, TextView.class, "事务管理"));
        TxnActivity t = Drive.next(m, TxnActivity.class);
        // TxnActivity counts events by state, starting at 进行中 2 for the two seeded events.
        assertNotNull(Drive.find(t, TextView.class, "进行中 2"));
        Drive.tap(Drive.find(t, TextView.class, "＋"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新建礼簿", shadowOf(d).getTitle().toString());
        Drive.find(in(d), EditText.class, null).setText("王府丧事");
        // The new 王府丧事 is created as 白事, so MainActivity's reloaded list grows to 3 with the third
        // event reporting isWhite.
        Drive.tap(Drive.find(in(d), TextView.class, "白事"));
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Drive.waitFor(() -> m.events.size() == 3);
        assertTrue(m.events.get(2).isWhite());
        Drive.waitFor(() -> Drive.find(t.getWindow().getDecorView(), TextView.class, "进行中 3") != null);
        // The first 移交礼簿 button acts on the first event in the list, and handing it over with the
        // admin password moves the counter to 已移交 1 and sets that event's closed to 1.
        Drive.tap(Drive.find(t, TextView.class, "移交礼簿"));
        d = ShadowAlertDialog.getLatestAlertDialog();
        Drive.find(in(d), EditText.class, null).setText("admin123");
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Drive.waitFor(() -> Drive.find(t.getWindow().getDecorView(), TextView.class, "已移交 1") != null);
        Drive.waitFor(() -> m.events.get(0).closed == 1);
        // before keeps the old Ev object, so waiting for a different instance whose place is 礼堂
        // proves the list was reloaded and not edited in place.
        Ev before = m.events.get(1);
        Drive.tap(Drive.find(t, TextView.class, "编辑"));
        d = ShadowAlertDialog.getLatestAlertDialog();
        Drive.find(in(d), EditText.class, null).setText("礼堂");
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Drive.waitFor(() -> m.events.get(1) != before && "礼堂".equals(m.events.get(1).place));
        Drive.tap(Drive.find(t, TextView.class, "移交礼簿")); // after the reload, on the event it holds now
        d = ShadowAlertDialog.getLatestAlertDialog();
        Drive.find(in(d), EditText.class, null).setText("admin123");
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Drive.waitFor(() -> Drive.find(t.getWindow().getDecorView(), TextView.class, "已移交 2") != null);
        // The server must agree that the first event in me is closed.
        assertEquals(1, Api.me(c).getJSONArray("events").getJSONObject(0).getInt("closed"));
    }

    @Test public void statsShowTotalsByChannelAndHandTheExportChoiceOn() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "统计"));
        // Per-channel totals of 400, 600 and 200 match the 微信, 现金 and channel-less records, with 3
        // people counted.
        assertNotNull(Drive.find(m, TextView.class, "¥400.00"));
        assertNotNull(Drive.find(m, TextView.class, "¥600.00"));
        assertNotNull(Drive.find(m, TextView.class, "¥200.00"));
        assertNotNull(Drive.find(m, TextView.class, "3 人"));
        Drive.tap(Drive.find(m, TextView.class, "📤"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("导出与分享", shadowOf(d).getTitle().toString());
        // Item 0 of 导出与分享 must fire ACTION_VIEW at export_xlsx.php for this eid, and passing null
        // to started accepts any target.
        shadowOf(d).clickOnItem(0);
        Intent i = Drive.started(m, null);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString().contains("export_xlsx.php?eid=" + wedding));
    }

    @Test public void exportShowsTheShareQrListsSnapshotsAndRollsBack() throws Exception {
        m.select(3);
        Drive.tap(Drive.find(m, TextView.class, "导出与分享"));
        ExportActivity x = Drive.next(m, ExportActivity.class);
        // Waits until the snapshot list shows a 回滚 button, which means the page has finished
        // loading.
        Drive.waitFor(() -> Drive.find(x.getWindow().getDecorView(), TextView.class, "回滚") != null);
        assertNotNull(Drive.find(x, QrView.class, null));
        Drive.tap(Drive.find(x, TextView.class, "保存二维码"));
        Intent qr = Drive.started(x, null);
        // 保存二维码 fires an intent at gb_qr.php, and the test fetches that PNG over HTTP, decodes it
        // with ZXing and expects the share link from Api.links.
        java.net.HttpURLConnection img = (java.net.HttpURLConnection) new java.net.URL(qr.getDataString()).openConnection();
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(img.getInputStream());
        assertTrue(qr.getDataString().contains("/gb_qr.php?d="));
        int w = png.getWidth(), h = png.getHeight();
        String read = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(w, h, png.getRGB(0, 0, w, h, null, 0, w))))).getText();
        assertEquals(Api.links(c, wedding).getString("share"), read);
        Drive.tap(Drive.find(x, TextView.class, "回滚"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The rollback prompt names the snapshot's 3 records, and afterwards every record is
        // normal again with money back at 1200.
        assertTrue(shadowOf(d).getMessage().toString().contains("3 条记录"));
        Drive.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Drive.waitFor(() -> "已回滚，当前 3 条记录".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        org.json.JSONArray rs = Api.eventGet(c, wedding).getJSONArray("records");
        for (int i = 0; i < rs.length(); i++) assertEquals("normal", rs.getJSONObject(i).getString("status"));
        assertEquals(1200, Api.eventGet(c, wedding).getJSONObject("event").getDouble("money"), 0.001);
    }

    @Test public void meShowsTheAccountAndFiguresAndTheThemePickerSaves() throws Exception {
        m.select(3);
        // The me tab shows the role and account together with the ¥1200 total of the seeded
        // records.
        assertNotNull(Drive.find(m, TextView.class, "超级管理员 · admin"));
        assertNotNull(Drive.find(m, TextView.class, "¥1200"));
        // The switch beside 配色跟随事务 turns themeFollow off, and only then does tapping 素白 save
        // white.
        Drive.tap(nextTo(Drive.find(m, TextView.class, "配色跟随事务")));
        assertFalse(P.themeFollow(c));
        Drive.tap(Drive.find(m, TextView.class, "素白"));
        assertEquals("white", P.theme(c));
    }

    @Test public void bigScreenTurnsPagesSwitchesQrAndResetsTheLink() throws Exception {
        // Ten extra 100 records are added so the screen spreads the rows over two pages.
        for (int i = 0; i < 10; i++) Api.add(c, wedding, "宾客" + i, 100, "现金", "", "", "");
        Drive.tap(Drive.find(m, TextView.class, "大屏"));
        ScreenActivity s = Drive.next(m, ScreenActivity.class);
        java.lang.reflect.Field loaded = ScreenActivity.class.getDeclaredField("pageInit"); // the first records are in
        loaded.setAccessible(true);
        Drive.waitFor(() -> { try { return loaded.getBoolean(s); } catch (Exception x) { return false; } });
        assertNotNull(Drive.find(s, TextView.class, "现场大屏 · 第 2 / 2 页"));
        java.lang.reflect.Field names = ScreenActivity.class.getDeclaredField("pvName");
        names.setAccessible(true);
        assertEquals("宾客9", ((String[]) names.get(s))[0]); // the newest guest opens the screen
        Drive.tap(Drive.find(s, TextView.class, "‹ 上一页"));
        Drive.waitFor(() -> Drive.find(s.getWindow().getDecorView(), TextView.class, "现场大屏 · 第 1 / 2 页") != null);
        // Turning the page on the device must be mirrored on the server, where screenState reports
        // page 1.
        assertEquals(1, Api.screenState(c, wedding).getInt("page"));
        // The switch beside 微信收款码 turns the WeChat code on for the big screen, and screenState
        // then reports qr.wx true.
        Drive.tap(nextTo(Drive.find(s, TextView.class, "微信收款码")));
        Drive.waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("微信收款码 已在大屏显示"));
        assertTrue(Api.screenState(c, wedding).getJSONObject("qr").getBoolean("wx"));
        // Resetting the token must change the screen URL, and the old URL's API endpoint then
        // answers 投屏令牌无效.
        String old = Api.screenState(c, wedding).getString("screen");
        Drive.tap(Drive.find(s, TextView.class, "重置令牌"));
        Drive.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Drive.waitFor(() -> "已重置，请用新链接打开大屏".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertNotEquals(old, Api.screenState(c, wedding).getString("screen"));
        assertTrue(Net.getText(old.replace("gift_book_big_screen.php", "gift_book_big_screen_api.php")).contains("投屏令牌无效"));
        ScreenPreview pv = Drive.find(s, ScreenPreview.class, null);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 640, android.graphics.Bitmap.Config.ARGB_8888));
        // Walks styles 0 to 3 through the dropdown labelled with the current style name, and each
        // choice must be saved as pv_style and draw on a 360×640 canvas without throwing.
        for (int i = 0; i < 4; i++) {
            Drive.tap(Drive.find(s, TextView.class, ScreenPreview.NAME[pv.style()] + " ▾"));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(i, pv.style());
            assertEquals(i, P.i(c, "pv_style", -1));
            pv.layout(0, 0, 360, 640);
            pv.draw(canvas);
        }
    }
}

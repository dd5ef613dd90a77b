/*
 * Drives adding, editing, reversing and voice entry of records through the app's screens, against
 * an ApiServer that each test starts on a free port. Each test begins with one event holding two
 * records and a main screen that has already loaded it. Results are checked on screen and through
 * the server's event.get. Record ids are predictable because the server numbers an event's records
 * from 1: 张三 is 1, 李四 is 2, and the next saved record is 3.
 */
package com.belritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;
import com.belritra.stub.ApiServer;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    ApiServer server;
    Context c;
    int eid;
    MainActivity m;

    /** Logs in as admin with one event holding 张三 600 (烟酒, 老同学) and 李四 400. */
    @Before public void start() throws Exception {
        server = new ApiServer(0);
        c = RuntimeEnvironment.getApplication();
        // Must come before any Api call, since the base carries the port the server picked.
        P.setBase(c, "http://127.0.0.1:" + server.port());
        P.saveAuth(c, Api.login(c, "admin", "admin123").getString("token"), "", "", true);
        eid = Api.eventAdd(c, "张府婚宴", "婚宴", "", "", "").getInt("eid");
        // Seeds a total of 600 + 400 = 1000 for the tests below.
        Api.add(c, eid, "张三", 600, "现金", "烟酒", "老同学", "");
        Api.add(c, eid, "李四", 400, "微信", "", "", "");
        // With auth already saved, LoginActivity is expected to move on to MainActivity.
        m = Drive.next(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        // Waits for the event to load so the views the tests tap exist.
        Drive.waitFor(() -> m.ev != null);
    }
    @After public void stop() { server.stop(); }

    /**
     * Searches by id because event.get returns records newest first; gives null when the id is
     * absent.
     */
    JSONObject rec(int id) throws Exception {
        JSONArray rs = Api.eventGet(c, eid).getJSONArray("records");
        for (int i = 0; i < rs.length(); i++) if (rs.getJSONObject(i).getInt("id") == id) return rs.getJSONObject(i);
        return null;
    }
    DetailActivity detail(int rid) throws Exception {
        m.goDetail(rid);
        return Drive.next(m, DetailActivity.class);
    }
    /**
     * Matches only the start, since toasts go on with names or counts.
     */
    static void toast(String prefix) throws InterruptedException {
        Drive.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    @Test public void addRefusesMissingFieldsThenSavesTheRecord() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "＋"));
        EntryActivity e = Drive.next(m, EntryActivity.class);
        TextView save = Drive.find(e, TextView.class, "保存并录下一笔");
        // With nothing filled, the name is refused first.
        Drive.tap(save);
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        Drive.find(e, EditText.class, "请输入姓名").setText("赵六");
        Drive.tap(save);
        // Once the name is filled, the refusal moves on to the amount.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请填写金额"));
        // Keypad taps 8 then 00 build the amount 800.
        Drive.tap(Drive.find(e, TextView.class, "8"));
        Drive.tap(Drive.find(e, TextView.class, "00"));
        Drive.tap(Drive.find(e, TextView.class, "微信"));
        Drive.find(e, EditText.class, "地址").setText("东村");
        Drive.find(e, EditText.class, "礼品").setText("喜糖");
        Drive.tap(save);
        toast("已记入：赵六");
        // The new record is id 3 after the two seeded ones.
        JSONObject r = rec(3);
        assertEquals("赵六", r.getString("name"));
        assertEquals(800, r.getDouble("money"), 0.001);
        assertEquals("微信", r.getString("pay_way"));
        assertEquals("喜糖", r.getString("gift"));
        assertEquals("东村", r.getString("address"));
        Drive.waitFor(() -> m.ev.count == 3);
        // The total becomes 600 + 400 + 800 = 1800.
        assertEquals(1800, m.ev.money, 0.001);
    }

    @Test public void editKeepsGiftAndRemarkAndShowsInTheHistory() throws Exception {
        DetailActivity d = detail(1);
        // A record allows 3 edits; the server refuses record.update once edit_count reaches 3.
        Drive.tap(Drive.find(d, TextView.class, "修改此记录（剩 3 次）"));
        Intent i = Drive.started(d, EntryActivity.class);
        EntryActivity e = Robolectric.buildActivity(EntryActivity.class, i).setup().get();
        // The field is found by its text 张三, which shows the form was filled from record 1.
        Drive.find(e, EditText.class, "张三").setText("张叁");
        Drive.tap(Drive.find(e, TextView.class, "保存修改"));
        // The server answers remain = 3 − edit_count, here 3 − 1 = 2.
        toast("已修改，还可改 2 次");
        JSONObject r = rec(1);
        assertEquals("张叁", r.getString("name"));
        // The server overwrites any field sent with a different value, so gift and remark survive
        // only if the form sends them back unchanged.
        assertEquals("烟酒", r.getString("gift"));
        assertEquals("老同学", r.getString("remark"));
        // Returning RESULT_OK makes the detail screen reload and show the lower edit count.
        shadowOf(d).receiveResult(i, Activity.RESULT_OK, null);
        Drive.waitFor(() -> Drive.find(d.getWindow().getDecorView(), TextView.class, "修改此记录（剩 2 次）") != null);
        assertNotNull(Drive.find(d, TextView.class, "1 条"));
    }

    @Test public void theMoreMenuOffersEditOnlyWhileTheEventIsOpen() throws Exception {
        Drive.tap(Drive.find(detail(2), TextView.class, "⋯"));
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("修改此记录"));
        // Handover with the admin password sets closed to 1 on the event.
        Api.handover(c, eid, "admin123");
        m.needReload();
        Drive.waitFor(() -> m.ev.closed == 1);
        Drive.tap(Drive.find(detail(2), TextView.class, "⋯"));
        assertFalse(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("修改此记录"));
    }

    @Test public void reverseLeavesAPendingEntryThatCompletingCountsAgain() throws Exception {
        DetailActivity d = detail(2);
        Drive.tap(Drive.find(d, TextView.class, "冲正"));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Only a reason is given and no new name, so the server voids record 2 and adds record 3
        // as pending_reverse with the same money.
        Drive.find(dlg.getWindow().getDecorView(), EditText.class, null).setText("姓名写错");
        Drive.tap(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        Drive.waitFor(d::isFinishing);
        assertEquals("voided", rec(2).getString("status"));
        Drive.waitFor(() -> m.findRec(3) != null);
        // Voided and pending_reverse records are not counted, so only 张三's 600 remains.
        assertEquals(600, m.ev.money, 0.001);
        assertTrue(m.findRec(3).isPending());
        DetailActivity p = detail(3);
        Drive.tap(Drive.find(p, TextView.class, "补填正确姓名"));
        dlg = ShadowAlertDialog.getLatestAlertDialog();
        Drive.find(dlg.getWindow().getDecorView(), EditText.class, null).setText("李思");
        // Completing the reversal with 李思 makes record 3 a reversal, which is counted again, so
        // the total returns to 1000.
        Drive.tap(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        Drive.waitFor(p::isFinishing);
        Drive.waitFor(() -> m.ev.money == 1000);
        assertEquals("李思", rec(3).getString("name"));
        assertTrue(m.findRec(3).isReversal());
    }

    /** Voice from the entry screen: the device recognizer hears the words, the drafts are saved and spoken. */
    VoiceActivity hear(String words) throws Exception {
        // Kept so the wait below can tell when VoiceActivity has made a recognizer of its own.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Drive.tap(Drive.find(m, TextView.class, "＋"));
        EntryActivity e = Drive.next(m, EntryActivity.class);
        Drive.tap(Drive.find(e, TextView.class, "语音"));
        VoiceActivity v = Drive.next(e, VoiceActivity.class);
        Drive.waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before);
        Bundle b = new Bundle();
        // The recognizer delivers a single candidate, the given words.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        Drive.waitFor(() -> true);
        return v;
    }

    @Test public void voiceSavesOneDraftOrABatchAndSpeaksTheResult() throws Exception {
        // Grants the microphone permission that listening needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Registers a recognition service for RecognitionService.SERVICE_INTERFACE so the device
        // appears to have a recognizer.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo(); ri.serviceInfo.packageName = "recognizer"; ri.serviceInfo.name = "recognizer.Service";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        Speak.release();
        P.setTtsOn(c, true);
        ShadowChoreographer.setPaused(true); // frames wait for the clock, so the listening animation ends
        VoiceActivity v = hear("王五一千 备注邻居");
        // The speech engine reports itself ready; the spoken text is checked later.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Drive.tap(Drive.find(v, TextView.class, "确认入账"));
        Drive.waitFor(v::isFinishing);
        // 王五一千 备注邻居 gives one draft, saved as record 3, with 1000 spoken as 一千元整.
        assertEquals("王五", rec(3).getString("name"));
        assertEquals("邻居", rec(3).getString("remark"));
        assertEquals("王五，一千元整，已记入。", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Two givers give two drafts, saved as records 4 and 5; 孙七 paid 800 by 微信.
        v = hear("赵六六百，孙七微信八百");
        Drive.tap(Drive.find(v, TextView.class, "入账 2 笔"));
        Drive.waitFor(v::isFinishing);
        assertEquals("微信", rec(5).getString("pay_way"));
        assertEquals(800, rec(5).getDouble("money"), 0.001);
        assertEquals("已入账 2 笔。", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}

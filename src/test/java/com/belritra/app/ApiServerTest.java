/*
 * Drives the Api calls directly against an ApiServer, with no activity involved. An
 * unauthenticated call must fail first. Then a login, a new event and one 600 record follow, and
 * the record's reversal and its corrected re-entry are checked against the event totals that
 * eventGet reports.
 */
package com.belritra.app;

import static org.junit.Assert.*;

import android.content.Context;
import com.belritra.stub.ApiServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    ApiServer server;
    /**
     * Stops the server only when the test got far enough to create it.
     */
    @After public void stop() { if (server != null) server.stop(); }

    @Test public void loginAddRecordAndReverseKeepTheTotals() throws Exception {
        server = new ApiServer(0);
        Context c = RuntimeEnvironment.getApplication();
        P.setBase(c, "http://127.0.0.1:" + server.port());
        // Before any token is saved, me must throw Net.E with code auth, and fail() catches a call
        // that returns normally.
        try { Api.me(c); fail(); } catch (Net.E e) { assertEquals("auth", e.code); }
        JSONObject d = Api.login(c, "admin", "admin123");
        P.saveAuth(c, d.getString("token"), "", "", true);
        Api.eventAdd(c, "婚礼", "婚宴", "2026-12-25", "家", "");
        int eid = Api.me(c).getJSONArray("events").getJSONObject(0).getInt("eid");
        Api.add(c, eid, "张三", 600, "现金", "", "", "");
        // Reversing record 1 takes its 600 out, so the event's money drops to 0.
        Api.reverse(c, eid, 1, "姓名写错", "");
        Ev ev = Ev.from(Api.eventGet(c, eid).getJSONObject("event"));
        assertEquals(0, ev.money, 0.001);
        // Completing the reversal with the corrected name 张山 must bring the 600 back, and the test
        // then expects nextId to be 3.
        Api.completeReverse(c, eid, 2, "张山");
        ev = Ev.from(Api.eventGet(c, eid).getJSONObject("event"));
        assertEquals(600, ev.money, 0.001);
        assertEquals(3, ev.nextId);
    }
}

/*
 * Covers recognising ledger pages from the 礼簿 tab. OcrShootActivity reads a picked image,
 * OcrReviewActivity checks and saves its rows, and OcrConfigActivity holds the recognition service
 * settings. @Before logs in through Drive.admin, empties the static OcrShootActivity.CACHE so page
 * numbering restarts at 1, and opens MainActivity on the new event. Pages are built as stacked
 * ZXing QR codes and delivered as a gallery result.
 */
package com.belritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import com.belritra.stub.ApiServer;
import java.io.File;
import java.util.Map;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recognising a photographed ledger page, reviewing and saving its rows, and the recognition settings. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    ApiServer server;
    Context c;
    /**
     * Id of the event Drive.admin created and made current, which the record checks read back.
     */
    int eid;
    MainActivity m;

    @Before public void start() throws Exception {
        server = new ApiServer(0);
        c = RuntimeEnvironment.getApplication();
        eid = Drive.admin(server);
        OcrShootActivity.CACHE.clear();
        m = Drive.main();
    }
    @After public void stop() { server.stop(); }

    /** A page photo holding one QR code a row, each "name amount [大写]", as the stand-in reads them. */
    File page(String... rows) throws Exception {
        // Each row gets a band 340 pixels high in a 360-wide image, so two rows give 360×680.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(360, 340 * rows.length, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < rows.length; i++) {
            com.google.zxing.common.BitMatrix q = new com.google.zxing.qrcode.QRCodeWriter().encode(rows[i], com.google.zxing.BarcodeFormat.QR_CODE, 340, 340,
                    Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
            // Pixels set in the QR matrix are black, and everything else, including the 20-pixel
            // strip right of the code, is white.
            for (int y = 0; y < 340; y++) for (int x = 0; x < 360; x++) img.setRGB(x, 340 * i + y, x < 340 && q.get(x, y) ? 0 : 0xFFFFFF);
        }
        // The file name depends only on the row count, so a later page with the same count reuses
        // the same file.
        File f = new File(c.getCacheDir(), "page" + rows.length + ".png");
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }
    /**
     * Taps 相册 and answers the activity it started for a result with RESULT_OK and the file's Uri,
     * as a gallery would.
     */
    static void pick(Activity a, File f) {
        Drive.tap(Drive.find(a, TextView.class, "相册"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test public void aPageIsReadRetriedReviewedSavedAndSentBack() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "礼簿"));
        Drive.tap(Drive.find(m, TextView.class, "拍"));
        OcrShootActivity s = Drive.next(m, OcrShootActivity.class);
        // Loopback port 1 makes the first recognition fail with 这一页没认上. Restoring the real base
        // and tapping 重试识别 then reads 2 rows and caches exactly one page.
        P.setBase(c, "http://127.0.0.1:1");
        pick(s, page("张三 600 陆佰元整", "李四 200"));
        AccountTest.shows(s, "这一页没认上");
        P.setBase(c, "http://127.0.0.1:" + server.port());
        Drive.tap(Drive.find(s, TextView.class, "重试识别"));
        AccountTest.shows(s, "第 1 页 · 认出 2 行");
        assertEquals(1, OcrShootActivity.CACHE.size());
        Drive.tap(Drive.find(s, TextView.class, "去核对"));
        OcrReviewActivity r = Drive.next(s, OcrReviewActivity.class);
        assertNotNull(Drive.find(r, TextView.class, "核对第 1 页"));
        // 李四 200 came without the amount in words, so one row is still pending and the toast
        // repeats that count.
        Drive.tap(Drive.find(r, TextView.class, "先处理 1 行"));
        assertEquals("还有 1 行要处理", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The third field starts empty and takes 贰佰元整, after which the save button offers both
        // rows.
        EditText cn = Drive.fields(r).get(2);
        assertEquals("", cn.getText().toString());
        cn.setText("贰佰元整");
        Drive.tap(Drive.find(r, TextView.class, "确认入库 2 条"));
        AccountTest.shows(r, "这一页已入账");
        JSONArray recs = Api.eventGet(c, eid).getJSONArray("records");
        assertEquals(2, recs.length());
        // The saved rows add up to 600 + 200 = 800 on the event.
        assertEquals(800, Api.eventGet(c, eid).getJSONObject("event").getDouble("money"), 0.001);
        Drive.tap(Drive.find(r, TextView.class, "继续拍下一页"));
        Drive.started(r, OcrShootActivity.class);
        // Sending the page back from the review screen removes both records and returns the total
        // to 0.
        Drive.tap(Drive.find(r, TextView.class, "这一页录错了"));
        AccountTest.ok();
        AccountTest.toast("已退回 2 条");
        assertEquals(0, Api.eventGet(c, eid).getJSONObject("event").getDouble("money"), 0.001);
    }

    @Test public void aRowWithoutTheAmountInWordsGetsItFromTheFigures() throws Exception {
        Drive.tap(Drive.find(m, TextView.class, "礼簿"));
        Drive.tap(Drive.find(m, TextView.class, "拍"));
        OcrShootActivity s = Drive.next(m, OcrShootActivity.class);
        pick(s, page(" 300")); // a row whose name was not read
        AccountTest.shows(s, "第 1 页 · 认出 1 行");
        Drive.tap(Drive.find(s, TextView.class, "去核对"));
        OcrReviewActivity r = Drive.next(s, OcrReviewActivity.class);
        Drive.tap(AccountTest.button(r, "按数字补大写"));
        assertNotNull(Drive.find(r, TextView.class, "已改 1")); // the 大写 was filled in from 300
    }

    @Test public void aConfirmedSameNameRowIsSavedOnceAndTheNextPageAsked() throws Exception {
        // 张三 already holds 100, so the recognised 张三 300 row must be marked 确认无误 before the save
        // counts it.
        Api.add(c, eid, "张三", 100, "现金", "", "", "");
        Drive.tap(Drive.find(m, TextView.class, "礼簿"));
        Drive.tap(Drive.find(m, TextView.class, "拍"));
        OcrShootActivity s = Drive.next(m, OcrShootActivity.class);
        pick(s, page("张三 300 叁佰元整"));
        AccountTest.shows(s, "第 1 页 · 认出 1 行");
        // A second page is picked before reviewing, so after page 1 is saved the dialog asks about
        // the next page.
        pick(s, page("李四 200 贰佰元整"));
        AccountTest.shows(s, "第 2 页 · 认出 1 行");
        Drive.tap(Drive.find(s, TextView.class, "去核对"));
        OcrReviewActivity r = Drive.next(s, OcrReviewActivity.class);
        Drive.tap(AccountTest.button(r, "确认无误"));
        Drive.tap(AccountTest.button(r, "确认入库 1 条"));
        Drive.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.onBackPressed(); // the page is saved: only 核对下一页 or 先回礼簿 leaves the dialog
        assertTrue(d.isShowing());
    }

    @Test public void recognitionSettingsAreChosenSavedListedAndTested() throws Exception {
        m.select(3);
        Drive.tap(Drive.find(m, TextView.class, "识图服务设置"));
        OcrConfigActivity o = Drive.next(m, OcrConfigActivity.class);
        // With no key configured the page says so, and 测试连接 fails.
        AccountTest.shows(o, "还没配置 API Key");
        // Masking with TYPE_MASK_CLASS ignores variation flags and checks the URL field uses the
        // plain text input class.
        assertEquals(InputType.TYPE_CLASS_TEXT, Drive.find(o, EditText.class, "http").getInputType() & InputType.TYPE_MASK_CLASS);
        Drive.tap(Drive.find(o, TextView.class, "测试连接"));
        AccountTest.shows(o, "连接失败");
        // Choosing 阿里通义, pasting a key and saving must store model qwen3-vl-plus with key_set true
        // on the server.
        Drive.tap(Drive.find(o, TextView.class, "阿里通义"));
        Drive.find(o, EditText.class, "粘贴 API Key").setText("sk-test");
        Drive.tap(AccountTest.button(o, "保存"));
        AccountTest.toast("已保存");
        assertEquals("qwen3-vl-plus", Api.ocrConfig(c).getString("model"));
        assertTrue(Api.ocrConfig(c).getBoolean("key_set"));
        Drive.tap(Drive.find(o, TextView.class, "看这个 Key 能用哪些模型"));
        Drive.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 0 of the model list fills in qwen3-vl-plus, and the next 测试连接 succeeds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AccountTest.toast("已填入 qwen3-vl-plus");
        Drive.tap(Drive.find(o, TextView.class, "测试连接"));
        AccountTest.shows(o, "连接正常");
    }
}

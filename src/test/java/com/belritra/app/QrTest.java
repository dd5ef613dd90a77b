/*
 * Checks Qr.encode by drawing its module grid to pixels and reading the picture back with ZXing's
 * QR reader. It covers a short URL, a longer mixed Chinese and ASCII text, and each of the eight
 * mask patterns.
 */
package com.belritra.app;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Collections;
import org.junit.Test;

public class QrTest {
    /** Draws the symbol with a quiet zone and reads it back with ZXing. */
    static String decode(Qr q) throws Exception {
        // Four pixels per module with a four-module quiet zone on every side: size 21 gives (21 +
        // 8) × 4 = 116 pixels square.
        int s = 4, w = (q.size + 8) * s;
        int[] px = new int[w * w];
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < w; y++) for (int x = 0; x < w; x++) {
            // Subtracting 4 moves into the quiet zone, where negative or too large r and c stay
            // white.
            int r = y / s - 4, c = x / s - 4;
            if (r >= 0 && c >= 0 && r < q.size && c < q.size && q.dark(r, c)) px[y * w + x] = 0xFF000000;
        }
        LuminanceSource src = new RGBLuminanceSource(w, w, px);
        // PURE_BARCODE tells ZXing the image holds only the symbol on white.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test public void encodeGivesASymbolThatDecodesToItsText() throws Exception {
        assertEquals("http://127.0.0.1:8080/share.php?eid=1", decode(Qr.encode("http://127.0.0.1:8080/share.php?eid=1")));
        String longer = "礼簿分享 https://libu.example.com/gb_share.php?eid=12&token=0123456789abcdef0123456789abcdef";
        assertEquals(longer, decode(Qr.encode(longer)));
        // The mask argument forces one pattern per pass.
        for (int mask = 0; mask < 8; mask++) assertEquals("mask " + mask, "abc", decode(Qr.encode("abc", mask)));
    }
}

/*
 * A custom view that encodes text through Qr.encode when setText is called and paints the stored
 * symbol in onDraw. The symbol is scaled to the view's smaller side and centered, with a light
 * quiet-zone border around it. setColors and setText only change state and call invalidate; the
 * actual drawing happens on the next onDraw.
 */
package com.belritra.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Renders a {@link Qr} centered in the view with a quiet zone around it. */
public class QrView extends View {
    // Paint objects for dark modules and background, plus the background rectangle.
    private final Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Stays null until setText succeeds; onDraw then paints only the background.
     */
    private Qr qr;
    // Quiet zone width in modules.
    private int quiet = 2;

    public QrView(Context ctx) {
        super(ctx);
        // Modules are solid rectangles drawn in a software layer.
        fg.setStyle(Paint.Style.FILL);
        bg.setStyle(Paint.Style.FILL);
        bg.setColor(0xFFFFFFFF);
        fg.setColor(0xFF3A2F27);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setColors(int dark, int light) {
        // Color changes do not require re-encoding; only module/background colors change.
        fg.setColor(dark);
        bg.setColor(light);
        invalidate();
    }

    public void setText(String text) {
        // Encode once when the text changes; text that cannot be encoded clears the code.
        try {
            // Null text is encoded as an empty string; any exception, including the too-long
            // IllegalArgumentException from Qr.encode, clears the code instead of propagating.
            qr = Qr.encode(text == null ? "" : text);
        } catch (Exception e) {
            qr = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill the background so the quiet zone is blank.
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        rect.set(0, 0, w, h);
        canvas.drawRect(rect, bg);
        if (qr == null) return;

        // Fit the symbol plus quiet zone into the smaller side and center it.
        int total = qr.size + quiet * 2;
        // Example: a 300x200 view with a version 1 symbol has total 21 + 4 = 25, px = 200/25 = 8
        // and drawn = 200, so ox = 50 + 16 = 66 and oy = 0 + 16 = 16.
        float px = Math.min(w, h) / (float) total;
        float drawn = total * px;
        float ox = (w - drawn) / 2f + quiet * px;
        float oy = (h - drawn) / 2f + quiet * px;

        // Draw each horizontal run of dark modules as one rectangle.
        for (int y = 0; y < qr.size; y++)
            for (int x = 0; x < qr.size; ) {
                if (!qr.dark(y, x)) {
                    x++;
                    continue;
                }
                int start = x;
                while (x < qr.size && qr.dark(y, x)) x++;
                // x now points one past the run; the extra 0.35 pixels on the right and bottom
                // make neighboring rectangles overlap slightly when the module size is fractional.
                canvas.drawRect(ox + start * px, oy + y * px, ox + x * px + 0.35f, oy + (y + 1) * px + 0.35f, fg);
            }
    }
}

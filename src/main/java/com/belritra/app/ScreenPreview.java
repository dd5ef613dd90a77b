/*
 * A custom view that paints a small preview of one gift-book page in one of four visual styles,
 * with a light or dark palette chosen by the white flag. Callers push state through setStyle,
 * setMeta and setData, and each setter triggers a redraw. onDraw clips to a rounded rectangle and
 * then paints the background (drawBase) followed by the text layer (drawContent). drawContent lays
 * out twelve vertical columns, each holding a name, a fixed two-character script label and a money
 * string, using drawV to stack characters downward. The style value and white flag select every
 * color helper.
 */
package com.belritra.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.Locale;

public class ScreenPreview extends View {
    /**
     * Four entries each; setStyle clamps to 0..3, the same range of indexes these arrays accept.
     */
    public static final String[] KEY = {"mesh", "book", "scroll", "brocade"};
    public static final String[] NAME = {"网格", "礼簿", "宣纸卷轴", "锦缎"};

    /**
     * Fixed twelve-slot buffers, one per column; setData always fills all twelve so drawContent
     * never reads a null left from a shorter input.
     */
    private final String[] names = new String[12];
    private final double[] moneyValues = new double[12];
    private String title = "";
    private int page = 1;
    private int pages = 1;
    private int people = 0;
    private double total = 0;
    private boolean white = false;
    private int style = 1;

    /**
     * The paints, rect and path are shared across all drawing steps, so each step sets every
     * attribute it relies on rather than assuming earlier values.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();

    public ScreenPreview(Context context) {
        super(context);
        textPaint.setTypeface(Ui.serif());
        strokePaint.setStyle(Paint.Style.STROKE);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setStyle(int value) {
        // Out-of-range values are clamped rather than rejected, e.g. 7 becomes 3 and -2 becomes 0.
        style = Math.max(0, Math.min(3, value));
        invalidate();
    }

    public int style() {
        return style;
    }

    public void setMeta(String pageTitle, int pageNo, int totalPages, boolean isWhite) {
        title = pageTitle == null ? "" : pageTitle.trim();
        // Page numbers below 1 are raised to 1 so the footer never shows "0 / 0".
        page = Math.max(1, pageNo);
        pages = Math.max(1, totalPages);
        white = isWhite;
        invalidate();
    }

    public void setData(String[] nextNames, double[] nextMoneys, int nextPeople, double nextTotal) {
        for (int i = 0; i < 12; i++) {
            // Missing or short arrays are padded with "" and 0; entries past index 11 are ignored.
            names[i] = nextNames != null && i < nextNames.length ? nextNames[i] : "";
            moneyValues[i] = nextMoneys != null && i < nextMoneys.length ? nextMoneys[i] : 0;
        }
        people = nextPeople;
        total = nextTotal;
        invalidate();
    }

    private float dpToPx(float dp) {
        return Ui.dp(getContext(), dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Skips drawing before layout has given the view a size.
        if (w <= 0 || h <= 0) return;
        float radius = dpToPx(14);
        clip.reset();
        // Everything painted afterwards is confined to a 14dp rounded rectangle; save and restore
        // keep the clip from leaking past this draw.
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        drawBase(canvas, w, h);
        drawContent(canvas, w, h);
        canvas.restore();
    }

    private void drawBase(Canvas canvas, int w, int h) {
        switch (style) {
            case 0:
                // Style 0: a plain vertical gradient over the whole view.
                fillPaint.setShader(new LinearGradient(0, 0, 0, h,
                        white ? 0xFF4E5954 : 0xFFC4343A,
                        white ? 0xFF2A332F : 0xFF8C1A1F,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, fillPaint);
                // The shader must be cleared because a later setColor on fillPaint would otherwise
                // still paint with the gradient.
                fillPaint.setShader(null);
                break;
            // Style 1: flat fill, a rounded outer border, a faint inset rectangle, and L-shaped
            // corner ticks.
            case 1:
                fillPaint.setShader(null);
                fillPaint.setColor(white ? 0xFFF4F4F0 : 0xFFFFF7F1);
                canvas.drawRect(0, 0, w, h, fillPaint);
                strokePaint.setStrokeWidth(dpToPx(1.6f));
                int bookEdge = white ? 0xFF3C423D : 0xFFC0392B;
                strokePaint.setColor(bookEdge);
                rect.set(dpToPx(1), dpToPx(1), w - dpToPx(1), h - dpToPx(1));
                canvas.drawRoundRect(rect, dpToPx(6), dpToPx(6), strokePaint);
                strokePaint.setStrokeWidth(dpToPx(0.7f));
                strokePaint.setColor(white ? 0x3D3C423D : 0x28C0392B);
                rect.set(dpToPx(4), dpToPx(4), w - dpToPx(4), h - dpToPx(4));
                canvas.drawRect(rect, strokePaint);
                strokePaint.setStrokeWidth(dpToPx(1.6f));
                strokePaint.setColor(bookEdge);
                // Each corner gets two 7dp strokes starting 7dp in from both edges, forming an L
                // that points into the corner.
                float o = dpToPx(7), len = dpToPx(7);
                canvas.drawLine(o, o, o + len, o, strokePaint);
                canvas.drawLine(o, o, o, o + len, strokePaint);
                canvas.drawLine(w - o, o, w - o - len, o, strokePaint);
                canvas.drawLine(w - o, o, w - o, o + len, strokePaint);
                canvas.drawLine(o, h - o, o + len, h - o, strokePaint);
                canvas.drawLine(o, h - o, o, h - o - len, strokePaint);
                canvas.drawLine(w - o, h - o, w - o - len, h - o, strokePaint);
                canvas.drawLine(w - o, h - o, w - o, h - o - len, strokePaint);
                break;
            // Style 2: flat fill with a solid 6dp band along the top and bottom edges.
            case 2:
                fillPaint.setShader(null);
                fillPaint.setColor(white ? 0xFFF4F4EE : 0xFFFBF3E4);
                canvas.drawRect(0, 0, w, h, fillPaint);
                fillPaint.setColor(white ? 0xFF3C423D : 0xFF8E1F24);
                canvas.drawRect(0, 0, w, dpToPx(6), fillPaint);
                canvas.drawRect(0, h - dpToPx(6), w, h, fillPaint);
                break;
            // Any other style (only 3 after clamping): gradient, diagonal crosshatch, a horizontal
            // sheen across the top, border and corner ticks.
            default:
                fillPaint.setShader(new LinearGradient(0, 0, 0, h,
                        white ? 0xFFFBF7EC : 0xFF93261F,
                        white ? 0xFFEFE8D6 : 0xFF5C0E0C,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, fillPaint);
                fillPaint.setShader(null);
                strokePaint.setStrokeWidth(dpToPx(0.6f));
                strokePaint.setColor(white ? 0x1096845E : 0x0EFFFFFF);
                float step = dpToPx(6);
                // Each stroke runs 45 degrees across the full height, so starting at -h and ending
                // at w+h makes the hatch reach both corners; lines are 6dp apart horizontally.
                for (float x = -h; x < w + h; x += step) {
                    canvas.drawLine(x, 0, x + h, h, strokePaint);
                    canvas.drawLine(x, h, x + h, 0, strokePaint);
                }
                // The sheen fades from transparent at both sides to a translucent middle over the
                // top 26dp.
                fillPaint.setShader(new LinearGradient(0, 0, w, 0,
                        new int[]{white ? 0x00FFE9B8 : 0x00FFE2A4,
                                white ? 0x66FFFFFF : 0x38FFE2A4,
                                white ? 0x00FFE9B8 : 0x00FFE2A4},
                        new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, dpToPx(26), fillPaint);
                fillPaint.setShader(null);
                int borderCol = white ? 0xFF967A44 : 0xFFE4BE72;
                strokePaint.setStrokeWidth(dpToPx(1.3f));
                strokePaint.setColor(borderCol);
                rect.set(dpToPx(1), dpToPx(1), w - dpToPx(1), h - dpToPx(1));
                canvas.drawRoundRect(rect, dpToPx(4), dpToPx(4), strokePaint);
                strokePaint.setStrokeWidth(dpToPx(0.7f));
                strokePaint.setColor(white ? 0x66967A44 : 0x57E4BE72);
                rect.set(dpToPx(4), dpToPx(4), w - dpToPx(4), h - dpToPx(4));
                canvas.drawRect(rect, strokePaint);
                strokePaint.setStrokeWidth(dpToPx(1.5f));
                strokePaint.setColor(borderCol);
                float bo = dpToPx(7), bl = dpToPx(8);
                canvas.drawLine(bo, bo, bo + bl, bo, strokePaint);
                canvas.drawLine(bo, bo, bo, bo + bl, strokePaint);
                canvas.drawLine(w - bo, bo, w - bo - bl, bo, strokePaint);
                canvas.drawLine(w - bo, bo, w - bo, bo + bl, strokePaint);
                canvas.drawLine(bo, h - bo, bo + bl, h - bo, strokePaint);
                canvas.drawLine(bo, h - bo, bo, h - bo - bl, strokePaint);
                canvas.drawLine(w - bo, h - bo, w - bo - bl, h - bo, strokePaint);
                canvas.drawLine(w - bo, h - bo, w - bo, h - bo - bl, strokePaint);
                break;
        }
    }

    private void drawContent(Canvas canvas, int w, int h) {
        // Style 2 uses larger top and bottom margins, a wider gap above the footer, outer column
        // borders and a footer seal box.
        boolean lockAspect = style == 2;
        float pad = dpToPx(lockAspect ? 10 : style == 0 ? 10 : 9);
        float top = dpToPx(lockAspect ? 13 : 8);
        float bottom = dpToPx(lockAspect ? 11 : 8);
        float titleH = dpToPx(14);
        float footH = dpToPx(14);
        float left = pad;
        float right = w - pad;
        float footY = h - bottom - footH;
        float gridTop = top + titleH;
        // The grid spans from below the title strip to a few dp above the footer strip; both
        // strips are 14dp tall.
        float gridBottom = footY - dpToPx(lockAspect ? 5 : 3);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Ui.serifBold());
        textPaint.setTextSize(dpToPx(9.5f));
        textPaint.setColor(titleColor());
        textPaint.setLetterSpacing(0.18f);
        // Baseline for text centered vertically in the title strip: ascent is negative, so
        // subtracting the average of ascent and descent centers the glyph box on the strip's
        // middle.
        float titleBaseline = top + titleH * 0.5f - (textPaint.ascent() + textPaint.descent()) / 2f;
        String titleText = !title.isEmpty() ? title : "礼簿";
        // A title containing either spelling is drawn as is; any other title gets the suffix
        // appended, and an empty title shows the bare word.
        if (!titleText.contains("礼簿") && !titleText.contains("礼薄")) {
            titleText = titleText + " · 礼簿";
        }
        canvas.drawText(titleText, (left + right) / 2f, titleBaseline, textPaint);
        // Letter spacing is reset because textPaint is reused for the column and footer text.
        textPaint.setLetterSpacing(0);

        int lineColor = lineColorA();
        int dimLine = lineColorB();
        float avail = gridBottom - gridTop;
        // The grid height splits into three horizontal bands: 35% for names, 19% for the script
        // label, and the remaining 46% for money. With 200px available: names 70px, label 38px,
        // money 92px.
        float bandH = avail * 0.35f;
        float moneyBandH = avail * 0.19f;
        float sepA = gridTop + bandH;
        float sepB = sepA + moneyBandH;

        if (style != 0) {
            strokePaint.setStrokeWidth(dpToPx(0.8f));
            strokePaint.setColor(style == 2 ? lineColor : dimLine);
            canvas.drawLine(left, gridTop - dpToPx(1), right, gridTop - dpToPx(1), strokePaint);
        }

        float col = (right - left) / 12f;
        strokePaint.setStrokeWidth(dpToPx(0.6f));
        strokePaint.setColor(style == 0 ? 0x21FFFFFF : dimLine);
        // Eleven dividers split the width into twelve equal columns.
        for (int i = 1; i < 12; i++) {
            float x = left + i * col;
            canvas.drawLine(x, gridTop, x, gridBottom, strokePaint);
        }
        if (lockAspect) {
            strokePaint.setStrokeWidth(dpToPx(0.7f));
            strokePaint.setColor(lineColor);
            canvas.drawLine(left, gridTop, left, gridBottom, strokePaint);
            canvas.drawLine(right, gridTop, right, gridBottom, strokePaint);
        }
        // Only styles 2 and 3 draw the horizontal rules between the three bands and at the grid
        // bottom.
        if (style == 2 || style == 3) {
            strokePaint.setStrokeWidth(dpToPx(0.7f));
            strokePaint.setColor(style == 2 ? lineColor : dimLine);
            canvas.drawLine(left, sepA, right, sepA, strokePaint);
            strokePaint.setColor(dimLine);
            canvas.drawLine(left, sepB, right, sepB, strokePaint);
            strokePaint.setColor(style == 2 ? lineColor : dimLine);
            canvas.drawLine(left, gridBottom, right, gridBottom, strokePaint);
        }

        // Name size is the smaller of 60% of a column and a third of the name band (so three
        // characters fit), but never below 6.5dp. With a 20px column and 70px band: min(12, 21.5)
        // = 12px.
        float nameSize = Math.max(Math.min(col * 0.6f, bandH / 3.25f), dpToPx(6.5f));
        float scriptSize = Math.max(Math.min(col * 0.46f, moneyBandH / 2.35f), dpToPx(5.5f));
        String script = white ? "奠仪" : "贺礼";

        textPaint.setTypeface(Ui.serifBold());
        for (int i = 0; i < 12; i++) {
            // Empty slots leave their column blank; columns are not compacted.
            if (names[i] == null || names[i].isEmpty()) continue;
            float cx = left + i * col + col / 2f;
            // Names are cut to their first three characters to match the size chosen for the name
            // band.
            String name = names[i].length() > 3 ? names[i].substring(0, 3) : names[i];
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(nameSize);
            textPaint.setColor(nameColor());
            textPaint.setTypeface(Ui.serifBold());
            drawV(canvas, name, cx, gridTop, bandH, nameSize, true);
            textPaint.setTypeface(Ui.serif());
            textPaint.setTextSize(scriptSize);
            textPaint.setColor(glColor());
            drawV(canvas, script, cx, sepA + dpToPx(1), moneyBandH - dpToPx(2), scriptSize, true);
            textPaint.setTextSize(dpToPx(5.6f));
            String digits = Ui.capital(moneyValues[i]);
            float moneyH = gridBottom - sepB;
            // Money font shrinks with the string length so all characters fit the money band: with
            // a 92px band and 4 characters, 92 / 4.4 ≈ 20.9px, capped at 40% of the column width
            // and floored at 4.2dp.
            float ms = Math.max(Math.min(col * 0.4f, moneyH / (digits.length() * 1.1f)), dpToPx(4.2f));
            textPaint.setTextSize(ms);
            textPaint.setColor(moneyColor());
            // Money is stacked at the fixed font step rather than stretched, so short amounts sit
            // at the top of the band.
            drawV(canvas, digits, cx, sepB + dpToPx(2), moneyH - dpToPx(2), ms, false);
        }

        textPaint.setTypeface(Ui.serif());
        textPaint.setTextSize(dpToPx(7.2f));
        textPaint.setColor(footColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Same vertical-centering formula as the title, applied to the footer strip.
        float footBaseline = footY + footH * 0.5f - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText("第 " + page + " / " + pages + " 页", left, footBaseline, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // In style 2 the right-aligned summary shifts 21dp left to clear the 15dp seal box drawn
        // at the right edge.
        canvas.drawText(people + " 人 · ¥" + money(total), right - (lockAspect ? dpToPx(21) : 0), footBaseline, textPaint);
        if (lockAspect) {
            float sz = dpToPx(15);
            // The seal box is a 15dp square centered vertically on the footer strip, its right
            // side 1dp inside the content edge.
            rect.set(right - sz, footY + (footH - sz) / 2f, right - dpToPx(1), footY + (footH + sz) / 2f);
            strokePaint.setStrokeWidth(dpToPx(1));
            strokePaint.setColor(white ? 0x803C423D : 0xA6B03A2E);
            canvas.drawRoundRect(rect, dpToPx(1.5f), dpToPx(1.5f), strokePaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(dpToPx(7.5f));
            textPaint.setColor(white ? 0x993C423D : 0xCCB03A2E);
            float seal = rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f;
            canvas.drawText(white ? "奠" : "礼", rect.centerX(), seal, textPaint);
        }
    }

    /**
     * Draws text one character per line, centered on cx, starting with the first glyph's top at
     * yStart.
     */
    private void drawV(Canvas canvas, String text, float cx, float yStart, float bandH, float fontSize, boolean fillBand) {
        if (text == null || text.isEmpty()) return;
        int len = text.length();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textH = metrics.descent - metrics.ascent;
        float step = fontSize * 1.06f;
        // When filling, the step is spread so the first glyph's top sits at yStart and the last
        // glyph's bottom at yStart + bandH: a 70px band, 12px glyph height and 3 characters gives
        // (70 − 12) / 2 = 29px per step. A single character or no fill uses 1.06 × font size.
        if (fillBand && len > 1) {
            step = (bandH - textH) / (len - 1);
        }
        // Subtracting the (negative) ascent turns the top edge into a baseline.
        float y = yStart - metrics.ascent;
        for (int i = 0; i < len; i++) {
            canvas.drawText(String.valueOf(text.charAt(i)), cx, y, textPaint);
            y += step;
        }
    }

    private int titleColor() {
        switch (style) {
            case 0: return white ? 0xFFE4E9E2 : 0xFFFFE9C0;
            case 1: return white ? 0xFF232824 : 0xFFC0392B;
            case 2: return white ? 0xFF23282A : 0xFF8E1F24;
            default: return white ? 0xFF3A3D35 : 0xFFF3D99C;
        }
    }

    private int nameColor() {
        switch (style) {
            case 0: return 0xFFFFFFFF;
            case 1: return 0xFF1E1B17;
            case 2: return 0xFF2A221B;
            default: return white ? 0xFF2A2D26 : 0xFFFFFDF6;
        }
    }

    private int glColor() {
        switch (style) {
            case 0: return white ? 0xFFCBD2CB : 0xFFFFE1A8;
            case 1: return white ? 0xFF4A5049 : 0xFFB4342B;
            case 2: return white ? 0xFF4A5049 : 0xFFB03A2E;
            default: return white ? 0xFF5E6355 : 0xFFC89A4E;
        }
    }

    private int moneyColor() {
        switch (style) {
            case 0: return white ? 0xFFEFEDE4 : 0xFFFFF3DC;
            case 1: return 0xFF1E1B17;
            case 2: return 0xFF3A3027;
            default: return white ? 0xFF33362E : 0xFFF5DFA6;
        }
    }

    private int footColor() {
        switch (style) {
            case 0: return white ? 0x7AFFFFFF : 0x8CFFFFFF;
            case 1: return white ? 0xFF6E756C : 0xFFA88C6A;
            case 2: return white ? 0xFF6E756C : 0xFFA88C6A;
            default: return white ? 0xFF6E6A56 : 0x9EF3D99C;
        }
    }

    /**
     * Only style 2 has a stronger line color; every other style returns the same color as
     * lineColorB.
     */
    private int lineColorA() {
        if (style == 2) {
            return white ? 0x5C3C423D : 0x6B962822;
        }
        return lineColorB();
    }

    private int lineColorB() {
        switch (style) {
            case 0: return 0x21FFFFFF;
            case 1: return white ? 0x383C423D : 0x42C0392B;
            case 2: return white ? 0x4D3C423D : 0x56962822;
            default: return white ? 0x24606254 : 0x2BE8C47A;
        }
    }

    private String money(double n) {
        // Whole amounts print with grouping and no decimals (1200.0 gives "1,200"); others get two
        // decimals (1200.5 gives "1,200.50"). Locale.US fixes the comma separator regardless of
        // device locale.
        if (n == Math.floor(n)) return String.format(Locale.US, "%,d", (long) n);
        return String.format(Locale.US, "%,.2f", n);
    }
}

/*
 * Builds views in code for the screens: text, rows and columns, cards, buttons, tags, chips, a
 * drawn switch, app bars, stat cells, keypad keys and money text. Sizes are given in dp or sp and
 * converted through Ui.dp, and colours come mostly from theme attributes via Ui.c or from colour
 * resources. Several builders fix the order of their children so that callers can reach them later
 * by index, as miniValue does with a miniCell. Most factories return an unattached view, and the
 * caller adds it and chooses its layout params.
 */
package com.belritra.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** 代码建视图的小工具：文字、行列、卡片、按钮、标签、开关、金额等。 */
public final class W {
    private W() {}

    /**
     * Size is in sp; bold uses the default bold face, which title then replaces with serif bold.
     */
    public static TextView tv(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setIncludeFontPadding(true);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    public static LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }

    public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); return l; }

    public static void pad(View v, Context c, float l, float t, float r, float b) {
        v.setPadding(Ui.dp(c, l), Ui.dp(c, t), Ui.dp(c, r), Ui.dp(c, b));
    }

    /**
     * Width 0 with a weight lets LinearLayout share the leftover space by weight; h is raw pixels
     * or -1/-2 for match/wrap.
     */
    public static LinearLayout.LayoutParams lpw(float weight, int h) { return new LinearLayout.LayoutParams(0, h, weight); }

    /**
     * w and h are raw pixels or -1/-2, while the four margins are in dp.
     */
    public static LinearLayout.LayoutParams lpm(int w, int h, Context c, float l, float t, float r, float b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(Ui.dp(c, l), Ui.dp(c, t), Ui.dp(c, r), Ui.dp(c, b));
        return p;
    }

    public static View spaceW(Context c, float dp) {
        // Only the width matters for spacing inside a row; the height is a fixed 1 px.
        View v = new View(c); v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, dp), 1)); return v;
    }

    /** 分组标题：child 0 标题，child 1 右侧小字（有点击时为链接色）。 */
    public static LinearLayout secTitle(Context c, String title, String sub, View.OnClickListener l) {
        LinearLayout r = row(c); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(c, 2), 0, Ui.dp(c, 2), 0);
        TextView t = tv(c, title, 14, Ui.c(c, R.attr.tcText), true);
        // The title takes weight 1, which pushes the optional sub text to the right edge.
        r.addView(t, lpw(1, -2));
        if (sub != null) {
            // The sub text's colour shows whether it is clickable, and extra padding widens its
            // touch area.
            TextView s = tv(c, sub, 11, Ui.c(c, l != null ? R.attr.tcMoney : R.attr.tcTabOff), false);
            if (l != null) { s.setOnClickListener(l); s.setPadding(Ui.dp(c, 6), Ui.dp(c, 2), 0, Ui.dp(c, 2)); }
            r.addView(s);
        }
        return r;
    }

    public static LinearLayout card(Context c) {
        // Uses the shared card drawable plus 14dp inner padding on every side.
        LinearLayout l = col(c); l.setBackgroundResource(R.drawable.card); pad(l, c, 14, 14, 14, 14); return l;
    }

    public static LinearLayout menuBox(Context c) {
        // Clips children to the background's outline, so rows drawn inside follow the card's
        // shape.
        LinearLayout l = col(c); l.setBackgroundResource(R.drawable.card); l.setClipToOutline(true); return l;
    }

    private static View line(Context c, float ml, float mr) {
        View d = new View(c); d.setBackgroundColor(Ui.c(c, R.attr.tcLine));
        // The line is 0.8dp thick but at least 1 px, so it never disappears at low density.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Math.max(1, Ui.dp(c, 0.8f)));
        p.leftMargin = Ui.dp(c, ml); p.rightMargin = Ui.dp(c, mr);
        d.setLayoutParams(p); return d;
    }

    /**
     * Inset 15dp on the left only, so divider lines start under the item text.
     */
    public static View menuDivider(Context c) { return line(c, 15, 0); }

    public static View divider(Context c) { return line(c, 0, 0); }

    public static View divider(Context c, float inset) { return line(c, inset, inset); }

    /** kind 0 主按钮，1 次按钮（描边），2 渐变强调按钮。 */
    public static TextView btn(Context c, String text, int kind) {
        // Kind 1 gets the secondary colour in normal weight; 0, 2 and any other value get the
        // on-accent colour in bold, and values other than 1 and 2 use the plain btn background.
        TextView b = tv(c, text, 15, Ui.c(c, kind == 1 ? R.attr.tcSub : R.attr.tcOnAccent), kind != 1);
        b.setGravity(Gravity.CENTER); b.setSingleLine(true);
        b.setBackgroundResource(kind == 1 ? R.drawable.btn_ghost : kind == 2 ? R.drawable.btn_grad : R.drawable.btn);
        pad(b, c, 16, 11, 16, 11);
        b.setClickable(true);
        return b;
    }

    public static TextView tag(Context c, String text, int fg, int bg) {
        TextView t = tv(c, text, 10, fg, false);
        t.setGravity(Gravity.CENTER); t.setSingleLine(true);
        t.setBackground(Ui.round(bg, 5, c));
        pad(t, c, 6, 1, 6, 1);
        return t;
    }

    private static TextView rtag(Context c, String text, int fgId, int bgId) {
        // Colours come from colour resources by id rather than theme attributes.
        return tag(c, text, c.getColor(fgId), c.getColor(bgId));
    }

    /** 记录状态标签；正常记录返回 null。 */
    public static TextView statusTag(Context c, Rec r) {
        // Checked in this order, so a record that matches several states shows only the first tag.
        if (r.isVoided()) return rtag(c, "已冲正", R.color.void_fg, R.color.void_bg);
        if (r.isPending()) return rtag(c, "待冲正", R.color.pend_fg, R.color.pend_bg);
        if (r.isReversal()) return rtag(c, "冲正", R.color.rev_fg, R.color.rev_bg);
        return null;
    }

    public static TextView payTag(Context c, String way) {
        String w = way == null ? "" : way;
        // Matched by substring in order; an empty way is shown with the cash label, and any way
        // matching none of the checks uses the gift colours.
        if (w.contains("微信")) return rtag(c, w, R.color.wx_fg, R.color.wx_bg);
        if (w.contains("支付宝")) return rtag(c, w, R.color.ali_fg, R.color.ali_bg);
        if (w.contains("现金") || w.isEmpty()) return rtag(c, w.isEmpty() ? "现金" : w, R.color.cash_fg, R.color.cash_bg);
        return rtag(c, w, R.color.gift_fg, R.color.gift_bg);
    }

    public static TextView chip(Context c, String text, boolean on) {
        // Colour 0 is overwritten right away by setChipOn.
        TextView t = tv(c, text, 12.5f, 0, false);
        t.setGravity(Gravity.CENTER); t.setSingleLine(true);
        pad(t, c, 13, 4, 13, 4);
        setChipOn(t, on);
        return t;
    }

    /**
     * Also used to restyle an existing chip when its selection changes.
     */
    public static void setChipOn(TextView t, boolean on) {
        t.setBackgroundResource(on ? R.drawable.chip_on : R.drawable.chip);
        t.setTextColor(Ui.c(t.getContext(), on ? R.attr.tcOnAccent : R.attr.tcSub));
    }

    /** 开关：点一下翻转，新状态写入 st[0]（可为 null），再执行 r。 */
    public static View toggle(final Context c, boolean on, boolean[] st, final Runnable r) {
        // The one-element array is shared by drawing, the click handler and the caller, so a
        // caller that passes st can read the current state; null gets a private array.
        final boolean[] s = st != null ? st : new boolean[1];
        s[0] = on;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        View v = new View(c) {
            @Override protected void onMeasure(int w, int h) {
                // Asks for 44×25dp unless the parent's measure spec limits it.
                setMeasuredDimension(resolveSize(Ui.dp(c, 44), w), resolveSize(Ui.dp(c, 25), h));
            }
            @Override protected void onDraw(Canvas cv) {
                // rad is half the height, giving round ends; the knob is inset by m from the track
                // edge.
                float w = getWidth(), h = getHeight(), m = Ui.dp(c, 2.5f), rad = h / 2f;
                p.setColor(s[0] ? Ui.c(c, R.attr.tcAccent) : Ui.c(c, R.attr.tcLine));
                cv.drawRoundRect(new RectF(0, 0, w, h), rad, rad, p);
                p.setColor(0xFFFFFFFF);
                // The knob centre sits rad from the left when off and rad from the right when on.
                cv.drawCircle(s[0] ? w - rad : rad, rad, rad - m, p);
            }
        };
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                // The state flips and the view redraws before r runs, so r already sees the new
                // value.
                s[0] = !s[0]; x.invalidate();
                if (r != null) r.run();
            }
        });
        return v;
    }

    public static TextView label(Context c, String text) {
        TextView t = tv(c, text, 12, Ui.c(c, R.attr.tcSub), false);
        t.setPadding(0, Ui.dp(c, 8), 0, Ui.dp(c, 5));
        return t;
    }

    public static TextView title(Context c, String text, float sp, int color) {
        TextView t = tv(c, text, sp, color, true);
        t.setTypeface(Ui.serifBold());
        return t;
    }

    public static TextView iconButton(Context c, String glyph, View.OnClickListener l) {
        TextView t = tv(c, glyph, 16, Ui.c(c, R.attr.tcText), false);
        t.setGravity(Gravity.CENTER);
        // A 99dp radius is larger than half of the 34dp minimum size, so the shape has fully round
        // ends.
        t.setBackground(Ui.round(Ui.c(c, R.attr.tcSoft), 99, c));
        t.setMinWidth(Ui.dp(c, 34)); t.setMinHeight(Ui.dp(c, 34));
        if (l != null) t.setOnClickListener(l);
        return t;
    }

    public static TextView barAction(Context c, String text, View.OnClickListener l) {
        TextView t = tv(c, text, 12, Ui.c(c, R.attr.tcMoney), false);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.round(Ui.c(c, R.attr.tcSoft), 99, c));
        pad(t, c, 11, 5, 11, 5);
        if (l != null) t.setOnClickListener(l);
        return t;
    }

    /** 顶栏：返回键（back 为 null 时不显示）+ 标题/副标题 + 右侧视图。 */
    public static LinearLayout appBar(Context c, String title, String sub, String back, View.OnClickListener onBack) {
        return appBar(c, title, sub, back, onBack, null);
    }

    public static LinearLayout appBar(Context c, String title, String sub, String back, View.OnClickListener onBack, View right) {
        LinearLayout bar = row(c); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Ui.c(c, R.attr.tcBg));
        bar.setMinimumHeight(Ui.dp(c, 52));
        // Left padding shrinks to 6dp when a back glyph takes its own 40dp box.
        pad(bar, c, back != null ? 6 : 16, 6, 14, 6);
        if (back != null) {
            TextView b = tv(c, back, 24, Ui.c(c, R.attr.tcText), false);
            b.setGravity(Gravity.CENTER);
            if (onBack != null) b.setOnClickListener(onBack);
            bar.addView(b, new LinearLayout.LayoutParams(Ui.dp(c, 40), Ui.dp(c, 40)));
        }
        LinearLayout mid = col(c);
        TextView t = title(c, title, 17, Ui.c(c, R.attr.tcText));
        t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        mid.addView(t);
        if (sub != null && !sub.isEmpty()) {
            TextView s = tv(c, sub, 11, Ui.c(c, R.attr.tcTabOff), false);
            s.setSingleLine(true); s.setEllipsize(android.text.TextUtils.TruncateAt.END);
            mid.addView(s);
        }
        // The middle column takes the remaining width, keeping the optional right view at the
        // edge.
        bar.addView(mid, lpw(1, -2));
        if (right != null) bar.addView(right);
        return bar;
    }

    public static TextView avatar(Context c, String name, boolean dim) {
        String n = name == null ? "" : name.trim();
        // Shows the first character of the trimmed name, or "?" when it is blank.
        TextView t = tv(c, n.isEmpty() ? "?" : n.substring(0, 1), 16, Ui.c(c, dim ? R.attr.tcTabOff : R.attr.tcMoney), true);
        t.setTypeface(Ui.serifBold());
        t.setGravity(Gravity.CENTER);
        // dim switches both text and background to the muted pair.
        t.setBackground(Ui.round(Ui.c(c, dim ? R.attr.tcSoft : R.attr.tcGoldSoft), 12, c));
        return t;
    }

    /** 统计小格：child 0 标题，child 1 数值。 */
    public static LinearLayout miniCell(Context c, String label, String value, boolean money) {
        LinearLayout l = col(c); l.setBackgroundResource(R.drawable.card);
        pad(l, c, 12, 11, 12, 11);
        l.addView(tv(c, label, 11, Ui.c(c, R.attr.tcTabOff), false));
        TextView v = tv(c, value, 18, Ui.c(c, money ? R.attr.tcMoney : R.attr.tcText), true);
        v.setTypeface(Ui.numBold()); v.setSingleLine(true);
        // The value sits 4dp below the label in numeric bold.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.topMargin = Ui.dp(c, 4);
        l.addView(v, p);
        return l;
    }

    /**
     * Relies on miniCell placing the value at index 1; changing that child order breaks this cast.
     */
    public static TextView miniValue(LinearLayout cell) { return (TextView) cell.getChildAt(1); }

    public static LinearLayout quickItem(Context c, int icon, String label, boolean pri, View.OnClickListener l) {
        LinearLayout it = col(c); it.setGravity(Gravity.CENTER_HORIZONTAL);
        pad(it, c, 0, 8, 0, 8);
        ImageView iv = new ImageView(c);
        iv.setImageResource(icon); iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // pri switches both the icon tint and its tile background to the gold pair.
        iv.setColorFilter(Ui.c(c, pri ? R.attr.tcGold : R.attr.tcMoney));
        iv.setBackground(Ui.round(Ui.c(c, pri ? R.attr.tcGoldSoft : R.attr.tcSoft), 14, c));
        int p = Ui.dp(c, 11); iv.setPadding(p, p, p, p);
        it.addView(iv, new LinearLayout.LayoutParams(Ui.dp(c, 46), Ui.dp(c, 46)));
        TextView t = tv(c, label, 12, Ui.c(c, R.attr.tcText), false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.topMargin = Ui.dp(c, 6);
        it.addView(t, tp);
        if (l != null) it.setOnClickListener(l);
        return it;
    }

    public static String moneyFull(double v) { return "¥" + Ui.money(v); }

    private static CharSequence moneySpan(double v) {
        SpannableString s = new SpannableString(moneyFull(v));
        // Shrinks only the first character, the ¥ sign, to 60% of the text size.
        s.setSpan(new RelativeSizeSpan(0.6f), 0, 1, 0);
        return s;
    }

    public static TextView moneyBig(Context c, double v, float sp, int color) {
        TextView t = tv(c, "", sp, color, true);
        t.setTypeface(Ui.numBold()); t.setSingleLine(true);
        // Uses setMoney so the first display and later updates share the same span formatting.
        setMoney(t, v);
        return t;
    }

    public static void setMoney(TextView t, double v) { t.setText(moneySpan(v)); }

    public static TextView moneyText(Context c, String s, float sp) {
        TextView t = tv(c, s, sp, Ui.c(c, R.attr.tcMoney), true);
        t.setTypeface(Ui.numBold()); t.setSingleLine(true);
        return t;
    }

    public static TextView padKey(Context c, String k, boolean fn, View.OnClickListener l) {
        // Function keys use a smaller size, the secondary colour and the soft background; digit
        // keys use card colour.
        TextView t = tv(c, k, fn ? 17 : 20, Ui.c(c, fn ? R.attr.tcSub : R.attr.tcText), true);
        t.setTypeface(Ui.numBold()); t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.roundStroke(Ui.c(c, fn ? R.attr.tcSoft : R.attr.tcCard), 12, 1, Ui.c(c, R.attr.tcLine), c));
        t.setClickable(true);
        if (l != null) t.setOnClickListener(l);
        return t;
    }

    public static View empty(Context c, String text) {
        TextView t = tv(c, text, 12, Ui.c(c, R.attr.tcTabOff), false);
        t.setGravity(Gravity.CENTER);
        pad(t, c, 16, 28, 16, 28);
        // Full-width params let the centre gravity center the text across the parent.
        t.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    public static View loadingView(Context c) {
        FrameLayout f = new FrameLayout(c);
        f.setBackgroundColor(Ui.c(c, R.attr.tcBg));
        // Clickable so touches on the overlay do not reach the views beneath it.
        f.setClickable(true);
        ProgressBar pb = new ProgressBar(c);
        f.addView(pb, new FrameLayout.LayoutParams(Ui.dp(c, 36), Ui.dp(c, 36), Gravity.CENTER));
        return f;
    }

    /** 半透明白色圆角底（alpha 0..1），用在深色主卡上。 */
    public static Drawable glass(Context c, float alpha) {
        // Clamps to 0..255: alpha 0.15 → 38.25 → 38, and values above 1 cap at 255.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
        // Puts the alpha in the top byte over white, e.g. 38 gives 0x26FFFFFF.
        return Ui.round((a << 24) | 0xFFFFFF, 99, c);
    }
}

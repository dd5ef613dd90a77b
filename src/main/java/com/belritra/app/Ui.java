/*
 * Static view helpers shared by every screen: theme colours by attr, dp, fonts, rounded
 * backgrounds, toasts, links, clipboard and money/time formats.
 */
package com.belritra.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class Ui {
    private Ui() {}

    public static int dp(Context c, float v) {
        // Adding ±0.5 before the int cast rounds half away from zero: at density 2.75, 3dp gives
        // 8.25+0.5 → 8 and -3dp gives -8.25-0.5 → -8.
        return (int) (v * c.getResources().getDisplayMetrics().density + (v < 0 ? -0.5f : 0.5f));
    }

    /** 主题属性色（R.attr.tc*），解析不到时给中性灰。 */
    public static int c(Context ctx, int attr) {
        TypedValue tv = new TypedValue();
        if (ctx != null && ctx.getTheme().resolveAttribute(attr, tv, true)) {
            // A literal colour in the theme comes back in data; otherwise a colour-resource
            // reference is looked up, and any failure falls through to the grey below.
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) return tv.data;
            if (tv.resourceId != 0) try { return ctx.getColor(tv.resourceId); } catch (Exception ignored) {}
        }
        return 0xFF888888;
    }

    public static int accent(Context ctx) { return c(ctx, R.attr.tcAccent); }

    /** t=0 得 a，t=1 得 b，逐通道线性混合（含透明度）。 */
    public static int blend(int a, int b, float t) {
        float s = 1 - t;
        int r = 0;
        // Shifts 0, 8, 16 and 24 cover blue, green, red and alpha; >>> keeps the alpha byte
        // non-negative. Example t=0.5 of 0xFF000000 and 0xFFFFFFFF: each colour channel gives
        // 127.5, which rounds to 128, alpha stays 255, result 0xFF808080.
        for (int sh = 0; sh <= 24; sh += 8)
            r |= (Math.round(((a >>> sh) & 0xFF) * s + ((b >>> sh) & 0xFF) * t) & 0xFF) << sh;
        return r;
    }

    public static GradientDrawable round(int color, float radiusDp, Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(ctx, radiusDp));
        return g;
    }

    public static GradientDrawable roundStroke(int color, float radiusDp, float strokeDp, int strokeColor, Context ctx) {
        GradientDrawable g = round(color, radiusDp, ctx);
        // Stroke width is at least 1 px, so a small strokeDp on a low-density screen still draws.
        g.setStroke(Math.max(1, dp(ctx, strokeDp)), strokeColor);
        return g;
    }

    public static GradientDrawable dashStroke(int color, float radiusDp, float strokeDp, int strokeColor,
                                              float dashDp, float gapDp, Context ctx) {
        GradientDrawable g = round(color, radiusDp, ctx);
        g.setStroke(Math.max(1, dp(ctx, strokeDp)), strokeColor, dp(ctx, dashDp), dp(ctx, gapDp));
        return g;
    }

    /** 主卡背景：tcHero1→2→3 斜向渐变，20dp 圆角。 */
    public static void heroBg(View v, Context ctx) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{c(ctx, R.attr.tcHero1), c(ctx, R.attr.tcHero2), c(ctx, R.attr.tcHero3)});
        g.setCornerRadius(dp(ctx, 20));
        v.setBackground(g);
    }

    public static Typeface serif() { return Typeface.SERIF; }
    public static Typeface serifBold() { return Typeface.create(Typeface.SERIF, Typeface.BOLD); }
    public static Typeface numBold() { return Typeface.create("sans-serif-condensed", Typeface.BOLD); }

    public static void toast(Context ctx, String msg) { show(ctx, msg, Toast.LENGTH_SHORT); }
    public static void toastLong(Context ctx, String msg) { show(ctx, msg, Toast.LENGTH_LONG); }

    private static void show(final Context ctx, String msg, final int len) {
        if (ctx == null) return;
        // A null or empty message still shows a generic failure text rather than an empty toast.
        final String m = msg == null || msg.isEmpty() ? "操作失败" : msg;
        // Toasts are shown on the main thread; calls from other threads are posted to the main
        // looper with the final message captured.
        if (Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(ctx, m, len).show();
        else new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, m, len).show());
    }

    public static void openUrl(Context ctx, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url == null ? "" : url.trim()));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; a
            // bad URL or a missing handler is caught below and reported as a toast.
            if (!(ctx instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            toast(ctx, "没有能打开链接的应用");
        }
    }

    public static void copy(Context ctx, String text, String msg) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // A null text copies an empty string, and the confirmation toast uses the caller's
            // msg.
            cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
            toast(ctx, msg);
        } catch (Exception e) {
            toast(ctx, "复制失败");
        }
    }

    /** 弹窗已 show() 之后调用：圆角卡片底色，文字与按钮用主题色。 */
    public static void tintDialog(AlertDialog d) {
        if (d == null) return;
        Context ctx = d.getContext();
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawable(new InsetDrawable(round(c(ctx, R.attr.tcCard), 16, ctx), dp(ctx, 16)));
        int text = c(ctx, R.attr.tcText);
        // The title view has no public R id, so it is looked up by name in the android package; a
        // missing or non-TextView result is skipped.
        View t = d.findViewById(ctx.getResources().getIdentifier("alertTitle", "id", "android"));
        if (t instanceof TextView) ((TextView) t).setTextColor(text);
        View m = d.findViewById(android.R.id.message);
        if (m instanceof TextView) ((TextView) m).setTextColor(text);
        int[] w = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int k = 0; k < 3; k++) {
            Button b = d.getButton(w[k]);
            // Index 0, the positive button, gets the accent colour; negative and neutral get the
            // secondary text colour.
            if (b != null) b.setTextColor(k == 0 ? c(ctx, R.attr.tcAccent) : c(ctx, R.attr.tcSub));
        }
    }

    /** 两位小数、千分位："1,234.00"。 */
    public static String money(double v) {
        // Locale.US fixes the grouping comma and decimal point whatever the device locale is.
        return String.format(Locale.US, "%,.2f", v);
    }

    /** 整数不带小数，否则最多两位（去掉末尾 0），无千分位，可直接再解析："600"、"12.5"。 */
    public static String moneyShort(double v) {
        // Works in whole cents: 12.5 → 1250, not a multiple of 100, formatted "12.50" and trimmed
        // to "12.5"; 600 → 60000 → "600". A trailing zero only occurs when the tenths digit is
        // nonzero, so trimming one character is enough.
        long f = Math.round(v * 100);
        if (f % 100 == 0) return String.valueOf(f / 100);
        String s = String.format(Locale.US, "%.2f", f / 100.0);
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }

    /** 人民币大写：200 → 贰佰元整，10050.5 → 壹万零伍拾元伍角。 */
    public static String capital(double v) {
        // Converts the absolute value to cents; the sign is added back as a prefix at the end.
        long f = Math.round(Math.abs(v) * 100);
        if (f == 0) return "零元整";
        String D = "零壹贰叁肆伍陆柒捌玖";
        String[] U = {"", "拾", "佰", "仟"}, S = {"", "万", "亿", "万亿"};
        long y = f / 100;
        // jiao is the tenths digit and fen the hundredths digit of the cents value.
        int jiao = (int) (f / 10 % 10), fen = (int) (f % 10);
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int g = 3; g >= 0; g--) {
            // Splits the yuan into 4-digit sections from the highest (g=3) down; e.g. 10050 gives
            // section 1 at g=1 and section 50 at g=0.
            int sec = (int) (y / (long) Math.pow(10000, g) % 10000);
            // An all-zero section after earlier digits only marks a pending 零 for the next nonzero
            // section.
            if (sec == 0) { if (sb.length() > 0) zero = true; continue; }
            // A 零 joins sections when a zero section was skipped or this section has fewer than
            // four digits: for 10050, 壹万 is followed by 零 because 50 < 1000, then 伍拾.
            if (sb.length() > 0 && (zero || sec < 1000)) sb.append('零');
            zero = false;
            boolean z = false, any = false;
            for (int p = 3; p >= 0; p--) {
                int dv = (int) (sec / (int) Math.pow(10, p) % 10);
                // z becomes true only after a nonzero digit, so leading zeros are dropped, a run
                // of inner zeros yields a single 零 before the next digit, and trailing zeros yield
                // nothing.
                if (dv == 0) { z = any; continue; }
                if (z) sb.append('零');
                z = false; any = true;
                sb.append(D.charAt(dv)).append(U[p]);
            }
            sb.append(S[g]);
        }
        // 元 is written only when there is an integer part, so 0.5 becomes just 伍角.
        if (sb.length() > 0) sb.append('元');
        if (jiao == 0 && fen == 0) sb.append('整');
        else {
            if (jiao > 0) sb.append(D.charAt(jiao)).append('角');
            else if (sb.length() > 0) sb.append('零');
            if (fen > 0) sb.append(D.charAt(fen)).append('分');
        }
        return (v < 0 ? "负" : "") + sb;
    }

    /** "2024-05-01 12:30:45" → "05-01 12:30"；其他（如 "09:05"）原样，空值给空串。 */
    public static String timeShort(String s) {
        s = safe(s);
        // Requires a dash at index 4 and a space at index 10 before keeping characters 5 to 15,
        // month through minute.
        if (s.length() >= 16 && s.charAt(4) == '-' && s.charAt(10) == ' ') return s.substring(5, 16);
        return s;
    }

    public static String safe(String s) {
        // The literal text "null" is treated like a missing value; other input is trimmed.
        return s == null || "null".equals(s) ? "" : s.trim();
    }
}

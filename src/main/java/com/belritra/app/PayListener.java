/*
 * Recognises incoming-payment notifications from two payment apps and turns them into server
 * reports. The listener service flattens a notification with title and text, vets the title with
 * official, pulls a positive amount with parseText, builds a dedup key with msgId, then calls
 * report and records the outcome with push. granted and openSettings check for and request the
 * notification-listener access the service depends on.
 */
package com.belritra.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayListener {
    public static final String PKG_WX = "com.tencent.mm";
    public static final String PKG_ALI = "com.eg.android.AlipayGphone";

    // ¥12.00 / 12.34元
    private static final Pattern AMOUNT = Pattern.compile("(?:[¥￥]\\s*([0-9０-９][0-9０-９,，]*(?:[.．][0-9０-９]{1,2})?))|(?:([0-9０-９][0-9０-９,，]*(?:[.．][0-9０-９]{1,2})?)\\s*[元圆])");
    /**
     * A text containing any of these is rejected by parseText even when it also mentions
     * receiving, so refunds, outgoing transfers and similar notices yield no amount.
     */
    private static final String[] BAD = {"退款", "已退还", "转账给", "已转账", "发出", "支出", "红包", "群收款", "提现", "余额宝", "还款", "缴费", "付款成功"};

    /**
     * Searches the enabled-listener setting for the service under its full class name or either
     * short form; a missing setting or any exception counts as not granted.
     */
    public static boolean granted(Context c) {
        try {
            String s = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
            if (s == null || s.isEmpty()) return false;
            String pkg = c.getPackageName();
            return s.contains(pkg + "/" + PayNotifyService.class.getName())
                    || s.contains(pkg + "/.PayNotifyService")
                    || s.contains(pkg + "/PayNotifyService");
        } catch (Throwable e) {
            return false;
        }
    }

    public static void openSettings(Context c) {
        try {
            // If no activity handles this action, startActivity throws and the user gets a toast
            // with manual directions instead.
            Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Throwable e) {
            Ui.toast(c, "请到 设置 → 通知 → 通知使用权 里打开本应用");
        }
    }

    public static String title(Notification n) {
        if (n == null || n.extras == null) return "";
        CharSequence s = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        return s == null ? "" : s.toString().trim();
    }

    // 标题含微信/支付宝官方支付或收款通道关键词才放行
    public static boolean official(String title) {
        if (title == null || title.isEmpty()) return false;
        String[] ok = {"微信支付", "微信收款", "微信商业收款", "支付宝", "收款助手", "收款小账本"};
        for (int i = 0; i < ok.length; i++) {
            if (title.contains(ok[i])) return true;
        }
        return false;
    }
    /**
     * Title, text, big text, sub text and every inbox line are joined and whitespace runs
     * collapsed to one space, so title words also take part in parseText matching.
     */
    public static String text(Notification n) {
        if (n == null || n.extras == null) return "";
        Bundle b = n.extras;
        StringBuilder sb = new StringBuilder();
        // 含 title+text+bigText+subText+textLines
        sb.append(str(b.getCharSequence(Notification.EXTRA_TITLE))).append(' ');
        sb.append(str(b.getCharSequence(Notification.EXTRA_TEXT))).append(' ');
        sb.append(str(b.getCharSequence(Notification.EXTRA_BIG_TEXT))).append(' ');
        sb.append(str(b.getCharSequence(Notification.EXTRA_SUB_TEXT))).append(' ');
        CharSequence[] lines = b.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null) for (CharSequence l : lines) sb.append(str(l)).append(' ');
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    // 从文本里解析收款金额；不是"收款通知"返回 0
    public static double parseText(String text) {
        if (text == null) return 0;
        String s = text.replace(" ", "").replace("\u00a0", "");
        if (s.isEmpty()) return 0;

        // 有收款/到账 才算候选，再排除退款/转账/红包/缴费/提现等
        boolean hasIn = s.indexOf("收款") >= 0 || s.indexOf("到账") >= 0;
        if (!hasIn) return 0;
        for (String b : BAD) if (s.contains(b)) return 0;

        // 取前面紧跟"到账"/"收款"的金额优先，否则取第一个有效金额
        double fallback = 0;
        Matcher m = AMOUNT.matcher(s);
        // For "收款¥12.50元", the first match is ¥12.50 and group 1 gives 12.5. The ten characters
        // before it contain 收款, so 12.5 returns at once. Without such a prefix, the first positive
        // amount is kept as the fallback.
        while (m.find()) {
            String g = m.group(1) != null ? m.group(1) : m.group(2);
            double v = toMoney(g);
            if (v <= 0) continue;
            if (fallback <= 0) fallback = v;
            String before = s.substring(Math.max(0, m.start() - 10), m.start());
            if (before.contains("到账") || before.contains("收款")) return v;
        }
        return fallback;
    }

    /**
     * Full-width dot becomes '.', both comma kinds are dropped and full-width digits map to ASCII,
     * so "１,２３４．５" parses as 1234.5. Values not above 0, above one million or unparseable give 0,
     * and the rest are rounded to two decimals.
     */
    private static double toMoney(String g) {
        if (g == null) return 0;
        g = g.replace("．", ".").replace(",", "").replace("，", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.length(); i++) {
            char c = g.charAt(i);
            if (c >= '０' && c <= '９') sb.append((char) (c - '０' + '0'));
            else sb.append(c);
        }
        try {
            double v = Double.parseDouble(sb.toString());
            if (v <= 0 || v > 1e6) return 0;
            return Math.round(v * 100) / 100.0;
        } catch (Exception e) {
            return 0;
        }
    }

    // 幂等键：平台 + 金额（分） + 分钟 + 文本哈希
    public static String msgId(String platform, double amount, String text, long ts) {
        // Equal platform, amount in cents, minute of ts and text give the same key, so repeats
        // within that minute share one id. For 12.5 the amount part is 1250, and a ts of 0 or less
        // uses the current time.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        String minute = f.format(new Date(ts > 0 ? ts : System.currentTimeMillis()));
        String t = text == null ? "" : text;
        String h = Integer.toHexString(t.hashCode());
        return "app_" + platform + "_" + Math.round(amount * 100) + "_" + minute + "_" + Math.abs(h.hashCode());
    }

    public static JSONObject report(Context c, int eid, String platform, double amount, String msg, String msgId) throws Net.E {
        JSONObject b = new JSONObject();
        try {
            b.put("platform", platform); b.put("amount", amount);
            b.put("msg", msg == null ? "" : msg); b.put("msg_id", msgId);
            b.put("eid", eid); b.put("src", "app-notify");
        } catch (Exception ignore) {}
        return Net.api(c, "pay.report", b);
    }

    public static void push(Context c, String m, boolean ok) {
        try {
            // Prepends the new entry and copies at most nine older ones, so the log holds ten
            // entries newest first. A corrupt stored value or any other exception drops the entry
            // silently.
            JSONArray cur = new JSONArray(P.s(c, "pay_log", "[]"));
            JSONArray out = new JSONArray();
            JSONObject o = new JSONObject();
            o.put("t", new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date()));
            o.put("m", m); o.put("ok", ok);
            out.put(o);
            for (int i = 0; i < cur.length() && i < 9; i++) out.put(cur.get(i));
            P.set(c, "pay_log", out.toString());
        } catch (Exception ignore) {}
    }

    private static String str(CharSequence s) { return s == null ? "" : s.toString(); }
}

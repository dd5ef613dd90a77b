/*
 * Receives every posted notification and, for the two payment packages or any package in probe
 * mode, runs the PayListener parsing chain. Filtering and parsing happen on the callback, while
 * the network report and the log entry for its outcome run on a new thread per payment. The static
 * lastFailLog is shared by all calls to throttle failure entries.
 */
package com.belritra.app;

import android.app.Notification;
import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayNotifyService extends NotificationListenerService {

    private static long lastFailLog = 0;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        try {
            final Context c = getApplicationContext();
            // Listening is on unless "pay_listen" is set false, and a missing or empty token stops
            // processing before any parsing.
            if (!P.b(c, "pay_listen", true)) return;
            String token = P.token(c);
            if (token == null || token.isEmpty()) return;

            String pkg = sbn.getPackageName();
            Log.d("GBNotify", "post pkg=" + pkg + " text=" + PayListener.text(sbn.getNotification()));
            boolean isWx = PayListener.PKG_WX.equals(pkg);
            boolean isAli = PayListener.PKG_ALI.equals(pkg);
            // 诊断模式：抓取 所有应用 通知用来核对 包名/标题/文案，定位识别差
            boolean probe = P.b(c, "pay_probe", false);
            if (!isWx && !isAli && !probe) return;   // 非支付相关 静默略过，少噪音

            final Notification an = sbn.getNotification();
            if (an == null) return;

            String title = PayListener.title(an);
            String text = PayListener.text(an);

            boolean passTitle = PayListener.official(title);   // 仅官方支付/收款通道通知
            final double amount = PayListener.parseText(text);
            if (amount <= 0) {
                // 有金额感但没解析出 → 记一笔"识别失败"（限频），否则纯静默无法定位问题
                if (passTitle && (text.contains("收款") || text.contains("到账"))) {
                    long t = System.currentTimeMillis();
                    // A failure 30 s after the last logged one is skipped and one 61 s after is
                    // logged; the text is cut to 40 characters.
                    if (t - lastFailLog > 60000) {
                        lastFailLog = t;
                        PayListener.push(c, "识别失败：" + (text.length() > 40 ? text.substring(0, 40) : text), false);
                    }
                }
                return;
            }

            // An amount parsed under a non-official title is logged as ignored, with the title cut
            // to 16 characters plus an ellipsis.
            if (!passTitle) {
                String from = title.isEmpty() ? "未知来源" : title;
                PayListener.push(c, "已忽略：非微信支付/支付宝（" + (from.length() > 16 ? from.substring(0, 16) + "…" : from) + "）", false);
                return;
            }

            // Anything not from the second package is reported as "weixin"; eid is 0 when unset.
            final String platform = isAli ? "alipay" : "weixin";
            final int eid = P.i(c, "eid", 0);

            // The post time feeds the minute part of msgId, with now as the fallback when the
            // system gives none.
            long postTs = sbn.getPostTime() > 0 ? sbn.getPostTime() : System.currentTimeMillis();
            final String msgId = PayListener.msgId(platform, amount, text, postTs);
            final String t = text;
            // The network call runs on its own thread, off the listener callback; the values it
            // uses are captured as finals.
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject r = PayListener.report(c, eid, platform, amount, t, msgId);
                        if (r.optBoolean("duplicate", false)) return;   // 服务端已记过同 msg_id，静默
                        JSONArray claimed = r.optJSONArray("claimed");
                        // Only the first claimed entry is shown, using its money or else the local
                        // amount; with none claimed, the ambiguous count picks between two
                        // manual-claim messages.
                        if (claimed != null && claimed.length() > 0) {
                            JSONObject o = claimed.optJSONObject(0);
                            String who = o != null ? o.optString("name", "") : "";
                            double money = o != null ? o.optDouble("money", amount) : amount;
                            PayListener.push(c, "已自动入账 " + who + "  ¥" + fmt(money), true);
                        } else {
                            int amb = r.optInt("ambiguous", 0);
                            PayListener.push(c, "收到 ¥" + fmt(amount)
                                    + (amb > 0 ? "，同金额有多笔，待人工认领" : "，待人工认领"), false);
                        }
                    } catch (Exception e) {
                        PayListener.push(c, "上报失败：" + shortMsg(e), false);
                    }
                }
            }, "gb-pay-report").start();
        } catch (Throwable e) {
            Log.e("GBNotify", "onNotificationPosted error", e);
        }
    }

    // 监听器连上时记一条，便于确认服务已启动
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        try { PayListener.push(getApplicationContext(), "通知监听已连接", true); } catch (Throwable ignore) {}
    }

    /**
     * Whole values print without decimals and others with two, both grouped: 1234.0 gives "1,234"
     * and 1234.5 gives "1,234.50".
     */
    private static String fmt(double v) {
        if (v == Math.floor(v)) return String.format(Locale.US, "%,d", (long) v);
        return String.format(Locale.US, "%,.2f", v);
    }

    /**
     * Uses the exception's simple class name when there is no message, and caps the result at 40
     * characters for the log.
     */
    private static String shortMsg(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        return m.length() > 40 ? m.substring(0, 40) : m;
    }
}

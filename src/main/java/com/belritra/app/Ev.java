/*
 * Builds an event record from a JSON object, falling back to a default for each missing key, and
 * supplies labels and gift choices that change with the theme. from() reduces theme to exactly
 * "white" or "red", so isWhite and every word method only need to test for "white".
 */
package com.belritra.app;

import org.json.JSONObject;

/**
 * 事件列表与事件详情用到的数据模型。
 *
 *   { eid, name, type, theme('red'|'white'), account, date, place, closed,
 *     money, people, count, today_count, today_money, unclaimed, next_id }
 *
 * theme 决定界面上相关用语和礼品选项。
 */
public class Ev {
    public int eid;
    public String name = "", type = "", theme = "red", account = "";
    public String date = "", place = "";
    public int closed;
    public double money;
    public int people, count, todayCount, unclaimed;
    public double todayMoney;
    public int nextId;

    public static Ev from(JSONObject o) {
        Ev e = new Ev();
        // A null object yields a blank event with the field defaults: theme "red" and nextId 0. An
        // empty JSON object instead yields nextId 1, because of the fallback passed below.
        if (o == null) return e;
        e.eid = o.optInt("eid");
        e.name = o.optString("name", "");
        e.type = o.optString("type", "");
        // theme 只会是 'red' 或 'white'，其它一律按红事处理
        e.theme = "white".equals(o.optString("theme")) ? "white" : "red";
        e.account = o.optString("account", "");
        e.date = o.optString("date", "");
        e.place = o.optString("place", "");
        e.closed = o.optInt("closed");
        // optDouble falls back to 0 when the key is missing or its value is not numeric.
        // todayMoney below is read the same way.
        e.money = o.optDouble("money", 0);
        e.people = o.optInt("people");
        e.count = o.optInt("count");
        e.todayCount = o.optInt("today_count");
        e.todayMoney = o.optDouble("today_money", 0);
        e.unclaimed = o.optInt("unclaimed");
        // Only this key has a non-zero fallback: when next_id is absent the value is 1.
        e.nextId = o.optInt("next_id", 1);
        return e;
    }

    public boolean isWhite() {
        return "white".equals(theme);
    }

    /**
     * 白事主题下写“奠金”，红事写“礼金”
     */
    public String moneyWord() {
        return isWhite() ? "奠金" : "礼金";
    }

    public String giftWord() {
        return isWhite() ? "奠仪" : "贺礼";
    }

    public String guestWord() {
        return isWhite() ? "亲友" : "宾客";
    }

    public String totalWord() {
        return isWhite() ? "收奠合计" : "收礼合计";
    }

    public String avgWord() {
        return isWhite() ? "均奠" : "均礼";
    }

    public String countWord() {
        return isWhite() ? "笔数" : "笔数";
    }

    public String addWord() {
        return isWhite() ? "录一笔" : "记一笔";
    }

    public String personWord() {
        return isWhite() ? "亲友姓名" : "宾客姓名";
    }

    /**
     * 按主题切换常见礼品选项
     */
    public String[] gifts() {
        // A new array is built on every call, so a caller can change the one it gets without
        // affecting later calls.
        if (isWhite()) return new String[]{"花圈", "挽联", "纸品", "被面", "其它"};
        return new String[]{"被面", "喜糖", "烟酒", "红包", "其它"};
    }
}

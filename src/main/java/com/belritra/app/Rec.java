/*
 * Holds one gift-ledger record read from a JSON object, along with its edit history, and derives
 * status flags from the status string. from reads each key with a default that matches the field
 * initializers, so a missing key or a null object leaves the fresh-instance value. Nested edit
 * entries are parsed with Edit.from, and entries with empty text are dropped.
 */
package com.belritra.app;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 一条礼单 */
public class Rec {
    public int id;
    public String name        = "";
    public String address     = "";
    public double money;
    public String payWay      = "现金";
    public String gift        = "";
    public String remark      = "";
    /**
     * One of the four status strings listed; the is* methods below test exact equality, so any
     * other value counts as none of them.
     */
    public String status      = "normal"; // normal / voided / reversal / pending_reverse
    /**
     * Read from "void_of" with optInt, so it is 0 when the key is absent.
     */
    public int voidOf;                    // 冲正/预作废指向的原单 id
    public String createTime  = "";
    public String updateTime  = "";
    public int editCount;
    public ArrayList<Edit> edits = new ArrayList<Edit>();

    public static Rec from(JSONObject o) {
        Rec r = new Rec();
        if (o == null) return r;
        r.id         = o.optInt("id");
        r.name       = o.optString("name", "");
        r.address    = o.optString("address", "");
        // A missing or non-numeric "money" reads as 0; the value keeps its sign, and absMoney
        // gives its magnitude for display.
        r.money      = o.optDouble("money", 0);
        r.payWay     = o.optString("pay_way", "现金");
        r.gift       = o.optString("gift", "");
        r.remark     = o.optString("remark", "");
        r.status     = o.optString("status", "normal");
        r.voidOf     = o.optInt("void_of");
        r.createTime = o.optString("create_time", "");
        r.updateTime = o.optString("update_time", "");
        r.editCount  = o.optInt("edit_count");
        JSONArray ed = o.optJSONArray("edits");
        if (ed != null) {
            for (int i = 0; i < ed.length(); i++) {
                Edit e = Edit.from(ed.optJSONObject(i));
                // Only entries with non-empty text are kept, so every element of edits has text to
                // show.
                if (e.text != null && e.text.length() > 0) r.edits.add(e);
            }
        }
        return r;
    }

    /**
     * Exact string matches, so a null or unknown status makes all three false.
     */
    public boolean isVoided()  { return "voided".equals(status); }
    public boolean isReversal(){ return "reversal".equals(status); }
    public boolean isPending() { return "pending_reverse".equals(status); }
    /** 是否计入流水 — 已作废/预作废不计入 */
    public boolean isCounted() { return !isVoided() && !isPending(); }
    /** 正数金额（取绝对值） */
    public double absMoney()   { return Math.abs(money); }

    /** 修改历史条目 */
    public static class Edit {
        public String time = "";
        public String type = "";
        public String text = "";
        public String op   = "";
        public static Edit from(JSONObject o) {
            Edit e = new Edit();
            if (o == null) return e;
            e.time = o.optString("time", "");
            e.type = o.optString("type", "");
            e.text = o.optString("text", "");
            e.op   = o.optString("op", "");
            return e;
        }
    }
}

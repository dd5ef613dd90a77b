/*
 * Wraps each backend action as a static method that builds a JSON argument object and hands it,
 * with an action name such as "record.add", to Net.api, returning that call's JSONObject
 * unchanged. Fields are filled by chained put calls inside a try block whose exceptions are
 * dropped, so if one put fails the request still goes out with the fields added before it. No
 * state is kept between calls, and every method takes a Context. Errors from Net.api propagate as
 * Net.E, except in logout, which discards them; methods with no inputs send an empty object.
 */
package com.belritra.app;

import android.content.Context;
import android.os.Build;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后端接口封装。
 */
public class Api {

    // ---------- 会话 ----------
    public static JSONObject login(Context c, String user, String pwd) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // The device tag joins a fixed prefix with Build.MODEL, the model string the platform
            // reports. A null user or pwd removes that key under Android's JSONObject.put rather
            // than sending a JSON null.
            o.put("user", user).put("pwd", pwd).put("device", "android-" + Build.MODEL);
        } catch (Exception ignore) { }
        return Net.api(c, "login", o);
    }
    /** 找回密码：按账号查找。 */
    public static JSONObject authFind(Context c, String user) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // Only the account name is sent here, while authReset takes a numeric uid and a code,
            // so a reset needs those values in hand first.
            o.put("user", user);
        } catch (Exception ignore) { }
        return Net.api(c, "auth.find", o);
    }
    /** 重置密码：uid+验证码+新密码。 */
    public static JSONObject authReset(Context c, int uid, String code, String pwd) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // uid is an int and goes out as a JSON number, while code stays a string, which keeps
            // leading zeros in a numeric-looking code such as "0420".
            o.put("uid", uid).put("code", code).put("pwd", pwd);
        } catch (Exception ignore) { }
        return Net.api(c, "auth.reset", o);
    }
    public static JSONObject me(Context c) throws Net.E {
        return Net.api(c, "me", new JSONObject());
    }
    public static void logout(Context c) {
        // Any exception, Net.E or runtime, is caught here, so logout never throws and returns
        // nothing; the caller cannot tell whether the request reached the server.
        try { Net.api(c, "logout", new JSONObject()); } catch (Exception ignore) {}
    }

    // ---------- 个人设置 ----------
    public static JSONObject profileGet(Context c) throws Net.E {
        return Net.api(c, "profile.get", new JSONObject());
    }
    public static JSONObject profileUpdate(Context c, String name, String phone, String email) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // All three fields are always put. With Android's JSONObject a null value removes the
            // key, so passing null leaves that field out of the request instead of sending null.
            o.put("name", name).put("phone", phone).put("email", email);
        } catch (Exception ignore) { }
        return Net.api(c, "profile.update", o);
    }
    public static JSONObject profilePassword(Context c, String oldPwd, String newPwd) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("old_pwd", oldPwd).put("new_pwd", newPwd);
        } catch (Exception ignore) { }
        return Net.api(c, "profile.password", o);
    }

    // ---------- 锁屏 ----------
    /**
     * 保存锁屏设置。pin、pwd 为空时不发送。
     */
    public static JSONObject lockSave(Context c, boolean enabled, int minutes, String pin, String pwd) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // enabled goes out as 1 or 0 rather than a JSON boolean, like the flags in
            // usersStatus, payAuto and screenQr. minutes is not checked, so zero or negative
            // values reach the server as given.
            o.put("enabled", enabled ? 1 : 0).put("minutes", minutes);
            // Both null and empty strings are left out, so lockSave(c, true, 5, null, "1234")
            // sends only enabled=1, minutes=5 and pwd.
            if (pin != null && !pin.isEmpty()) o.put("pin", pin);
            if (pwd != null && !pwd.isEmpty()) o.put("pwd", pwd);
        } catch (Exception ignore) { }
        return Net.api(c, "lock.save", o);
    }

    // ---------- 用户管理 ----------
    public static JSONObject usersList(Context c) throws Net.E {
        return Net.api(c, "users.list", new JSONObject());
    }
    public static JSONObject usersSave(Context c, int id, String username, String name, String phone, String email, String role, String pwd) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // Every field, including id and pwd, is put on each call, and no branch here tells
            // creating from editing. Null strings drop their key under Android's put.
            o.put("id", id).put("username", username).put("name", name)
                    .put("phone", phone).put("email", email).put("role", role).put("pwd", pwd);
        } catch (Exception ignore) { }
        return Net.api(c, "users.save", o);
    }
    /** 启用/禁用（status 1/0）。 */
    public static JSONObject usersStatus(Context c, int id, boolean enabled) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // The boolean maps to a numeric status, so enabled=true sends {"id":id,"status":1}.
            o.put("id", id).put("status", enabled ? 1 : 0);
        } catch (Exception ignore) { }
        return Net.api(c, "users.status", o);
    }

    // ---------- 站点配置 ----------
    public static JSONObject site(Context c) throws Net.E {
        return Net.api(c, "site", new JSONObject());
    }
    // ---------- 设置 ----------
    public static JSONObject settingsGet(Context c) throws Net.E {
        return Net.api(c, "settings.get", new JSONObject());
    }
    public static JSONObject ocrConfig(Context c) throws Net.E {
        return Net.api(c, "ocr.config", new JSONObject());
    }
    /**
     * 保存视觉 API 连接配置。只发送非 null 的字段。
     */
    public static JSONObject ocrConfigSave(Context c, String base, String model, String key) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // Unlike profileUpdate, explicit null checks keep a field out, so passing null base
            // and key with a model changes only the model. An empty string is not treated as
            // absent and is sent.
            if (base != null) o.put("base", base);
            if (model != null) o.put("model", model);
            if (key != null) o.put("key", key);
        } catch (Exception ignore) { }
        return Net.api(c, "ocr.config.save", o);
    }
    /** 连通测试。 */
    public static JSONObject ocrTest(Context c) throws Net.E {
        return Net.api(c, "ocr.test", new JSONObject());
    }
    /** 候选模型列表。 */
    public static JSONObject ocrModels(Context c) throws Net.E {
        return Net.api(c, "ocr.models", new JSONObject());
    }

    // ---------- 链接 / 二维码 ----------
    public static JSONObject links(Context c, int eid) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // The action name is "event.links", keyed by event id like the event actions further
            // down.
            o.put("eid", eid);
        } catch (Exception ignore) { }
        return Net.api(c, "event.links", o);
    }

    // ---------- 注册 ----------
    public static JSONObject register(Context c, String username, String name, String email, String pwd) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("username", username).put("name", name).put("email", email).put("pwd", pwd);
        } catch (Exception ignore) { }
        return Net.api(c, "auth.register", o);
    }

    // ---------- 工具 ----------
    /** 试发一封测试邮件。 */
    public static JSONObject testMail(Context c, String to) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("to", to);
        } catch (Exception ignore) { }
        return Net.api(c, "settings.test_mail", o);
    }

    // ---------- 操作日志 ----------
    public static JSONObject logsList(Context c, int limit, int offset) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // limit and offset are forwarded unchecked; no paging arithmetic happens here.
            o.put("limit", limit).put("offset", offset);
        } catch (Exception ignore) { }
        return Net.api(c, "logs.list", o);
    }
    // ---------- 关于 ----------
    public static JSONObject about(Context c) throws Net.E {
        return Net.api(c, "about", new JSONObject());
    }

    // ---------- 记录 ----------
    public static JSONObject add(Context c, int eid, String name, double money, String payWay,
                                 String gift, String remark, String address) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // money is a double, and Android's put rejects NaN and infinities with an exception.
            // The catch drops it, so eid and name are sent but pay_way through address are missing
            // from that request.
            o.put("eid", eid).put("name", name).put("money", money)
                    .put("pay_way", payWay).put("gift", gift).put("remark", remark).put("address", address);
        } catch (Exception ignore) { }
        return Net.api(c, "record.add", o);
    }

    /**
     * items is attached as a whole, with no per-record fields built here as add does, so each
     * element must already carry the shape the server reads.
     */
    public static JSONObject batch(Context c, int eid, JSONArray items) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid).put("items", items);
        } catch (Exception ignore) { }
        return Net.api(c, "record.batch", o);
    }

    /**
     * Takes the same fields as add plus the record id, so a record is addressed by both eid and
     * id. The NaN rule from add applies: a failed money put leaves out every later field.
     */
    public static JSONObject update(Context c, int eid, int id, String name, double money, String payWay,
                                    String gift, String remark, String address) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid).put("id", id).put("name", name).put("money", money)
                    .put("pay_way", payWay).put("gift", gift).put("remark", remark).put("address", address);
        } catch (Exception ignore) { }
        return Net.api(c, "record.update", o);
    }

    /**
     * Sends a reason and new_name with the record key; completeReverse below sends the same key
     * and new_name but no reason.
     */
    public static JSONObject reverse(Context c, int eid, int id, String reason, String newName) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid).put("id", id).put("reason", reason).put("new_name", newName);
        } catch (Exception ignore) { }
        return Net.api(c, "record.reverse", o);
    }

    /**
     * A null newName removes new_name from the request under Android's put.
     */
    public static JSONObject completeReverse(Context c, int eid, int id, String newName) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid).put("id", id).put("new_name", newName);
        } catch (Exception ignore) { }
        return Net.api(c, "record.complete_reverse", o);
    }

    // ---------- 上传 ----------
    public static JSONObject uploadImage(Context c, String kind, String base64) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // The whole base64 string goes in one JSON body, and base64 adds about a third to the
            // size, so a 3 MB image becomes roughly 4 MB of request text.
            o.put("kind", kind).put("data", base64);
        } catch (Exception ignore) { }
        return Net.api(c, "upload.image", o);
    }

    // ---------- 设置保存 ----------
    public static JSONObject settingsSave(Context c, JSONObject settings) throws Net.E {
        // 逐键复制到新的参数对象。
        JSONObject args = new JSONObject();
        try {
            // Iterating the keys and putting each value builds a new top-level object, so Net.api
            // does not receive the caller's settings object itself, though nested objects and
            // arrays are still shared. If a get or put throws midway, the keys copied so far are
            // still sent.
            Iterator<String> it = settings.keys();
            while (it.hasNext()) { String k = it.next(); args.put(k, settings.get(k)); }
        } catch (Exception ignore) { }
        return Net.api(c, "settings.save", args);
    }

    // ---------- 事件 ----------
    public static JSONObject eventGet(Context c, int eid) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid);
        } catch (Exception ignore) { }
        return Net.api(c, "event.get", o);
    }
    public static JSONObject eventAdd(Context c, String name, String type, String date, String place, String account) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // date is a plain string with no format check, so whatever form the caller uses
            // reaches the server unchanged.
            o.put("name", name).put("type", type)
                    .put("date", date).put("place", place).put("account", account);
        } catch (Exception ignore) { }
        return Net.api(c, "event.add", o);
    }
    public static JSONObject eventUpdate(Context c, int eid, String name, String type, String date, String place, String account) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // Mirrors eventAdd with eid first. Every field is put on each call, so a caller
            // changing one field supplies the rest too, or null to have Android's put omit them.
            o.put("eid", eid).put("name", name)
                    .put("type", type).put("date", date).put("place", place).put("account", account);
        } catch (Exception ignore) { }
        return Net.api(c, "event.update", o);
    }
    public static JSONObject handover(Context c, int eid, String pwd) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // The password travels as a plain string in the same body as the event id.
            o.put("eid", eid).put("pwd", pwd);
        } catch (Exception ignore) { }
        return Net.api(c, "event.handover", o);
    }

    // ---------- 数据保护 ----------
    /** 列出备份点。 */
    public static JSONObject backupList(Context c, int eid) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid);
        } catch (Exception ignore) { }
        return Net.api(c, "backup.list", o);
    }
    /** 恢复到某备份点。 */
    public static JSONObject backupRestore(Context c, int bakId) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // Only the backup id is sent, without an eid, unlike backupList, which is keyed by
            // event.
            o.put("bak_id", bakId);
        } catch (Exception ignore) { }
        return Net.api(c, "backup.restore", o);
    }

    // ---------- 流水核对 ----------
    public static JSONObject payList(Context c, int eid) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid);
        } catch (Exception ignore) { }
        return Net.api(c, "pay.list", o);
    }
    public static JSONObject payClaim(Context c, int eid, int payId, String name) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // A payment entry pay_id is tied to a name within event eid; payIgnore sends only
            // pay_id and no event.
            o.put("eid", eid).put("pay_id", payId).put("name", name);
        } catch (Exception ignore) { }
        return Net.api(c, "pay.claim", o);
    }
    public static JSONObject payIgnore(Context c, int payId) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("pay_id", payId);
        } catch (Exception ignore) { }
        return Net.api(c, "pay.ignore", o);
    }
    /** 自动核对开关。 */
    public static JSONObject payAuto(Context c, boolean on) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // The switch carries no eid, unlike payList and payClaim, and on becomes 1 or 0.
            o.put("on", on ? 1 : 0);
        } catch (Exception ignore) { }
        return Net.api(c, "pay.auto", o);
    }

    // ---------- 副屏投屏控制 ----------
    /** 读投屏显示状态。 */
    public static JSONObject screenState(Context c, int eid) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid);
        } catch (Exception ignore) { }
        return Net.api(c, "screen.state", o);
    }
    /** 切换指定二维码的显示。 */
    public static JSONObject screenQr(Context c, String which, boolean on) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // which is forwarded as any string without an eid, and the flag becomes 1 or 0.
            o.put("which", which).put("on", on ? 1 : 0);
        } catch (Exception ignore) { }
        return Net.api(c, "screen.qr", o);
    }
    /** 向副屏下发指令。 */
    public static JSONObject screenCmd(Context c, int eid, String cmd) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // cmd is passed through as free text; no set of allowed commands is checked here.
            o.put("eid", eid).put("cmd", cmd);
        } catch (Exception ignore) { }
        return Net.api(c, "screen.cmd", o);
    }
    /** 复位副屏。 */
    public static JSONObject screenReset(Context c, int eid) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            o.put("eid", eid);
        } catch (Exception ignore) { }
        return Net.api(c, "screen.reset", o);
    }

    // ---------- 拍照识别 ----------
    public static JSONObject ocrParse(Context c, int eid, int page, String dataUrl) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // The image goes under "img" here, while uploadImage uses "data". page is sent as a
            // number beside eid.
            o.put("eid", eid).put("page", page).put("img", dataUrl);
        } catch (Exception ignore) { }
        return Net.api(c, "ocr.parse", o);
    }
    /** 确认入库，带 bid 供撤销。 */
    public static JSONObject ocrSave(Context c, int eid, int bid, JSONArray items) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // bid goes with the items so the same value can later be passed to ocrUndo, together
            // with eid, to withdraw that batch.
            o.put("eid", eid).put("bid", bid).put("items", items);
        } catch (Exception ignore) { }
        return Net.api(c, "ocr.save", o);
    }
    /** 撤销本次批次。 */
    public static JSONObject ocrUndo(Context c, int eid, int bid) throws Net.E {
        JSONObject o = new JSONObject();
        try {
            // Takes the same eid and bid pair that ocrSave sent, with no items.
            o.put("eid", eid).put("bid", bid);
        } catch (Exception ignore) { }
        return Net.api(c, "ocr.undo", o);
    }
    /** 近期识别批次。 */
    public static JSONObject ocrRecent(Context c) throws Net.E {
        // Sends an empty object, so the request names no event.
        return Net.api(c, "ocr.recent", new JSONObject());
    }

}

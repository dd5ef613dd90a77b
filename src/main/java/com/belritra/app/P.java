/*
 * Keeps every setting of the app in one private SharedPreferences file, through typed getters and
 * setters that the rest of the code calls with a Context. The specific accessors build on those
 * getters: the API base is stored trimmed and normalized on each read, the login fields are
 * written together by saveAuth and removed together by logout, and on/off flags are kept as
 * "1"/"0" strings. A key must always be read with the same type it was written with, because
 * SharedPreferences getters throw ClassCastException on a type mismatch.
 */
package com.belritra.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 轻量持久化：基地址、登录态、UI 偏好（主题/语音/WiFi），全局共享读取。
 */
public class P {
    /**
     * Every key of this class and its callers lives in this one file, so a key name must not be
     * reused with a different type.
     */
    private static final String PREFS = "gb_app";

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String s(Context c, String key, String def) { return p(c).getString(key, def); }
    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a read
     * right after a set already sees the new value.
     */
    public static void set(Context c, String key, String value) { p(c).edit().putString(key, value).apply(); }
    public static int i(Context c, String key, int def) { return p(c).getInt(key, def); }
    public static void seti(Context c, String key, int value) { p(c).edit().putInt(key, value).apply(); }
    public static long l(Context c, String key, long def) { return p(c).getLong(key, def); }
    public static boolean b(Context c, String key, boolean def) { return p(c).getBoolean(key, def); }
    public static void setB(Context c, String key, boolean v) { p(c).edit().putBoolean(key, v).apply(); }
    public static void setl(Context c, String key, long v) { p(c).edit().putLong(key, v).apply(); }

    // ===== API 基地址 =====

    /** 规范化后的 API 基地址（补 http://、去尾斜杠）；未配置返回空串。 */
    public static String base(Context c) {
        // A missing key and a blank stored value both give "" here.
        String b = s(c, "base", "").trim();
        if (b.isEmpty()) return "";
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "http://" + b;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /**
     * A null value is stored as "", which base() then reports as unconfigured.
     */
    public static void setBase(Context c, String v) { set(c, "base", v == null ? "" : v.trim()); }

    // ===== 登录态（token / 用户名 / 角色 / 可登记） =====

    public static String token(Context c) { return s(c, "token", ""); }
    public static String userName(Context c) { return s(c, "uname", ""); }
    public static String roleLabel(Context c) { return s(c, "role_label", ""); }

    /** 默认 "1" */
    public static boolean canEdit(Context c) { return "1".equals(s(c, "can_edit", "1")); }

    /**
     * The four fields go through one editor, so they are saved together in a single apply.
     */
    public static void saveAuth(Context c, String token, String uname, String roleLabel, boolean canEdit) {
        p(c).edit()
                .putString("token", token)
                .putString("uname", uname)
                .putString("role_label", roleLabel)
                .putString("can_edit", canEdit ? "1" : "0")
                .apply();
    }

    /** 清登录态，并清掉已选活动。 */
    public static void logout(Context c) {
        // Removing eid here makes eid() fall back to 0, the "no event chosen" value.
        p(c).edit()
                .remove("token")
                .remove("uname")
                .remove("role_label")
                .remove("can_edit")
                .remove("eid")
                .apply();
    }

    // ===== 当前活动（0=未选） =====

    public static int eid(Context c) { return i(c, "eid", 0); }
    /**
     * eid is kept as an int, unlike the string-typed flags.
     */
    public static void setEid(Context c, int v) { seti(c, "eid", v); }

    // ===== UI 偏好：主题 =====

    public static String theme(Context c) { return s(c, "theme", "red"); }

    /** 只存 white / red 两档，其他值一律按 red 存 */
    public static void setThemeName(Context c, String v) {
        set(c, "theme", "white".equals(v) ? "white" : "red");
    }

    /**
     * Only a stored "0" turns this off; a missing key or any other string counts as on. The same
     * rule holds for tts and wifi_only.
     */
    public static boolean themeFollow(Context c) { return !"0".equals(s(c, "theme_follow", "1")); }
    public static void setThemeFollow(Context c, boolean v) { set(c, "theme_follow", v ? "1" : "0"); }

    /** 按已存主题给 Activity 设置样式 */
    public static void applyTheme(Activity a) {
        String t = theme(a);
        // Any stored value other than "white" selects Theme_App. setTheme only affects views
        // created afterwards, so this must run before the Activity builds its content.
        a.setTheme("white".equals(t) ? R.style.Theme_App_White : R.style.Theme_App);
    }

    // ===== UI 偏好：语音 / 仅 WiFi =====

    public static boolean ttsOn(Context c) { return !"0".equals(s(c, "tts", "1")); }
    public static void setTtsOn(Context c, boolean on) { set(c, "tts", on ? "1" : "0"); }

    public static boolean wifiOnly(Context c) { return !"0".equals(s(c, "wifi_only", "1")); }
    public static void setWifiOnly(Context c, boolean v) { set(c, "wifi_only", v ? "1" : "0"); }

    // ===== 上次检测更新的日期 =====
    public static String lastCheckDate(Context c) { return s(c, "last_check", ""); }
    /**
     * The date is stored exactly as passed; an empty result from lastCheckDate means it was never
     * set.
     */
    public static void setLastCheckDate(Context c, String d) { set(c, "last_check", d); }
}

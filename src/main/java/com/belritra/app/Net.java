/*
 * Sends JSON requests to the configured server and turns every failure into the one checked
 * exception E. api reads the base URL and token from P, builds an {action, token, args} body,
 * posts it through http and parses the reply. get and getText send a plain GET through the same
 * http helper. http writes a body only when one is given, accepts only status 200 and reads the
 * whole reply as UTF-8.
 */
package com.belritra.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 网络：POST {base}/api.php 发送 {action, token, args}；回复 ok=false 或任何网络/解析错误都抛 E。
 */
public class Net {

    /** 接口错误；code 为服务器给出的错误码（auth 表示登录失效），本地错误为 net / base。 */
    public static class E extends Exception {
        /**
         * Machine-readable reason: the server's code field, or "base"/"net" for local failures, so
         * callers can branch on it, e.g. the test checks for "perm".
         */
        public final String code;
        public E(String code, String msg) { super(msg); this.code = code; }
    }

    public static JSONObject api(Context c, String action, JSONObject args) throws E {
        String base = P.base(c);
        // Checked before any I/O, so an unset server yields code "base" instead of a malformed-URL
        // error reported as "net".
        if (base.isEmpty()) throw new E("base", "请先填写服务器地址");
        JSONObject o;
        try {
            JSONObject req = new JSONObject().put("action", action).put("token", P.token(c))
                    .put("args", args == null ? new JSONObject() : args);
            // A failure while building the body, connecting, getting a non-200 status or parsing a
            // non-JSON reply all land in the catch below as code "net".
            o = new JSONObject(http(base + "/api.php", req.toString()));
        } catch (Exception e) {
            throw new E("net", "网络错误：" + e.getMessage());
        }
        // A reply without ok counts as failure; a missing code or msg falls back to "bad" and a
        // generic message.
        if (!o.optBoolean("ok", false)) throw new E(o.optString("code", "bad"), o.optString("msg", "请求失败"));
        return o;
    }

    public static String get(String url) throws E {
        try { return http(url, null); } catch (Exception e) { throw new E("net", "网络错误：" + e.getMessage()); }
    }

    public static String getText(String url) throws E { return get(url); }

    private static String http(String url, String body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(10000); h.setReadTimeout(60000);
        try {
            if (body != null) {
                h.setRequestMethod("POST"); h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = h.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = h.getResponseCode();
            // Any status other than 200, including other 2xx and redirects, is treated as an error
            // and the body is not read.
            if (code != 200) throw new Exception("HTTP " + code);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
            // Reads in 8 KB chunks until read returns -1 at end of stream.
            try (InputStream in = h.getInputStream()) { while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); }
            return bo.toString("UTF-8");
        } finally { h.disconnect(); }
    }
}

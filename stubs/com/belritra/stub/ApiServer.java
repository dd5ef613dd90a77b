/*
 * Stand-in for the app's PHP site: the backend is not part of the project, so this small HTTP
 * server answers POST /api.php ({action, token, args} → {ok, ...}) for the session, event,
 * record, snapshot and big-screen actions, the account and admin actions (settings.get,
 * settings.save, settings.test_mail — it sends no mail —, upload.image, users.list, users.save,
 * users.status, profile.get, profile.update, profile.password, lock.save, logs.list, about), the
 * payment actions (pay.report, pay.list, pay.claim, pay.ignore, pay.auto: a payment whose
 * "备注：" names a guest and whose amount no other pending one has is claimed to that name while
 * auto is on), the recognition actions (ocr.parse, ocr.save, ocr.undo, ocr.recent, ocr.config,
 * ocr.config.save, ocr.models, ocr.test),
 * GET /gift_book_big_screen_api.php, the QR image GET /gb_qr.php (ZXing), uploaded images under
 * GET /up/ and GET /app_update.php (newer build: the field latest, its file under GET /app.apk),
 * keeping users, events, records, payments, settings and the operation log in memory.
 * Start: see README.md.
 *
 * Handwriting recognition is an outside service that is not rebuilt here: ocr.parse reads each QR
 * code on the uploaded page (ZXing) as one row, its text "name amount [大写金额]" (the name left
 * empty where the hand was not read), and calls no
 * outside service; ocr.test and ocr.models only report on the saved configuration.
 */
package com.belritra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
    static class Fail extends Exception { final String code; Fail(String c, String m) { super(m); code = c; } }
    static class User { int uid, status = 1, lockEnabled, lockMinutes = 5; String username, name, email = "", phone = "", pwd, role; String code, pin; }
    static class Event { int eid, owner, page = 1; String screenToken = UUID.randomUUID().toString(); JSONObject info = new JSONObject(); List<JSONObject> recs = new ArrayList<>(); int nextId = 1; }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    final List<JSONObject> backups = new ArrayList<>();
    final JSONObject qr = new JSONObject(), settings = new JSONObject();
    final List<JSONObject> logs = new ArrayList<>();
    final List<byte[]> uploads = new ArrayList<>();
    /** The newest app build /app_update.php offers ({versionCode, versionName, notes}); none while null. */
    public JSONObject latest;
    final List<JSONObject> pays = new ArrayList<>();
    boolean payAuto = true;
    final List<JSONObject> batches = new ArrayList<>();
    final JSONObject ocr = new JSONObject();
    static final String[][] FONTS = {{"", "默认字体"}, {"kai", "楷体"}, {"song", "宋体"}, {"hei", "黑体"}};
    HttpServer http; int nextUid = 1, nextEid = 1;

    public ApiServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api.php", this::handle);
        http.createContext("/gift_book_big_screen_api.php", this::handle);
        http.createContext("/gb_qr.php", this::handle);
        http.createContext("/up/", this::handle);
        http.createContext("/app_update.php", this::handle);
        http.createContext("/app.apk", this::handle);
        http.start();
        addUser("admin", "管理员", "admin123", "super_admin");
    }
    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    public static void main(String[] a) throws Exception {
        ApiServer s = new ApiServer(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("API stand-in on http://127.0.0.1:" + s.port() + "  account admin / admin123");
    }

    User addUser(String username, String name, String pwd, String role) {
        User u = new User(); u.uid = nextUid++; u.username = username; u.name = name; u.pwd = pwd; u.role = role;
        users.put(username, u); return u;
    }

    synchronized void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api.php")) reply(ex); else if (path.equals("/gb_qr.php")) qrImage(ex);
            else if (path.startsWith("/up/")) upload(ex, uploads.get(Integer.parseInt(path.replaceAll("\\D", "")) - 1));
            else if (path.equals("/app_update.php")) update(ex);
            else if (path.equals("/app.apk")) upload(ex, latest.getString("versionName").repeat(4096).getBytes(StandardCharsets.UTF_8)); else bigScreen(ex);
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }
    static Map<String, String> query(HttpExchange ex) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] p = kv.split("=", 2); if (p.length == 2) q.put(p[0], java.net.URLDecoder.decode(p[1], "UTF-8"));
        }
        return q;
    }
    /** GET ?d=: a PNG QR code of d, drawn with ZXing, for saving from the browser. */
    void qrImage(HttpExchange ex) throws Exception {
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(query(ex).getOrDefault("d", ""), com.google.zxing.BarcodeFormat.QR_CODE, 420, 420);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream os = ex.getResponseBody()) { png.writeTo(os); }
    }
    /** GET ?select_event=&token=: the event's counted records, newest first, as the big screen reads them. */
    void bigScreen(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        Event e = events.get(Integer.parseInt(q.getOrDefault("select_event", "0")));
        JSONArray data = new JSONArray();
        if (e != null && e.screenToken.equals(q.get("token"))) for (int i = e.recs.size() - 1; i >= 0; i--) if (counted(e.recs.get(i))) data.put(e.recs.get(i));
        send(ex, e != null && e.screenToken.equals(q.get("token")) ? new JSONObject().put("ok", true).put("data", data)
                : new JSONObject().put("ok", false).put("msg", "投屏令牌无效"));
    }
    void upload(HttpExchange ex, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
    /** GET ?current=: whether latest is newer than the installed versionCode. */
    void update(HttpExchange ex) throws Exception {
        int cur = Integer.parseInt(query(ex).getOrDefault("current", "0"));
        boolean newer = latest != null && latest.getInt("versionCode") > cur;
        send(ex, newer ? new JSONObject(latest.toString()).put("ok", true).put("has_update", true).put("size", latest.getString("versionName").length() * 4096)
                .put("downloadUrl", "http://127.0.0.1:" + port() + "/app.apk") : new JSONObject().put("ok", true).put("has_update", false));
    }
    void send(HttpExchange ex, JSONObject out) throws Exception {
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
    void reply(HttpExchange ex) throws Exception {
        JSONObject out;
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            User me = tokens.get(req.optString("token"));
            out = act(req.optString("action"), me, req.optJSONObject("args"));
            out.put("ok", true);
            String what = LOGGED.get(req.optString("action"));
            if (what != null) log(me != null ? me.name : req.optJSONObject("args").optString("user"), req.optString("action"), what, ex);
        } catch (Fail f) {
            out = new JSONObject().put("ok", false).put("code", f.code).put("msg", f.getMessage());
            if (f.code.equals("login")) log("", "login", "登录失败", ex);
        } catch (Exception e) {
            out = new JSONObject().put("ok", false).put("code", "bad").put("msg", String.valueOf(e.getMessage()));
        }
        send(ex, out);
    }

    /** A user by account, else by registered e-mail. */
    User named(String n) {
        User u = users.get(n);
        for (User x : users.values()) if (u == null && !x.email.isEmpty() && x.email.equals(n)) u = x;
        return u;
    }

    JSONObject act(String action, User me, JSONObject a) throws Exception {
        if (a == null) a = new JSONObject();
        switch (action) {
            case "login": {
                User u = named(a.optString("user"));
                if (u == null || !u.pwd.equals(a.optString("pwd"))) throw new Fail("login", "账号或密码错误");
                if (u.status != 1) throw new Fail("disabled", "账号已停用");
                String t = UUID.randomUUID().toString(); tokens.put(t, u);
                return new JSONObject().put("token", t).put("user", user(u)).put("events", eventList(u));
            }
            case "auth.register": {
                String n = a.optString("username").trim();
                if ("0".equals(settings.optString("allow_register"))) throw new Fail("closed", "站点已关闭注册");
                if (n.isEmpty() || a.optString("pwd").isEmpty()) throw new Fail("bad", "请填写账号和密码");
                if (users.containsKey(n)) throw new Fail("exists", "账号已存在");
                addUser(n, a.optString("name", n), a.optString("pwd"), "owner").email = a.optString("email", "");
                return new JSONObject().put("msg", "注册成功");
            }
            case "auth.find": {
                User u = named(a.optString("user"));
                if (u == null) throw new Fail("none", "没有这个账号");
                u.code = String.format("%06d", new Random().nextInt(1000000));
                System.out.println("reset code for " + u.username + ": " + u.code);
                return new JSONObject().put("uid", u.uid).put("tip", "验证码已发出");
            }
            case "auth.reset": {
                for (User u : users.values())
                    if (u.uid == a.optInt("uid") && u.code != null && u.code.equals(a.optString("code"))) {
                        u.pwd = a.optString("pwd"); u.code = null; return new JSONObject().put("msg", "密码已重置");
                    }
                throw new Fail("code", "验证码不正确");
            }
            case "about": return new JSONObject().put("api_ver", "stub-1").put("icp", settings.optString("site_icp"))
                    .put("gongan", settings.optString("site_gongan")).put("intro", settings.optString("about_intro"))
                    .put("wx_id", settings.optString("contact_wx_id")).put("wx_qr", settings.optString("contact_wx_qr"))
                    .put("reward_qr", settings.optString("reward_qr"));
        }
        if (me == null) throw new Fail("auth", "登录已失效，请重新登录");
        if (action.startsWith("record.")) snap(event(me, a));
        if ((action.startsWith("settings.") || action.startsWith("users.") || action.equals("upload.image") || action.equals("logs.list"))
                && !"super_admin".equals(me.role) && !(action.equals("users.list") && "owner".equals(me.role))) throw new Fail("perm", "没有权限");
        switch (action) {
            case "logout": tokens.values().remove(me); return new JSONObject();
            case "me": return new JSONObject().put("user", user(me)).put("events", eventList(me))
                    .put("site", new JSONObject().put("users", users.size()).put("icp", settings.optString("site_icp"))
                    .put("gongan", settings.optString("site_gongan")));
            case "event.add": {
                Event e = new Event(); e.eid = nextEid++; e.owner = me.uid; events.put(e.eid, e);
                info(e, a); return new JSONObject().put("eid", e.eid).put("event", evJson(e));
            }
            case "event.update": { Event e = event(me, a); info(e, a); return new JSONObject().put("event", evJson(e)); }
            case "event.get": {
                Event e = event(me, a); JSONArray rs = new JSONArray();
                for (int i = e.recs.size() - 1; i >= 0; i--) rs.put(e.recs.get(i));
                return new JSONObject().put("event", evJson(e)).put("can_edit", true).put("records", rs).put("stats", stats(e));
            }
            case "event.handover": {
                Event e = event(me, a);
                if (!me.pwd.equals(a.optString("pwd"))) throw new Fail("pwd", "密码不正确");
                e.info.put("closed", 1); return new JSONObject().put("msg", "已交接").put("share", link(e, "share"));
            }
            case "event.links": {
                Event e = event(me, a); JSONObject o = new JSONObject();
                for (String k : new String[]{"screen", "share", "print", "export_csv", "export_xlsx"}) o.put(k, link(e, k));
                return o;
            }
            case "backup.list": {
                Event e = event(me, a); JSONArray it = new JSONArray();
                for (int i = backups.size() - 1; i >= 0; i--) if (backups.get(i).getInt("eid") == e.eid) {
                    JSONObject b = new JSONObject(backups.get(i).toString()); b.remove("recs"); it.put(b);
                }
                return new JSONObject().put("items", it);
            }
            case "backup.restore": {
                int id = a.optInt("bak_id");
                if (id < 1 || id > backups.size()) throw new Fail("bad", "快照不存在");
                JSONObject b = backups.get(id - 1); Event e = event(me, new JSONObject().put("eid", b.getInt("eid")));
                snap(e); e.recs.clear(); e.nextId = b.getInt("next_id");
                JSONArray rs = b.getJSONArray("recs");
                for (int i = 0; i < rs.length(); i++) e.recs.add(new JSONObject(rs.getJSONObject(i).toString()));
                return new JSONObject().put("count", e.recs.size());
            }
            case "screen.state": {
                Event e = event(me, a); int n = 0;
                for (JSONObject r : e.recs) if (counted(r)) n++;
                return new JSONObject().put("pages", Math.max(1, (n + 11) / 12)).put("page", e.page).put("screen", link(e, "screen")).put("qr", qr);
            }
            case "screen.cmd": {
                Event e = event(me, a); String cmd = a.optString("cmd");
                if (!cmd.matches("page:\\d+")) throw new Fail("bad", "未知指令：" + cmd);
                e.page = Integer.parseInt(cmd.substring(5)); return new JSONObject().put("page", e.page);
            }
            case "screen.qr": qr.put(a.optString("which"), a.optInt("on") == 1); return new JSONObject().put("qr", qr);
            case "screen.reset": { Event e = event(me, a); e.screenToken = UUID.randomUUID().toString(); return new JSONObject().put("screen", link(e, "screen")); }
            case "profile.get": {
                JSONArray f = new JSONArray();
                for (String[] x : FONTS) f.put(new JSONObject().put("key", x[0]).put("name", x[1]));
                return new JSONObject().put("user", user(me)).put("lock_allowed", "1".equals(settings.optString("lock_allowed")))
                        .put("lock_enabled", me.lockEnabled).put("lock_minutes", me.lockMinutes).put("pin_set", me.pin != null)
                        .put("font_current", settings.optString("ui_def_font")).put("fonts", f)
                        .put("font_allow", !"0".equals(settings.optString("ui_allow_custom"))).put("i_am_super", "super_admin".equals(me.role));
            }
            case "profile.update": {
                if (a.optString("name").trim().isEmpty()) throw new Fail("bad", "请填写姓名");
                me.name = a.optString("name").trim(); me.phone = a.optString("phone"); me.email = a.optString("email");
                return new JSONObject().put("user", user(me));
            }
            case "profile.password": {
                if (!me.pwd.equals(a.optString("old_pwd"))) throw new Fail("pwd", "原密码不正确");
                if (a.optString("new_pwd").length() < 6) throw new Fail("bad", "新密码至少 6 位");
                me.pwd = a.optString("new_pwd"); return new JSONObject().put("msg", "密码已修改");
            }
            case "lock.save": {
                if (!"1".equals(settings.optString("lock_allowed"))) throw new Fail("perm", "管理员还没开放锁屏权限");
                if (a.has("pin")) {
                    if (!a.optString("pin").matches("\\d{4}")) throw new Fail("bad", "锁屏密码要 4 位数字");
                    if (!me.pwd.equals(a.optString("pwd"))) throw new Fail("pwd", "登录密码不正确");
                    me.pin = a.optString("pin");
                }
                if (a.optInt("enabled") == 1 && me.pin == null) throw new Fail("bad", "请先设置 4 位锁屏密码");
                me.lockEnabled = a.optInt("enabled"); me.lockMinutes = Math.max(1, Math.min(30, a.optInt("minutes", 5)));
                return new JSONObject().put("pin_set", me.pin != null);
            }
            case "settings.get": {
                JSONObject o = new JSONObject(settings.toString()).put("smtp_pass_set", settings.has("smtp_pass")); o.remove("smtp_pass");
                JSONArray f = new JSONArray(), l = new JSONArray(), t = new JSONArray();
                for (String[] x : FONTS) f.put(new JSONObject().put("key", x[0]).put("name", x[1]));
                l.put(new JSONObject().put("key", "v4").put("name", "仪表盘版")).put(new JSONObject().put("key", "list").put("name", "名单版"));
                t.put(new JSONObject().put("key", "classic").put("name", "新中式朱红")).put(new JSONObject().put("key", "plain").put("name", "素雅白"));
                JSONObject img = new JSONObject();
                for (String k : new String[]{"contact_wx_qr", "reward_qr", "share_img"}) img.put(k, settings.optString(k));
                return new JSONObject().put("settings", o).put("layouts", l).put("themes", t).put("fonts", f).put("imgs", img);
            }
            case "settings.save": {
                int n = 0;
                for (Iterator<String> it = a.keys(); it.hasNext(); n++) { String k = it.next(); settings.put(k, String.valueOf(a.get(k))); }
                return new JSONObject().put("saved", n);
            }
            case "settings.test_mail": {
                if (a.optString("to").isEmpty() || settings.optString("smtp_host").isEmpty()) throw new Fail("bad", "请先填写发信服务器和收件地址");
                return new JSONObject().put("msg", "替身服务器不发邮件：发往 " + a.optString("to") + " 的测试邮件只记在日志里");
            }
            case "upload.image": {
                uploads.add(Base64.getDecoder().decode(a.optString("data").replaceAll("\\s", "")));
                String url = "http://127.0.0.1:" + port() + "/up/" + uploads.size() + ".jpg", kind = a.optString("kind");
                settings.put(kind.equals("wx_qr") ? "contact_wx_qr" : kind.equals("reward_qr") ? "reward_qr" : "share_img", url);
                return new JSONObject().put("url", url);
            }
            case "users.list": {
                JSONArray us = new JSONArray();
                for (User u : users.values()) us.put(user(u).put("id", u.uid).put("status", u.status));
                return new JSONObject().put("users", us).put("i_am_super", "super_admin".equals(me.role));
            }
            case "users.save": {
                User u = null;
                for (User x : users.values()) if (x.uid == a.optInt("id")) u = x;
                String n = a.optString("username").trim(), pwd = a.optString("pwd");
                if (a.optString("name").trim().isEmpty()) throw new Fail("bad", "请填写姓名");
                if (u == null) {
                    if (n.length() < 3 || pwd.length() < 6) throw new Fail("bad", "账号至少 3 位、密码至少 6 位");
                    if (users.containsKey(n)) throw new Fail("exists", "账号已存在");
                    u = addUser(n, "", pwd, "");
                } else if (!pwd.isEmpty()) u.pwd = pwd;
                u.name = a.optString("name").trim(); u.phone = a.optString("phone"); u.email = a.optString("email"); u.role = a.optString("role", "editor");
                return new JSONObject().put("id", u.uid);
            }
            case "users.status": {
                for (User u : users.values()) if (u.uid == a.optInt("id")) {
                    if (u == me) throw new Fail("bad", "不能停用自己");
                    u.status = a.optInt("status"); return new JSONObject().put("status", u.status);
                }
                throw new Fail("nouser", "账号不存在");
            }
            case "logs.list": {
                JSONArray it = new JSONArray(); int off = a.optInt("offset"), lim = a.optInt("limit", 30);
                for (int i = logs.size() - 1 - off; i >= 0 && it.length() < lim; i--) it.put(logs.get(i));
                return new JSONObject().put("items", it).put("more", off + it.length() < logs.size());
            }
            case "pay.report": {
                Event e = event(me, a);
                for (JSONObject x : pays) if (x.getString("msg_id").equals(a.optString("msg_id"))) return new JSONObject().put("duplicate", true);
                java.util.regex.Matcher rm = java.util.regex.Pattern.compile("备注[:：]\\s*(\\S+)").matcher(a.optString("msg"));
                JSONObject x = new JSONObject().put("pay_id", pays.size() + 1).put("eid", e.eid).put("platform", a.optString("platform"))
                        .put("amount", a.optDouble("amount")).put("msg_id", a.optString("msg_id")).put("time", now())
                        .put("remark", rm.find() ? rm.group(1) : "").put("status", "pending");
                x.put("guess_name", x.getString("remark"));
                pays.add(x);
                JSONObject out = new JSONObject().put("pay_id", x.getInt("pay_id")).put("ambiguous", sameMoney(x) > 0 ? sameMoney(x) + 1 : 0);
                if (payAuto && !x.getString("guess_name").isEmpty() && sameMoney(x) == 0)
                    out.put("claimed", new JSONArray().put(claim(e, x, x.getString("guess_name"), "auto")));
                return out;
            }
            case "pay.list": {
                Event e = event(me, a); JSONArray it = new JSONArray(), done = new JSONArray();
                for (JSONObject x : pays) if (x.getInt("eid") == e.eid) {
                    if (x.getString("status").equals("pending"))
                        it.put(new JSONObject(x.toString()).put("same_name", sameName(e, x.getString("guess_name"))).put("same_money", sameMoney(x)));
                    else if (x.getString("status").equals("auto")) done.put(x);
                }
                return new JSONObject().put("auto", payAuto).put("items", it).put("done", done);
            }
            case "pay.claim": {
                Event e = event(me, a); JSONObject x = pay(a.optInt("pay_id"));
                if (a.optString("name").trim().isEmpty()) throw new Fail("bad", "请填写这笔钱记在谁名下");
                return new JSONObject().put("record", claim(e, x, a.optString("name").trim(), "claimed"));
            }
            case "pay.ignore": pay(a.optInt("pay_id")).put("status", "ignored"); return new JSONObject();
            case "pay.auto": payAuto = a.optInt("on") == 1; return new JSONObject().put("auto", payAuto);
            case "ocr.parse": {
                Event e = event(me, a); long t0 = System.currentTimeMillis();
                String img = a.optString("img"); byte[] jpg = Base64.getDecoder().decode(img.substring(img.indexOf(',') + 1).replaceAll("\\s", ""));
                java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpg));
                if (bi == null) throw new Fail("bad", "图片读不出来");
                com.google.zxing.Result[] found;
                try {
                    found = new com.google.zxing.multi.qrcode.QRCodeMultiReader().decodeMultiple(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                            new com.google.zxing.RGBLuminanceSource(bi.getWidth(), bi.getHeight(), bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth())))));
                } catch (com.google.zxing.NotFoundException x) { throw new Fail("none", "这一页没认出字，换个角度再拍"); }
                Arrays.sort(found, Comparator.comparingDouble(r -> r.getResultPoints()[0].getY()));
                JSONArray rows = new JSONArray(); double sum = 0;
                for (com.google.zxing.Result r : found) {
                    String[] w = r.getText().split(" ");
                    double money = w.length > 1 && w[1].matches("[0-9.]+") ? Double.parseDouble(w[1]) : 0; sum += money;
                    rows.put(new JSONObject().put("no", rows.length() + 1).put("name", w[0]).put("money", money).put("cn", w.length > 2 ? w[2] : "")
                            .put("conf", 0.99).put("note", sameName(e, w[0]).length() > 0 ? "已有同名" : "")
                            .put("box", new JSONArray().put(r.getResultPoints()[0].getX() / bi.getWidth()).put(r.getResultPoints()[0].getY() / bi.getHeight())));
                }
                uploads.add(jpg);
                JSONObject b = new JSONObject().put("bid", batches.size() + 1).put("eid", e.eid).put("page", a.optInt("page")).put("rows_n", rows.length())
                        .put("amount", sum).put("rows", rows).put("img_url", "http://127.0.0.1:" + port() + "/up/" + uploads.size() + ".jpg").put("time", now());
                batches.add(b);
                return new JSONObject(b.toString()).put("ms_total", System.currentTimeMillis() - t0);
            }
            case "ocr.save": {
                Event e = event(me, a); JSONObject b = batch(a); JSONArray it = a.optJSONArray("items"), ids = new JSONArray(), errs = new JSONArray();
                for (int i = 0; it != null && i < it.length(); i++)
                    try { ids.put(add(e, it.getJSONObject(i), "normal", 0).getInt("id")); } catch (Fail f) { errs.put(it.getJSONObject(i).optString("name") + "：" + f.getMessage()); }
                b.put("ids", ids).put("saved", ids.length());
                return new JSONObject().put("saved", ids.length()).put("errors", errs).put("batch_no", "OCR-" + b.getInt("bid"));
            }
            case "ocr.undo": {
                Event e = event(me, a); JSONArray ids = batch(a).optJSONArray("ids"); int n = 0;
                for (int i = 0; ids != null && i < ids.length(); i++) { JSONObject r = rec(e, ids.getInt(i)); if (counted(r)) { r.put("status", "voided").put("reason", "整批退回"); n++; } }
                return new JSONObject().put("undone", n);
            }
            case "ocr.recent": {
                JSONArray it = new JSONArray();
                for (JSONObject b : batches) if (events.containsKey(b.getInt("eid")) && event(me, b) != null) it.put(new JSONObject(b.toString()).put("batch_no", "OCR-" + b.getInt("bid")));
                return new JSONObject().put("items", it);
            }
            case "ocr.config": return new JSONObject().put("base", ocr.optString("base")).put("model", ocr.optString("model"))
                    .put("key_set", !ocr.optString("key").isEmpty()).put("enabled", true).put("can_edit", "super_admin".equals(me.role));
            case "ocr.config.save": {
                if (!"super_admin".equals(me.role)) throw new Fail("perm", "只有站点管理员能改");
                for (String k : new String[]{"base", "model"}) if (a.has(k)) ocr.put(k, a.getString(k));
                if (!a.optString("key").isEmpty()) ocr.put("key", a.getString("key"));
                return new JSONObject().put("key_set", !ocr.optString("key").isEmpty());
            }
            case "ocr.models": case "ocr.test": {
                if (ocr.optString("key").isEmpty() || ocr.optString("base").isEmpty()) throw new Fail("nokey", "还没配置服务地址和 API Key");
                if (action.equals("ocr.models")) return new JSONObject().put("models", new JSONArray().put(ocr.optString("model", "")));
                return new JSONObject().put("ms", 0).put("msg", "替身服务器不连 " + ocr.getString("base") + "：配置齐全");
            }
            case "record.add": { Event e = event(me, a); return new JSONObject().put("id", add(e, a, "normal", 0).getInt("id")); }
            case "record.batch": {
                Event e = event(me, a); JSONArray it = a.optJSONArray("items"); int n = 0;
                for (int i = 0; it != null && i < it.length(); i++) { add(e, it.getJSONObject(i), "normal", 0); n++; }
                return new JSONObject().put("saved", n);
            }
            case "record.update": {
                Event e = event(me, a); JSONObject r = rec(e, a.optInt("id"));
                if (r.getInt("edit_count") >= 3) throw new Fail("limit", "已修改 3 次，请用冲正纠错");
                StringBuilder t = new StringBuilder();
                for (String k : new String[]{"name", "money", "pay_way", "gift", "remark", "address"})
                    if (a.has(k) && !String.valueOf(a.get(k)).equals(String.valueOf(r.opt(k)))) {
                        t.append(k).append(": ").append(r.opt(k)).append(" → ").append(a.get(k)).append("; ");
                        r.put(k, k.equals("money") ? a.getDouble(k) : a.get(k));
                    }
                r.put("edit_count", r.getInt("edit_count") + 1).put("update_time", now());
                r.getJSONArray("edits").put(new JSONObject().put("time", now()).put("type", "edit").put("text", t.toString()).put("op", me.name));
                return new JSONObject().put("remain", 3 - r.getInt("edit_count"));
            }
            case "record.reverse": {
                Event e = event(me, a); JSONObject r = rec(e, a.optInt("id"));
                if (!"normal".equals(r.getString("status"))) throw new Fail("bad", "这条记录不能冲正");
                r.put("status", "voided").put("reason", a.optString("reason")).put("update_time", now());
                String nn = a.optString("new_name").trim();
                add(e, new JSONObject(r.toString()).put("name", nn), nn.isEmpty() ? "pending_reverse" : "reversal", r.getInt("id"));
                return new JSONObject().put("msg", nn.isEmpty() ? "已冲正，正确姓名待补填" : "已冲正");
            }
            case "record.complete_reverse": {
                Event e = event(me, a); JSONObject r = null;
                for (JSONObject x : e.recs) if ("pending_reverse".equals(x.getString("status")) && (x.getInt("id") == a.optInt("id") || x.getInt("void_of") == a.optInt("id"))) r = x;
                if (r == null) throw new Fail("bad", "没有待补填的冲正");
                r.put("name", a.optString("new_name")).put("status", "reversal").put("update_time", now());
                return new JSONObject().put("msg", "已更正");
            }
        }
        throw new Fail("bad", "未知接口：" + action);
    }

    static final Map<String, String> LOGGED = Map.of("login", "登录成功", "record.add", "新增记录", "record.batch", "新增记录（批量）",
            "record.update", "修改记录", "record.reverse", "冲正", "settings.save", "修改设置", "users.save", "保存账号",
            "users.status", "启用/停用账号", "profile.password", "修改密码", "event.add", "新增礼簿");
    void log(String who, String action, String text, HttpExchange ex) throws Exception {
        logs.add(new JSONObject().put("time", now()).put("user", who).put("action", action).put("text", text)
                .put("ip", ex.getRemoteAddress().getAddress().getHostAddress()).put("detail", text + "（" + action + "）"));
    }
    JSONObject user(User u) throws Exception {
        return new JSONObject().put("uid", u.uid).put("username", u.username).put("name", u.name).put("role", u.role)
                .put("phone", u.phone).put("email", u.email)
                .put("role_label", "super_admin".equals(u.role) ? "超级管理员" : "owner".equals(u.role) ? "簿主" : "editor".equals(u.role) ? "录入员" : "查看")
                .put("can_edit", !"viewer".equals(u.role));
    }
    JSONArray eventList(User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Event e : events.values()) if (e.owner == u.uid || "super_admin".equals(u.role)) a.put(evJson(e));
        return a;
    }
    Event event(User me, JSONObject a) throws Fail {
        Event e = events.get(a.optInt("eid"));
        if (e == null || (e.owner != me.uid && !"super_admin".equals(me.role))) throw new Fail("noevent", "礼簿不存在");
        return e;
    }
    void info(Event e, JSONObject a) throws Exception {
        for (String k : new String[]{"name", "type", "date", "place", "account", "theme"}) if (a.has(k)) e.info.put(k, a.get(k));
        if (!e.info.has("theme")) e.info.put("theme", e.info.optString("type").contains("白") ? "white" : "red");
    }
    JSONObject rec(Event e, int id) throws Fail {
        for (JSONObject r : e.recs) if (r.optInt("id") == id) return r;
        throw new Fail("norec", "记录不存在");
    }
    JSONObject add(Event e, JSONObject a, String status, int voidOf) throws Exception {
        if (a.optString("name").trim().isEmpty() && !"pending_reverse".equals(status)) throw new Fail("bad", "请填写姓名");
        JSONObject r = new JSONObject().put("id", e.nextId++).put("name", a.optString("name").trim())
                .put("money", a.optDouble("money", 0)).put("pay_way", a.optString("pay_way", "现金"))
                .put("gift", a.optString("gift")).put("remark", a.optString("remark")).put("address", a.optString("address"))
                .put("status", status).put("void_of", voidOf).put("create_time", now()).put("update_time", now())
                .put("edit_count", 0).put("edits", new JSONArray());
        e.recs.add(r); return r;
    }
    JSONObject batch(JSONObject a) throws Fail {
        int id = a.optInt("bid");
        if (id < 1 || id > batches.size() || batches.get(id - 1).optInt("eid") != a.optInt("eid")) throw new Fail("nobatch", "识别批次不存在");
        return batches.get(id - 1);
    }
    JSONObject pay(int id) throws Exception {
        if (id < 1 || id > pays.size() || !pays.get(id - 1).getString("status").equals("pending")) throw new Fail("nopay", "这笔到账已处理");
        return pays.get(id - 1);
    }
    /** Books a pending payment as a record of the event under the name. */
    JSONObject claim(Event e, JSONObject x, String name, String status) throws Exception {
        snap(e);
        JSONObject r = add(e, new JSONObject().put("name", name).put("money", x.getDouble("amount"))
                .put("pay_way", x.getString("platform").contains("ali") ? "支付宝" : "微信"), "normal", 0);
        x.put("status", status).put("name", name);
        return new JSONObject().put("name", name).put("money", r.getDouble("money")).put("id", r.getInt("id"));
    }
    JSONArray sameName(Event e, String name) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject r : e.recs) if (!name.isEmpty() && counted(r) && r.getString("name").equals(name)) a.put(new JSONObject().put("name", name).put("money", r.getDouble("money")));
        return a;
    }
    int sameMoney(JSONObject x) throws Exception {
        int n = 0;
        for (JSONObject y : pays) if (y != x && y.getInt("eid") == x.getInt("eid") && y.getString("status").equals("pending") && y.getDouble("amount") == x.getDouble("amount")) n++;
        return n;
    }
    /** An automatic snapshot of the event's records, taken before each change and each rollback. */
    void snap(Event e) throws Exception {
        JSONArray rs = new JSONArray();
        for (JSONObject r : e.recs) rs.put(new JSONObject(r.toString()));
        backups.add(new JSONObject().put("id", backups.size() + 1).put("eid", e.eid).put("kind", "auto").put("time", now())
                .put("count", rs.length()).put("recs", rs).put("next_id", e.nextId));
    }
    boolean counted(JSONObject r) { String s = r.optString("status"); return !s.equals("voided") && !s.equals("pending_reverse"); }
    JSONObject evJson(Event e) throws Exception {
        JSONObject o = new JSONObject(e.info.toString()).put("eid", e.eid).put("next_id", e.nextId);
        double money = 0, todayMoney = 0; int count = 0, today = 0; Set<String> people = new HashSet<>();
        String day = now().substring(0, 10);
        for (JSONObject r : e.recs) if (counted(r)) {
            money += r.getDouble("money");
            count++; people.add(r.getString("name"));
            if (r.getString("create_time").startsWith(day)) { todayMoney += r.getDouble("money"); today++; }
        }
        int unclaimed = 0;
        for (JSONObject x : pays) if (x.getInt("eid") == e.eid && x.getString("status").equals("pending")) unclaimed++;
        return o.put("unclaimed", unclaimed).put("money", money).put("people", people.size()).put("count", count).put("today_count", today).put("today_money", todayMoney);
    }
    JSONObject stats(Event e) throws Exception {
        JSONObject ev = evJson(e); Map<String, Double> by = new LinkedHashMap<>();
        for (JSONObject r : e.recs) if (counted(r)) by.merge(r.optString("pay_way", "现金"), r.getDouble("money"), Double::sum);
        JSONArray b = new JSONArray();
        for (Map.Entry<String, Double> x : by.entrySet()) b.put(new JSONObject().put("way", x.getKey()).put("money", x.getValue()));
        int p = ev.getInt("people");
        return new JSONObject().put("money", ev.getDouble("money")).put("people", p)
                .put("avg", p == 0 ? 0 : ev.getDouble("money") / p).put("by_pay", b);
    }
    String link(Event e, String k) {
        if (k.equals("screen")) return "http://127.0.0.1:" + port() + "/gift_book_big_screen.php?select_event=" + e.eid + "&token=" + e.screenToken;
        return "http://127.0.0.1:" + port() + "/" + k + ".php?eid=" + e.eid;
    }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
}

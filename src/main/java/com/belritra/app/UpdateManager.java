/*
 * Checks a server manifest for a newer build, downloads the package into the app cache and hands
 * it to the system installer. autoCheck throttles check to one run per calendar day, and check
 * fetches the manifest on a worker thread and hands the parsed result back to the UI thread. When
 * the result has has_update, showUpdate offers the update, startDownload may first ask for
 * confirmation off Wi-Fi, and download streams the file with a progress bar. install then checks
 * the unknown-sources permission and commits a PackageInstaller session; every dialog and toast
 * runs on the UI thread.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 自更新：检查服务器清单、下载安装包、唤起系统安装。 */
public class UpdateManager {
    /** 当前版本名。 */
    public static String versionName(Context c) {
        // Falls back to "1.0.0" both when the package lookup fails and when the manifest declares
        // no version name.
        try { PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "1.0.0"; }
        catch (Exception e) { return "1.0.0"; }
    }
    /**
     * The value returned here is sent to the server as the current query parameter; any lookup
     * failure yields 1.
     */
    public static int versionCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 1; }
    }

    /** 自动检查：每天最多一次。 */
    public static void autoCheck(Activity a) {
        // The yyyy-MM-dd string makes the throttle per calendar day: check records the same format
        // after every completed attempt, so a second call on the same day returns here.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        if (today.equals(P.lastCheckDate(a))) return;
        check(a, false);
    }

    /** 检查更新；manual=true 时显示进度，失败或已是最新也 toast 提示。 */
    public static void check(final Activity a, final boolean manual) {
        // An empty server address aborts before any thread starts; only a manual check tells the
        // user why.
        final String base = P.base(a);
        if (base.isEmpty()) { if (manual) Ui.toast(a, "请先填写服务器地址"); return; }
        // Automatic checks run silently with no dialog. The manual dialog is cancelable, but
        // cancelling only hides it, and the worker still finishes and shows its result.
        final ProgressDialog pd = manual ? new ProgressDialog(a) : null;
        if (pd != null) { pd.setMessage("正在检查更新…"); pd.setCancelable(true); pd.show(); }
        new Thread(() -> {
            JSONObject out = null; String err = null;
            try {
                // For example, with versionCode 12 the request is base +
                // "/app_update.php?current=12".
                String url = base + "/app_update.php?current=" + versionCode(a);
                String txt = Net.get(url);
                out = new JSONObject(txt);
                // A missing ok field counts as success; only an explicit false turns the server's
                // msg, or a default text, into an error.
                if (!out.optBoolean("ok", true)) err = out.optString("msg", "服务器未准备好更新清单");
            } catch (Exception e) { err = e.getMessage() != null ? e.getMessage() : e.toString(); }
            final String e2 = err; final JSONObject out2 = out;
            a.runOnUiThread(() -> {
                // The isShowing guard covers a dialog the user has already cancelled, and dismiss
                // errors are swallowed.
                if (pd != null && pd.isShowing()) try { pd.dismiss(); } catch (Exception ign) {}
                // The date is recorded even when the check fails, so a failed automatic check is
                // not retried until the next day.
                P.setLastCheckDate(a, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
                if (e2 != null) { if (manual) Ui.toast(a, "检查更新失败：" + e2); return; }
                if (out2 == null) return;
                // An update dialog appears for both automatic and manual checks; "already latest"
                // is reported only for manual ones.
                if (out2.optBoolean("has_update", false)) showUpdate(a, out2);
                else if (manual) Ui.toast(a, "已是最新版本 v" + versionName(a));
            });
        }).start();
    }

    /**
     * Builds the prompt from the manifest fields versionName, downloadUrl, size and notes; a
     * missing field falls back to an empty string or zero.
     */
    private static void showUpdate(final Activity a, JSONObject info) {
        final String vn = info.optString("versionName", "");
        final int vc = info.optInt("versionCode", 0);
        final String dl = info.optString("downloadUrl", "");
        long sz = info.optLong("size", 0);
        StringBuilder notes = new StringBuilder();
        JSONArray na = info.optJSONArray("notes");
        // Each note becomes a bulleted line; a missing or empty notes array gets one generic line
        // instead.
        if (na != null && na.length() > 0) {
            for (int i = 0; i < na.length(); i++) notes.append("· ").append(na.optString(i)).append("\n");
        } else notes.append("· 问题修复与体验优化\n");
        // Size is in bytes and shown in binary megabytes, e.g. 25165824 / 1048576.0 gives "24.0
        // MB"; a size of zero or less is omitted.
        if (sz > 0) notes.append("\n安装包 ").append(String.format(Locale.CHINA, "%.1f MB", sz / 1048576.0));
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("发现新版本 v" + vn)
                .setMessage(notes.toString().trim())
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", (d, w) -> startDownload(a, dl, vn, vc))
                .create();
        dlg.show(); Ui.tintDialog(dlg);
    }

    // -- 下载与安装 --
    private static boolean onWifi(Context c) {
        // Reports Wi-Fi only for an active Wi-Fi network; no network or any exception counts as
        // not Wi-Fi, which triggers the mobile-data prompt.
        try { ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) { return false; }
    }

    /**
     * Rejects an empty URL up front; otherwise it either downloads directly or asks first.
     */
    private static void startDownload(final Activity a, final String url, final String vn, final int vc) {
        if (url == null || url.isEmpty()) { Ui.toast(a, "下载地址为空，请检查服务器 app 目录"); return; }
        // Only when the Wi-Fi-only setting is on and the device is not on Wi-Fi must the user
        // confirm before mobile data is used.
        if (P.wifiOnly(a) && !onWifi(a)) {
            AlertDialog dlg = new AlertDialog.Builder(a).setTitle("当前不是 Wi-Fi")
                    .setMessage("安装包约几十 MB，继续会消耗手机流量。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("继续下载", (d, w) -> download(a, url)).create();
            dlg.show(); Ui.tintDialog(dlg); return;
        }
        download(a, url);
    }

    /**
     * The progress dialog cannot be cancelled, so the user waits until the thread ends in either
     * success or an error toast.
     */
    private static void download(final Activity a, final String url) {
        final ProgressDialog pd = new ProgressDialog(a);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新…"); pd.setMax(100); pd.setCancelable(false); pd.show();
        new Thread(() -> {
            String err = null;
            // A single fixed cache file is reused, and FileOutputStream truncates it, so each
            // download replaces the previous package.
            File out = new File(a.getCacheDir(), CACHE_APK);
            HttpURLConnection conn = null; InputStream in = null; FileOutputStream fos = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                // Connecting may take up to 15 seconds, and each read may stall for up to 60
                // seconds before failing.
                conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
                conn.connect();
                int code = conn.getResponseCode();
                // Any 4xx or 5xx status becomes an error message carrying the code.
                if (code >= 400) throw new Exception("下载失败（HTTP " + code + "）");
                // getContentLength returns -1 when the server sends no length, which disables
                // percentage updates below.
                long total = conn.getContentLength();
                in = conn.getInputStream();
                fos = new FileOutputStream(out);
                byte[] buf = new byte[65536]; int n; long done = 0; int lastPct = -1;
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n); done += n;
                    // The multiplication is done in long, so large files do not overflow; e.g.
                    // 25000000 of 50000000 bytes gives 50. With an unknown total, pct stays -1,
                    // which equals the starting lastPct, so nothing is posted.
                    int pct = total > 0 ? (int) (done * 100 / total) : -1;
                    // A UI update is posted only when the whole percent changes, at most about 101
                    // posts instead of one per buffer.
                    if (pct != lastPct) { final int p2 = pct; a.runOnUiThread(() -> { if (p2 >= 0) pd.setProgress(p2); }); lastPct = pct; }
                }
                fos.flush(); fos.close(); in.close();
            } catch (Exception e) { err = e.getMessage() != null ? e.getMessage() : e.toString(); }
            finally {
                // This second close covers the error path; repeating a close after the normal path
                // is harmless for these streams.
                try { if (fos != null) fos.close(); if (in != null) in.close(); } catch (Exception ign) {}
                if (conn != null) conn.disconnect();
            }
            final String e2 = err;
            // The dialog is dismissed before install runs, so any permission dialog appears on its
            // own.
            a.runOnUiThread(() -> {
                try { pd.dismiss(); } catch (Exception ign) {}
                if (e2 != null) { Ui.toastLong(a, "下载失败：" + e2); return; }
                install(a, new File(a.getCacheDir(), CACHE_APK));
            });
        }).start();
    }

    /** 通过 PackageInstaller 会话安装（需用户在系统弹窗确认）。 */
    private static void install(final Activity a, File apk) {
        // Files under 1 KB are treated as truncated downloads.
        if (!apk.isFile() || apk.length() < 1024) { Ui.toast(a, "安装包不完整，请重试"); return; }

        // 1) Android 8+ 未知来源应用权限：没有则引导开启，回来再点更新
        if (Build.VERSION.SDK_INT >= 26) {
            // Exceptions from the permission check are ignored, and installation then proceeds to
            // the session.
            try {
                // Without the permission, the user is sent to settings and install stops; the user
                // has to start the update again afterwards.
                if (!a.getPackageManager().canRequestPackageInstalls()) {
                    AlertDialog dlg = new AlertDialog.Builder(a).setTitle("需要允许安装应用")
                            .setMessage("请在接下来打开的页面里，把「电子礼簿」的「安装未知应用」打开，再回来点更新。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("去设置", (d, w) -> {
                                try {
                                    Intent g = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:" + a.getPackageName()));
                                    a.startActivity(g);
                                } catch (Exception ex) {
                                    Ui.toast(a, "打不开设置，请手动到系统设置里允许安装未知应用");
                                }
                            }).create();
                    dlg.show(); Ui.tintDialog(dlg); return;
                }
            } catch (Exception ignore) {}
        }

        // 2) PackageInstaller 会话安装
        try {
            PackageInstaller pi = a.getPackageManager().getPackageInstaller();
            try {
                // The callback only logs session events; it unregisters itself once a session
                // finishes. Registration failures are ignored.
                pi.registerSessionCallback(new PackageInstaller.SessionCallback() {
                    @Override public void onCreated(int sid){ Log.i("GBUpdate","cb created "+sid); }
                    @Override public void onBadgingChanged(int sid){}
                    @Override public void onActiveChanged(int sid,boolean active){ Log.i("GBUpdate","cb active "+sid+" "+active); }
                    @Override public void onProgressChanged(int sid,float progress){ Log.i("GBUpdate","cb progress "+sid+" "+progress); }
                    @Override public void onFinished(int sid,boolean success){ Log.i("GBUpdate","cb finished "+sid+" success="+success); pi.unregisterSessionCallback(this); }
                }, new Handler(Looper.getMainLooper()));
            } catch (Exception e) {}
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Declaring this package restricts the session to updating the app itself.
            params.setAppPackageName(a.getPackageName());
            int sid = pi.createSession(params);
            Log.i("GBUpdate","session "+sid+" created, apk="+apk.length()+"B");
            PackageInstaller.Session s = pi.openSession(sid);
            InputStream in = null; OutputStream out = null;
            try {
                in = new FileInputStream(apk);
                // The declared length lets the installer size the write ahead of time.
                out = s.openWrite("base.apk", 0, apk.length());
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync forces the bytes to storage before commit; the finally block closes again
                // harmlessly.
                s.fsync(out); out.close(); in.close();
                Intent intent = new Intent(a, InstallReceiver.class);
                intent.setAction("com.belritra.app.INSTALL_DONE");
                // Using the session id as the request code gives each session its own
                // PendingIntent, delivered to InstallReceiver with the INSTALL_DONE action.
                PendingIntent pending = PendingIntent.getBroadcast(a, sid, intent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Commit returns at once; the system shows the install confirmation and reports
                // the outcome through the PendingIntent.
                s.commit(pending.getIntentSender());
                Log.i("GBUpdate","commit sent, sid="+sid);
            } finally {
                try { if (out != null) out.close(); if (in != null) in.close(); } catch (Exception ign) {}
                // Closing the session releases this process's handle; the committed session
                // continues in the system.
                s.close();
            }
            // This toast means only that the commit was sent, not that installation succeeded.
            Ui.toastLong(a, "下载完成，请在系统弹窗点「安装」确认更新");
        } catch (Exception e) {
            Log.e("GBUpdate", "install failed", e);
            Ui.toastLong(a, "安装失败：" + e.getMessage()
                    + "\n可到「我的 → 权限说明」里允许安装未知应用后重试。");
        }
    }

    /**
     * Shared by download and install, which must agree on the same cache path.
     */
    private static final String CACHE_APK = "belritra-update.apk";
}

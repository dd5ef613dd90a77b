/*
 * Image helpers for two jobs: turning a picked photo into a size-bounded JPEG encoded as base64,
 * and loading a URL into an ImageView off the main thread. base64() runs bitmap() and then
 * toJpegB64(); bitmap() decodes, shrinks and flattens the image onto white. load() tags the view
 * with the URL, downloads on a worker thread and posts the result back. A tag check there drops
 * any result for a view that has since been given another URL.
 */
package com.belritra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 图片工具：① 相册选图 → 等比缩放 → base64 ② 联网加载并显示。 */
public class Img {
    /** 把相册里的照片转成 base64（长边不超过 size 像素，JPEG 压缩，控制体积） */
    public static String base64(Context ctx, Uri uri, int size) throws Exception {
        // Quality 88 is the fixed JPEG quality for picked photos.
        return toJpegB64(bitmap(ctx, uri, size), 88);
    }

    /** 把一张图片按给定质量压成 JPEG，再转 base64（不换行）。 */
    public static String toJpegB64(Bitmap b, int quality) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // JPEG has no alpha channel, which is why bitmap() flattens the image onto white before it
        // gets here.
        b.compress(Bitmap.CompressFormat.JPEG, quality, bo);
        return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }

    /** 读取相册并等比缩放成位图（不转 base64） */
    public static Bitmap bitmap(Context ctx, Uri uri, int size) throws Exception {
        
        // The first pass decodes only the bounds, so the size is known without allocating pixels;
        // the stream is closed and opened again because this read has used it up.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream is = ctx.getContentResolver().openInputStream(uri);
        if (is == null) throw new Exception("读不到这张图片");
        BitmapFactory.decodeStream(is, null, bounds); is.close();
        int w = bounds.outWidth, h = bounds.outHeight;
        if (w <= 0 || h <= 0) throw new Exception("不是有效的图片文件");
        
        // The sample size doubles until the longer side is at most twice size: 4000x3000 with size
        // 1024 stops at sample 2, giving 2000x1500.
        int sample = 1;
        while (Math.max(w / sample, h / sample) > size * 2) sample *= 2;
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inSampleSize = sample;
        is = ctx.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, ops); if (is != null) is.close();
        if (bmp == null) throw new Exception("图片解码失败");
        
        // This scales to the exact limit: 2000x1500 with size 1024 gives scale 0.512 and 1024x768.
        // Images already within size keep scale 1 and are not copied.
        float scale = Math.min(1f, (float) size / Math.max(bmp.getWidth(), bmp.getHeight()));
        if (scale < 1f) {
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
        }

        // 铺白底再画上去，透明处变成白色
        Bitmap flat = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        // The opaque white canvas means every pixel has a defined color before JPEG drops the
        // alpha.
        Canvas cv = new Canvas(flat);
        cv.drawColor(0xFFFFFFFF);          
        cv.drawBitmap(bmp, 0, 0, null);
        return flat;
    }

   
    /**
     * Receives a readable reason when load() cannot show the image.
     */
    public interface OnFail { void onFail(String reason); }

    public static void load(final ImageView view, final String url) { load(view, url, null); }

    public static void load(final ImageView view, final String url, final OnFail fail) {
        if (view == null) return;
        if (url == null || url.isEmpty()) {
            // Clearing the tag also means a download still running for this view is discarded when
            // it finishes, because its URL no longer matches.
            view.setTag(""); view.setImageDrawable(null);
            if (fail != null) fail.onFail("地址是空的");
            return;
        }
        // The tag records the latest URL asked for on this view; the posted callback compares
        // against it.
        view.setTag(url);
        new Thread(new Runnable() { @Override public void run() {
            Bitmap bmp = null; String why = ""; HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Connect gives up after 8 seconds and each read after 12 seconds, and redirects
                // are followed.
                conn.setConnectTimeout(8000); conn.setReadTimeout(12000); conn.setInstanceFollowRedirects(true);
                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    in.close();
                    byte[] data = bo.toByteArray();
                    // A body under 200 bytes is treated as empty and is not decoded.
                    if (data.length < 200) why = "图片是空的（" + data.length + " 字节）";
                    else { bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                           if (bmp == null) why = "拿到的不是图片（" + data.length + " 字节，可能是网页）"; }
                } else why = "服务器返回 " + code;
            } catch (Exception e) {
                why = "连不上：" + e.getClass().getSimpleName();
            } finally { if (conn != null) conn.disconnect(); }
            final Bitmap fb = bmp; final String fw = why;
            // The result is applied through view.post so the view is touched on its own thread,
            // not on the worker.
            view.post(new Runnable() { @Override public void run() {
                if (!url.equals(view.getTag())) return;   // 图片换了，丢弃旧的
                if (fb != null) view.setImageBitmap(fb);
                else if (fail != null) fail.onFail(fw == null || fw.isEmpty() ? "加载失败" : fw);
            }});
        }}, "gb-img").start();
    }
}

/*
 * Lets a phone drive the venue's big screen for one event: preview the current page, turn pages,
 * switch which QR codes the screen shows, and copy or reset the screen link. onCreate resolves the
 * event id, builds every view, starts loadState and schedules the tick poller. loadState fetches
 * the page count, the screen URL and the QR flags. loadRecords reads the token out of that URL, so
 * records are only fetched once the URL is known. Network calls run on new threads and apply
 * results through runOnUiThread; curPage, pages, screenUrl and qrOn are the state they share.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 大屏投屏：预览现场大屏、翻页、切换大屏二维码显示、复制或重置投屏链接。
 */
public class ScreenActivity extends Activity {

    /** 二维码键 / 中文名 / 标记字，按下标一一对应。 */
    private static final String[] QR_KEY  = { "wx","ali","guest","share" };
    /**
     * QR_NAME and QR_CH are parallel to QR_KEY, so each index 0..3 names one code; qrOn uses the
     * same indexes.
     */
    private static final String[] QR_NAME = { "微信收款码","支付宝收款码","宾客自助登记码","主家查看链接码" };
    private static final String[] QR_CH   = { "微","支","登","链" };

    /**
     * An eid of 0 means no event: loadState, loadRecords and sendCmd all return early when eid <=
     * 0.
     */
    private int eid; private MainActivity host;
    /**
     * pages is kept at least 1, and curPage is held between 1 and pages by the clamping in sendCmd
     * and loadRecords.
     */
    private int pages = 1, curPage = 1;
    private String screenUrl = "";
    /**
     * Each buffer holds one page of 12 preview slots; fillPreview resets and refills them on every
     * refresh.
     */
    private final String[] pvName = new String[12];
    private final double[] pvMoneyVal = new double[12];

    private ScreenPreview preview;
    private TextView tvStyle, tvTag, tvConn, tvUrl;
    private LinearLayout qrsBox, qrHolder;

    /**
     * recLoading stops a second record fetch from starting while one is still running, whether
     * tick or sendCmd triggered it; pageInit marks that the first record load is done.
     */
    private boolean recLoading = false, pageInit = false;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** 每 4 秒刷新一次现场记录。 */
    private final Runnable tick = new Runnable() { @Override public void run() {
        // Reposts itself even when loadRecords skips the fetch, so polling keeps running until
        // onDestroy removes it.
        loadRecords(); ui.postDelayed(this, 4000); } };

    private final boolean[] qrOn = new boolean[4];

    /**
     * The event id comes from the "eid" extra and falls back to the host's current event; the
     * first tick runs 1.2 s after creation.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); P.applyTheme(this); host = MainActivity.I;
        eid = getIntent().getIntExtra("eid", 0);
        if (eid == 0 && host != null && host.ev != null) eid = host.ev.eid;
        buildUi(); loadState();
        ui.postDelayed(tick, 1200);
    }

    /**
     * Removing the callback stops further polling, but threads that have already started still
     * finish and post their results.
     */
    @Override protected void onDestroy() { ui.removeCallbacks(tick); super.onDestroy(); }

    /* ───────────────── 骨架 ───────────────── */
    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));
        tvConn = W.tv(this, "● 连接中", 11, Ui.c(this, R.attr.tcTabOff), false);
        root.addView(W.appBar(this, "大屏投屏", null, "‹", new View.OnClickListener() { public void onClick(View v){ finish(); } }, tvConn),
                new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this); W.pad(body, this, 16, 0, 16, 26);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        /* preview frame */
        FrameLayout frame = new FrameLayout(this);
        preview = new ScreenPreview(this);
        // Restores the saved preview style from the "pv_style" preference, with 1 as the default.
        preview.setStyle(P.i(this, "pv_style", 1));
        frame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        frame.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // screenUrl stays empty until loadState or doReset stores a URL, so a tap before then
            // only shows a toast.
            if (screenUrl.isEmpty()) { Ui.toast(ScreenActivity.this, "投屏链接还没准备好"); return; }
            Ui.openUrl(ScreenActivity.this, screenUrl); } });
        /* 右上角风格徽章（点一下选择样式） */
        tvStyle = W.tv(this, ScreenPreview.NAME[preview.style()] + " ▾", 9, 0xFFFFFFFF, false);
        tvStyle.setGravity(Gravity.CENTER); tvStyle.setBackground(Ui.round(0x66000000, 99, this));
        tvStyle.setPadding(Ui.dp(this,8),Ui.dp(this,3),Ui.dp(this,8),Ui.dp(this,3));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
        bp.gravity = Gravity.RIGHT | Gravity.TOP; bp.topMargin = Ui.dp(this,7); bp.rightMargin = Ui.dp(this,7);
        frame.addView(tvStyle, bp);
        tvStyle.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ chooseStyle(); } });
        // The preview frame has a fixed height of 158 dp.
        body.addView(frame, new LinearLayout.LayoutParams(-1, Ui.dp(this, 158)));

        tvTag = W.tv(this, "现场大屏 · 第 1 / 1 页", 9, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = Ui.dp(this,6);
        body.addView(tvTag, tp);

        /* paging */
        LinearLayout nav = W.row(this);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2); np.topMargin = Ui.dp(this,12);
        body.addView(nav, np);
        TextView prev = W.btn(this, "‹ 上一页", 1); prev.setTextSize(13);
        TextView nextB = W.btn(this, "下一页 ›", 0); nextB.setTextSize(13);
        nav.addView(prev, W.lpw(1, Ui.dp(this,46)));
        nav.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(this,10), 1));
        nav.addView(nextB, W.lpw(1, Ui.dp(this,46)));
        // Neither button changes curPage directly; sendCmd changes it only after the server
        // accepts the page command.
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ sendCmd("prev"); } });
        nextB.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ sendCmd("next"); } });

        /* QR box */
        body.addView(W.secTitle(this, "大屏二维码", "现场可扫", null), secLp());
        qrsBox = W.menuBox(this);
        body.addView(qrsBox, new LinearLayout.LayoutParams(-1, -2));
        // Every row starts with its qrOn flag false; loadState rebuilds the rows once the server's
        // flags arrive.
        fillQrRows();

        /* link card */
        body.addView(W.secTitle(this, "投屏链接", "无需登录", null), secLp());
        body.addView(buildLinkCard(), new LinearLayout.LayoutParams(-1, -2));

        /* hint */
        LinearLayout hint = W.row(this);
        hint.setBackground(Ui.roundStroke(Ui.c(this, R.attr.tcSoft), 14, 1, Ui.c(this, R.attr.tcSoftLine), this));
        W.pad(hint, this, 14, 12, 14, 12);
        TextView ht = W.tv(this, "大屏用电视 / 投影浏览器打开此链接即可；手机在这里翻页，大屏 1 秒内跟随。重置令牌后旧链接与二维码立即失效。",
                11.5f, Ui.c(this, R.attr.tcSub), false); ht.setLineSpacing(Ui.dp(this,3), 1f);
        hint.addView(ht, W.lpw(1, -2));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.topMargin = Ui.dp(this,12);
        body.addView(hint, hp);

        /* paint */
        if (preview != null) preview.setMeta(evName(), curPage, pages, isWhite());
        paintTag(); setContentView(root);
    }
    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin=Ui.dp(this,16); p.bottomMargin=Ui.dp(this,9); return p; }

    /* ───────────────── QR rows ───────────────── */
    private void fillQrRows() {
        // Clears the box and rebuilds all four rows with dividers between them, so fresh qrOn
        // values and the current owner check both take effect.
        if (qrsBox == null) return; qrsBox.removeAllViews();
        for (int i=0;i<4;i++){ if(i>0) qrsBox.addView(W.menuDivider(this)); qrsBox.addView(qrRow(i)); }
    }
    private View qrRow(final int idx) {
        LinearLayout r = W.row(this); r.setGravity(Gravity.CENTER_VERTICAL); W.pad(r, this, 15, 12, 15, 12);
        TextView mark = W.tv(this, QR_CH[idx], 12, Ui.c(this, R.attr.tcSub), false); mark.setGravity(Gravity.CENTER);
        mark.setTypeface(Ui.serif()); mark.setBackground(Ui.round(Ui.c(this, R.attr.tcSoft),8,this));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(Ui.dp(this,26),Ui.dp(this,26)); mp.rightMargin=Ui.dp(this,11);
        r.addView(mark, mp);
        r.addView(W.tv(this, QR_NAME[idx], 13.5f, Ui.c(this, R.attr.tcText), false), W.lpw(1,-2));
        /* 非主家管理员只看状态，不能切换 */
        if (!(host!=null && host.isOwnerAdmin())) {
            r.addView(W.tv(this, QR_NAME[idx]!=null&&qrOn[idx]?"已显示":"已隐藏", 11,
                    Ui.c(this, qrOn[idx]?R.attr.tcGood:R.attr.tcTabOff), false));
            return r;
        }
        // st is a one-element array handed to the toggle; the callback reads st[0], copies it into
        // qrOn and saves it to the server.
        final boolean[] st = { qrOn[idx] };
        r.addView(W.toggle(this, st[0], st, new Runnable() { public void run(){ qrOn[idx]=st[0]; saveQr(idx, st[0]); } }),
                new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,25)));
        return r;
    }

    /* ───────────────── link card ───────────────── */
    private View buildLinkCard() {
        LinearLayout card = W.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        W.pad(card, this, 14,14,14,14);
        // An empty view holds the space until renderQr replaces it with the link's QR code.
        qrHolder = W.col(this); qrHolder.setGravity(Gravity.CENTER);
        qrHolder.setBackground(Ui.roundStroke(0xFFFFFFFF, 10, 1, Ui.c(this, R.attr.tcGoldLine), this));
        qrHolder.addView(new View(this), new LinearLayout.LayoutParams(-1,-1));
        card.addView(qrHolder, new LinearLayout.LayoutParams(Ui.dp(this,74),Ui.dp(this,74)));
        LinearLayout right = W.col(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 1); rp.leftMargin = Ui.dp(this,14);
        card.addView(right, rp);
        tvUrl = W.tv(this, "正在生成投屏链接…", 11.5f, Ui.c(this, R.attr.tcTabOff), false);
        tvUrl.setLineSpacing(Ui.dp(this,3), 1f);
        right.addView(tvUrl, new LinearLayout.LayoutParams(-1,-2));
        LinearLayout acts = W.row(this); acts.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams a2 = new LinearLayout.LayoutParams(-1,-2); a2.topMargin=Ui.dp(this,9);
        right.addView(acts, a2);
        TextView copy = W.tv(this, "复制链接", 11, Ui.c(this, R.attr.tcMoney), true);
        copy.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            if (screenUrl.isEmpty()){ Ui.toast(ScreenActivity.this,"链接还没生成好，请稍等"); return; }
            Ui.copy(ScreenActivity.this, screenUrl, "投屏链接已复制"); } });
        acts.addView(copy);
        acts.addView(W.tv(this, "｜", 11, Ui.c(this, R.attr.tcLine), false));
        TextView reset = W.tv(this, "重置令牌", 11, Ui.c(this, R.attr.tcSub), false);
        // Only the owner admin sees the reset action.
        reset.setVisibility(host!=null&&host.isOwnerAdmin()?View.VISIBLE:View.GONE);
        reset.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ askReset(); } });
        acts.addView(reset);
        return card;
    }

    /* ───────────────── 预览样式 ───────────────── */
    private void chooseStyle() {
        if (preview == null) return;
        // The dialog preselects the current style; picking an entry applies it and closes the
        // dialog at once.
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("预览样式")
                .setSingleChoiceItems(ScreenPreview.NAME, preview.style(), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dlg, int which){
                        applyStyle(which); dlg.dismiss(); } })
                .setNegativeButton("取消", null).create();
        d.show(); Ui.tintDialog(d);
    }
    private void applyStyle(int s) {
        // Saving to "pv_style" lets the next onCreate restore the same style.
        preview.setStyle(s); P.seti(this, "pv_style", s);
        if (tvStyle != null) tvStyle.setText(ScreenPreview.NAME[s] + " ▾");
        paintTag();
    }

    /* ───────────────── data ───────────────── */
    private void loadState() {
        // Without an event the state is never loaded, so screenUrl stays empty and every tick
        // skips the record fetch.
        if (eid<=0) return;
        new Thread(new Runnable(){ public void run(){ try {
            final JSONObject data = Api.screenState(ScreenActivity.this, eid);
            runOnUiThread(new Runnable(){ public void run(){
                // Starts on the last page; the first loadRecords then recomputes the page count
                // from the actual number of records.
                pages = Math.max(1, data.optInt("pages", 1)); curPage = pages;
                screenUrl = data.optString("screen", "");
                tvConn.setText("● 已连接"); tvConn.setTextColor(Ui.c(ScreenActivity.this,R.attr.tcGood));
                tvUrl.setText(pretty(screenUrl)); paintTag(); renderQr();
                JSONObject q = data.optJSONObject("qr");
                // If the "qr" object is absent, qrOn keeps its current values; a missing key
                // inside it reads as false.
                if (q!=null) for (int i=0;i<4;i++) qrOn[i]=q.optBoolean(QR_KEY[i], false);
                fillQrRows();
                // Fetches records at once instead of waiting for the next tick.
                loadRecords();
            }}); } catch (final Net.E e) { runOnUiThread(new Runnable(){ public void run(){
                tvConn.setText("● 未连接"); tvConn.setTextColor(Ui.c(ScreenActivity.this,R.attr.tcWarn));
                tvUrl.setText(e.getMessage()); }}); }
        }}).start();
    }
    /** 从 screenUrl 取 token 参数值，没有则返回空串。 */
    private String tokenOf(String u) {
        // Example: for "h/s?a=1&token=ab12&b=2", the text after "token=" is "ab12&b=2", and
        // cutting it at '&' gives "ab12".
        if (u==null) return ""; int i=u.indexOf("token="); if (i<0) return "";
        String t = u.substring(i+6); int amp=t.indexOf('&'); return (amp>=0?t.substring(0,amp):t).trim(); }

    /** 用投屏令牌拉取现场记录（data 数组），更新页数并刷新预览。 */
    private void loadRecords() {
        // Skips the fetch when there is no event or an earlier fetch is still running.
        if (eid<=0 || recLoading) return;
        // Returns before setting recLoading, so a missing token never leaves the flag stuck.
        final String tok = tokenOf(screenUrl); if (tok.isEmpty()) return;
        recLoading = true;
        new Thread(new Runnable(){ public void run(){
            // A plain GET that sends the event id and screen token as query parameters; the JSON
            // reply carries the records in its "data" array.
            try{ String url = P.base(ScreenActivity.this) + "/gift_book_big_screen_api.php"
                        + "?select_event=" + eid + "&token=" + tok;
                 JSONObject o = new JSONObject(Net.getText(url));
                 final JSONArray arr = o.optJSONArray("data");
                 final int total = arr==null?0:arr.length();
                 runOnUiThread(new Runnable(){ public void run(){
                     recLoading=false;
                     /* 首次加载停在最后一页；之后只在当前页超出总页数时收回。 */
                     int lastPage = Math.max(1, (total + 11) / 12);
                     // The first load jumps to the last page; after that, curPage moves only when
                     // it is beyond the new page count.
                     if (!pageInit) { curPage = lastPage; pageInit = true; }
                     else if (curPage > lastPage) curPage = lastPage;
                     pages = lastPage;   /* 翻页上限跟随条数 */
                     fillPreview(arr, total);
                     paintTag();
                 }});
            }catch(Exception ignore){ runOnUiThread(new Runnable(){ public void run(){ recLoading=false; }}); }
        }}, "gb-screen-rec").start();
    }

    /** 把当前页的 ≤12 条记录填入预览，并统计总条数与总金额。
     *  从数组末尾倒序映射：pos = total - 1 - ((curPage-1)*12 + k)。 */
    private void fillPreview(JSONArray arr, int total) {
        // Blanking all 12 slots first makes a short last page show empty rows instead of leftovers
        // from the previous page.
        for (int i=0;i<12;i++){ pvName[i]=""; pvMoneyVal[i]=0; }
        double money = 0; int signed = 0;
        if (arr!=null) {
            // Pages count back from the end of the array. With total 25, page 1 covers pos 24 down
            // to 13, and page 3 covers only pos 0, because k=1 gives -1, which is skipped.
            int skip = (curPage - 1) * 12;
            for (int k=0;k<12;k++){
                int pos = total - 1 - (skip + k);
                if (pos < 0 || pos >= total) continue;
                JSONObject o = arr.optJSONObject(pos);
                if (o!=null){ pvName[k]=o.optString("name",""); pvMoneyVal[k]=Math.abs(o.optDouble("money",0)); }
            }
            // The totals cover the whole array, not just this page; null entries are not counted
            // and negative money adds its absolute value.
            for (int i=0;i<total;i++){
                JSONObject o = arr.optJSONObject(i); if (o==null) continue;
                signed++; money += Math.abs(o.optDouble("money",0));
            }
        }
        if (preview != null) { preview.setMeta(evName(), curPage, pages, isWhite());
                               preview.setData(pvName, pvMoneyVal, signed, money); }
    }
    /**
     * Returns the trimmed event name, or an empty string when no event or name is available.
     */
    private String evName(){ if(host!=null&&host.ev!=null&&host.ev.name!=null) return host.ev.name.trim(); return ""; }
    private boolean isWhite(){ return host!=null&&host.ev!=null&&host.ev.isWhite(); }

    private void paintTag() {
        if (tvTag==null) return;
        // Adds the style name only when the preview exists.
        String st = preview==null?"":" · "+ScreenPreview.NAME[preview.style()];
        tvTag.setText("现场大屏 · 第 "+curPage+" / "+pages+" 页"+st+" · 点预览看完整");
    }

    /* ── 长链接缩短为显示用（地址 + 截断的参数）；复制/生成二维码仍用完整 screenUrl ── */
    private String pretty(String u) {
        // URLs of 46 characters or fewer are shown as they are. Longer ones become the part before
        // '?' without its http/https scheme, then a newline, then the query cut to 24 characters
        // plus an ellipsis. The local host here hides the field of the same name.
        if (u==null) return ""; if (u.length()<=46) return u;
        int q=u.indexOf("?"); String host = q>0?u.substring(0,q):u; host=host.replaceAll("^https?://","");
        String query = q>0?u.substring(q):""; if (query.length()>24) query=query.substring(0,24)+"…";
        return host+"\n"+query;
    }
    private void renderQr() {
        // Does nothing until the link is known; each call builds a fresh QrView and replaces the
        // holder's contents.
        if (qrHolder==null || screenUrl.isEmpty()) return;
        QrView qv = new QrView(this); qv.setText(screenUrl);
        // The foreground comes from Ui.blend of the theme text colour and black; the background is
        // white.
        qv.setColors(Ui.blend(Ui.c(this, R.attr.tcText), 0xFF000000, 0.25f), 0xFFFFFFFF);
        qrHolder.removeAllViews(); qrHolder.addView(qv, new LinearLayout.LayoutParams(-1,-1));
    }

    /* ───────────────── actions ───────────────── */
    private void sendCmd(String dir) {
        if (eid<=0) return;
        // Example: with curPage 1, "prev" gives "page:1", which equals the current page, so only a
        // toast appears. With pages 3 and curPage 2, "next" gives "page:3".
        String cmd = "prev".equals(dir) ? "page:"+Math.max(1,curPage-1) : "page:"+Math.min(pages,curPage+1);
        if (cmd.equals("page:"+curPage)) { Ui.toast(this, "已经是"+("prev".equals(dir)?"第一页":"最后一页")+"了"); return; }
        // substring(5) drops the "page:" prefix and leaves the page number.
        final int want = Integer.parseInt(cmd.substring(5));
        new Thread(new Runnable(){ public void run(){ try {
            Api.screenCmd(ScreenActivity.this, eid, "page:"+want);
            // curPage changes only after the server accepts the command; the following loadRecords
            // redraws that page, or returns early if a fetch is already running and leaves the
            // redraw to a later tick.
            runOnUiThread(new Runnable(){ public void run(){ curPage=want; paintTag(); loadRecords(); }}); }
            catch (final Net.E e) { runOnUiThread(new Runnable(){ public void run(){
                Ui.toast(ScreenActivity.this, e.getMessage());}}); } }}).start();
    }
    /**
     * Sends the QR key for the row's index with the new flag; the result is reported only as a
     * toast.
     */
    private void saveQr(final int idx, final boolean on) {
        new Thread(new Runnable(){ public void run(){ try {
            Api.screenQr(ScreenActivity.this, QR_KEY[idx], on);
            runOnUiThread(new Runnable(){ public void run(){ Ui.toast(ScreenActivity.this,
                   QR_NAME[idx]+(on?" 已在大屏显示":" 已从大屏隐藏")+"，大屏下一次刷新生效"); }}); }
            catch (final Net.E e) { runOnUiThread(new Runnable(){ public void run(){
                Ui.toast(ScreenActivity.this, e.getMessage());}}); } }}).start();
    }
    private void askReset() {
        // A confirmation is asked first because a reset makes the old link and any printed codes
        // stop working.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("重置投屏令牌？")
                .setMessage("重置后旧链接与已打印的二维码立即失效，需要用新链接重新打开大屏。")
                .setNegativeButton("取消", null)
                .setPositiveButton("重置", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface x, int y){ doReset(); } }).create();
        d.show(); Ui.tintDialog(d);
    }
    private void doReset() {
        new Thread(new Runnable(){ public void run(){ try {
            // The reply's "screen" URL replaces screenUrl, so later loadRecords calls use its new
            // token; the URL label and QR code are redrawn from it.
            final JSONObject r = Api.screenReset(ScreenActivity.this, eid);
            runOnUiThread(new Runnable(){ public void run(){
                screenUrl = r.optString("screen", ""); tvUrl.setText(pretty(screenUrl)); renderQr();
                Ui.toast(ScreenActivity.this, "已重置，请用新链接打开大屏"); }}); }
            catch (final Net.E e) { runOnUiThread(new Runnable(){ public void run(){
                Ui.toast(ScreenActivity.this, e.getMessage());}}); } }}).start();
    }

}

/*
 * Builds and runs a form screen that records one money or gift entry for an event, either as a new
 * record (mode 0) or as an edit of record rid (mode 1). Amount input from the keypad, the quick
 * chips, the cents dialog, voice drafts or intent extras is held as two digit strings, amtInt and
 * amtDec, and every change goes through refreshMoney so the big amount and its uppercase form stay
 * in step. Saving reads the name, amount, selected pay way and the shared gift/remark field, calls
 * the network API on a background thread, then returns to the UI thread to reset the form or close
 * the screen. Recognized speech passed to handleVoiceText either fills the form from one parsed
 * draft or lists several drafts that are saved together in one batch call. The saving flag is
 * shared by the single and batch save paths, so while one request is in flight the other path
 * returns early.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryActivity extends Activity {

    /**
     * PAY_WAYS and PAY_COLORS are parallel arrays: index i gives the label and badge color of one
     * pay cell. paintPay matches pay against PAY_WAYS by that same index, so both arrays must keep
     * the same length and order.
     */
    private static final String[] PAY_WAYS  = {"现金", "微信", "支付宝", "其它"};
    private static final int[]    PAY_COLORS = {0xffB7282E, 0xff2E7D46, 0xff2C5C9E, 0xff8A6520};
    /**
     * Amounts offered as quick chips. syncQuickChips reads quickChips by the same index as this
     * array, so the chips must be created in this order.
     */
    private static final int[]    QUICK      = {100, 200, 500, 600, 1000, 2000};

    private MainActivity host;
    private Ev ev;
    /**
     * Event id sent with every save. When a host event exists, its id replaces the value taken
     * from the intent.
     */
    private int eid;

    private EditText etName, etAddr, etGiftRemark;
    private TextView tvAmt, tvCents, tvCapital;
    private LinearLayout draftBox, payGrid;
    private TextView tvDraftSum, btnSave;

    private int mode = 0;       // 0=录入，1=修改
    /**
     * rid is the record number edited in mode 1 and shown in the app bar. editCount only feeds the
     * edit hint text.
     */
    private int rid = 0, editCount = 0;
    /**
     * Integer part of the amount as typed digits. Empty means zero, and every reader substitutes
     * "0" before parsing.
     */
    private String amtInt = "";
    private String amtDec = "";          // 0-2位，拼成两位小数
    /**
     * Currently selected pay way, starting at the first PAY_WAYS entry. Voice drafts and intent
     * extras may replace it with a value that matches no cell.
     */
    private String pay = "现金";

    /**
     * payCells holds each pay cell's label and payBoxes the cell itself, both stored at the
     * PAY_WAYS index.
     */
    private final ArrayList<TextView> payCells = new ArrayList<>();
    private final ArrayList<LinearLayout> payBoxes = new ArrayList<>();
    private final ArrayList<TextView> quickChips = new ArrayList<>();
    /**
     * Voice drafts awaiting a batch save. showDrafts rebuilds the panel from this list after every
     * change to it.
     */
    private final ArrayList<Voice.Draft> drafts = new ArrayList<>();
    /**
     * True while a save request is in flight. doSave and saveBatch both return early while it is
     * set, which blocks repeated taps.
     */
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        // The main screen is read through a static field and may be null, so every later use of
        // host and ev is null-checked.
        host = MainActivity.I;
        eid = getIntent().getIntExtra("eid", 0);
        mode = getIntent().getIntExtra("mode", 0);
        rid = getIntent().getIntExtra("rid", 0);
        ev = host != null ? host.ev : null;
        if (ev != null) eid = ev.eid;
        // buildUi must run after mode is read, because the edit hint row and the button label
        // depend on it. It must also run before fillFromIntent, which writes into the views it
        // creates.
        buildUi();
        Speak.init(this);
        if (mode == 1) fillFromIntent();
        // Paints the initial amount and its uppercase form even when nothing was prefilled, so the
        // card never shows empty text.
        refreshMoney();
        // When the voice extra is set, the voice flow starts 320 ms after creation instead of at
        // once.
        if (getIntent().getBooleanExtra("voice", false))
            new Handler().postDelayed(new Runnable() {
                @Override public void run() { askAudioThenStart(); }
            }, 320);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recognizer is created lazily in startVoice, so it may still be null here.
        if (speech != null) speech.destroy();
    }

    // ---------- 界面 ----------
    private TextView tvEditHint;

    /**
     * Builds the whole screen top to bottom inside a scroll view: name field and suggestion chips,
     * amount card and quick chips, pay grid, address and gift fields, keypad, save button and the
     * hidden draft panel. The finished tree is then set as the content.
     */
    private void buildUi() {
        LinearLayout root = W.col(this);
        root.setBackgroundColor(Ui.c(this, R.attr.tcBg));
        root.addView(appBar(), new LinearLayout.LayoutParams(-1, -2));
        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 0, 16, 16);
        sc.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // The edit hint label is created only in mode 1, so tvEditHint stays null in add mode and
        // fillFromIntent checks it before use.
        if (mode == 1) {
            tvEditHint = W.tv(this, "", 10.5f, Ui.c(this, R.attr.tcWarn), false);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
            hp.topMargin = Ui.dp(this, 2);
            body.addView(tvEditHint, hp);
        }

        body.addView(fld(nameWord() + " *", 2, 6));
        body.addView(nameBox(), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        HorizontalScrollView hsc = new HorizontalScrollView(this);
        hsc.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams hsl = new LinearLayout.LayoutParams(-1, -2);
        hsl.topMargin = Ui.dp(this, 8);
        body.addView(hsc, hsl);
        // nameChipBox is assigned only after nameBox has attached its text watcher. fillNameChips
        // returns early while the box is still null.
        nameChipBox = W.row(this);
        hsc.addView(nameChipBox, new LinearLayout.LayoutParams(-2, -2));
        // Seeds the suggestion row with recent names before anything is typed.
        fillNameChips("");

        LinearLayout amountHead = W.row(this);
        amountHead.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams amountHeadLp = new LinearLayout.LayoutParams(-1, -2);
        amountHeadLp.topMargin = Ui.dp(this, 10);
        amountHeadLp.bottomMargin = Ui.dp(this, 8);
        amountHeadLp.leftMargin = Ui.dp(this, 2);
        amountHeadLp.rightMargin = Ui.dp(this, 2);
        body.addView(amountHead, amountHeadLp);
        amountHead.addView(W.label(this, moneyWord() + " *"), W.lpw(1, -2));
        tvCapital = W.tv(this, "大写：零元整", 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        amountHead.addView(tvCapital);
        body.addView(moneyCard(), new LinearLayout.LayoutParams(-1, -2));

        HorizontalScrollView hs2 = new HorizontalScrollView(this);
        hs2.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams h2 = new LinearLayout.LayoutParams(-1, -2);
        h2.topMargin = Ui.dp(this, 9);
        body.addView(hs2, h2);
        LinearLayout quick = W.row(this);
        hs2.addView(quick, new LinearLayout.LayoutParams(-2, -2));
        // Each quick chip sets a whole amount and clears the cents, so tapping 500 after entering
        // 12.30 gives 500.00.
        for (int i = 0; i < QUICK.length; i++) {
            final int v = QUICK[i];
            TextView c = W.chip(this, String.valueOf(v), false);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 27));
            cp.rightMargin = Ui.dp(this, 7);
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View x) {
                    amtInt = String.valueOf(v);
                    amtDec = "";
                    refreshMoney();
                    syncQuickChips();
                }
            });
            quickChips.add(c);
            quick.addView(c, cp);
        }

        body.addView(fld("支付方式", 10, 6));
        body.addView(payGridBox(), new LinearLayout.LayoutParams(-1, -2));

        LinearLayout row = W.row(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Ui.dp(this, 10);
        body.addView(row, rp);
        // Address and gift/remark share one row; with zero width and weight 1 each, they split the
        // width equally.
        etAddr = smallInput("地址（区分同名）");
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 44), 1);
        lp1.rightMargin = Ui.dp(this, 11);
        row.addView(etAddr, lp1);
        etGiftRemark = smallInput("礼品 / 备注");
        row.addView(etGiftRemark, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
        lp2.topMargin = Ui.dp(this, 8);
        body.addView(pad(), lp2);

        // 保存按钮
        btnSave = W.btn(this, mode == 1 ? "保存修改":"保存并录下一笔", 0);
        // doSave is called with mode == 0, so in add mode it saves and clears the form for the
        // next entry, and in edit mode it saves and closes.
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        lps.topMargin = Ui.dp(this, 8);
        body.addView(btnSave, lps);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                doSave(mode == 0);
            }
        });

        // Stays hidden until showDrafts lists several voice drafts.
        draftBox = W.col(this);
        draftBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams d1 = new LinearLayout.LayoutParams(-1, -2);
        d1.topMargin = Ui.dp(this, 12);
        body.addView(draftBox, d1);

        setContentView(root);
    }

    private String nameWord() {
        // Falls back to a fixed label when no event is loaded.
        return ev != null ? ev.personWord() : "宾客姓名";
    }

    private String moneyWord() {
        return (ev != null ? ev.moneyWord() : "礼金") + "金额";
    }

    private View appBar() {
        LinearLayout right = W.row(this);
        right.addView(W.barAction(this, "语音", new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                askAudioThenStart();
            }
        }));

        final TextView tts = W.tv(
                this, "播报", 11, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams ttsp = new LinearLayout.LayoutParams(-2, -2);
        ttsp.leftMargin = Ui.dp(this, 8);
        right.addView(tts, ttsp);
        boolean ttsOn = P.ttsOn(this);
        final TextView ttsState = W.tv(
                this, ttsOn ? "开" : "关", 11, Ui.c(this, R.attr.tcMoney), false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.leftMargin = Ui.dp(this, 3);
        tp.rightMargin = Ui.dp(this, 6);
        right.addView(ttsState, tp);
        // The handler flips the stored preference by reading it again rather than using the
        // toggle's own state, then updates the on/off label beside it.
        right.addView(W.toggle(this, ttsOn, null, new Runnable() {
            @Override
            public void run() {
                boolean cur = P.ttsOn(EntryActivity.this);
                P.setTtsOn(EntryActivity.this, !cur);
                ttsState.setText(!cur ? "开" : "关");
            }
        }));

        // Edit mode shows the record number. Add mode shows the event name only for an event with
        // a positive id, and no subtitle otherwise.
        String sub = mode == 1 ? ("第 " + rid + " 号")
                : (ev != null && ev.eid > 0 ? ev.name : null);
        return W.appBar(this,
                mode == 1 ? "修改记录" : "记一笔", sub, "‹",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View x) {
                        finish();
                    }
                }, right);
    }

    /**
     * Returns a label that carries its own margins in dp. Callers add it without layout params, so
     * these margins stay in effect.
     */
    private TextView fld(String t, int top, int bot) {
        TextView tv = W.label(this, t);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, top);
        p.bottomMargin = Ui.dp(this, bot);
        tv.setLayoutParams(p);
        return tv;
    }

    private LinearLayout nameChipBox;

    private View nameBox() {
        LinearLayout row = W.row(this);
        row.setBackgroundResource(R.drawable.input);
        W.pad(row, this, 15, 0, 12, 0);

        etName = new EditText(this);
        etName.setBackgroundColor(0);
        etName.setHint("请输入姓名");
        etName.setTextSize(16);
        etName.setSingleLine(true);
        etName.setPadding(0, 0, 0, 0);
        etName.setTextColor(Ui.c(this, R.attr.tcText));
        etName.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        row.addView(etName, W.lpw(1, -2));

        final TextView clear = W.tv(
                this, "✕", 16, Ui.c(this, R.attr.tcTabOff), false);
        clear.setGravity(Gravity.CENTER);
        clear.setVisibility(View.GONE);
        row.addView(clear, new LinearLayout.LayoutParams(Ui.dp(this, 30), -1));
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                etName.setText("");
                fillNameChips("");
            }
        });
        // On each edit the text is trimmed, the clear button is shown only for non-blank text, and
        // the name chips are filtered again by that text.
        etName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                String t = s.toString().trim();
                clear.setVisibility(t.isEmpty() ? View.GONE : View.VISIBLE);
                fillNameChips(t);
            }
        });
        return row;
    }

    /**
     * Rebuilds the name suggestion row for query q, where an empty q means no filter.
     */
    private void fillNameChips(String q) {
        if (nameChipBox == null) return;
        nameChipBox.removeAllViews();
        ArrayList<String> names = new ArrayList<String>();
        // Scans records in stored order and stops once six distinct names are collected. Blank
        // names are skipped, and a non-empty q keeps only names that contain it.
        if (host != null)
            for (int i = 0; i < host.recs.size() && names.size() < 6; i++) {
                Rec r = host.recs.get(i);
                if (r.name == null || r.name.trim().isEmpty()) continue;
                if (q.length() > 0 && !r.name.contains(q)) continue;
                if (!names.contains(r.name)) names.add(r.name);
            }
        // A typed name not yet among the matches is put first, so it can be tapped back even when
        // it is new. Example: q "ab" over records ab, cd, ab, abc collects [ab, abc]; q is already
        // present, so nothing is prepended.
        if (q.length() > 0 && !names.contains(q)) names.add(0, q);
        // At most four chips are shown, although up to seven names (six matches plus the query)
        // may be collected.
        int n = Math.min(names.size(), 4);
        for (int i = 0; i < n; i++) {
            final String nm = names.get(i);
            // The third argument is true only for the chip whose text equals the query.
            TextView c = W.chip(this, nm, nm.equals(q));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, Ui.dp(this, 27));
            p.rightMargin = Ui.dp(this, 7);
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View x) {
                    // Setting the text fires the watcher, which filters the chips again by the
                    // chosen name. The cursor is then moved to the end.
                    etName.setText(nm);
                    etName.setSelection(nm.length());
                }

            });
            nameChipBox.addView(c, p);
        }
    }

    private View moneyCard() {
        LinearLayout card = W.card(this);
        W.pad(card, this, 18, 12, 18, 12);
        
        LinearLayout line = W.row(this);
        line.setGravity(Gravity.BOTTOM);
        card.addView(line, new LinearLayout.LayoutParams(-1, -2));
        tvAmt = new TextView(this);
        tvAmt.setTextSize(40);
        tvAmt.setTypeface(Ui.numBold());
        tvAmt.setIncludeFontPadding(false);
        tvAmt.setLetterSpacing(-0.04f);
        line.addView(tvAmt, new LinearLayout.LayoutParams(-2, -2));
        line.addView(new View(this), W.lpw(1, 1));
        tvCents = W.tv(this, "角分", 11, Ui.c(this, R.attr.tcTabOff), false);
        tvCents.setPadding(Ui.dp(this, 6), Ui.dp(this, 4),
                Ui.dp(this, 2), Ui.dp(this, 4));
        // Tapping the cents label opens askCents, which is the keypad's only way to enter digits
        // after the point.
        tvCents.setClickable(true);
        tvCents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                askCents();
            }

        });
        line.addView(tvCents);
        return card;
    }

    /**
     * Draws the amount as currency sign, thin space, grouped integer and two decimals, with each
     * part in its own size and color. Example: amtInt "1200" and amtDec "5" give "¥ 1,200.50",
     * with spans [0,2) for the sign and space, [2,7) for "1,200" and [7,10) for ".50".
     */
    private void paintAmount() {
        if (tvAmt == null) return;
        String iv = amtInt.isEmpty() ? "0" : amtInt;
        long n = 0L;
        try {
            // Unparseable integer text leaves n at 0, so the display falls back to zero.
            n = Long.parseLong(iv);
        } catch (Exception ignored) {}
        String tail = "." + decText();
        // The %,d pattern uses the default locale's grouping separator. That is why the span end c
        // is measured on this formatted string and not on amtInt.
        String ivs = String.format("%,d", n);
        
        // 货币符号、整数部分、小数部分分别设置字号和颜色
        SpannableStringBuilder ss =
                new SpannableStringBuilder("¥\u2009" + ivs + tail);
        int a = 0, b = 2, c = b + ivs.length(), d = ss.length();
        ss.setSpan(new AbsoluteSizeSpan(sp(22)), a, b,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(
                Ui.c(this, R.attr.tcMoney)), a, b,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(sp(40)), b, c,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(
                Ui.c(this, R.attr.tcText)), b, c,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(sp(20)), c, d,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(
                Ui.c(this, R.attr.tcTabOff)), c, d,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAmt.setText(ss);
        if (tvCents != null)
            tvCents.setText(amtDec.length() == 0 ? "角分" : ("角分 " + decText()));
    }

    /**
     * Converts an sp size to pixels with the display metrics, truncating toward zero.
     * AbsoluteSizeSpan with one int argument expects pixels.
     */
    private int sp(float s) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, s,
                getResources().getDisplayMetrics());
    }

    /**
     * Opens a dialog prefilled with the current cents digits. Cancelling changes nothing.
     */
    private void askCents() {
        final EditText in = new EditText(this);
        in.setBackgroundResource(R.drawable.input);
        in.setHint("0 - 99，如 30 表示 .30");
        in.setInputType(InputType.TYPE_CLASS_NUMBER);
        in.setSingleLine(true);
        in.setTextSize(15);
        in.setTextColor(Ui.c(this, R.attr.tcText));
        in.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        in.setText(amtDec);
        W.pad(in, this, 12, 0, 12, 0);
        LinearLayout box = W.col(this);
        W.pad(box, this, 20, 8, 20, 0);
        box.addView(W.label(this, "角分（留空表示 .00）"));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        p.topMargin = Ui.dp(this, 6);
        box.addView(in, p);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("填写角分")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d2, int w2) {
                        // The trimmed input is cut to two characters and stored as is. "5"
                        // therefore means .50 through decText, "123" becomes "12", and empty input
                        // clears the cents.
                        String t = in.getText().toString().trim();
                        if (t.length() > 2) t = t.substring(0, 2);
                        amtDec = t;
                        refreshMoney();
                    }
                })
                .create();
        dlg.show();
        Ui.tintDialog(dlg);
    }

    // ---------- 支付 / 键盘 ----------

    private View payGridBox() {
        // Builds one equal-width cell per pay way, with a round colored badge holding the way's
        // first character above its label. Tapping a cell selects that way and repaints every
        // cell.
        payGrid = W.row(this);
        for (int i = 0; i < PAY_WAYS.length; i++) {
            final String w = PAY_WAYS[i];
            LinearLayout cell = W.col(this);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            W.pad(cell, this, 4, 10, 4, 10);
            cell.setClickable(true);
            
            TextView dot = W.tv(this, w.substring(0, 1), 12, 0xffffffff, true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(Ui.round(PAY_COLORS[i], 99, this));
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24));
            dp.gravity = Gravity.CENTER_HORIZONTAL;
            cell.addView(dot, dp);
            TextView name = W.tv(this, w, 11.5f, Ui.c(this, R.attr.tcText), false);
            name.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
            np.topMargin = Ui.dp(this, 3);
            cell.addView(name, np);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View x) {
                    pay = w;
                    paintPay();
                }
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) cp.leftMargin = Ui.dp(this, 9);
            payGrid.addView(cell, cp);
            // Both lists are appended at the PAY_WAYS index, which paintPay depends on.
            payCells.add(name);
            payBoxes.add(cell);
        }
        // Paints the initial selection before the grid is returned.
        paintPay();
        return payGrid;
    }

    /**
     * The cell whose label equals pay gets the soft fill, a 2-wide stroke and a bold money-colored
     * label; every other cell gets the card look. If pay matches no way, no cell appears selected.
     */
    private void paintPay() {
        for (int i = 0; i < payBoxes.size(); i++) {
            boolean on = PAY_WAYS[i].equals(pay);
            LinearLayout box = payBoxes.get(i);
            box.setBackground(Ui.roundStroke(
                    Ui.c(this, on ? R.attr.tcSoft : R.attr.tcCard),
                    13, on ? 2 : 1,
                    Ui.c(this, on ? R.attr.tcSoftLine : R.attr.tcLine),
                    this));
            payCells.get(i).setTextColor(
                    
                    Ui.c(this, on ? R.attr.tcMoney : R.attr.tcText));
            payCells.get(i).setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Builds a 4-by-3 keypad. The keys 00 and ⌫ get a different style flag, and every key sends
     * its label to pressKey.
     */
    private View pad() {
        LinearLayout col = W.col(this);
        String[][] keys = {{"1", "2", "3"}, 
                {"4", "5", "6"}, {"7", "8", "9"}, 
                {"00", "0", 
                        "⌫"}
};
        for (int r = 0; r < keys.length; r++) {
            LinearLayout line = W.row(this);
            line.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            if (r > 0) lp.topMargin = Ui.dp(this, 7);
            col.addView(line, lp);
            for (int c = 0; c < 3; c++) {
                final String k = keys[r][c];
                TextView key = W.padKey(this, k, "00".equals(k) || "⌫".equals(k), null);
                key.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View x) {
                        pressKey(k);
                    }
                });
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, Ui.dp(this, 45), 1);
                if (c > 0) kp.leftMargin = Ui.dp(this, 8);
                line.addView(key, kp);
            }
        }
        return col;
    }

    private void pressKey(String k) {
        // Backspace removes cents digits first, then integer digits. Example: amtInt "12" with
        // amtDec "3" becomes 12 with no cents, then 1.
        if ("⌫".equals(k)) {
            if (amtDec.length() > 0) amtDec = amtDec.substring(0, amtDec.length() - 1);
            else if (amtInt.length() > 0) amtInt = amtInt.substring(0, amtInt.length() - 1);
        } else if ("00".equals(k)) { 
            // 00 on an empty amount gives a single 0. Otherwise it appends two zeros while the
            // integer part has fewer than seven digits.
            if (amtInt.isEmpty()) amtInt = "0";
            else if (amtInt.length() < 7) amtInt = amtInt + "00";
        } else if ("0".equals(amtInt)) {
            // A digit typed over a lone 0 replaces it instead of appending.
            amtInt = k;
        } else if (amtInt.length() < 7) {
            // Other digits append only while fewer than seven digits are present, and further
            // presses are ignored.
            amtInt = amtInt + k;
        }
        // 去掉多余的前导零
        if (amtInt.length() > 1 && amtInt.startsWith("0")) amtInt = amtInt.replaceFirst("^0+", "");
        // Both the display and the quick chip marks are refreshed after every key.
        refreshMoney();
        syncQuickChips();
    }

    /**
     * Single repaint point used after every change to amtInt or amtDec. It updates the amount card
     * and the uppercase text taken from money().
     */
    private void refreshMoney() {
        paintAmount();
        if (tvCapital != null) tvCapital.setText("大写：" + Ui.capital(money()));
    }

    /**
     * Pads the cents to two digits: empty gives "00", one digit d gives d followed by 0, and two
     * digits are kept as they are.
     */
    private String decText() {
        if (amtDec.length() == 0) return "00";
        if (amtDec.length() == 1) return amtDec + "0";
        return amtDec;
    }

    /**
     * Joins both parts into a decimal string and parses it, so "1200" and "5" give 1200.50. Any
     * parse failure yields 0, which doSave treats as no amount.
     */
    private double money() {
        String iv = amtInt.isEmpty() ? "0" : amtInt;
        try {
            return Double.parseDouble(iv + "." + decText());
        } catch (Exception e) { 
            return 0; 
        }
    }

    /**
     * A chip is marked only when the integer part equals its value exactly and no cents are set,
     * so 500.30 marks none. An empty amount is compared as "0", which no chip holds.
     */
    private void syncQuickChips() {
        String iv = amtInt.isEmpty() ? "0" : amtInt;
        for (int i = 0; i < quickChips.size(); i++) {
            boolean on = String.valueOf(QUICK[i]).equals(iv) && amtDec.isEmpty();
            quickChips.get(i).setBackgroundResource(on ? R.drawable.chip_on : R.drawable.chip);
            quickChips.get(i).setTextColor(
                    Ui.c(this, on ? R.attr.tcOnAccent : R.attr.tcSub));
        }
    }

    private EditText smallInput(String hint) {
        EditText e = new EditText(this);
        e.setBackgroundResource(R.drawable.input);
        e.setHint(hint);
        e.setTextSize(12.5f);
        e.setSingleLine(true);
        e.setTextColor(Ui.c(this, R.attr.tcText));
        e.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        W.pad(e, this, 13, 0, 13, 0);
        return e;
    }

    // ---------- 语音 ----------
    private static final int REQ_AUDIO = 71;
    /**
     * The request codes keep the microphone permission reply apart from the voice screen's result.
     */
    private static final int REQ_VOICE = 72;
    private Speech speech;
    private TextView tvVoiceHint;

    /**
     * On API 23 and later without microphone permission, this requests it and stops; the voice
     * page then opens from onRequestPermissionsResult. On older versions, or once permission is
     * granted, it opens the page directly.
     */
    private void askAudioThenStart() {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            return;
        }
        openVoicePage();
    }

    /**
     * The voice screen receives the event id, and its result comes back under REQ_VOICE.
     */
    private void openVoicePage() {
        Intent it = new Intent(this, VoiceActivity.class);
        it.putExtra("eid", eid);
        startActivityForResult(it, REQ_VOICE);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        super.onRequestPermissionsResult(code, p, res);
        if (code == REQ_AUDIO) {
            // Checks the permission again instead of reading the result array, so a cancelled or
            // empty reply counts as denied.
            boolean ok = Build.VERSION.SDK_INT < 23
                    || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (ok) openVoicePage();
            else Ui.toastLong(this, "没有麦克风权限，只能键盘输入。可到系统设置里允许。");
        }
    }

    @Override
    protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        // A successful result from the voice screen closes this screen as well. Any other result
        // leaves the form as it was.
        if (code == REQ_VOICE && res == Activity.RESULT_OK)
            finish();
    }

    /**
     * Shows a message and stops when no recognition service exists. Otherwise the recognizer is
     * created once and reused, sending partial text to the hint label when one exists and final
     * text to handleVoiceText.
     */
    private void startVoice() {
        if (!Speech.available(this)) {
            Ui.toastLong(this, "这台手机没有语音识别服务，请用键盘输入");
            return;
        }
        if (speech == null) speech = new Speech(this, new Speech.Cb() {
            @Override
            public void onReady() {
                Ui.toast(EntryActivity.this, "我在听…说完点一下屏幕");
            }

            @Override
            public void onPartial(String partial) {
                if (tvVoiceHint != null) tvVoiceHint.setText(partial);
            }

            @Override
            public void onFinal(String text) {
                handleVoiceText(text);
            }

            @Override
            public void onFail(String msg) {
                Ui.toast(EntryActivity.this, msg);
            }

            @Override
            public void onEnd() {}

        });
        speech.start();
    }

    /**
     * Parses the text into drafts, with the second argument true only when an event reports
     * isWhite. No result asks the user to repeat, one result fills the form, and more than one
     * replaces the draft list and shows it.
     */
    private void handleVoiceText(String text) {
        ArrayList<Voice.Draft> all = Voice.parse(text, ev != null && ev.isWhite());
        if (all.isEmpty()) {
            Ui.toast(this, "没听清，请再说一次");
            return;
        }
        if (all.size() == 1) {
            fill(all.get(0));
            return;
        }
        drafts.clear();
        drafts.addAll(all);
        showDrafts();
    }

    /**
     * Copies only the non-empty parts of a draft into the form, so fields the draft lacks keep
     * what was typed.
     */
    private void fill(Voice.Draft d) {
        if (!d.name.isEmpty()) etName.setText(d.name);
        if (d.money > 0) {
            // Splits the amount the same way fillFromIntent does. 88.5 gives whole 88 and
            // round(0.5 × 100) = 50, so amtDec is "50"; 200 gives 0 cents and an empty amtDec.
            long whole = (long) Math.floor(d.money);
            amtInt = String.valueOf(whole);
            long cent = Math.round((d.money - whole) * 100);
            amtDec = cent <= 0 ? "" : String.format("%02d", cent);
            refreshMoney();
            syncQuickChips();
        }
        if (!d.pay.isEmpty()) {
            pay = d.pay;
            paintPay();
        }
        // A gift takes precedence over a remark, and only one of them is written to the shared
        // field.
        if (!d.gift.isEmpty()) {
            gift = d.gift;
            etGiftRemark.setText(d.gift);
        } else if (!d.remark.isEmpty()) {
            remark = d.remark;
            etGiftRemark.setText(d.remark);
        }
        // When the name was unclear only the hint changes, so a name already in the field is kept.
        if (d.nameLow) etName.setHint("姓名没听清，请补上");
        // The confirmation toast appears only for a draft that counts as usable.
        if (d.usable())
            Ui.toast(this, "已填入：" + d.name + " " + Ui.moneyShort(d.money) + " 元");
    }

    /**
     * Rebuilds the whole draft panel on every call: a header with the summary and a clear action,
     * one row per draft, and a save button showing the count.
     */
    private void showDrafts() {
        draftBox.removeAllViews();
        draftBox.setVisibility(View.VISIBLE);
        LinearLayout head = W.row(this);
        tvDraftSum = W.tv(this, "", 12, Ui.c(this, R.attr.tcSub), false);
        head.addView(tvDraftSum, W.lpw(1, -2));
        TextView no = W.tv(this, "清空", 11.5f, Ui.c(this, R.attr.tcTabOff), false);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                // Clearing empties the list and hides the panel. The rows are rebuilt the next
                // time showDrafts runs.
                drafts.clear();
                draftBox.setVisibility(View.GONE);
            }

        });
        head.addView(no);
        draftBox.addView(head, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout card = W.card(this);
        card.setPadding(Ui.dp(this, 2), Ui.dp(this, 2),
                Ui.dp(this, 2), Ui.dp(this, 2));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = Ui.dp(this, 6);
        draftBox.addView(card, cp);
        
        for (int i = 0; i < drafts.size(); i++) {
            // idx is fixed when the rows are built. Each delete rebuilds the panel, so the
            // remaining rows get fresh indices.
            final int idx = i;
            Voice.Draft d = drafts.get(i);
            if (i > 0) card.addView(W.divider(this, 12));
            LinearLayout row = W.row(this);
            W.pad(row, this, 12, 10, 12, 10);
            LinearLayout main = W.col(this);
            TextView t1 = W.tv(this,
                    d.title() + (d.nameLow ? "（待补）" : ""), 14.5f, Ui.c(this, R.attr.tcText), true);
            main.addView(t1, new LinearLayout.LayoutParams(-1, -2));
            // A missing pay way is shown as the first way, the same default saveBatch sends.
            String sub = (d.pay.isEmpty() ? "现金" : d.pay)
                    + (d.gift.isEmpty() ? "" : " · " + d.gift);
            if (d.moneyLow) sub += " · 金额待补";
            TextView t2 = W.tv(this, sub, 10.5f, Ui.c(this, R.attr.tcTabOff), false);
            LinearLayout.LayoutParams t2p = new LinearLayout.LayoutParams(-1, -2);
            t2p.topMargin = Ui.dp(this, 2);
            main.addView(t2, t2p);
            row.addView(main, W.lpw(1, -2));
            row.addView(W.moneyText(this,
                    d.money > 0 ? Ui.moneyShort(d.money) : "—", 15), new LinearLayout.LayoutParams(-2, -2));
            TextView del = W.tv(this, " ×", 17, Ui.c(this, R.attr.tcTabOff), false);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View x) {
                    drafts.remove(idx);
                    if (drafts.isEmpty()) draftBox.setVisibility(View.GONE);
                    else showDrafts();
                }

            });
            row.addView(del);
            card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        TextView save = W.tv(this, "", 14.5f, Ui.c(this, R.attr.tcOnAccent), true);
        save.setGravity(Gravity.CENTER);
        save.setBackgroundResource(R.drawable.btn);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        sp.topMargin = Ui.dp(this, 9);
        draftBox.addView(save, sp);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                saveBatch();
            }

        });
        save.setText("全部入账（" + drafts.size() + " 笔）");
        updateDraftSum();
    }

    /**
     * The total adds every draft's amount, including drafts not usable for saving. Those drafts
     * are counted separately in the summary.
     */
    private void updateDraftSum() {
        double s = 0;
        int bad = 0;
        for (int i = 0; i < drafts.size(); i++) {
            Voice.Draft d = drafts.get(i);
            s += d.money;
            if (!d.usable()) bad++;
        }
        if (tvDraftSum != null) tvDraftSum.setText("已识别 " + drafts.size() + " 笔 · 合计 ¥" + Ui.money(s)
                + (bad > 0 ? ("　（" + bad + " 笔信息不全）") : ""));
    }

    /**
     * Sends only usable drafts, with pay defaulting to the first way and the address left blank. A
     * draft whose JSON cannot be built is skipped.
     */
    private void saveBatch() {
        if (saving) return;
        final JSONArray arr = new JSONArray();
        for (int i = 0; i < drafts.size(); i++) {
            Voice.Draft d = drafts.get(i);
            if (!d.usable()) continue;
            try {
                JSONObject it = new JSONObject();
                it.put("name", d.name);
                it.put("money", d.money);
                it.put("pay_way", d.pay.isEmpty() ? "现金" : d.pay);
                it.put("gift", d.gift);
                it.put("remark", d.remark);
                it.put("address", "");
                arr.put(it);
            } catch (Exception ignored) {}
        }
        // With nothing usable, this returns before the saving flag is set, so the drafts can be
        // fixed and the save retried.
        if (arr.length() == 0) {
            Ui.toast(this, "没有可入账的记录，请补全姓名和金额");
            return;
        }
        saving = true;
        Ui.toast(this, "正在入账 " + arr.length() + " 笔…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread. The saved count comes from the response and defaults
                    // to 0 when absent.
                    final JSONObject o = Api.batch(EntryActivity.this, eid, arr);
                    final int saved = o.optInt("saved", 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the draft list is cleared, the main screen is told to
                            // reload, and this screen closes.
                            saving = false;
                            drafts.clear();
                            draftBox.setVisibility(View.GONE);
                            Ui.toast(EntryActivity.this, "已入账 " + saved + " 笔");
                            if (P.ttsOn(EntryActivity.this))
                                Speak.say("已入账 " + saved + " 笔。");
                            if (host != null) host.needReload();
                            finish();
                        }

                    });
                } catch (final Net.E e) {
                    // On a network error the drafts stay in place, the flag is released and the
                    // message is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saving = false;
                            Ui.toastLong(EntryActivity.this, e.getMessage());
                        }

                    });
                }
            }

        }).start();
    }

    /**
     * Set by applyGiftRemark from the shared gift/remark field just before a save. fill and
     * fillFromIntent also set them directly.
     */
    private String gift = "", remark = "";

    /**
     * Text that equals one of the event's gift names, or one from a built-in list when no event is
     * loaded, becomes the gift, and text after such a name and a space the remark, as
     * fillFromIntent joins them. Any other non-blank text becomes the remark, and null or
     * blank input clears both.
     */
    private void applyGiftRemark(String draft) {
        gift = "";
        remark = "";
        if (draft == null) return;
        String d = draft.trim();
        if (d.isEmpty()) return;
        String[] list = ev != null ? ev.gifts()
                : new String[]{"被面", "喜糖", "烟酒", "花圈", "花篮", "鞭炮", "红包"};
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && (list[i].equals(d) || d.startsWith(list[i] + " "))) {
                gift = list[i];
                remark = d.substring(gift.length()).trim();
                return;
            }
        }
        remark = d;
    }

    /**
     * Rejects a blank name and moves focus to that field. It also requires either a positive
     * amount or a recognized gift, so a gift-only entry may have amount 0.
     */
    private void doSave(final boolean nextAfter) {
        if (saving) return;
        final String name = etName.getText().toString().trim();
        if (name.isEmpty()) {
            Ui.toast(this, "请填写姓名");
            etName.requestFocus();
            return;
        }
        final double m = money();
        // Must run before the amount check, because that check reads gift.
        applyGiftRemark(etGiftRemark.getText().toString());
        if (m <= 0 && gift.isEmpty()) {
            Ui.toast(this, "请填写金额（纯礼品请直接写礼品名）");
            return;
        }
        final String addr = etAddr.getText().toString().trim();
        // The keyboard is hidden and the button disabled before the request starts. The flag and
        // the button are restored on the UI thread after success or a network error.
        hideKb();
        saving = true;
        btnSave.setEnabled(false);
        btnSave.setText("保存中…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mode == 1) {
                        // Edit mode also sends the record number. A remain field in the response
                        // that is zero or more is shown as the number of edits left.
                        final JSONObject o = Api.update(EntryActivity.this,
                                eid, rid, name, m, pay, gift, remark, addr);
                        final int remain = o.optInt("remain", -1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saving = false;
                                btnSave.setEnabled(true);
                                btnSave.setText("保存修改");
                                String msg = remain >= 0
                                        ? ("已修改，还可改 " + remain + " 次")
                                        : "已修改";
                                Ui.toast(EntryActivity.this, msg);
                                if (host != null) host.needReload();
                                finish();
                            }

                        });
                    } else {
                        // Add mode does not read the response body.
                        Api.add(EntryActivity.this, eid, name, m, pay, gift, remark, addr);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saving = false;
                                btnSave.setEnabled(true);
                                btnSave.setText("保存并录下一笔");
                                Ui.toast(EntryActivity.this, "已记入：" + name);
                                // When announcements are on, the saved name and amount are spoken.
                                if (P.ttsOn(EntryActivity.this))
                                    Speak.sayRecord(EntryActivity.this, name, m);
                                if (host != null) host.needReload();
                                // The form is cleared for the next record when nextAfter is set;
                                // otherwise the screen closes.
                                if (nextAfter) {
                                    resetForm();
                                } else {
                                    finish();
                                }
                            }

                        });
                    }
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saving = false;
                            btnSave.setEnabled(true);
                            btnSave.setText(mode == 1
                                            ? "保存修改" : "保存并录下一笔");
                            // Failures appear in a dialog that stays until it is dismissed, and
                            // the form keeps its input for a retry.
                            AlertDialog d = new AlertDialog.Builder(EntryActivity.this)
                                    .setTitle("没能保存")
                                    .setMessage(e.getMessage())
                                    .setPositiveButton("知道了", null).create();
                            d.show();
                            Ui.tintDialog(d);
                        }

                    });
                }
            }

        }).start();
    }

    /**
     * Clears the text fields, the amount and the gift/remark split but keeps the selected pay way,
     * so consecutive entries reuse it.
     */
    private void resetForm() {
        etName.setText("");
        etAddr.setText("");
        etGiftRemark.setText("");
        amtInt = "";
        amtDec = "";
        gift = "";
        remark = "";
        refreshMoney();
        syncQuickChips();
        fillNameChips("");
        etName.requestFocus();
    }

    /**
     * Hides the soft keyboard only when some view has focus. Any error from the system service is
     * ignored.
     */
    private void hideKb() {
        try {
            InputMethodManager im =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /**
     * Prefills the form from the intent extras of the record being edited.
     */
    private void fillFromIntent() {
        etName.setText(getIntent().getStringExtra("name"));
        double m = getIntent().getDoubleExtra("money", 0);
        if (m > 0) {
            long whole = (long) Math.floor(m);
            amtInt = String.valueOf(whole);
            long cent = Math.round((m - whole) * 100);
            amtDec = cent <= 0 ? "" : String.format("%02d", cent);
        }
        etAddr.setText(getIntent().getStringExtra("address"));
        String g0 = getIntent().getStringExtra("gift");
        String r0 = getIntent().getStringExtra("remark");
        gift = g0 != null ? g0 : "";
        remark = r0 != null ? r0 : "";
        // Gift and remark are joined with a space into the single field. doSave classifies the
        // field's text again with applyGiftRemark.
        if (!gift.isEmpty() && !remark.isEmpty()) {
            etGiftRemark.setText(gift + " " + remark);
        } else if (!gift.isEmpty()) {
            etGiftRemark.setText(gift);
        } else {
            etGiftRemark.setText(remark);
        }
        // The edit count only feeds the hint text, and the limit stated there is not checked in
        // this screen.
        editCount = getIntent().getIntExtra("edit_count", 0);
        if (tvEditHint != null) {
            tvEditHint.setText("这条记录已修改 " + editCount
                    + " 次（最多 3 次，改满后请用「冲正」纠错）");   
        }
        // A missing or empty pay extra keeps the default way.
        String p = getIntent().getStringExtra("pay");
        if (p != null && !p.isEmpty()) {
            pay = p;
            paintPay();
        }
        // Repaints the amount and the chips, because amtInt and amtDec were set directly above.
        refreshMoney();
        syncQuickChips();
    }
}

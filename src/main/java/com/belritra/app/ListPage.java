/*
 * Builds the list tab: an app bar with a shoot button and an include-reversed toggle, a search
 * box, scrolling channel chips, a totals line, and a rounded ListView backed by RecAdapter. The
 * search text, chip taps and toggle each push a filter into the adapter, then call paintChips and
 * updateSum, which read counts and visible rows back from it. refresh only works once build has
 * created the adapter: it either triggers a full reload when MainActivity.DIRTY is set, or reloads
 * activity.recs into the adapter and redraws chips and totals.
 */
package com.belritra.app;

import android.content.Intent;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 列表 Tab：功能栏 · 搜索 · 渠道 chips · 合计行 · 记录列表。
 */
public class ListPage implements Page {

    /**
     * Chip labels in display order; paintChips pairs chips.get(i) with CHANS[i], and index 0
     * matches chan's initial value.
     */
    private static final String[] CHANS = {"全部","现金","微信","支付宝","有贺礼","已冲正"};

    private final MainActivity activity;
    private RecAdapter adapter;
    private EditText etSearch;
    private TextView tvSumLeft, tvSumRight, tvEmpty;
    private ListView list;
    private LinearLayout chipBar;
    /**
     * Filled by build in CHANS order, so paintChips can match chips to names by index.
     */
    private final ArrayList<TextView> chips = new ArrayList<TextView>();
    /**
     * The selected channel; refresh re-applies it to the adapter after each setData.
     */
    private String chan = "全部";

    public ListPage(MainActivity a) { this.activity = a; }

    @Override public View build() {
        MainActivity c = activity;
        LinearLayout root = W.col(c);
        root.setBackgroundColor(Ui.c(c, R.attr.tcBg));

        // 1) 功能栏（右上行动区）：拍 / 含冲正
        LinearLayout actions = W.row(c);
        actions.setGravity(Gravity.CENTER_VERTICAL);

        TextView addBtn = W.tv(c, "拍", 12.5f, 0xFFFFFFFF, true);
        addBtn.setGravity(Gravity.CENTER);
        addBtn.setBackground(Ui.round(Ui.c(c, R.attr.tcAccent), 99, c));
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!activity.canEdit) { Ui.toast(activity,"只读账号不能录入"); return; }
                activity.startActivity(new Intent(activity, OcrShootActivity.class));
            }
        });
        LinearLayout.LayoutParams lpAdd = new LinearLayout.LayoutParams(Ui.dp(c,34), Ui.dp(c,34));
        lpAdd.rightMargin = Ui.dp(c,10);
        actions.addView(addBtn, lpAdd);

        TextView lbl = W.tv(c, "含冲正", 11, Ui.c(c, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams lpLbl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLbl.rightMargin = Ui.dp(c,7);
        actions.addView(lbl, lpLbl);
        // A one-element array lets the flag be handed to W.toggle and read inside the Runnable,
        // which forwards showRev[0] to the adapter.
        final boolean[] showRev = {true};
        actions.addView(W.toggle(c, true, showRev, new Runnable() {
            @Override public void run() {
                // The adapter is only created near the end of build, so listeners guard against it
                // being null.
                if (adapter != null) adapter.setShowReversed(showRev[0]);
                // Hiding or showing reversed records changes the chip counts and the total, so
                // both are redrawn.
                paintChips(); updateSum();
            }
        }));
        root.addView(W.appBar(c, "礼簿记录", null, null, null, actions),
                new LinearLayout.LayoutParams(-1,-2));

        // 2) 搜索方框（背景 tcCard + 放大镜图标）
        LinearLayout sbox = W.row(c);
        sbox.setBackground(Ui.roundStroke(Ui.c(c, R.attr.tcCard), 13,
                1, Ui.c(c, R.attr.tcLine), c));
        sbox.setPadding(Ui.dp(c,13), 0, Ui.dp(c,13), 0);
        LinearLayout.LayoutParams lpSb = new LinearLayout.LayoutParams(-1, Ui.dp(c,45));
        lpSb.leftMargin = lpSb.rightMargin = Ui.dp(c,16);
        lpSb.topMargin = Ui.dp(c,2);
        root.addView(sbox, lpSb);

        ImageView si = new ImageView(c);
        si.setImageResource(R.drawable.ic_search);
        si.setColorFilter(Ui.c(c, R.attr.tcTabOff), PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams lpIc = new LinearLayout.LayoutParams(Ui.dp(c,16), Ui.dp(c,16));
        lpIc.rightMargin = Ui.dp(c,9);
        sbox.addView(si, lpIc);

        etSearch = new EditText(c);
        etSearch.setBackgroundColor(0);
        etSearch.setHint("搜索姓名 / 地址 / 备注");
        etSearch.setTextSize(13);
        etSearch.setSingleLine(true);
        etSearch.setTextColor(Ui.c(c, R.attr.tcText));
        etSearch.setHintTextColor(Ui.c(c, R.attr.tcTabOff));
        etSearch.setPadding(0,0,0,0);
        // Zero width with weight 1 lets the field fill the row left over after the icon.
        sbox.addView(etSearch, new LinearLayout.LayoutParams(0, -1, 1));
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int co){}
            public void onTextChanged(CharSequence s,int a,int b,int co){}
            public void afterTextChanged(Editable s){
                if (adapter != null) adapter.setKeyword(s.toString());
                updateSum();
            }
        });

        // 3) 渠道 chips（横向可滚动）
        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams lpCh = new LinearLayout.LayoutParams(-1, -2);
        lpCh.leftMargin = Ui.dp(c,16); lpCh.topMargin = Ui.dp(c,9);
        root.addView(hs, lpCh);
        chipBar = W.row(c);
        chipBar.setPadding(0, Ui.dp(c,2), Ui.dp(c,16), Ui.dp(c,8));
        hs.addView(chipBar, new LinearLayout.LayoutParams(-2,-2));
        for (int i=0;i<CHANS.length;i++) {
            final String name = CHANS[i];
            // i==0 renders "全部" as selected at start, consistent with chan's default.
            TextView ch = W.chip(c, name, i==0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, Ui.dp(c,27));
            lp.rightMargin = Ui.dp(c,7);
            ch.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // chan is set before paintChips so the highlight moves to the tapped chip.
                    chan = name; paintChips();
                    if (adapter!=null) adapter.setChannel(name);
                    updateSum();
                }
            });
            chips.add(ch);
            chipBar.addView(ch, lp);
        }

        // 4) 合计行（sum-line）
        LinearLayout sum = W.row(c);
        sum.setGravity(Gravity.CENTER_VERTICAL);
        sum.setPadding(Ui.dp(c,18), Ui.dp(c,2), Ui.dp(c,18), Ui.dp(c,8));
        root.addView(sum, new LinearLayout.LayoutParams(-1,-2));
        tvSumLeft = W.tv(c, "", 11.5f, Ui.c(c, R.attr.tcTabOff), false);
        sum.addView(tvSumLeft, W.lpw(1, -2));
        tvSumRight = W.tv(c, "", 11.5f, Ui.c(c, R.attr.tcTabOff), false);
        sum.addView(tvSumRight);

        // 5) 列表（圆角 + 描边 + 裁切）
        FrameLayout listHolder = new FrameLayout(c);
        // Zero height with weight 1 gives the list all the vertical space left below the totals
        // line.
        LinearLayout.LayoutParams lpList = new LinearLayout.LayoutParams(-1, 0, 1);
        lpList.leftMargin = lpList.rightMargin = Ui.dp(c,16);
        lpList.bottomMargin = Ui.dp(c,10);
        root.addView(listHolder, lpList);

        list = new ListView(c);
        list.setBackground(Ui.roundStroke(Ui.c(c, R.attr.tcCard), 16,
                1, Ui.c(c, R.attr.tcLine), c));
        // Clipping to a rounded outline with the same 16dp radius as the background keeps row
        // backgrounds inside the rounded corners.
        list.setClipToOutline(true);
        list.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0,0,v.getWidth(),v.getHeight(), Ui.dp(activity,16));
            }
        });
        list.setDivider(new ColorDrawable(Ui.c(c, R.attr.tcBg)));
        // Math.max keeps the divider at least 1 px even when the converted 0.8dp comes out as 0.
        list.setDividerHeight(Math.max(1, Ui.dp(c,0.8f)));
        list.setSelector(new ColorDrawable(0));
        list.setCacheColorHint(0);
        list.setVerticalScrollBarEnabled(false);
        adapter = new RecAdapter(c);
        list.setAdapter(adapter);
        listHolder.addView(list, new FrameLayout.LayoutParams(-1, -1));

        tvEmpty = W.tv(c, "没有符合条件的记录", 12.5f, Ui.c(c, R.attr.tcTabOff), false);
        tvEmpty.setGravity(Gravity.CENTER);
        listHolder.addView(tvEmpty, new FrameLayout.LayoutParams(-1,-1));
        // The centered message replaces the list whenever the filtered adapter has no rows.
        list.setEmptyView(tvEmpty);
        return root;
    }

    /**
     * Selected chips get chip_on and accent text, the others the plain style; each label gets the
     * adapter's count for that channel, e.g. "微信 3", but labels are left unchanged while the
     * adapter is null.
     */
    private void paintChips() {
        for (int i=0;i<chips.size();i++) {
            TextView ch = chips.get(i);
            String name = CHANS[i];
            boolean on = name.equals(chan);
            ch.setBackgroundResource(on ? R.drawable.chip_on : R.drawable.chip);
            ch.setTextColor(Ui.c(activity,
                    on ? R.attr.tcOnAccent : R.attr.tcSub));
            if (adapter != null) ch.setText(name + " " + adapter.countOf(name));
        }
    }

    /**
     * Totals cover only rows currently passing the filters, adding absMoney of those where
     * isCounted holds, e.g. counted 200 and 500 plus one uncounted row give ¥700.00 if Ui.money
     * formats two decimals. The left text contrasts the filtered count with adapter.countAll().
     */
    private void updateSum() {
        if (adapter == null) return;
        int n = adapter.getCount();
        double s = 0;
        for (int i=0;i<n;i++) { Rec r = adapter.getItem(i); if (r.isCounted()) s += r.absMoney(); }
        tvSumLeft.setText("共 "+n+" 条 · "+adapter.countAll()+" 条在册");
        // The event's own wording for the total is used when an event is loaded, otherwise "合计".
        String word = activity.ev != null ? activity.ev.totalWord() : "合计";
        tvSumRight.setText(word + " ¥" + Ui.money(s));
    }

    @Override public void refresh() {
        // The flag is cleared before loadAll so it triggers a single reload, and the method
        // returns without touching the adapter in this call.
        if (MainActivity.DIRTY) { MainActivity.DIRTY = false; activity.loadAll(false); return; }
        if (adapter == null) return;
        adapter.setData(activity.recs);
        // The channel is re-applied after new data so the previous chip selection still filters
        // the list.
        adapter.setChannel(chan);
        paintChips();
        updateSum();
        // The search hint takes the event's guest word, otherwise keeping the generic hint set in
        // build.
        if (activity.ev != null)
            etSearch.setHint("搜" + activity.ev.guestWord() + "姓名 / 地址 / 备注");
    }
}

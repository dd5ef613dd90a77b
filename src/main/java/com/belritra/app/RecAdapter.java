/*
 * Backs a list of records: setData stores the full list, and each setter changes one criterion and
 * calls filter, which rebuilds the visible subset and notifies the list. Rows come from the static
 * rowView, which getView uses. A row click reads the record id from the view tag and opens the
 * detail screen through activity.goDetail. countOf applies the same status and channel rules as
 * filter but not the keyword, so channel counts do not change while a search is typed.
 */
package com.belritra.app;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 礼单列表适配器 */
public class RecAdapter extends BaseAdapter {

    private final MainActivity activity;
    /**
     * The full list from setData; it is never filtered in place.
     */
    private final List<Rec> all = new ArrayList<Rec>();   // 全量
    /**
     * Rebuilt by each filter call; getCount, getItem and getItemId all index this list.
     */
    private final List<Rec> show = new ArrayList<Rec>();  // 实际显示
    private String keyword = "";
    private String chan    = "全部";
    /**
     * When false, filter and countOf both skip every record whose status is not "normal".
     */
    private boolean showReversed = true;   // 是否含非 normal 状态的单

    public RecAdapter(MainActivity a) { this.activity = a; }

    public void setData(List<Rec> items) {
        all.clear();
        if (items != null) all.addAll(items);
        filter();
    }

    public void setKeyword(String kw) { this.keyword = kw == null ? "" : kw.trim(); filter(); }
    public void setChannel(String c)  { this.chan    = c  == null ? "全部" : c; filter(); }
    public void setShowReversed(boolean v) { this.showReversed = v; filter(); }

    /**
     * Tests run in this order: status, then keyword, then channel. A record must pass all three to
     * be shown.
     */
    private void filter() {
        show.clear();
        for (Rec r : all) {
            if (!showReversed && !"normal".equals(r.status)) continue;
            if (!keyword.isEmpty()) {
                // Fields are joined without separators, and the id appears twice. For id 12 the
                // text ends in "12第12号", so both "12" and "第12号" match. A keyword can also match
                // across the boundary of two adjacent fields.
                String hay = (r.name + r.address + r.remark + r.gift + r.payWay + r.id + "第" + r.id + "号");
                if (!hay.contains(keyword)) continue;
            }
            // The channel "全部" turns the channel test off.
            if (!"全部".equals(chan) && !matchChan(r, chan)) continue;
            show.add(r);
        }
        notifyDataSetChanged();
    }

    /**
     * Three labels are status or gift filters, and "其它" matches pay ways that contain none of the
     * three names. Any other label needs exact equality. For example, "微信转账" matches neither "其它"
     * nor "微信".
     */
    private boolean matchChan(Rec r, String c) {
        if ("已冲正".equals(c)) return !"normal".equals(r.status);
        if ("有贺礼".equals(c)) return !r.gift.isEmpty();
        if ("其它".equals(c)) return !(r.payWay.contains("现金") || r.payWay.contains("微信") || r.payWay.contains("支付宝"));
        return c.equals(r.payWay.isEmpty() ? "现金" : r.payWay);
    }

    /** 某通道下的有效笔数（用于通道计数） */
    public int countOf(String c) {
        // The keyword is not applied here, only the status and channel rules.
        int n = 0;
        for (Rec r : all) {
            if (!showReversed && !"normal".equals(r.status)) continue;
            if ("全部".equals(c) || matchChan(r, c)) n++;
        }
        return n;
    }
    public int countAll() { return countOf("全部"); }

    @Override
    public int getCount() { return show.size(); }
    @Override
    public Rec getItem(int p) { return show.get(p); }
    @Override
    public long getItemId(int p) { return show.get(p).id; }

    @Override
    public View getView(int p, View cv, ViewGroup parent) {
        Rec r = show.get(p);
        return rowView(activity, r, true, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the tag that rowView sets to r.id.
                Integer id = (Integer) v.getTag();
                if (id != null) activity.goDetail(id);
            }
        });
    }

    /**
     * 共享的"一行卡片"视图。
     * @param clickable 为 true 时在副信息中显示剩余可改次数
     * @param listener  点击回调，能从 v.getTag() 拿到 rec.id
     */
    public static View rowView(MainActivity a, final Rec r, boolean clickable, View.OnClickListener listener) {
        // Voided and pending records are drawn in the muted tcTabOff colour.
        final boolean counted = r.isCounted();

        LinearLayout row = W.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Click listeners rely on this tag to find the record id.
        row.setTag(r.id);
        row.setClickable(true);
        row.setOnClickListener(listener);
        row.setBackgroundResource(R.drawable.ripple_row);  // 触摸涟漪

        int vpad = Ui.dp(a, 10), hpad = Ui.dp(a, 12);
        row.setPadding(hpad, vpad, hpad, vpad);

        // 姓名头像
        TextView avatar = W.avatar(a, r.name, !counted);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(a,38), Ui.dp(a,38));
        ap.rightMargin = Ui.dp(a, 11);
        row.addView(avatar, ap);

        // 中：姓名 + 状态 Tag + 通道 Tag / 副信息
        LinearLayout mid = W.col(a);
        // Zero width with weight 1 makes the middle column take the spare space, which keeps the
        // amount at the right edge.
        mid.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout nameRow = W.row(a);
        String nm = (r.name == null || r.name.isEmpty()) ? "（未填姓名）" : r.name;
        TextView nv = W.tv(a, nm, 15, Ui.c(a, counted ? R.attr.tcText : R.attr.tcTabOff), true);
        nv.setTypeface(Ui.serifBold());
        nv.setSingleLine(true); nv.setEllipsize(TextUtils.TruncateAt.END);
        // Only voided records are struck through; pending ones are greyed but not struck.
        if (r.isVoided()) nv.setPaintFlags(nv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        nameRow.addView(nv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 状态 Tag（可能为空）
        TextView stTag = W.statusTag(a, r);
        if (stTag != null) {
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sp.leftMargin = Ui.dp(a, 6);
            nameRow.addView(stTag, sp);
        }

        // 通道 Tag
        TextView pt = W.payTag(a, r.payWay.isEmpty() ? "现金" : r.payWay);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.leftMargin = Ui.dp(a, 6);
        nameRow.addView(pt, pp);
        mid.addView(nameRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView sub = W.tv(a, subLine(r, clickable), 10.5f, Ui.c(a, R.attr.tcTabOff), false);
        sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = Ui.dp(a, 3);
        mid.addView(sub, sp);
        row.addView(mid);

        // 右：金额 / 预作废显示待定
        String moneyTxt = W.moneyFull(r.absMoney());
        // A pending record shows this placeholder instead of its amount.
        if (r.isPending()) moneyTxt = "待定";
        TextView money = W.tv(a, moneyTxt, 14.5f, Ui.c(a, counted ? R.attr.tcMoney : R.attr.tcTabOff), true);
        money.setTypeface(Ui.numBold());
        money.setSingleLine(true);
        if (r.isVoided()) money.setPaintFlags(money.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.leftMargin = Ui.dp(a, 8);
        row.addView(money, mp);

        return row;
    }

    /**
     * Builds the grey second line: an optional short date, the record number, then status text or,
     * for other records, the non-empty address, gift and remark.
     */
    private static String subLine(Rec r, boolean clickable) {
        StringBuilder sb = new StringBuilder();
        String date = Ui.timeShort(r.createTime);
        if (!date.isEmpty()) sb.append(date).append(" · ");
        sb.append("第 ").append(r.id).append(" 号");
        if (r.isVoided()) {
            sb.append(" · 已冲正隐藏");
        } else if (r.isPending()) {
            sb.append(" · 冲正第 ").append(r.voidOf).append(" 号 · 待补填姓名");
        } else if (r.isReversal()) {
            sb.append(" · 冲正第 ").append(r.voidOf).append(" 号");
        } else {
            if (!r.address.isEmpty()) sb.append(" · ").append(r.address);
            if (!r.gift.isEmpty())    sb.append(" · ").append(r.gift);
            if (!r.remark.isEmpty())  sb.append(" · ").append(r.remark);
            if (clickable) {
                // Allows three edits in total. With editCount 1 the line shows "可改 2 次", and from
                // 3 onward nothing is added.
                int left = 3 - r.editCount;
                if (left > 0) sb.append(" · 可改 ").append(left).append(" 次");
            }
        }
        return sb.toString();
    }
}

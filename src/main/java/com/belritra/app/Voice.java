/*
 * Turns free text about received gifts into Draft records holding a name, an amount, a payment
 * method, a gift item and a remark. It also writes amounts back out as Chinese numerals. parse
 * turns Chinese and ASCII separators into commas and splits on them. splitByAmounts then cuts each
 * clause after every amount it finds, so one clause can hold several givers, and one pulls the
 * fields out of each piece. Amounts are Arabic digits with an optional unit, or Chinese numeral
 * groups that cnInt converts; intToCn and moneyCn go the other way. Only static constants are
 * shared, so calls need no order.
 */
package com.belritra.app;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Voice Input Engine */
public class Voice {

    /**
     * One parsed record; pay starts as 现金 and changes only when one finds another payment word.
     */
    public static class Draft {
        public String name = "";
        public double money = 0;
        public String pay = "现金";
        public String gift = "";
        public String remark = "";
        public String raw = "";
        /**
         * nameLow is set when no name was left; moneyLow is set when there is neither a positive
         * amount nor a gift.
         */
        public boolean nameLow = false, moneyLow = false;
        /**
         * A draft is usable with a name plus either a positive amount or a gift, so a gift-only
         * entry such as 张三花圈 counts.
         */
        public boolean usable(){ return !name.isEmpty() && (money > 0 || !gift.isEmpty()); }
        public String title(){ return name.isEmpty() ? "（姓名待补）" : name; }
    }

    /**
     * Up to seven integer digits and two decimals; a longer digit run matches only its first seven
     * digits.
     */
    private static final Pattern P_ARABIC = Pattern.compile("(\\d{1,7}(?:\\.\\d{1,2})?)");
    /**
     * Needs a 元, 块 or 圆 after the numerals, so a bare count like 一个 is not taken as money.
     */
    private static final Pattern P_CN_MONEY = Pattern.compile("([零〇一二两俩三四五六七八九十百千万]{1,9})\\s*[元块圆]");
    /**
     * Gift words are tried in array order and the first one contained in the text wins; 被面, 花篮 and
     * 鞭炮 appear in both lists.
     */
    private static final String[] GIFTS_RED = {"被面","喜糖","烟酒","红包","毛毯","被子","花篮","鞭炮"};
    private static final String[] GIFTS_WHITE = {"花圈","挽联","纸品","被面","香烛","花篮","鞭炮"};

    /**
     * Returns an empty list for null text; a segment with no name, no amount and no gift adds
     * nothing.
     */
    public static ArrayList<Draft> parse(String text, boolean whiteEvent){
        ArrayList<Draft> out = new ArrayList<Draft>();
        if(text==null) return out;
        String s = text.replace('，', ',').replace('。', ',').replace('；', ',')
                .replace('、', ',').replace(';', ',').replace('！', ',').replace('!', ',')
                .replace('\n', ',').replace('\r', ',');
        String[] parts = s.split(",");
        for(int pi = 0; pi < parts.length; pi++){
            String p = parts[pi]==null ? "" : parts[pi].trim();
            if(p.isEmpty()) continue;
            // A clause such as 张三200李四300 becomes two segments, 张三200 and 李四300.
            ArrayList<String> segs = splitByAmounts(p);
            for(int si = 0; si < segs.size(); si++){
                Draft d = one(segs.get(si), whiteEvent);
                if(d != null) out.add(d);
            }
        }
        return out;
    }

    /** 金额分段：紧跟金额的称呼"归下一份"(如"二百李四 1000 张三") */
    private static ArrayList<String> splitByAmounts(String s){
        ArrayList<String> outs = new ArrayList<String>();
        ArrayList<int[]> am = findAllAmounts(s);
        // With zero or one amount the clause stays whole, because there is nothing to separate.
        if(am.size() < 2){ outs.add(s); return outs; }
        int prev = 0;
        for(int i = 0; i < am.size(); i++){
            // Each cut goes after the amount plus trailing unit and payment words, so 200元微信 stays
            // with its giver.
            int nameEnd = skipTail(s, am.get(i)[1]);
            int segEnd = 0;
            if(i + 1 < am.size()){
                segEnd = am.get(i+1)[0];
            } else {
                segEnd = s.length();
            }
            // A remark right after an amount stays with that amount's segment instead of starting
            // the next one.
            if(i+1 < am.size() && nameEnd < segEnd && (s.substring(nameEnd,segEnd).startsWith("备注")||s.substring(nameEnd,segEnd).startsWith("注明")))
                nameEnd = segEnd;
            if(nameEnd > s.length()) nameEnd = s.length();
            outs.add(s.substring(prev, nameEnd));
            prev = nameEnd;
        }
        // Text after the last amount's tail is appended to the last segment, so it can become that
        // record's note.
        if(prev < s.length()){
            if(!outs.isEmpty()){
                int last = outs.size()-1;
                outs.set(last, outs.get(last) + s.substring(prev));
            }
        }
        return outs;
    }

    /**
     * Advances past currency suffixes and payment-method words and returns the first index that is
     * neither.
     */
    private static int skipTail(String s, int j){
        while(j < s.length()){
            char c = s.charAt(j);
            if(c=='元'||c=='块'||c=='圆'||c=='整'||c=='钱'){ j++; continue; }
            if(s.startsWith("微信",j)){ j += 2; continue; }
            if(s.startsWith("支付宝",j)){ j += 3; continue; }
            if(s.startsWith("余额宝",j)){ j += 3; continue; }
            if(s.startsWith("现金",j)){ j += 2; continue; }
            break;
        }
        return j;
    }

    private static ArrayList<int[]> findAllAmounts(String s){
        ArrayList<int[]> out = new ArrayList<int[]>();
        int i = 0;
        while(i < s.length()){
            char c = s.charAt(i);
            int[] hit = null;
            // Digits are tried first; a non-digit position falls through to the Chinese-numeral
            // check, and each hit resumes scanning at its end.
            if(c>='0' && c<='9') hit = arabicAt(s, i);
            if(hit==null) hit = cnMoneyAt(s, i);
            if(hit != null){ out.add(hit); i = hit[1]; }
            else i++;
        }
        return out;
    }

    private static int[] arabicAt(String s, int i){
        int j = i;
        while(j < s.length() && ((s.charAt(j)>='0' && s.charAt(j)<='9') || s.charAt(j)=='.')) j++;
        if(j==i) return null;
        // At most one suffix character is included in the span; arabicAt is only reached at a
        // digit, so the span is never empty.
        if(j < s.length() && (s.charAt(j)=='万'||s.charAt(j)=='千'||s.charAt(j)=='百'||s.charAt(j)=='元'||s.charAt(j)=='块'||s.charAt(j)=='圆'||s.charAt(j)=='整')) j++;
        return new int[]{i, j};
    }

    /**
     * A group must start with a digit numeral or 十, so 十五元 is found here.
     */
    private static int[] cnMoneyAt(String s, int i){
        if(i >= s.length() || (digitOf(s.charAt(i)) < 0 && s.charAt(i) != '十')) return null;
        int j = i + 1;
        while(j < s.length()){
            char c = s.charAt(j);
            if(unitOf(c) > 0){ j++; continue; }
            // A digit is only absorbed right after a unit, so 两千五 is one group while 三四 stops
            // after 三.
            if(digitOf(c) >= 0 && unitOf(s.charAt(j-1)) > 0){ j++; continue; }
            break;
        }
        String g = s.substring(i, j);
        // Without a unit, single numerals in names or counts are not treated as money.
        if(g.length() < 2 || !hasUnit(g)) return null;
        if(!validCnGroup(g) || cnInt(g) <= 0) return null;
        return new int[]{i, j};
    }

    private static Draft one(String segIn, boolean white){
        String seg = segIn == null ? "" : segIn.trim();
        if(seg.isEmpty()) return null;
        Draft d = new Draft(); d.raw = seg;
        // Filler verbs and words like 礼金 become spaces, so they are not read as part of a name.
        String s = seg.replace("随礼"," ").replace("礼金"," ").replace("奠金"," ")
                .replace("贺礼"," ").replace("奠仪"," ").replace("收到"," ")
                .replace("收了"," ").replace("给了"," ").replace("转账"," ")
                .replace("一共"," ").replace("总共"," ");
        // Only the first matching payment word is used; 余额宝 is recorded as 支付宝.
        if(s.contains("微信")){ d.pay="微信"; s=s.replace("微信"," "); }
        else if(s.contains("支付宝")){ d.pay="支付宝"; s=s.replace("支付宝"," "); }
        else if(s.contains("余额宝")){ d.pay="支付宝"; s=s.replace("余额宝"," "); }
        else if(s.contains("现金")){ s=s.replace("现金"," "); }
        String[] gm = white ? GIFTS_WHITE : GIFTS_RED;
        for(int gi = 0; gi < gm.length; gi++){
            // Also blanks each measure word, with one numeral before it (e.g. 两床), so the count is
            // not read as an amount and a numeral in the name stays.
            if(s.contains(gm[gi])){ d.gift = gm[gi]; s=s.replace(gm[gi]," ").replaceAll("[一二两三四五六七八九十几]?(个|条|床|对|箱|提|件|副|斤|盒|包|床)"," "); break; }
        }
        // Everything from the first note keyword onward becomes the note and is cut away before
        // the amount is searched.
        int ni = s.indexOf("备注"); if(ni<0) ni=s.indexOf("注明"); if(ni<0) ni=s.indexOf("注:"); if(ni<0) ni=s.indexOf("注："); String note=""; if(ni>=0){ note = s.substring(ni).replace("备注"," ").replace("注明"," ").replace("注:"," ").replace("注："," "); s=s.substring(0,ni); }
        String amtSeg = s;
        int mStart=-1, mEnd=-1;
        double value = 0;
        java.util.regex.Matcher m = P_ARABIC.matcher(s);
        if(m.find()){
            try{ value = Double.parseDouble(m.group(1)); }catch(Exception ig){}
            mStart = m.start(); mEnd = m.end();
            // A multiplier right after the digits scales the value; 1.5万 gives 15000 and moves
            // mEnd past the 万.
            if(mEnd<s.length()){ char uc=s.charAt(mEnd); if(uc=='万'){value*=10000;mEnd++;} else if(uc=='千'){value*=1000;mEnd++;} else if(uc=='百'){value*=100;mEnd++;} }
            while(mEnd<s.length() && "元块圆整钱".indexOf(s.charAt(mEnd))>=0) mEnd++;
            d.money = value; amtSeg = s.substring(0, mStart);
        } else {
            String cg=null; int cs=-1, ce=-1;
            // Tries successive P_CN_MONEY matches until a valid group appears; in 三四百元 the group
            // 三四百 is rejected and the retry from the next character finds 四百元 = 400.
            for(int fi=0; fi<s.length(); ){
                Matcher mc=P_CN_MONEY.matcher(s); mc.region(fi, s.length());
                if(mc.find()){
                    if(validCnGroup(mc.group(1))){ cg=mc.group(1); cs=mc.start(); ce=mc.end(); break; }
                    fi=mc.start()+1; continue;
                }
                break;
            }
            // With no suffixed group, findCnMoney accepts a unit-bearing group without 元; the text
            // before the amount becomes the name.
            if(cg != null){ d.money = cnInt(cg); mStart=cs; mEnd=ce; amtSeg = s.substring(0, cs); }
            else { int[] seg2 = findCnMoney(s); if(seg2 != null){ d.money = cnInt(s.substring(seg2[0],seg2[1])); mStart=seg2[0]; mEnd=seg2[1]; amtSeg = s.substring(0,mStart); } }
        }
        // Text after the amount becomes the note only when no explicit note keyword was found.
        String tail = (mStart>=0) ? s.substring(mEnd) : "";
        if(note.trim().isEmpty() && !tail.trim().isEmpty()) note = tail;
        // Strips filler words, whitespace and ASCII punctuation, so a note made only of these ends
        // up empty.
        note = note.replace("备注"," ").replace("注明"," ").replace("带了"," ").replace("带"," ").replace("说"," ").replace("了"," ").replace("是"," ").replaceAll("[\\s\\p{Punct}]+","").trim();
        // The remark is dropped whenever a gift was found, and is otherwise cut to 16 characters.
        if(!note.isEmpty() && d.gift.isEmpty()){ d.remark = note.length()>16?note.substring(0,16):note; }
        String rawName = amtSeg.replace("元"," ").replace("块"," ").replace("钱"," ").replace("整"," ").replace("给"," ").replace("送"," ").replace("交"," ").replace("是"," ").replace("的"," ").replace("随"," ").replace("带"," ").replace("了"," ").replace(":"," ").replace("："," ").replace("\"", " ").replace("“", " ").replace("”", " ");
        String nm = rawName.replaceAll("[\\s\\p{Punct}]+","").trim();
        // Names longer than 12 characters are cut to 12.
        d.name = nm.length()>12?nm.substring(0,12):nm;
        if(d.name.isEmpty()) d.nameLow = true;
        if(d.money<=0 && d.gift.isEmpty()) d.moneyLow = true;
        // Segments that give no name, no amount and no gift yield null, and parse skips them.
        if(d.name.isEmpty() && d.money<=0 && d.gift.isEmpty()) return null;
        return d;
    }

    /**
     * True only for a non-empty string made entirely of numeral and unit characters.
     */
    private static boolean isCnNum(String g){ for(int i=0;i<g.length();i++){ if(digitOf(g.charAt(i))<0 && unitOf(g.charAt(i))==0) return false; } return !g.isEmpty(); }
    private static boolean hasUnit(String g){ for(int i=0;i<g.length();i++){ if(unitOf(g.charAt(i))>0) return true; } return false; }

    /**
     * Returns the first group that is at least two characters long, holds a unit, is valid and has
     * a positive value; otherwise null.
     */
    private static int[] findCnMoney(String s){
        for(int i=0;i<s.length();i++){
            if(digitOf(s.charAt(i))<0 && s.charAt(i)!='十') continue;
            int j=i+1;
            while(j<s.length()){
                char c=s.charAt(j);
                if(unitOf(c)>0){ j++; continue; }
                if(digitOf(c)>=0 && unitOf(s.charAt(j-1))>0){ j++; continue; }
                break;
            }
            String g=s.substring(i,j);
            if(g.length()>=2 && hasUnit(g) && validCnGroup(g) && cnInt(g)>0) return new int[]{i,j};
        }
        return null;
    }

    /** 校验连续汉字数字串是否合法（不把多个单独数字拼成大数）*/
    private static boolean validCnGroup(String g){
        if(g==null || g.isEmpty()) return false;
        if(digitOf(g.charAt(0))<0 && g.charAt(0)!='十') return false;
        // Two digit numerals side by side mean separate numbers, such as 三四, and must not be
        // merged into one value.
        // A unit below 万 after a smaller one since the last 万, as 百 in 十两百, is no one number.
        int lu=0;
        for(int i=0;i<g.length();i++){
            if(i>0 && digitOf(g.charAt(i))>=0 && digitOf(g.charAt(i-1))>=0) return false;
            int u=unitOf(g.charAt(i));
            if(u==10000) lu=0; else if(u>0){ if(lu>0 && u>lu) return false; lu=u; }
        }
        return true;
    }

    private static int digitOf(char c){
        switch(c){ case '零': case '〇': return 0; case '一': return 1; case '二': case '两': case '俩': return 2; case '三': return 3; case '四': return 4; case '五': return 5; case '六': return 6; case '七': return 7; case '八': return 8; case '九': return 9; default: return -1; }
    }
    /**
     * 0 marks a non-unit, which callers use as their test.
     */
    private static int unitOf(char c){ switch(c){ case '十': return 10; case '百': return 100; case '千': return 1000; case '万': return 10000; default: return 0; } }

    public static double cnInt(String s){
        if(s==null || s.isEmpty()) return 0;
        // pend holds the digit waiting for a unit (-1 when none), pu the last unit, sect the value
        // below 万, and total the 万 multiples.
        int pend=-1, pu=1; boolean zero=false; long sect=0, total=0;
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i); int d=digitOf(c);
            if(d>=0){
                if(d==0){ pend=-1; zero=true; }
                else { if(zero){ pend=d; pu=1; zero=false; } else { pend=d; } }
            } else {
                int uv=unitOf(c);
                if(uv==0) continue;
                // 万 closes the current section: 三万 gives total 30000 and resets sect.
                if(uv==10000){ if(pend<0) pend=0; total += (sect+pend)*10000; pend=-1; pu=10000; sect=0; }
                else { if(pend<0) pend=1; sect += (long)pend*uv; pu=uv; pend=-1; }
            }
        }
        // A trailing digit after a unit is read as the next lower place; 两千五 gives 2000 +
        // 5×100 = 2500 and 三万五 gives 35000.
        if(pend>=0){ if(pu>1) sect += pend*(pu/10); else sect += pend; }
        return total+sect;
    }

    public static String intToCn(long n){
        if(n==0) return "零"; 
        String[] D={"零","一","二","三","四","五","六","七","八","九"}; 
        String[] SU={"","十","百","千"}; 
        String[] BU={"","万","亿","万亿"}; 
        StringBuilder r=new StringBuilder(); int bu=0; int prev=0;
        while(n>0){
            int g=(int)(n%10000); n/=10000;
            // An all-zero four-digit group adds one 零 at the front unless one is already there,
            // and still advances the magnitude.
            if(g==0){ if(r.length()>0 && r.charAt(0)!='零') r.insert(0,D[0]); bu++; continue; }
            StringBuilder gs=new StringBuilder(); int gg=g; boolean z=false; int si=0;
            while(gg>0){ int dd=gg%10; if(dd==0){ if(gs.length()>0) z=true; } else { if(z){ gs.insert(0,D[0]); z=false; } gs.insert(0,D[dd]+SU[si]); } gg/=10; si++; }
            // A leading 一十 becomes 十, so 15 prints as 十五.
            String tmp=gs.toString(); if(tmp.startsWith("一十")) tmp=tmp.substring(1);
            // If the lower group is under 1000, a 零 bridges the gap: 10500 becomes 一万零五百.
            boolean thousand = prev>0 && prev<1000;
            if(thousand && r.length()>0 && r.charAt(0)!='零'){ r.insert(0,D[0]); }
            r.insert(0, tmp + BU[bu]); bu++; prev=g;
        }
        return r.toString();
    }

    public static String moneyCn(double v){
        // Rounded to whole jiao first, so 12.96 reads 十三元整.
        long t=Math.round(v*10); long yuan=t/10; int jiao=(int)(t%10);
        StringBuilder o=new StringBuilder(); o.append(intToCn(yuan)).append("元");
        // 200 prints as 二百元整 and 200.5 as 二百元五角.
        if(jiao==0) o.append("整"); else o.append(intToCn(jiao)).append("角");
        return o.toString();
    }
}

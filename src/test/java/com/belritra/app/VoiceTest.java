/*
 * Checks Voice.parse on how it splits spoken text into one draft per giver and reads Chinese or
 * Arabic amounts, pay ways, gifts and remarks. It also checks how moneyCn writes an amount in
 * Chinese, rounded to whole jiao.
 */
package com.belritra.app;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class VoiceTest {
    /**
     * Fails unless the text yields exactly one draft.
     */
    static Voice.Draft one(String text) {
        ArrayList<Voice.Draft> ds = Voice.parse(text, false);
        assertEquals(1, ds.size());
        return ds.get(0);
    }

    @Test public void parseSplitsGiversAndReadsAmountsPayWaysGiftsAndRemarks() {
        ArrayList<Voice.Draft> ds = Voice.parse("张三六百，李四微信八百，王五一千 备注邻居", false);
        assertEquals(3, ds.size());
        assertEquals("张三", ds.get(0).name); assertEquals(600, ds.get(0).money, 0);
        assertEquals("李四", ds.get(1).name); assertEquals(800, ds.get(1).money, 0); assertEquals("微信", ds.get(1).pay);
        assertEquals("王五", ds.get(2).name); assertEquals(1000, ds.get(2).money, 0); assertEquals("邻居", ds.get(2).remark);
        Voice.Draft d = one("刘备1.5万微信");
        assertEquals(15000, d.money, 0); assertEquals("微信", d.pay); assertEquals("刘备", d.name);
        d = one("赵六随礼两百 带了一床被子");
        assertEquals("赵六", d.name); assertEquals(200, d.money, 0); assertEquals("被子", d.gift);
        d = one("张三500元");
        assertEquals(500, d.money, 0); assertEquals("", d.remark);
        d = one("张三一条烟酒");
        assertEquals("张三", d.name); assertEquals("烟酒", d.gift); assertTrue(d.usable());
        // With no separator, the text is still split at the second name, and 三万五 reads as 35000.
        ds = Voice.parse("李雷十五元王五三万五", false);
        assertEquals(2, ds.size());
        assertEquals("李雷", ds.get(0).name); assertEquals(15, ds.get(0).money, 0);
        assertEquals("王五", ds.get(1).name); assertEquals(35000, ds.get(1).money, 0);
        // 十 stays in the name here, and 两百 is the amount.
        d = one("吴十两百");
        assertEquals("吴十", d.name); assertEquals(200, d.money, 0);
        // Read as 吴十 with 300.
        d = one("吴十三百元");
        assertEquals("吴十", d.name); assertEquals(300, d.money, 0);
    }

    @Test public void moneyCnRoundsToWholeJiao() {
        // 12.96 rounds to 13.0, leaving no jiao, so the text ends with 整.
        assertEquals("十三元整", Voice.moneyCn(12.96));
        assertEquals("二百元五角", Voice.moneyCn(200.5));
        // 10500 needs 零 for the empty thousands place between 万 and 五百.
        assertEquals("一万零五百元整", Voice.moneyCn(10500));
    }
}

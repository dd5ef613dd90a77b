/*
 * Checks that both app themes resolve every declared attribute to a color and can load every
 * drawable. It then checks text contrast on the hero and button backgrounds using the WCAG
 * contrast ratio.
 */
package com.belritra.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void bothThemesResolveEveryAttrAndDrawable() throws Exception {
        for (int theme : new int[]{R.style.Theme_App, R.style.Theme_App_White}) {
            Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
            // Reflection over R.attr also covers attributes added later, and a failure names the
            // missing field.
            for (Field f : R.attr.class.getFields()) {
                TypedValue v = new TypedValue();
                assertTrue(f.getName(), c.getTheme().resolveAttribute(f.getInt(null), v, true));
                assertTrue(f.getName(), v.type >= TypedValue.TYPE_FIRST_COLOR_INT && v.type <= TypedValue.TYPE_LAST_COLOR_INT);
            }
            for (Field f : R.drawable.class.getFields())
                assertNotNull(f.getName(), c.getDrawable(f.getInt(null)));
            // HomePage's hero labels are fixed near-white; the hero text also stands on the buttons.
            for (int bg : new int[]{R.attr.tcHero1, R.attr.tcHero2, R.attr.tcHero3, R.attr.tcBtn1, R.attr.tcBtn2}) {
                int b = Ui.c(c, bg);
                // Button colors are checked only against the hero text color. 4.5 and 3 are the
                // WCAG AA minimums for normal and for large text.
                if (bg != R.attr.tcBtn1 && bg != R.attr.tcBtn2) assertTrue(contrast(0xE6FFFFFF, b) >= 4.5);
                assertTrue(contrast(Ui.c(c, R.attr.tcHeroText), b) >= 3);
            }
        }
    }
    /**
     * Blends fg over bg by fg's alpha first, so 0xE6FFFFFF is white at 230/255. Shifts 16, 8 and 0
     * pick red, green and blue, weighted 0.2126, 0.7152 and 0.0722.
     */
    static double contrast(int fg, int bg) {
        double a = (fg >>> 24) / 255.0, l1 = 0, l2 = 0;
        for (int sh = 0; sh <= 16; sh += 8) {
            double w = sh == 16 ? 0.2126 : sh == 8 ? 0.7152 : 0.0722, cb = (bg >> sh & 255) / 255.0;
            double cf = a * (fg >> sh & 255) / 255.0 + (1 - a) * cb;
            l1 += w * lin(cf); l2 += w * lin(cb);
        }
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }
    /**
     * Converts an sRGB channel to linear light.
     */
    static double lin(double v) { return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4); }
}

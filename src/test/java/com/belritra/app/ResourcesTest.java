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
            for (Field f : R.attr.class.getFields()) {
                TypedValue v = new TypedValue();
                assertTrue(f.getName(), c.getTheme().resolveAttribute(f.getInt(null), v, true));
                assertTrue(f.getName(), v.type >= TypedValue.TYPE_FIRST_COLOR_INT && v.type <= TypedValue.TYPE_LAST_COLOR_INT);
            }
            for (Field f : R.drawable.class.getFields())
                assertNotNull(f.getName(), c.getDrawable(f.getInt(null)));
        }
    }
}

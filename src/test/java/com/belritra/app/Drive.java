package com.belritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: finds views the way a user sees them and waits for the server's replies. */
final class Drive {
    /** First shown view of the class whose text (or hint, for empty fields) starts with the prefix. */
    static <T extends View> T find(View v, Class<T> cls, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(v) && (prefix == null || text(v).startsWith(prefix))) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls, prefix);
            if (t != null) return t;
        }
        return null;
    }
    static <T extends View> List<T> all(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
        return out;
    }
    static List<EditText> fields(Activity a) { return all(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()); }
    static <T extends View> T find(Activity a, Class<T> cls, String prefix) {
        T t = find(a.getWindow().getDecorView(), cls, prefix);
        assertNotNull(prefix, t);
        return t;
    }
    private static String text(View v) {
        if (!(v instanceof TextView)) return "";
        TextView t = (TextView) v;
        return t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint());
    }
    /** Clicks the view or the nearest parent that handles clicks. */
    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (ok.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
    /** Waits for the activity to start another one (of the class, when given) and returns its intent. */
    static Intent started(Activity from, Class<?> cls) throws InterruptedException {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (cls != null) assertEquals(cls.getName(), i[0].getComponent().getClassName());
        return i[0];
    }
    static <T extends Activity> T next(Activity from, Class<T> cls) throws InterruptedException {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }
    /** Points the app at the stand-in, logs in as admin and makes a new 张府婚宴 the current event; returns its eid. */
    static int admin(com.belritra.stub.ApiServer server) throws Exception {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        P.setBase(c, "http://127.0.0.1:" + server.port());
        P.saveAuth(c, Api.login(c, "admin", "admin123").getString("token"), "", "", true);
        int eid = Api.eventAdd(c, "张府婚宴", "婚宴", "", "", "").getInt("eid");
        P.setEid(c, eid);
        return eid;
    }
    /** MainActivity as LoginActivity opens it, once the event has loaded. */
    static MainActivity main() throws Exception {
        MainActivity m = next(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        waitFor(() -> m.ev != null);
        return m;
    }
}

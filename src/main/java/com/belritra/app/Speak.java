/*
 * Wraps one shared text-to-speech engine in static state. init creates it once, and its callback
 * sets a Chinese locale, rate and pitch, marks it ready and speaks any text queued before then.
 * say keeps only the latest request while the engine is absent or not ready. release shuts the
 * engine down and clears the state so init can create a new one.
 */
package com.belritra.app;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class Speak {
    private static TextToSpeech tts;
    private static boolean ready = false;
    private static String pending;

    public static void init(Context context) {
        if (tts != null) return;
        // The application context keeps the engine from holding on to the caller's shorter-lived
        // context.
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            // A failed engine is dropped so a later init can create a new one. A null engine here
            // means release ran before initialization finished, so setup is abandoned.
            if (status != TextToSpeech.SUCCESS) { tts = null; return; }
            if (tts == null) return;
            try {
                int r = tts.setLanguage(Locale.CHINA);
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.CHINESE);
                }
                tts.setSpeechRate(0.85f);
                tts.setPitch(1.0f);
                ready = true;
                if (pending != null) { say(pending); pending = null; }
            } catch (Exception ignored) {}
        });
    }

    public static void sayRecord(Context context, String name, double amount) {
        StringBuilder sb = new StringBuilder();
        // Produces "name，amount，已记入。", omitting the amount part when it is zero or negative.
        sb.append(name).append("，");
        if (amount > 0) sb.append(Voice.moneyCn(amount)).append("，");
        sb.append("已记入。");
        say(sb.toString());
    }

    public static void say(String text) {
        if (text == null || text.isEmpty()) return;
        // Only the most recent request is kept; earlier pending text is overwritten.
        if (tts == null) { pending = text; return; }
        if (!ready) { pending = text; return; }
        // QUEUE_FLUSH interrupts whatever is being spoken instead of queueing behind it.
        try { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null); }
        catch (Exception ignored) {}
    }

    public static void stop() {
        try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
    }

    public static void release() {
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        tts = null; ready = false;
    }
}

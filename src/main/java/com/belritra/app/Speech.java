/*
 * Wraps the platform speech recognizer for Mandarin voice input and passes its events to a Cb
 * callback. start builds the recognizer on first use and begins a session. The listener methods
 * clear the listening flag and report partial text, final text or a failure, followed by onEnd.
 * stop ends capture, cancel drops the session, and destroy releases the recognizer so that a later
 * start builds a new one. The static available and diagnose checks need no instance, and the
 * static lastCode holds the latest error from any instance.
 */
package com.belritra.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

/** 语音输入——系统自带识别，不需要任何第三方密钥。 */
public class Speech implements RecognitionListener {

    /**
     * Call order in a session: onReady right after listening starts, onPartial for each non-blank
     * partial text, then onFinal or onFail, then onEnd. If start cannot begin, it calls onFail
     * alone, with no onEnd.
     */
    public interface Cb {
        void onReady();
        void onPartial(String text);
        void onFinal(String text);
        void onEnd();
        void onFail(String reason);
    }

    private final Context context;
    private final Cb callback;
    private SpeechRecognizer recognizer;
    /**
     * Set true only after startListening succeeds. It is cleared by cancel, destroy, end of
     * speech, an error or results, but not by stop. start checks it so that a second session
     * cannot begin.
     */
    private boolean listening;

    public Speech(Context context, Cb callback) {
        this.context = context;
        this.callback = callback;
    }

    /** 最近一次语音错误码（0=无/成功） */
    public static int lastCode = 0;

    /** 设备语音服务能力的人话诊断（用于“语音开不起来”时一眼看清卡在哪） */
    public static String diagnose(Context ctx) {
        StringBuilder s = new StringBuilder();
        // Defaults to granted because below API 23 permissions are granted at install, with no
        // runtime check.
        boolean perm = true;
        try { if (Build.VERSION.SDK_INT >= 23) perm = ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; } catch (Exception ignored) {}
        s.append("麦克风权限：").append(perm ? "已授权" : "未授权");
        s.append("\n系统语音识别：").append(Speech.available(ctx) ? "可用" : "不可用");
        try {
            Intent q = new Intent("android.speech.RecognitionService");
            List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(q, 0);
            s.append("\n识别服务数量：").append(list == null ? 0 : list.size());
            // Lists at most four service package names. Entries with a null serviceInfo are
            // skipped and do not count toward the four.
            if (list != null) { int i = 0; for (ResolveInfo ri : list) { if (ri.serviceInfo == null) continue; s.append("\n · ").append(ri.serviceInfo.packageName); if (++i >= 4) break; } }
        } catch (Exception e) { s.append("\n识别服务：查询失败"); }
        // isOnDeviceRecognitionAvailable only exists from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            try { s.append("\n本机离线识别：").append(SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx) ? "支持" : "不支持"); } catch (Exception ignored) {}
        }
        s.append("\n系统版本：Android ").append(Build.VERSION.RELEASE).append(" / ").append(Build.BRAND).append(" ").append(Build.MODEL);
        s.append("\n最近错误码：").append(lastCode);
        return s.toString();
    }

    /**
     * Any exception from the platform check counts as unavailable.
     */
    public static boolean available(Context ctx) {
        try {
            return SpeechRecognizer.isRecognitionAvailable(ctx);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isListening() {
        return listening;
    }

    /** 最近一次错误码（0=无） */
    private int lastError = 0;

    public int lastError() {
        return lastError;
    }

    public void start() {
        // A call while already listening is ignored and no callback fires.
        if (listening) return;
        lastError = 0;
        if (!available(context)) {
            callback.onFail("这台手机没有语音识别服务，请用键盘输入");
            return;
        }
        try {
            // One recognizer is reused across sessions until destroy sets it to null.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                recognizer.setRecognitionListener(this);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN");
            // False means results are not limited to the preferred language.
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Only one result is needed, because first reads just element 0.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra("calling_package", context.getPackageName());
            // Asks the recognition service to end input after 1200 ms of silence.
            intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1200);
            recognizer.startListening(intent);
            // The flag is set before onReady, so isListening already returns true inside that
            // callback.
            listening = true;
            callback.onReady();
        } catch (Exception e) {
            // Startup failures go only to onFail, with no onEnd, and they leave lastError at 0.
            listening = false;
            callback.onFail("语音启动失败：" + e.getMessage());
        }
    }

    /**
     * Asks the recognizer to stop capturing and deliver results. listening stays true until end of
     * speech, results or an error arrive.
     */
    public void stop() {
        if (recognizer != null && listening) {
            try {
                recognizer.stopListening();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears the flag at once and leaves lastError unchanged.
     */
    public void cancel() {
        listening = false;
        if (recognizer != null) {
            try {
                recognizer.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    public void destroy() {
        listening = false;
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
    }

    // --- RecognitionListener ---
    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}

    @Override
    public void onEndOfSpeech() {
        // Only the flag changes here. The callback waits for onResults or onError.
        listening = false;
    }

    @Override
    public void onError(int error) {
        listening = false;
        lastError = error;
        // Stored in the instance field and in the static field, so diagnose can report it.
        lastCode = error;
        callback.onFail(errText(error));
        callback.onEnd();
    }

    @Override
    public void onResults(Bundle results) {
        listening = false;
        String text = first(results);
        // Blank final text gives the same message as ERROR_NO_MATCH.
        if (text == null || text.trim().isEmpty()) {
            callback.onFail("没听清，再说一次");
        } else {
            callback.onFinal(text.trim());
        }
        callback.onEnd();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        String text = first(partialResults);
        // Partial text does not change listening. Blank partials are dropped.
        if (text != null && !text.trim().isEmpty()) callback.onPartial(text.trim());
    }

    @Override public void onEvent(int eventType, Bundle params) {}

    private String first(Bundle b) {
        try {
            // A null bundle or a missing list gives null, because the exception is caught.
            ArrayList<String> list = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list != null && !list.isEmpty()) return list.get(0);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Codes without a case, for example 42, give 识别失败（42）.
     */
    public static String errText(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "语音识别需要联网，请检查网络";
            case SpeechRecognizer.ERROR_AUDIO:
                return "录音出错，请重试";
            case SpeechRecognizer.ERROR_SERVER:
                return "语音服务器出错，请重试";
            case SpeechRecognizer.ERROR_CLIENT:
                return "识别中断，请重试";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "没听清，再说一次";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "没听到声音，请靠近一点再说";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "识别忙，稍后再试";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "麦克风被系统语音服务拒绝";
            default:
                return "识别失败（" + error + "）";
        }
    }
}

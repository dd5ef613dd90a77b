/*
 * Lets a user view and edit the handwriting-recognition service settings: a base URL, a model name
 * and an API key. onCreate builds the whole view tree in code. load then fetches the current
 * settings on a worker thread and, back on the UI thread, fills the fields, sets canEdit and picks
 * the status text. The preset rows, the model list, save and test all report through the same two
 * text views, tvState and tvTip, so whichever background call finishes last decides what they
 * show. Filling from a preset and saving are both refused until load has set canEdit to true.
 */
package com.belritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手写识别设置。点「常用平台」自动填地址和模型，只差贴个 Key。
 * can_edit 决定能不能保存。
 */
public class OcrConfigActivity extends Activity {

    /** 常用平台：名称 / 地址 / 推荐模型。 */
    private static final String[][] PRESETS = {
        {"智谱 GLM（永久免费）", "https://open.bigmodel.cn/api/paas/v4", "glm-4.6v-flash"},
        {"阿里通义（认字最稳）", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen3-vl-plus"},
        {"火山豆包（每天 200 万）", "https://ark.cn-beijing.volces.com/api/v3",
         "doubao-seed-2-1-pro-260915"},
        {"硅基流动", "https://api.siliconflow.cn/v1", "Qwen/Qwen2.5-VL-72B-Instruct"},
        {"本机 Ollama（离线）", "http://127.0.0.1:11434/v1", "qwen2.5vl:7b"},
    };

    /**
     * Starts false, so preset taps and save are refused until load has read can_edit from the
     * response. It stays false if the fetch throws or returns null.
     */
    private boolean canEdit = false;

    private EditText etBase, etModel, etKey;
    /**
     * tvState holds the one-line status and its colour; tvTip holds the longer explanation or an
     * error message. Every background action overwrites one or both without checking what another
     * action wrote before.
     */
    private TextView tvState, tvTip;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        P.applyTheme(this);
        buildUi();
        // Must run after buildUi, because its callback writes into etBase, etModel, etKey, tvState
        // and tvTip, and those fields are null until buildUi assigns them.
        load();
    }

    private void buildUi() {
        LinearLayout page = W.col(this);
        page.setBackgroundColor(Ui.c(this, R.attr.tcBg));

        page.addView(W.appBar(this, "手写识别设置", "认字的服务在这里配", "‹", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll view take all the height left below the app bar.
        // Throughout this file, -1 and -2 in LayoutParams are MATCH_PARENT and WRAP_CONTENT.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout body = W.col(this);
        W.pad(body, this, 16, 4, 16, 28);
        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // ── 当前状态 ──
        LinearLayout stateCard = W.card(this);
        body.addView(stateCard, new LinearLayout.LayoutParams(-1, -2));
        tvState = W.tv(this, "还没配置", 14.5f, Ui.c(this, R.attr.tcText), true);
        stateCard.addView(tvState);
        tvTip = W.tv(this, "", 11f, Ui.c(this, R.attr.tcSub), false);
        tvTip.setLineSpacing(Ui.dp(this, 3f), 1f);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-1, -2);
        tipLp.topMargin = Ui.dp(this, 6f);
        stateCard.addView(tvTip, tipLp);

        // ── 常用平台 ──
        body.addView(secTitle("常用平台（点一下自动填地址）"), secLp());
        LinearLayout presets = W.col(this);
        body.addView(presets, new LinearLayout.LayoutParams(-1, -2));
        // Adds one tappable row per preset. p is final so each click listener captures its own
        // row's entries: p[0] is the label, p[1] the address and p[2] the model.
        for (final String[] p : PRESETS) {
            LinearLayout row = W.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            W.pad(row, this, 14, 11, 14, 11);
            row.setBackground(Ui.roundStroke(
                Ui.c(this, R.attr.tcCard), 12, 1,
                Ui.c(this, R.attr.tcSoftLine), this));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = Ui.dp(this, 8f);
            body.addView(row, rlp);

            LinearLayout left = W.col(this);
            left.addView(W.tv(this, p[0], 13f, Ui.c(this, R.attr.tcText), false));
            left.addView(W.tv(this, p[1] + "  ·  " + p[2], 9.5f,
                Ui.c(this, R.attr.tcTabOff), false));
            row.addView(left, W.lpw(1f, -2));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // canEdit is checked at tap time, not when the row is built, because its value
                    // is only known after load returns. The key field is left untouched, so a key
                    // already typed survives switching presets.
                    if (!canEdit) { Ui.toast(OcrConfigActivity.this, "只有站点管理员能改"); return; }
                    etBase.setText(p[1]);
                    etModel.setText(p[2]);
                    Ui.toast(OcrConfigActivity.this, "已填入「" + p[0] + "」，贴上 Key 再保存");
                }
            });
        }

        // ── 表单 ──
        body.addView(secTitle("服务地址 / 模型 / Key"), secLp());
        LinearLayout form = W.card(this);
        body.addView(form, new LinearLayout.LayoutParams(-1, -2));
        // The hints only show sample values. A field left empty is saved as an empty string, not
        // as its hint.
        etBase = field(form, "服务地址（Base URL）", "https://open.bigmodel.cn/api/paas/v4", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, false);
        etModel = field(form, "模型名", "glm-4.6v-flash", InputType.TYPE_CLASS_TEXT, false);
        // Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD masks the key while it is
        // typed.
        etKey = field(form, "API Key", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
        TextView keyHint = W.tv(this, "Key 只加密存在服务器上，App 和网页都不会再显示明文。留空表示不修改。",
            9.5f, Ui.c(this, R.attr.tcTabOff), false);
        keyHint.setLineSpacing(Ui.dp(this, 2f), 1f);
        LinearLayout.LayoutParams khLp = new LinearLayout.LayoutParams(-1, -2);
        khLp.topMargin = Ui.dp(this, 2f);
        form.addView(keyHint, khLp);

        // 列出可用模型：拿到 Key 后点一下，填进「模型名」就不用自己记
        TextView listBtn = W.tv(this, "看这个 Key 能用哪些模型 ›", 12f,
            Ui.c(this, R.attr.tcMoney), false);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -2);
        llp.topMargin = Ui.dp(this, 10f);
        // The tap calls listModels, which passes no field values to Api.ocrModels, so an unsaved
        // key typed here is not part of the query.
        listBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { listModels(); } });
        form.addView(listBtn, llp);

        // ── 按钮 ──
        LinearLayout btns = W.row(this);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
        dlp.topMargin = Ui.dp(this, 16f);
        body.addView(btns, dlp);

        TextView btnSave = W.btn(this, "保存", 0);
        btnSave.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { save(); } });
        // Save and test share the row equally, each with width 0, weight 1 and a height of 46dp.
        // The test button adds a 10dp gap on its left.
        btns.addView(btnSave, new LinearLayout.LayoutParams(0, Ui.dp(this, 46f), 1f));

        TextView btnTest = W.btn(this, "测试连接", 1);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, Ui.dp(this, 46f), 1f);
        tlp.leftMargin = Ui.dp(this, 10f);
        btnTest.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { test(); } });
        btns.addView(btnTest, tlp);

        // ── 说明 ──
        TextView foot = W.tv(this,
            "· 一本 200 人的礼簿约 10 页，智谱 Flash 免费额度基本用不完。\n"
            + "· 认不准就换「通义 qwen3-vl-plus」，一本几毛钱，手写和表格更稳。\n"
            + "· 识别只是帮你抄，永远要人核对后才入账 —— 礼簿错一笔要走冲正。",
            11f, Ui.c(this, R.attr.tcSub), false);
        foot.setLineSpacing(Ui.dp(this, 4f), 1f);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-1, -2);
        flp.topMargin = Ui.dp(this, 18f);
        body.addView(foot, flp);

        setContentView(page);
    }

    /**
     * Returns a new LayoutParams on every call, so each section title gets its own instance.
     * Margins are 20dp above, 8dp below and 4dp on the left.
     */
    private LinearLayout.LayoutParams secLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 20f);
        lp.bottomMargin = Ui.dp(this, 8f);
        lp.leftMargin = Ui.dp(this, 4f);
        return lp;
    }

    private View secTitle(String t) {
        return W.tv(this, t, 12f, Ui.c(this, R.attr.tcSub), true);
    }

    /**
     * Adds a small label and then a single-line input 44dp high to parent, in that order. It
     * returns the input so the caller can keep a reference to it.
     */
    private EditText field(LinearLayout parent, String label, String hint, int inputType, boolean password) {
        TextView lb = W.tv(this, label, 10.5f, Ui.c(this, R.attr.tcTabOff), false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 11f);
        parent.addView(lb, lp);
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(13.5f);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setPadding(Ui.dp(this, 11f), 0, Ui.dp(this, 11f), 0);
        e.setTextColor(Ui.c(this, R.attr.tcText));
        e.setHintTextColor(Ui.c(this, R.attr.tcTabOff));
        e.setBackground(Ui.roundStroke(0xFFFDFBF7, 10, 1, Ui.c(this, R.attr.tcSoftLine), this));
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44f));
        elp.topMargin = Ui.dp(this, 4f);
        parent.addView(e, elp);
        return e;
    }

    // ── 读配置 ────────────────────────────────────────────────────────────────
    private void load() {
        // The fetch runs on its own thread, and every view update is posted back with
        // runOnUiThread, since Android views may only be touched on the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject c = Api.ocrConfig(OcrConfigActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // A null result leaves canEdit and all fields as they were. The screen
                            // keeps its initial status text, and preset taps and save stay
                            // refused.
                            if (c == null) return;
                            canEdit = c.optBoolean("can_edit", false);
                            etBase.setText(c.optString("base", ""));
                            etModel.setText(c.optString("model", ""));
                            boolean keySet = c.optBoolean("key_set", false);
                            // enabled defaults to true when the key is absent, while can_edit and
                            // key_set default to false.
                            boolean enabled = c.optBoolean("enabled", true);

                            // 不能改就锁住输入框
                            etBase.setEnabled(canEdit);
                            etModel.setEnabled(canEdit);
                            etKey.setEnabled(canEdit);
                            etKey.setHint(keySet ? "已配置 · 留空表示不修改" : "粘贴 API Key");

                            // Status precedence: disabled beats configured, and configured beats a
                            // missing key. Example: enabled=false with key_set=true still shows
                            // the disabled message in the warn colour.
                            if (!enabled) {
                                tvState.setText("管理员关闭了手写识别");
                                tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcWarn));
                            } else if (keySet) {
                                tvState.setText("已配置 · " + c.optString("model", ""));
                                tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcGood));
                            } else {
                                tvState.setText("还没配置 API Key");
                                tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcWarn));
                            }
                            tvTip.setText(canEdit
                                ? "选一个平台 → 填上 Key → 保存 → 测试连接。换平台只改这里，不用更新 App。"
                                : "当前账号只读。要改请让站点管理员在「系统设置 → 手写识别」里配。");
                        }
                    });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() {
                        // Only the two texts change here. The status colour, canEdit and the input
                        // states keep whatever they held before.
                        @Override public void run() { tvState.setText("读取配置失败"); tvTip.setText(e.getMessage()); }
                    });
                }
            }
        }, "ocr-cfg").start();
    }

    // ── 保存 ──────────────────────────────────────────────────────────────────
    private void save() {
        // The check comes before any field is read, so a read-only account never starts the save
        // thread.
        if (!canEdit) { Ui.toast(this, "只有站点管理员能改"); return; }
        final String base = etBase.getText().toString().trim();
        final String model = etModel.getText().toString().trim();
        // The key is trimmed and sent even when empty. The key hint tells the user that an empty
        // key leaves the stored one unchanged.
        final String key = etKey.getText().toString().trim();
        // This is set on the UI thread before the worker starts, so the status changes at once
        // while the request is pending.
        tvState.setText("正在保存…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final JSONObject r = Api.ocrConfigSave(OcrConfigActivity.this, base, model, key);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Clearing the field after a successful save keeps the typed key out
                            // of the input. The new hint reflects whether the response reports a
                            // key as stored.
                            etKey.setText("");
                            etKey.setHint(r != null && r.optBoolean("key_set", false)
                                ? "已配置 · 留空表示不修改" : "粘贴 API Key");
                            // A null response counts as no key, giving 已保存（还没 Key）. It is still
                            // shown in the good colour and followed by the same success toast.
                            tvState.setText(r != null && r.optBoolean("key_set", false) ? "已保存" : "已保存（还没 Key）");
                            tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcGood));
                            Ui.toast(OcrConfigActivity.this, "已保存");
                        }
                    });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            tvState.setText("保存失败");
                            tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcWarn));
                            Ui.toast(OcrConfigActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }, "ocr-save-cfg").start();
    }

    // ── 列出可用模型 ──────────────────────────────────────────────────────────
    private void listModels() {
        tvState.setText("正在查询可用模型…");
        tvState.setTextColor(Ui.c(this, R.attr.tcSub));
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject r = Api.ocrModels(OcrConfigActivity.this);
                    // A null response, a missing models array and an empty array all take the same
                    // branch below.
                    JSONArray arr = r == null ? null : r.optJSONArray("models");
                    if (arr == null || arr.length() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                tvState.setText("这家没返回模型列表");
                                tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcWarn));
                                tvTip.setText("这家平台不支持列模型，手动填模型名即可（看图选带 vl / vision 的）");
                            }
                        });
                        // Returning here skips building the dialog, because there is nothing to
                        // list.
                        return;
                    }
                    final String[] items = new String[arr.length()];
                    // The array is copied into a String[] on the worker thread because setItems
                    // takes a plain array. Each entry is read with optString.
                    for (int i = 0; i < arr.length(); i++) items[i] = arr.optString(i);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Example: an array of three names shows 这个 Key 能用 3 个模型 and opens a
                            // dialog with three items.
                            tvState.setText("这个 Key 能用 " + items.length + " 个模型");
                            tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcGood));
                            if (isFinishing() || isDestroyed()) return;
                            new AlertDialog.Builder(OcrConfigActivity.this)
                                .setTitle("点一个填进「模型名」")
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int which) {
                                        // which is the index of the tapped item in items. The
                                        // choice only fills the model field; nothing is stored
                                        // until save runs.
                                        etModel.setText(items[which]);
                                        Ui.toast(OcrConfigActivity.this, "已填入 " + items[which] + "，记得保存");
                                    }
                                })
                                .setNegativeButton("关闭", null)
                                .show();
                        }
                    });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            tvState.setText("查询失败");
                            tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcWarn));
                            tvTip.setText(e.getMessage());
                        }
                    });
                }
            }
        }, "ocr-models").start();
    }

    // ── 测试 ──────────────────────────────────────────────────────────────────
    private void test() {
        tvState.setText("正在连接…");
        tvState.setTextColor(Ui.c(this, R.attr.tcSub));
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // No field values are passed, so edits not yet saved are not part of this
                    // test.
                    final JSONObject r = Api.ocrTest(OcrConfigActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // A null response shows 0ms rather than an error. Only a caught Net.E
                            // produces the 连接失败 status and puts its message in tvTip.
                            int ms = r == null ? 0 : r.optInt("ms", 0);
                            tvState.setText("连接正常 · " + ms + "ms");
                            tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcGood));
                        }
                    });
                } catch (final Net.E e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            tvState.setText("连接失败");
                            tvState.setTextColor(Ui.c(OcrConfigActivity.this, R.attr.tcWarn));
                            tvTip.setText(e.getMessage());
                        }
                    });
                }
            }
        }, "ocr-test").start();
    }
}

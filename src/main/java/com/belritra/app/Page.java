/*
 * Two-method contract that each page class implements, one class per screen.
 */
package com.belritra.app;

import android.view.View;

/**
 * 页面接口：每个页面一个类。
 *   build()    —— 创建页面视图。
 *   refresh()  —— 刷新页面内容。
 */
public interface Page {
    View build();
    void refresh();
}

/*
 * 替身：诺基亚 UI API 的 FullCanvas（没有仓库提供该库）。
 * 只实现 MenuCanvas 用到的部分：一个全屏模式的 Canvas。
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

package com.wellebex.gmubase.Interface;

/**
 * 窗口大小变化回调
 */
public interface IWindowSizeChanged {
    /**
     * Called with the dw and dh values each time the window size changes.
     */
    void onChanged(int dw, int dh);
}

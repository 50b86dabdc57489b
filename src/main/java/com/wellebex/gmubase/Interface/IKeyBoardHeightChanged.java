package com.wellebex.gmubase.Interface;

/**
 * 软键盘高度变化回调
 */
public interface IKeyBoardHeightChanged {
    void onChanged(int height);
}

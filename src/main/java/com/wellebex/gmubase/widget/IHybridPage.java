package com.wellebex.gmubase.widget;

/**
 * 框架中的一个页面（PageBaseActivity或PageBaseFragment）
 */
public interface IHybridPage {
    /**
     * PageBaseActivity returns "<gmu name>.page".
     */
    String getPageId();
}

package com.wellebex.gmubase.Interface;

/**
 * Callback of the optional push modules (AbstractPushManager).
 */
public interface ITagAliasResultListener {
}

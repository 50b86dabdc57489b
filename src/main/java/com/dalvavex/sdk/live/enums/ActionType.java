package com.dalvavex.sdk.live.enums;

/**
 * 活体检测动作：眨眼、张嘴、点头、摇头
 */
public enum ActionType {
    /**
     * LiveActivity picks the tip animation and action name from this; a value it does not list
     * falls through to SHAKE.
     */
    EYE, MOUTH, NOD, SHAKE
}

package com.dalvavex.sdk.live.widget.bean;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;

import java.io.Serializable;

/**
 * 活体检测的一个动作及其难度
 */
public class Action implements Serializable {

    /**
     * Serializable so a list of these can travel as LiveActivity's "actionArray" extra.
     */
    private final ActionType actionType;
    private final ActionDifficult actionDifficult;

    public Action(ActionType actionType, ActionDifficult actionDifficult) {
        this.actionType = actionType;
        this.actionDifficult = actionDifficult;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public ActionDifficult getActionDifficult() {
        return actionDifficult;
    }
}

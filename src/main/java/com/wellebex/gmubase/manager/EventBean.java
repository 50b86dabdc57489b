package com.wellebex.gmubase.manager;

/**
 * 事件通道的一个订阅或待发送事件（以Gson存储）
 */
public class EventBean {

    private String callBackId;
    private String eventType;
    private String scope;
    private String jsonArgs;
    /**
     * pendingType has only a setter and is not part of equals or hashCode.
     */
    private boolean pendingType;

    public String getCallBackId() {
        return callBackId;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getJsonArgs() {
        return jsonArgs;
    }

    public void setJsonArgs(String jsonArgs) {
        this.jsonArgs = jsonArgs;
    }

    public void setPendingType(boolean pendingType) {
        this.pendingType = pendingType;
    }

    /**
     * 同一回调、方式和作用域的订阅视为同一个（订阅列表以contains去重）
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventBean)) {
            return false;
        }
        EventBean other = (EventBean) o;
        // jsonArgs and pendingType are ignored. A re-subscription with different arguments counts
        // as a duplicate.
        return java.util.Objects.equals(callBackId, other.callBackId)
                && java.util.Objects.equals(eventType, other.eventType)
                && java.util.Objects.equals(scope, other.scope);
    }

    @Override
    public int hashCode() {
        // Must hash the same three fields equals compares, or hash-based collections would keep
        // duplicates.
        return java.util.Objects.hash(callBackId, eventType, scope);
    }
}

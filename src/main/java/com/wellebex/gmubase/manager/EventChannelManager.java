/*
 * Keeps event subscriptions and undelivered events, persisting them as Gson JSON through
 * MultiProcessDataHelper. There are two kinds of state: per-container maps, stored under
 * containerID plus "_eventMap" and "_pendingEventMap", and one global map under "global_eventMap".
 * Most public methods first reload the map they need from storage, change the in-memory copy and
 * write it back, so the stored string holds the real state and the fields are working copies.
 * Subscribing drains matching pending events. Emitting returns the callback ids of subscribers or,
 * when the scope has no subscriber, queues the event as pending.
 */
package com.wellebex.gmubase.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventChannelManager {
    private static EventChannelManager mInstance;
    private static final String GLOBALEVENTMAP = "global_eventMap";
    private static final String PENDINGEVENTMAP = "pendingEventMap";
    private static final String EVENTMAP = "eventMap";
    /**
     * Working copies keyed by event name; each is replaced by a fresh parse whenever a method
     * reloads it, so edits that are not written back are lost.
     */
    private Map<String, ArrayList<EventBean>> mEventMap = new HashMap<>();
    private Map<String, ArrayList<EventBean>> mGlobalEventMap = new HashMap<>();
    private Map<String, ArrayList<EventBean>> mPendingEventMap = new HashMap<>();
    /**
     * Set by each container-scoped call and used to build storage keys, e.g. containerID "c1"
     * reads and writes "c1_eventMap" and "c1_pendingEventMap".
     */
    private String containerID = "";

    public synchronized static EventChannelManager getInstance() {
        if (null == mInstance) {
            mInstance = new EventChannelManager();
        }
        return mInstance;
    }

    /**
     * 接受EventChannel，将对应的信息存入mEventMap ；  返回为此函数调用时对应pendingEventMap的消息
     *
     * @param eventName  事件名称
     * @param callBackId 回调id
     * @param type       事件方式once、other
     * @param scope      事件作用域default、some-page
     */

    public ArrayList<EventBean> onEventChannel(String eventName, String callBackId, String type, String scope, String containerID) {
        // The returned list holds one bean per consumed pending event, each carrying the new
        // callBackId and that event's stored args.
        this.containerID = containerID;
        ArrayList<EventBean> list = new ArrayList<>();

        //先从缓存中获取
        mPendingEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(this.containerID + "_" + PENDINGEVENTMAP));
        mEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(this.containerID + "_" + EVENTMAP));

        //先从PendingEventMap中获取，返回获取到的结果并从PendingEventMap中删除
        ArrayList<EventBean> pendingListTemp = mPendingEventMap.get(eventName);
        String onceCallBackId = null;
        if (pendingListTemp != null) {
            for (Iterator<EventBean> it = pendingListTemp.iterator(); it.hasNext(); ) {
                EventBean bean = it.next();
                // Pending events of other scopes stay queued for their own subscribers.
                if (!bean.getScope().equals(scope)) {
                    continue;
                }
                EventBean arrayBean = new EventBean();
                arrayBean.setCallBackId(callBackId);
                arrayBean.setJsonArgs(bean.getJsonArgs());
                list.add(arrayBean);
                it.remove();
                //如果是一次性的事件在pendingEventMap中
                if ("once".equals(type)) {
                    // A once subscriber takes only the first pending event of its scope and stops
                    // scanning.
                    onceCallBackId = callBackId;
                    break;
                }
            }

            // After a once subscriber consumes one event, the rest of that scope's pending events
            // are dropped too. Example: pending [A(default), B(page), C(default)] with a once
            // subscription in default returns A and leaves [B]; with any other type it returns A
            // and C and leaves [B].
            if (onceCallBackId != null) {
                for (Iterator<EventBean> it = pendingListTemp.iterator(); it.hasNext(); ) {
                    if (it.next().getScope().equals(scope)) {
                        it.remove();
                    }
                }
            }

            // An emptied list is removed so the stored JSON keeps no empty entry for this event.
            if (pendingListTemp.size() == 0) {
                mPendingEventMap.remove(eventName);
            }

            // The pending map is written back only when this event had a pending list; otherwise
            // storage is left as it was.
            MultiProcessDataHelper.getInstance().set(this.containerID + "_" + PENDINGEVENTMAP, getMapString(mPendingEventMap));
        }


        //存入mEventMap中
        ArrayList<EventBean> eventList = mEventMap.get(eventName);
        if (null == eventList) {
            eventList = new ArrayList<EventBean>();
            mEventMap.put(eventName, eventList);
        }

        EventBean bean = new EventBean();
        bean.setCallBackId(callBackId);
        bean.setEventType(type);
        bean.setScope(scope);

        //如果非一次执行的方式或是一次性事件未在等待列表中被消费，加入mEventMap
        if (!("once".equals(type) && null != onceCallBackId)) {
            // A once subscription already satisfied from the pending queue is not stored, so it
            // will not fire again; every other subscription is stored, with duplicates skipped
            // according to EventBean's equals.
            if (!eventList.contains(bean)) {
                eventList.add(bean);
            }
        }
        MultiProcessDataHelper.getInstance().set(this.containerID + "_" + EVENTMAP, getMapString(mEventMap));
        return list;
    }

    /**
     * 派发EventChannel事件，返回对应的mEventMap中的数据
     *
     * @param eventName 事件名称
     * @param scope     事件作用域default、some-page
     * @return 事件的callBackId
     */
    public ArrayList<String> emitEventChannel(String eventName, String scope, String jsonArgs, String containerID) {
        this.containerID = containerID;
        mEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(this.containerID + "_" + EVENTMAP));
        mPendingEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(this.containerID + "_" + PENDINGEVENTMAP));

        ArrayList<EventBean> list = mEventMap.get(eventName);
        ArrayList<String> callBackIds = new ArrayList<>();
        // With no subscribers in this scope, the event is queued with its scope and arguments until
        // onEventChannel picks it up; nothing is returned.
        if (null == list || !containsScope(list, scope)) {
            //如果没订阅事件则存入pending列表
            ArrayList<EventBean> pendingList = mPendingEventMap.get(eventName);
            if (null == pendingList) {
                pendingList = new ArrayList<EventBean>();
            }

            EventBean bean = new EventBean();
            bean.setScope(scope);
            bean.setJsonArgs(jsonArgs);
            // onEventChannel matches queued beans by scope and copies only their args into its
            // result.
            bean.setPendingType(true);

            pendingList.add(bean);
            mPendingEventMap.put(eventName, pendingList);
            MultiProcessDataHelper.getInstance().set(this.containerID + "_" + PENDINGEVENTMAP, getMapString(mPendingEventMap));

        } else {
            //返回成功列表，同时删除一次性事件列表
            ArrayList<EventBean> onceList = new ArrayList<>();
            // Only the subscribers of the emitted scope are called back, and only their once
            // subscriptions are used up.
            for (EventBean bean : list) {
                if (bean.getScope().equals(scope)) {
                    callBackIds.add(bean.getCallBackId());
                    if ("once".equals(bean.getEventType())) {
                        onceList.add(bean);
                    }
                }
            }
            // Example: subscribers [A(default, once), B(default), C(page)] emitted in default
            // return the ids of A and B and leave [B, C].
            list.removeAll(onceList);

            if (list.size() == 0) {
                mEventMap.remove(eventName);
            }
            MultiProcessDataHelper.getInstance().set(this.containerID + "_" + EVENTMAP, getMapString(mEventMap));
        }
        // Empty when the event was queued as pending instead.
        return callBackIds;
    }

    /**
     * 取消订阅EventChannel事件
     *
     * @param eventName  事件名称
     * @param callBackId 回调id
     * @param scope      事件作用域default、some-page
     */
    public void offEventChannel(String eventName, String callBackId, String scope, String containerID) {
        this.containerID = containerID;
        mEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(this.containerID + "_" + EVENTMAP));
        ArrayList<EventBean> list = mEventMap.get(eventName);
        if (null != list) {
            // Matches are collected first and removed after the loop, since removing inside the
            // for-each would throw ConcurrentModificationException.
            ArrayList<EventBean> removeList = new ArrayList<>();
            // Other scopes are never touched; an empty callBackId removes every subscription of
            // the scope, otherwise only those matching both callBackId and scope.
            for (EventBean bean : list) {
                //callBackId为空时，删除该eventName在该作用域下的所有订阅
                if (TextUtils.isEmpty(callBackId)) {
                    if (scope.equals(bean.getScope())) {
                        removeList.add(bean);
                    }
                } else {
                    //删除eventName与callBackId一致的单个订阅
                    if (callBackId.equals(bean.getCallBackId()) && scope.equals(bean.getScope())) {
                        removeList.add(bean);
                    }
                }
            }
            list.removeAll(removeList);
            if (list.size() == 0) {
                mEventMap.remove(eventName);
            }

            // Unsubscribing leaves the container's pending events unchanged.
            MultiProcessDataHelper.getInstance().set(this.containerID + "_" + EVENTMAP, getMapString(mEventMap));
        }
    }


    /**
     * 接受EventChannel，将对应的信息存入mGlobalEventMap ；
     *
     * @param eventName  事件名称
     * @param callBackId 回调id
     * @param type       事件方式once、other
     * @param scope      事件作用域default、some-page
     */
    public void onGlobalEventChannel(String eventName, String callBackId, String type, String scope) {
        // The global map uses one fixed key with no container prefix, so every container reads and
        // writes the same entry.
        mGlobalEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(GLOBALEVENTMAP));

        ArrayList<EventBean> eventList = mGlobalEventMap.get(eventName);
        if (null == eventList) {
            eventList = new ArrayList<EventBean>();
            mGlobalEventMap.put(eventName, eventList);
        }

        EventBean bean = new EventBean();
        bean.setCallBackId(callBackId);
        bean.setEventType(type);
        bean.setScope(scope);

        // Duplicates are skipped according to EventBean's equals; the global channel has no
        // pending queue, so an emit with no subscriber is not kept.
        if (!eventList.contains(bean)) {
            eventList.add(bean);
        }
        MultiProcessDataHelper.getInstance().set(GLOBALEVENTMAP, getMapString(mGlobalEventMap));
    }

    /**
     * 派发GlobalEventChannel事件，返回对应的mGlobalEventMap中的数据
     *
     * @param eventName 事件名称
     * @return 事件的订阅列表
     */
    public ArrayList<EventBean> emitGlobalEventChannel(String eventName) {
        // Returns the live list from the working copy; an empty list put here is not written to
        // storage, and edits to the returned list reach storage only through updateGlobalEventMap.
        mGlobalEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(GLOBALEVENTMAP));
        ArrayList<EventBean> list = mGlobalEventMap.get(eventName);
        //没有订阅时放入空列表
        if (null == list) {
            list = new ArrayList<>();
            mGlobalEventMap.put(eventName, list);
        }
        return list;
    }

    /**
     * 取消订阅GlobalEventChannel事件
     *
     * @param eventName 事件名称
     */
    public ArrayList<EventBean> offGlobalEventChannel(String eventName) {
        // Same read as emitGlobalEventChannel; nothing is removed here, and a removal reaches
        // storage only when an edited list is passed to updateGlobalEventMap.
        mGlobalEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(GLOBALEVENTMAP));
        ArrayList<EventBean> list = mGlobalEventMap.get(eventName);
        //没有订阅时放入空列表
        if (null == list) {
            list = new ArrayList<>();
            mGlobalEventMap.put(eventName, list);
        }
        return list;
    }

    /**
     * Only this container's maps are cleared and their keys deleted; global subscriptions remain.
     */
    public void clearData(String containerID) {
        this.containerID = containerID;
        if (this.mEventMap != null) {
            this.mEventMap.clear();
        }
        MultiProcessDataHelper.getInstance().delete(this.containerID + "_" + EVENTMAP);

        if (this.mPendingEventMap != null) {
            this.mPendingEventMap.clear();
        }
        MultiProcessDataHelper.getInstance().delete(this.containerID + "_" + PENDINGEVENTMAP);
    }

    /**
     * 清理全局事件
     */
    public void clearGlobalData() {
        LogUtils.d("HJR","清理全局事件");
        // Unlike the scoped overload it does not reload first; writing the emptied working copy
        // replaces everything stored under the global key.
        if (this.mGlobalEventMap != null) {
            this.mGlobalEventMap.clear();
        }
        MultiProcessDataHelper.getInstance().set(GLOBALEVENTMAP, getMapString(mGlobalEventMap));
    }

    /**
     * 清理某个作用域(页面)的全局事件订阅，其他页面的订阅保留
     */
    public void clearGlobalData(String scope) {
        mGlobalEventMap = getHashMapData(MultiProcessDataHelper.getInstance().get(GLOBALEVENTMAP));
        // Scopes are compared with TextUtils.equals, so a null scope matches beans whose scope is
        // null; lists left empty are dropped through the iterator to avoid
        // ConcurrentModificationException.
        for (Iterator<ArrayList<EventBean>> lists = mGlobalEventMap.values().iterator(); lists.hasNext(); ) {
            ArrayList<EventBean> list = lists.next();
            for (Iterator<EventBean> it = list.iterator(); it.hasNext(); ) {
                if (TextUtils.equals(it.next().getScope(), scope)) {
                    it.remove();
                }
            }
            if (list.size() == 0) {
                lists.remove();
            }
        }
        MultiProcessDataHelper.getInstance().set(GLOBALEVENTMAP, getMapString(mGlobalEventMap));
    }

    public void updateGlobalEventMap(String eventName, ArrayList<EventBean> list) {
        // It does not reload, so it saves the working copy from the most recent global load or
        // change with this entry set; an empty list removes the event name instead.
        mGlobalEventMap.put(eventName, list);
        if (list.size() == 0) {
            mGlobalEventMap.remove(eventName);
        }
        MultiProcessDataHelper.getInstance().set(GLOBALEVENTMAP, getMapString(mGlobalEventMap));
    }

    /**
     * True when any subscriber has exactly this scope; emitEventChannel uses it to choose between
     * delivering and queueing.
     */
    private boolean containsScope(ArrayList<EventBean> list, String scope) {
        for (EventBean bean : list) {
            if (bean.getScope().equals(scope)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null map is stored as an empty string, which getHashMapData reads back as an empty map.
     */
    private String getMapString(Map<String, ArrayList<EventBean>> map) {
        if (map == null) {
            return "";
        }
        Type dataType = new TypeToken<HashMap<String, ArrayList<EventBean>>>() {
        }.getType();
        return new Gson().toJson(map, dataType);
    }

    private Map<String, ArrayList<EventBean>> getHashMapData(String data) {
        Map<String, ArrayList<EventBean>> map = new HashMap<>();
        // When nothing is stored yet the result is an empty map, so callers can use it without a
        // null check.
        if (TextUtils.isEmpty(data)) return map;
        Type type = new TypeToken<HashMap<String, ArrayList<EventBean>>>() {
        }.getType();
        map = new Gson().fromJson(data, type);
        return map;
    }

    /**
     * Parses a JSON array of EventBean; empty or null input gives an empty list.
     */
    public ArrayList<EventBean> getListData(String data) {
        ArrayList<EventBean> map = new ArrayList<>();
        if (TextUtils.isEmpty(data)) return map;
        Type type = new TypeToken<ArrayList<EventBean>>() {
        }.getType();
        map = new Gson().fromJson(data, type);
        return map;
    }
}

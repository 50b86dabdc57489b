package com.wellebex.servicegmu.rpc.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求结果回调：parseNetworkResponse在网络线程把响应转为结果，onResponse/onError和onAfter在主线程调用
 */
public abstract class Callback<T> {

    /**
     * @return 响应是否可用，默认要求2xx
     */
    public boolean validateReponse(Response response, int id) {
        // isSuccessful covers codes 200 to 299. Override it to accept others, e.g. 304.
        return response.isSuccessful();
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /**
     * Hook called after onResponse or onError. Empty by default.
     */
    public void onAfter(int id) {
    }

    /**
     * 不关心结果时使用
     */
    public static Callback CALLBACK_DEFAULT = new Callback() {
        @Override
        public Object parseNetworkResponse(Response response, int id) {
            return null;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
        }

        @Override
        public void onResponse(Object response, int id) {
        }
    };
}

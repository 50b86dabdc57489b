package com.wellebex.servicegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.servicegmu.bean.DownLoadBean;

import org.json.JSONObject;

/**
 * 服务模块的网关下载，经LightRequestHelper完成
 */
public class LightServiceManager {

    private static LightServiceManager sInstance;

    public static synchronized LightServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new LightServiceManager();
        }
        return sInstance;
    }

    /**
     * 把bean的地址下载到filePath：bean没有下载方式标记时POST(params为请求体)，否则GET(可断点续传)。
     * 结果为{"err_no":0,"info":{...}}或错误JSON
     */
    public void downloadPlatformPackage(String serverFlag, DownLoadBean bean, String filePath, JSONObject params, IGMUServiceCallback callback) {
        // A null or empty flag selects POST through the gateway, and any other value selects GET.
        // bean must not be null.
        if (TextUtils.isEmpty(bean.getDownLoadFlag())) {
            LightRequestHelper.getInstance().download(serverFlag, bean, filePath, params, callback);
        } else {
            LightRequestHelper.getInstance().httpDownload(serverFlag, bean, filePath, params, callback);
        }
    }
}

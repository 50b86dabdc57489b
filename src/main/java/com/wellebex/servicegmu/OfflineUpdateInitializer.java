package com.wellebex.servicegmu;

import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;
import com.wellebex.gmubase.manager.HybridCore;

/**
 * 离线包的启动初始化（由META-INF/services注册给AppInitServices）：assets拷贝后解压已下载未解压的离线包，
 * 隐私协议确认后请求离线包和配置包的更新
 */
public class OfflineUpdateInitializer extends DefaultAppInitializerImpl {

    @Override
    public boolean initAfterAssetsCopy() {
        // This runs after the assets are copied and before any update request. It unzips the zips
        // that were downloaded but never unzipped.
        OfflineUpdateManager.getInstance().checkAndUnzipAllTempFile();
        return true;
    }

    @Override
    public boolean initAfterPrivacy() {
        // Network updates wait until privacy consent.
        OfflineUpdateManager.getInstance().fullPackUpdate(HybridCore.getInstance().getContext());
        OfflineUpdateManager.getInstance().configPackUpdate(HybridCore.getInstance().getCurrentActivity());
        return true;
    }
}

package com.wellebex.servicegmu;

import com.wellebex.gmubase.manager.AppConfig;

/**
 * 服务模块的常量
 */
public class Constant {

    /**
     * 合并差量包的临时目录前缀，后接"_离线包id_版本"
     */
    public static final String StreamDiffTempDirectory = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "streamDiffTemp";
}

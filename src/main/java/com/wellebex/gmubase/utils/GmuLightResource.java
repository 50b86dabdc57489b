package com.wellebex.gmubase.utils;

/**
 * 轻资源：以"LightResource://"开头的应用内文件地址
 */
public class GmuLightResource {

    private final String mSourcePath;

    /**
     * Package-private: instances come from LightResourcePathUtils.generateGmuLightResource.
     */
    GmuLightResource(String sourcePath) {
        mSourcePath = sourcePath;
    }

    /**
     * @return 轻资源地址，如"LightResource://tmp_report.pdf"
     */
    public String getSourcePath() {
        return mSourcePath;
    }
}

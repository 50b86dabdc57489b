/*
 * Carries the outcome of an offline lookup: one of three result codes, plus a root path and
 * version on success or a local path on fallback. Each static factory sets the code and only the
 * fields that outcome uses, and the string getters turn unset fields into empty strings.
 */
package com.wellebex.gmubase.bean;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 离线化 流程 存在的 临时数据
 */

public class OfflineResultData {

    public static final int RESULT_SUCCESS = 1000;// 成功
    public static final int RESULT_FALLBACK = 1002;//落地页
    public static final int RESULT_FAIL = 1001;
    /**
     * ErrorCode lets lint check that an int annotated with it is one of the three codes; with
     * SOURCE retention it does not exist at runtime.
     */
    @IntDef({RESULT_SUCCESS, RESULT_FAIL, RESULT_FALLBACK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
    }

    /**
     * Stays 0, which matches none of the three codes, until a factory or setErrorCode sets it.
     */
    private int errorCode;// 现在是只用这个字段区分成功或失败
    private String offlineFileRootPath;
    private String fallbackPath;
    private String offlineFileVersion;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @NonNull
    public String getOfflineFileRootPath() {
        // Null maps to "", so callers can test with isEmpty; the field itself may still hold null.
        return offlineFileRootPath == null ? "" : offlineFileRootPath;
    }

    public void setOfflineFileRootPath(String offlineFileRootPath) {
        this.offlineFileRootPath = offlineFileRootPath;
    }

    @NonNull
    public String getFallbackPath() {
        return fallbackPath == null ? "" : fallbackPath;
    }

    public void setFallbackPath(String fallbackPath) {
        this.fallbackPath = fallbackPath;
    }

    @NonNull
    public String getOfflineFileVersion() {
        return offlineFileVersion == null ? "" : offlineFileVersion;
    }

    public void setOfflineFileVersion(String offlineFileVersion) {
        this.offlineFileVersion = offlineFileVersion;
    }

    public static OfflineResultData generateFailData() {

        // Only the code is set, so every path and version getter returns "" on a failure result.
        OfflineResultData offlineResultData = new OfflineResultData();
        offlineResultData.setErrorCode(RESULT_FAIL);

        return offlineResultData;
    }

    public static OfflineResultData generateSuccessData(String offlinePath, String version) {

        OfflineResultData offlineResultData = new OfflineResultData();
        offlineResultData.setErrorCode(RESULT_SUCCESS);
        offlineResultData.setOfflineFileRootPath(offlinePath);
        offlineResultData.setOfflineFileVersion(version);
        return offlineResultData;
    }

    public static OfflineResultData generateFallbackData(String localPath) {

        OfflineResultData offlineResultData = new OfflineResultData();
        offlineResultData.setErrorCode(RESULT_FALLBACK);
        // The fallback path is kept apart from the offline root path, which stays "" here.
        offlineResultData.setFallbackPath(localPath);
        return offlineResultData;
    }
}

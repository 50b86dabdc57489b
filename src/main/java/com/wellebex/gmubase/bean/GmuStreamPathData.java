/*
 * Splits a local stream URL's path into a stream id, a version and a file path relative to that
 * versioned folder, plus a sub-pack id and sub-pack relative path where needed. Three static
 * factories parse the path differently: the plain one strips AppConfig.QII_LOCAL_STREAM_PATH and
 * reads the first two segments, the fallback one reads segments after the word fallback, and the
 * sub-pack one also takes the fourth segment as sub-pack id. An empty URL gives an object with all
 * fields null in the plain and sub-pack factories.
 */
package com.wellebex.gmubase.bean;

import android.net.Uri;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;

public class GmuStreamPathData {
    private String streamId;
    private String streamVersion;
    private String streamRelativeFilePath;
    private String streamSubPackId;
    private String steamSubRelativeFilePath;

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamVersion() {
        return streamVersion;
    }

    public void setStreamVersion(String streamVersion) {
        this.streamVersion = streamVersion;
    }

    public String getStreamRelativeFilePath() {
        return streamRelativeFilePath;
    }

    public void setStreamRelativeFilePath(String streamRelativeFilePath) {
        this.streamRelativeFilePath = streamRelativeFilePath;
    }

    public String getStreamSubPackId() {
        return streamSubPackId;
    }

    public void setStreamSubPackId(String streamSubPackId) {
        this.streamSubPackId = streamSubPackId;
    }

    /**
     * 生成路径信息
     * @param url
     * @return
     */
    public static GmuStreamPathData generateStreamPathData(String url) {

        if (TextUtils.isEmpty(url)) {
            return new GmuStreamPathData();
        }
        String path = Uri.parse(url).getPath();
            GmuStreamPathData gmuStreamPathData = new GmuStreamPathData();
            // The rest of the path must start with id/version: when it reads "s1/2.0/index.html",
            // split gives id s1 and version 2.0, and a rest without any "/" makes split[1] throw
            // ArrayIndexOutOfBoundsException.
            String replace = path.replace(AppConfig.QII_LOCAL_STREAM_PATH, "");
            String[] split = replace.split("/");
            gmuStreamPathData.setStreamId(split[0]);
            gmuStreamPathData.setStreamVersion(split[1]);
        // Every occurrence of "id/version/" is removed, leaving "index.html" in the example above.
        gmuStreamPathData.setStreamRelativeFilePath(replace.replace(split[0] + "/" + split[1] + "/", ""));
        return gmuStreamPathData;
    }
    /**
     * 生成路径信息
     * @param url
     * @return
     */
    public static GmuStreamPathData generateStreamFallbackPathData(String url) {

        GmuStreamPathData gmuStreamPathData = new GmuStreamPathData();
        String path = Uri.parse(url).getPath();
        // Only the text from the first "fallback" onward is kept, so
        // "/x/fallback/a/s1/2.0_3/page.html" becomes "fallback/a/s1/2.0_3/page.html" and splits
        // into fallback, a, s1, 2.0_3, page.html; without "fallback" the leading "/" stays and
        // split[0] is empty.
        if(path.contains("fallback")){
            int index = path.indexOf("fallback");
            path = path.substring(index);
        }
           String[] split = path.split("/");
            // The fourth segment holds the version, cut at its first underscore, so "2.0_3" gives
            // "2.0" while split[2] gives id "s1".
            String temp_version=split[3];
            if(temp_version.contains("_")){
                int split_index = temp_version.indexOf("_");
                temp_version = temp_version.substring(0,split_index);
            }
            gmuStreamPathData.setStreamVersion(temp_version);
            gmuStreamPathData.setStreamId(split[2]);
             // Removing the first four segments and their slashes leaves "page.html" as the
             // relative path.
             path = path.replace(split[0]+"/"+split[1]+"/"+split[2]+"/"+split[3]+"/", "");
            gmuStreamPathData.setStreamRelativeFilePath(path);
        return gmuStreamPathData;
    }

    /**
     * 生成子流的路径信息
     * @param url
     * @return
     */
    public static GmuStreamPathData generateStreamSubPackPathData(String url) {

        if (TextUtils.isEmpty(url)) {
            return new GmuStreamPathData();
        }
        String subPack1 = Uri.parse(url).getPath();
        GmuStreamPathData gmuStreamPathData1 = new GmuStreamPathData();
        String replace1 = subPack1.replace(AppConfig.QII_LOCAL_STREAM_PATH, "");
        String[] split1 = replace1.split("/");
        gmuStreamPathData1.setStreamId(split1[0]);
        gmuStreamPathData1.setStreamVersion(split1[1]);
        gmuStreamPathData1.setStreamRelativeFilePath(replace1.replace(split1[0] + "/" + split1[1] + "/", ""));

        // The path is parsed again so the sub-pack fields can use four leading segments: for
        // "s1/2.0/sub/p2/a.js" the stream relative path stays "sub/p2/a.js", the sub-pack id is p2
        // and the sub relative path is "a.js"; fewer than four segments makes split2[3] throw.
        String subpack2 = Uri.parse(url).getPath();
        String replace2 = subpack2.replace(AppConfig.QII_LOCAL_STREAM_PATH, "");
        String[] split2 = replace2.split("/");
        gmuStreamPathData1.setSteamSubRelativeFilePath(replace2.replace(split2[0] + "/" + split2[1] + "/" + split2[2] + "/"+split2[3] +"/", ""));
        gmuStreamPathData1.setStreamSubPackId(split2[3]);
        return gmuStreamPathData1;
    }

    public String getSteamSubRelativeFilePath() {
        return steamSubRelativeFilePath;
    }

    public void setSteamSubRelativeFilePath(String steamSubRelativeFilePath) {
        this.steamSubRelativeFilePath = steamSubRelativeFilePath;
    }
}

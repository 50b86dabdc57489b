package com.wellebex.servicegmu.rpc.callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * GET下载：服务端按Range返回部分内容(206)时接在文件后面，否则覆盖文件
 */
public abstract class HttpDownLoadCallback extends DownLoadCallback {

    public HttpDownLoadCallback(String filePath) {
        super(filePath);
    }

    @Override
    public JSONObject parseNetworkResponse(Response response, int id) throws IOException, JSONException {
        // Only 206 appends. A 200 answer to a Range request carries the whole file, so appending
        // it would duplicate bytes.
        writeBody(response, response.code() == 206);
        return result(response);
    }
}

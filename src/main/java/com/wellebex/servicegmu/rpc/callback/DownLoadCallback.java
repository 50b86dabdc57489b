package com.wellebex.servicegmu.rpc.callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import com.wellebex.gmubase.utils.GmuUtils;

import okhttp3.Response;

/**
 * 把响应体写入文件(覆盖原有内容)，结果为{"err_no":0,"err_info":"","info":{响应头}}
 */
public abstract class DownLoadCallback extends Callback<JSONObject> {

    protected final String mFilePath;

    public DownLoadCallback(String filePath) {
        mFilePath = filePath;
    }

    @Override
    public JSONObject parseNetworkResponse(Response response, int id) throws IOException, JSONException {
        // The body is written before the result is built, so a failed write throws and no success
        // JSON is produced.
        writeBody(response, false);
        return result(response);
    }

    protected void writeBody(Response response, boolean append) throws IOException {
        // append=false replaces the contents of mFilePath, and true adds to its end.
        GmuUtils.writeStreamToFile(response.body().byteStream(), new File(mFilePath), append);
    }

    protected JSONObject result(Response response) throws JSONException {
        JSONObject info = new JSONObject();
        // names() holds each name once and header() returns the last value. With two Set-Cookie
        // headers, only the second is kept.
        for (String name : response.headers().names()) {
            info.put(name, response.header(name));
        }
        JSONObject result = new JSONObject();
        // Fixed success shape: err_no 0, an empty err_info, and the headers under info.
        result.put("err_no", 0);
        result.put("err_info", "");
        result.put("info", info);
        return result;
    }
}

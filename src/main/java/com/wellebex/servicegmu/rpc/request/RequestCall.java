package com.wellebex.servicegmu.rpc.request;

import com.wellebex.servicegmu.RpcManager;
import com.wellebex.servicegmu.rpc.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 一个可执行的请求：可单独设置超时(毫秒)，同步或经RpcManager异步执行
 */
public class RequestCall {

    private final OkHttpRequest okHttpRequest;
    private Call call;
    /**
     * Milliseconds. 0, the default, or a negative value keeps the shared client's timeout.
     */
    private long connTimeOut;
    private long readTimeOut;
    private long writeTimeOut;

    public RequestCall(OkHttpRequest request) {
        this.okHttpRequest = request;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    private Call buildCall() {
        // newBuilder shares the shared client's connection pool and dispatcher, so only the
        // overridden timeouts differ.
        OkHttpClient.Builder client = RpcManager.getInstance().getOkHttpClient().newBuilder();
        if (connTimeOut > 0) {
            client.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
        }
        if (readTimeOut > 0) {
            client.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        }
        if (writeTimeOut > 0) {
            client.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        }
        // Each build replaces call, so getCall() returns the most recent one.
        call = client.build().newCall(okHttpRequest.generateRequest());
        return call;
    }

    public void execute(Callback callback) {
        // Built first, so getCall() is already non-null when RpcManager receives this.
        buildCall();
        RpcManager.getInstance().execute(this, callback);
    }

    public void execute4LightPost(Callback callback) {
        buildCall();
        RpcManager.getInstance().execute4LightPost(this, callback);
    }

    public void execute4LightDownLoad(Callback callback) {
        buildCall();
        RpcManager.getInstance().execute4LightDownLoad(this, callback);
    }

    /**
     * 同步执行，调用方负责关闭返回的Response
     */
    public Response execute() throws IOException {
        // Blocks the calling thread. On Android, running it on the main thread throws
        // NetworkOnMainThreadException.
        return buildCall().execute();
    }

    public Call getCall() {
        // null until one of the execute methods has run.
        return call;
    }

    public OkHttpRequest getOkHttpRequest() {
        return okHttpRequest;
    }
}

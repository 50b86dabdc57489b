package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.PostStreamRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

import java.io.File;

import okhttp3.MediaType;

/**
 * 请求体为prefix、文件内容、CRLF、endfix的POST(multipart上传)
 */
public class PostStreamBuilder extends OkHttpRequestBuilder<PostStreamBuilder> {

    private MediaType mediaType;
    private String prefix;
    private String endfix;
    private File file;

    public PostStreamBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * Written before the file bytes. PostFileBuilder sets it to an empty string.
     */
    public PostStreamBuilder prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public PostStreamBuilder endfix(String endfix) {
        this.endfix = endfix;
        return this;
    }

    public PostStreamBuilder file(File file) {
        this.file = file;
        return this;
    }

    @Override
    public RequestCall build() {
        // Nothing is checked here. A null url throws IllegalArgumentException in the OkHttpRequest
        // constructor.
        return new PostStreamRequest(url, null, null, headers, prefix, endfix, file, mediaType, 0).build();
    }
}

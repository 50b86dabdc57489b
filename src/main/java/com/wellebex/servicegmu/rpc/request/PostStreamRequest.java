/*
 * Builds an OkHttp POST whose body is a prefix string, the raw bytes of a file, a CRLF and an
 * endfix string, written in that order whenever the body is written. The constructor hands url,
 * tag, params, headers and id to the superclass and stores the three body parts and the media
 * type. buildRequestBody supplies that body, and buildRequest attaches it as a POST on the builder
 * the superclass provides.
 */
package com.wellebex.servicegmu.rpc.request;

import com.wellebex.servicegmu.rpc.utils.Exceptions;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class PostStreamRequest extends OkHttpRequest {

    /**
     * Content type used when the caller passes a null media type.
     */
    private static MediaType MEDIA_TYPE_STREAM = MediaType.parse("multipart/form-data;charset=utf-8");

    public PostStreamRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers,
                             String prefix, String endfix, File file, MediaType mediaType, int id) {
        super(url, tag, params, headers, id);
        this.prefix = prefix;
        this.endfix = endfix;
        this.file = file;
        this.mediaType = mediaType;
        // The constructor fails when any of the three parts is null, since writeTo dereferences
        // each one.
        if(this.prefix==null || this.endfix==null || this.file==null){
            Exceptions.illegalArgument("the content can not be null !");
        }
        if(this.mediaType==null){
            this.mediaType = MEDIA_TYPE_STREAM;
        }
    }

    private String prefix;
    private String endfix;
    private File file;
    private MediaType mediaType;

    @Override
    protected RequestBody buildRequestBody() {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                DataOutputStream dos = new DataOutputStream(sink.outputStream());
                // getBytes with no argument encodes in the platform default charset, and the same
                // holds for the endfix below.
                dos.write(prefix.getBytes());
                InputStream in = new FileInputStream(file);
                // The file is copied in 1024-byte chunks, so a 2500-byte file is written as 1024,
                // 1024 and 452 bytes before read returns -1.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);
                }
                in.close();
                // The CRLF always sits between the file bytes and the endfix, so an endfix should
                // not begin with its own line break.
                dos.write("\r\n".getBytes());
                dos.write(endfix.getBytes());
                // Flushing pushes every written byte through to the sink before writeTo returns.
                dos.flush();
            }
        };
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.post(requestBody).build();
    }
}

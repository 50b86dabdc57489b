package com.wellebex.gmubase.manager;

import android.content.Context;

import com.wellebex.gmubase.utils.GmuUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 图片加载适配器的入口；默认的适配器把网络图片下载到缓存目录
 */
public class ImageAdapterManager {

    /**
     * 图片加载适配器
     */
    public interface IHsImgLoaderAdapter {
        /**
         * 同步取得网络图片的本地文件
         *
         * @param headers 请求头，可为null
         * @param dir     存放目录，null时为缓存目录
         */
        File getImageFile(Context context, String url, Map<String, String> headers, File dir) throws IOException;
    }

    private static final ImageAdapterManager INSTANCE = new ImageAdapterManager();

    private IHsImgLoaderAdapter mAdapter = new IHsImgLoaderAdapter() {
        @Override
        public File getImageFile(Context context, String url, Map<String, String> headers, File dir) throws IOException {
            // Blocking network I/O. Do not call it on the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try {
                // Any status other than 200 fails with an IOException. Nothing is written in that
                // case.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
                }
                // The name comes from url.hashCode(), so the same URL always overwrites the same
                // file. For example, hash 255 gives "img_ff". Different URLs with equal hash codes
                // use the same file.
                File file = new File(dir != null ? dir : context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
                InputStream in = connection.getInputStream();
                GmuUtils.writeStreamToFile(in, file);
                return file;
            } finally {
                // Runs on success and on failure. The file has already been fully written by this
                // point.
                connection.disconnect();
            }
        }
    };

    public static ImageAdapterManager getInstance() {
        return INSTANCE;
    }

    public IHsImgLoaderAdapter getIHsImgLoaderAdapter() {
        return mAdapter;
    }
}

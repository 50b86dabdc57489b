/*
 * Reads an entire InputStream into a String, decoding with the platform default charset. Both the
 * reader and the stream that was passed in are closed afterwards, so the caller cannot reuse that
 * stream. An IOException while reading is logged and turns into an empty string.
 */
package com.wellebex.stream;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {


    /**
     *
     * InputStream 转 String
     */
    public static String readStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = null;

        try {
            // available() only sizes the builder's first buffer; the builder grows past it, and an
            // IOException thrown here also leads to the empty result.
            StringBuilder builder = new StringBuilder(inputStream.available() + 10);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            char[] charBuffer = new char[4096];
            int length;
            // The loop ends when read returns -1 at end of stream.
            while ((length = bufferedReader.read(charBuffer)) > 0) {
                builder.append(charBuffer, 0, length);
            }

            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("", e.getMessage());
        } finally {

            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                LogUtils.e("FileUtils loadAsset: ", e.getMessage());
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LogUtils.e("FileUtils loadAsset: ", e.getMessage());
            }
        }
        // Reached only after an IOException, so an empty stream and a failed read both return "".
        return "";
    }
}

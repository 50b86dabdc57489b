/*
 * Gives the device one lasting ID string and keeps it in two places: a system settings entry and a
 * hidden text file. getHSUDID and getDeviceID read the settings entry first, then the file. If
 * both are empty, getDeviceID builds a new ID. It starts from the IMEI, or from getRandomID, which
 * tries the MAC address, then ANDROID_ID, then a UUID. It hashes that with sha, appends random
 * hex, and stores the result. saveFile and readFileContentStr share one path rule: the external
 * storage root when it is mounted, otherwise the download cache directory.
 */
package com.wellebex.logcollector.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

public class CollectorParams {

    /**
     * Monitor for getDeviceID, so two threads of this process cannot each create and store a
     * different ID.
     */
    private static Object lock = new Object();

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily. Every other method is static and does not need it.
     */
    public static class HSUDIDManagerInstanceHolder {
        public static CollectorParams instance = new CollectorParams();
    }

    public static CollectorParams getInstance() {
        return HSUDIDManagerInstanceHolder.instance;
    }

    /**
     * Returns an object whose "UDID" key holds the stored or newly made ID. Any exception is
     * printed and swallowed, so the caller may get an empty object with no "UDID" key.
     */
    public static JSONObject getHSUDID(Context context) {


        JSONObject resultObject = new JSONObject();
        try {
            boolean hasSDCard = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            String disPath = "";
            if (hasSDCard) {
                //获取根目录 /mnt/sdcard
                disPath = Environment.getExternalStorageDirectory().toString() + File.separator
                        + ".com.wellebex.status.txt";
            }
            else{
                disPath = Environment.getDownloadCacheDirectory().toString() + File.separator
                        + ".com.wellebex.status.txt";
            }
            //判断系统设置路径和sdcard路径是否都没有记录udid，如果都没有，则需要重新生成
            if (TextUtils.isEmpty(Settings.System.getString(
                    context.getContentResolver(), "com.wellebex.status.GUID")) && TextUtils.isEmpty(readFileContentStr(disPath))) {
                // Both stores are empty, so generation is handed to getDeviceID. That method
                // checks both again under the lock before it writes anything.
                resultObject.put("UDID", getDeviceID(context));
            } else {

                //判断系统设置路径是否有存储udid
                if (TextUtils.isEmpty(Settings.System.getString(
                        context.getContentResolver(), "com.wellebex.status.GUID"))) {
                    //将sdcard路径中存储的数据赋给传入的jsonobject
                    JSONObject jsonObject = new JSONObject(readFileContentStr(disPath));
                    // Reached only when the settings entry is empty but the file is not. The file
                    // must hold JSON with a "udid" key; otherwise getString throws and the result
                    // stays empty.
                    resultObject.put("UDID", jsonObject.getString("udid"));
                } else {
                    //将系统设置路径中存储的数据赋给传入的jsonobject
                    resultObject.put("UDID",Settings.System.getString(
                            context.getContentResolver(), "com.wellebex.status.GUID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultObject;

    }

    /**
     * Joins all lines with no separators. An empty file gives "", and any IOException, such as a
     * missing file, gives null. Callers test the result with TextUtils.isEmpty, which covers both
     * cases.
     */
    public static String readFileContentStr(String fullFilename) {
        String readOutStr = "";
        try {
            BufferedReader bufReader = new BufferedReader(new FileReader(
                    fullFilename));
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                readOutStr += line;
            }
            bufReader.close();
        } catch (IOException e) {

            readOutStr = null;
        }

        return readOutStr;
    }

    /**
     * Looks up the ID in this order: settings entry, then the file's "udid" field, then a new one.
     * The new one is stored in settings. Only if that write throws is it written to the file
     * instead, so a successful settings write leaves the file untouched.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceID(Context context) {
        synchronized (lock) {
            String uniqueId = Settings.System.getString(
                    context.getContentResolver(), "com.wellebex.status.GUID");

            if(TextUtils.isEmpty(uniqueId)){
                String disPath = "";
                boolean hasSDCard = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);
                if (hasSDCard) {
                    disPath = Environment.getExternalStorageDirectory().toString() + File.separator
                            + ".com.wellebex.status.txt";
                }else{
                    disPath = Environment.getDownloadCacheDirectory().toString() + File.separator
                            + ".com.wellebex.status.txt";
                }
                String temp = null;
                try {
                    temp = readFileContentStr(disPath);
                    if (!TextUtils.isEmpty(temp)) {
                        JSONObject jsonObject = new JSONObject(temp);
                        uniqueId = jsonObject.optString("udid", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(uniqueId)) {

                    try {
                        String imei = ((TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE))
                                .getDeviceId();
                        // Only a 15-character value is accepted as an IMEI. Anything else,
                        // including null, goes to getRandomID.
                        if (!TextUtils.isEmpty(imei) && imei.length() == 15) {
                            uniqueId = imei;
                        } else {
                            uniqueId = getRandomID(context);
                        }
                    } catch (Exception e1) {
                        uniqueId = getRandomID(context);
                    }
                    if (!TextUtils.isEmpty(uniqueId)) {

                        // udid = sha-256 of the device id followed by a random 32-digit number in hex
                        String hashedId = sha(uniqueId);
                        String strRand = "";
                        for (int i = 0; i < 32; i++) {
                            strRand += String.valueOf((int) (Math.random() * 10));

                        }
                        // The 32 random decimal digits, which may have leading zeros, become at
                        // most 27 hex digits, because 10^32 is less than 16^27. With the
                        // 64-character SHA-256 hex, the ID is at most 91 characters long.
                        String randomHex = new BigInteger(strRand, 10).toString(16);
                        uniqueId = hashedId + randomHex;
                        // This JSON text is used only if the settings write fails. Its unquoted
                        // key is still read back by org.json through optString("udid").
                        String udidJson = "{\n\t\t\tudid:\"" + uniqueId + "\"\n\t\t}";

                        try{
                            Settings.System.putString(context.getContentResolver(), "com.wellebex.status.GUID", uniqueId);
                        }catch (Exception e) {
                            saveFile(udidJson);
                        }
                    } else {
                        // Reached only when getRandomID returned an empty value. The method then
                        // returns null and nothing is stored.
                        uniqueId = null;
                    }

                }

            }
            return uniqueId;
        }
    }

    /**
     * The MAC address is preferred. The fixed value returned by getMacAddress means no address was
     * found and leads to ANDROID_ID. If that is empty too, a UUID is built from the hash codes of
     * the device ID, SIM serial and secure ANDROID_ID. The "" + prefix turns a null value into the
     * text "null" before hashing.
     */
    @SuppressLint("MissingPermission")
    private static String getRandomID(Context context) {
        String uniqueId = null;
        String macid = getMacAddress();
        if (!TextUtils.isEmpty(macid) && !macid.equals("02:00:00:00:00:02")) {
            uniqueId = macid;
        } else {

            // 获取内部id
            final String ANDROID_ID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(ANDROID_ID)) {
                uniqueId = ANDROID_ID;
            } else {

                TelephonyManager tmuuid = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                final String tmDevice, tmSerial, androidId;
                tmDevice = "" + tmuuid.getDeviceId();
                tmSerial = "" + tmuuid.getSimSerialNumber();
                androidId = ""
                        + Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                UUID deviceUuid = new UUID(androidId.hashCode(),
                        ((long) tmDevice.hashCode() << 32)
                                | tmSerial.hashCode());
                uniqueId = deviceUuid.toString();

            }
        }
        return uniqueId;
    }

    /**
     * Tries interface "eth1" first, then "wlan0". If neither exists, the address is null, or a
     * SocketException occurs, it returns the fixed value that getRandomID treats as missing.
     */
    public static String getMacAddress() {

        StringBuffer buf = new StringBuffer();

        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "02:00:00:00:00:02";
            }
            byte[] addr = networkInterface.getHardwareAddress();
            if (addr == null) {
                return "02:00:00:00:00:02";
            }
            // Each byte becomes two uppercase hex digits plus a colon. For example {0x0A, 0x1B}
            // gives "0A:1B:", and the trailing colon is then removed to leave "0A:1B".
            for (byte b : addr) {
                buf.append(String.format("%02X:",b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            return buf.toString();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:02";
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest of the string's default-charset bytes, 64
     * characters long. Empty or null input returns "".
     */
    public static String sha(String string) {

        if (TextUtils.isEmpty(string)) {
            return "";
        }
        byte[] bytes;
        try {
            MessageDigest digest = MessageDigest.getInstance("sha-256");
            bytes = digest.digest(string.getBytes());

            String temp = "";
            String r = "";
            for (byte aByte : bytes) {
                // Bytes below 16 give one hex digit, for example 0x0a gives "a". Padding it to
                // "0a" keeps every byte two characters wide.
                temp = Integer.toHexString(aByte & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                r += temp;
            }
            return r;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Creates the parent directories and the file if needed, then replaces the whole content with
     * str. Failures are only printed.
     */
    public static void saveFile(String str) {
        boolean hasSDCard = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        String disPath = "";
        if (hasSDCard) {
            //获取根目录 /mnt/sdcard
            disPath = Environment.getExternalStorageDirectory().toString() + File.separator + ".com.wellebex.status.txt";
        }else{
            disPath = Environment.getDownloadCacheDirectory().toString() + File.separator + ".com.wellebex.status.txt";
        }

        try {
            File file = new File(disPath);

            if (!file.exists()) {
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
            }
            FileOutputStream outStream = new FileOutputStream(file);
            outStream.write(str.getBytes());
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

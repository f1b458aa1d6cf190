/*
 * Static Android helpers shared by the ad code: package checks and app launch, a table-driven
 * 3-to-4 byte encoder, hex hashing, gzip, connectivity checks, a browser package list read from
 * preferences with a built-in fallback, hex-input DES/CBC decryption, dp-to-pixel conversion and
 * main-thread dispatch. The methods hold no state except appContext, which only initAppContext
 * sets, and the shared UTF-8 charset used by the encoder, the hash and the decryption. hashString
 * turns its digest into text through bytesToHex, and decryptWithDefaultKey hands its input to
 * desDecrypt.
 */
package com.galvotor.proguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;

public class CommonUtils {
    /**
     * Charset used to turn strings into bytes in base64Encode and hashString and to build the
     * decrypted text in desDecrypt.
     */
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * application context
     */
    public static Context appContext;

    /**
     * @param packageName 包名
     * @return 是否已安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null context or a null or empty name returns false without querying the package
        // manager.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        boolean status = false;
        final PackageManager packageManager = context.getPackageManager();
        // getPackageInfo throws when the package is absent, and any exception leaves status false.
        try {
            packageManager.getPackageInfo(packageName, 0);
            status = true;
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Does nothing when the package has no launch intent; NEW_TASK lets a non-Activity context
     * start it, and every exception, including a null context, is swallowed.
     */
    public static void launchApp(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lookup table indexed by the 6-bit values computed in base64Encode.
     */
    public static final byte[] base64Table = {};

    public static String base64Encode(String rawData) {
        if (TextUtils.isEmpty(rawData)) {
            return "";
        }

        // Pads with "$" (one UTF-8 byte each) until the byte length is a multiple of 3: 4 bytes
        // gives 3 - 1 = 2 pads, while 3 bytes gives 3, which the loop's upper bound skips.
        int appendLength = 3 - rawData.getBytes(utf8Charset).length % 3;
        while (appendLength > 0 && appendLength < 3) {
            rawData = StringUtils.concat(rawData, "$");
            appendLength--;
        }

        byte[] data = rawData.getBytes(utf8Charset);
        // Each 3 input bytes yield 4 output bytes, so 6 padded bytes give 8 characters.
        byte[] output = new byte[data.length / 3 * 4];
        int i = 0, read = 0;
        while (i < data.length) {
            // Splits 24 bits into four 6-bit indices: the top 6 of byte 0, its low 2 with the top
            // 4 of byte 1, the low 4 of byte 1 with the top 2 of byte 2, and the low 6 of byte 2;
            // the masks keep negative bytes from producing negative indices.
            output[read] = base64Table[(int) (data[i] & 0xFC) >> 2];
            output[read + 1] = base64Table[(int) ((data[i] & 0x3) << 4) + (int) ((data[i + 1] & 0xf0) >> 4)];
            output[read + 2] = base64Table[(int) ((data[i + 1] & 0x0f) << 2) + (int) ((data[i + 2] & 0xc0) >> 6)];
            output[read + 3] = base64Table[data[i + 2] & 0x3f];
            i += 3;
            read += 4;
        }

        return new String(output, utf8Charset);
    }

    /**
     * Returns the digest as lowercase hex; if the algorithm lookup fails it falls back to the
     * decimal String.hashCode, so callers may get either form, and a null key throws.
     */
    public static String hashString(String key) {
        String hashString;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("");
            messageDigest.update(key.getBytes(utf8Charset));
            byte[] digest = messageDigest.digest();
            hashString = CommonUtils.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e1) {
            hashString = String.valueOf(key.hashCode());
        }
        return hashString;
    }

    public static byte[] gzipCompress(String content) throws IOException {
        // Null or empty content returns a zero-length array rather than a gzip stream holding
        // nothing.
        if (content == null || content.length() == 0) {
            return new byte[]{};
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

        gzipOutputStream.write(content.getBytes("UTF-8"));
        // Closing before toByteArray is required because close writes the gzip trailer; without it
        // the returned bytes are incomplete.
        gzipOutputStream.close();

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 网络是否可用
     *
     * @return true 网络可用
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as available; no active network returns false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();

    }

    /**
     * A non-empty, parseable JSON array stored under key_priority_browsers replaces the built-in
     * list completely; a missing value, an empty array or malformed JSON falls back to it.
     */
    public static List<String> getBrowserPackages(Context context) {
        List<String> packages = new ArrayList<>();
        SharedPreferences preferences = SettingsStore.getInstance(context).getPrefs();
        boolean needMakeBrowserList = true;
        if (!TextUtils.isEmpty(preferences.getString("key_priority_browsers", ""))) {
            try {
                JSONArray jsonBrowserArray = new JSONArray(preferences.getString("key_priority_browsers", ""));
                if (jsonBrowserArray.length() > 0) {
                    for (int i = 0; i < jsonBrowserArray.length(); ++i) {
                        // Each element is read with optString, so non-string elements become their
                        // string form and no element is skipped.
                        packages.add(jsonBrowserArray.optString(i));
                    }
                    needMakeBrowserList = false;
                }
            } catch (JSONException ignored) {
            }
        }

        if (needMakeBrowserList) {
            // Order is kept as added, and a new list is built on every call, so callers may modify
            // it.
            packages.add("");
            packages.add("com.UCMobile.intl");
            packages.add("");
            packages.add("com.android.chrome");
            packages.add("com.opera.browser");
            packages.add("com.opera.mini.native");
            packages.add("com.baidu.browser.inter");
            packages.add("com.baidu.browser.inter.mini");
            packages.add("org.mozilla.firefox");
            packages.add("org.mozilla.firefox_beta");
            packages.add("cn.mozilla.firefox");
            packages.add("com.tencent.mtt.intl");
            packages.add("");
            packages.add("");
            packages.add("com.ksmobile.cb");
            packages.add("sogou.mobile.explorer");
            packages.add("mobi.mgeek.TunnyBrowser");
        }
        return packages;
    }

    public static void initAppContext(Context context) {
        CommonUtils.appContext = context.getApplicationContext();
    }

    /**
     * trace to message
     */
    public static String stackTraceToString(Throwable tr) {
        StackTraceElement[] traces = tr.getStackTrace();
        StringBuilder builder = new StringBuilder("");
        // The message is appended even when null, giving the text "null" on the first line.
        builder.append(tr.getMessage()).append('\n');
        for (StackTraceElement element : traces) {
            // After each frame's own text and a newline, the class name and line number are
            // appended with no separator and no trailing newline before the next frame.
            builder.append(element.toString()).append('\n').append(element.getClassName()).append(element.getLineNumber());
        }
        return builder.toString();
    }

    /**
     * Synchronized on the class; any failure is printed and 0 is returned.
     */
    public static synchronized int getVersionCode(Context context) {
        int version = 0;
        PackageInfo packInfo;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /***
     * Converts the byte array into a hex string
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final String temp;
            // Masking with 0xFF makes the byte unsigned: -1 becomes "ff", and 10 gives "a", which
            // the check below pads to "0a" so every byte takes two characters.
            temp = Integer.toHexString(bytes[i] & 0xFF);// 8bit, 1 bytes, 1 ~ 2
            // string
            if (temp.length() == 1) {
                sb.append('0');
            }
            sb.append(temp);
        }
        return sb.toString();
    }

    /**
     * 关闭流
     */
    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and any Throwable from close, Errors included, is swallowed.
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Throwable e) {
        }
    }

    /**
     * 参数判断
     */
    public static void checkPositive(int value) {
        // Zero and negative values are both rejected.
        if (value <= 0) {
            throw new IllegalArgumentException("" + value + ") is invalid, Please check it ");
        }
    }

    /**
     * 以#分割
     */
    public static String joinWithHash(String[] values) {
        // Every value, the last included, is followed by "#": {"a","b"} gives "a#b#"; a null or
        // empty array returns null, and null elements appear as "null".
        String value = null;
        if (values != null && values.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                sb.append(values[i]);
                sb.append("#");
            }
            value = sb.toString();
        }

        return value;
    }

    public static String decryptWithDefaultKey(String encrypted) throws Exception {
        // Uses fixed key and IV strings, each 8 ASCII bytes, the size DES needs.
        return desDecrypt(encrypted, "DES_KEY0", "DES_IV00");
    }

    public static int getDimensionPixelSize(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round: 3dp at density 1.5 is 4.5 + 0.5 = 5.0, so 5px.
        return (int) (dipValue * scale + 0.5f);
    }

    public static String desDecrypt(String encrypted, String key, String iv) throws Exception {
        // Null or empty input returns null instead of throwing.
        if (encrypted == null || encrypted.length() == 0) {
            return null;
        }

        // Reads the input as hex pairs: "0aff" gives {0x0A, 0xFF}; an odd final character is
        // ignored, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[encrypted.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            int start = 2 * i;
            bytes[i] = (byte) Integer.parseInt(encrypted.substring(start, start + 2), 16);
        }

        // 模式：工作方式 填充方式：如何处理不完整的块
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

        // DES 工做密匙
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
        // 初始化向量
        IvParameterSpec ivParams = new IvParameterSpec(iv.getBytes("UTF-8"));

        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
        // A wrong key or IV usually surfaces here as a padding exception, which the caller
        // receives.
        byte[] content = cipher.doFinal(bytes);
        return new String(content, utf8Charset);
    }

    public CommonUtils() {
    }

    public static boolean isClassAvailable(String className) {
        try {
            // Passing false for initialize means the class's static initializers do not run; a
            // class that is not found returns false.
            Class.forName(className, false, CommonUtils.class.getClassLoader());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prefers the Activity from UnityPlayer; without one it runs inline when already on the main
     * thread and otherwise posts to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run();
            } else {
                (new Handler(Looper.getMainLooper())).post(runnable);
            }
        } else {
            activity.runOnUiThread(runnable);
        }

    }

}

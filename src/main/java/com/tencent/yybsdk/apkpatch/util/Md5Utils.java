/*
 * Computes lowercase hex MD5 strings of streams, whole files or byte ranges of files. The file
 * helpers open a FileInputStream and delegate to md5Hex or md5HexRange. These read in 8192-byte
 * chunks and pass the 16-byte digest to toHex. I/O errors, missing or empty files, and reads that
 * return no bytes all give an empty string. md5OfFileRange throws IllegalArgumentException through
 * checkRange for an invalid range.
 */
package com.tencent.yybsdk.apkpatch.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /***
     * 读取输入流的全部内容,并计算MD5
     **/
    public static final String md5Hex(InputStream is) {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];

            int count = -1;
            int readSize = 0;
            while ((count = is.read(bytes, 0, 8192)) != -1) {
                // A zero count is ignored, so only bytes actually read reach the digest.
                if (count > 0) {
                    md5.update(bytes, 0, count);
                    readSize += count;
                }
            }
            // An empty stream yields "" rather than the MD5 of zero bytes.
            if (readSize != 0) result = toHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /***
     * 跳过startPos字节后,读取最多length字节并计算MD5
     **/

    public static final String md5HexRange(InputStream is, long startPos, long length) {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];

            int count;
            // skip may skip fewer bytes than asked. The loop then reads at most length bytes and
            // stops early at end of stream.
            is.skip(startPos);

            int readSize = 0;
            while (readSize < length) {
                // Each request is clamped to what remains, so length 10000 reads 8192 bytes and
                // then 1808.
                count = is.read(bytes, 0, (int) Math.min(8192, length - readSize));
                if (count != -1) {
                    md5.update(bytes, 0, count);
                    readSize += count;
                } else {
                    break;
                }
            }
            if (readSize != 0) result = toHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 计算整个文件的MD5
     */
    public static final String md5OfFile(String filePath) {
        File file = new File(filePath);
        String result = "";
        if (file.exists() && file.length() > 0) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                result = md5Hex(fileInputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            Log2.d("patchdev-MD5", "filePath not exists! " + filePath);
            System.out.println("patchdev-MD5 E/filePath not exists! " + filePath);
        }
        return result;
    }

    /**
     * 计算文件部分内容的MD5(startPos~endPos).
     */
    public static final String md5OfFileRange(String filePath, long startPos, long endPos) {
        File file = new File(filePath);
        String result = "";
        if (file.exists() && file.length() > 0) {
            checkRange(file, startPos, endPos);
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                // endPos is exclusive: the range covers endPos - startPos bytes, so 0 to 100
                // hashes bytes 0 through 99.
                result = md5HexRange(fileInputStream, startPos, endPos - startPos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            Log2.d("patchdev-MD5", "filePath not exists! " + filePath);
            System.out.println("patchdev-MD5 E/filePath not exists! " + filePath);
        }
        return result;
    }

    /**
     * 将MD5字节码转成十六进制数字
     */
    public static final String toHex(byte[] array) {
        String result = "";
        if (array != null && array.length == 16) {
            char[] cresult = new char[32];
            for (int i = 0, c = 0; i < 16; i++) {
                // b is sign-extended to int, so each nibble is masked with 0x0f before indexing;
                // byte 0xAB gives 'a' then 'b'.
                int b = array[i];
                cresult[c++] = HEX_DIGITS[(b >>> 4) & 0x0f]; // 高四位
                cresult[c++] = HEX_DIGITS[b & 0x0f]; // 低四位
            }
            result = new String(cresult);
        }
        return result;
    }

    private static final void checkRange(File f, long startPos, long endPos) {
        // Rejects an endPos past the end of the file, an empty or reversed range and a negative
        // start. An endPos equal to the file length passes.
        if (f.length() < endPos || endPos <= startPos || startPos < 0) {
            throw new IllegalArgumentException(
                    "Must be (length > endPos && endPos > startPos && startPos >= 0)!"
                            + "\t|length:" + f.length() + "|startPos:" + startPos + "|endPos:"
                            + endPos + "\t|File:" + f.getPath());
        }
    }
}

/*
 * Locates parts of a zip or APK file. findEocdOffset scans backwards for the
 * end-of-central-directory record. findSigningBlockOffset reads the central directory offset from
 * that record and checks the bytes just before the central directory for an APK Signing Block, and
 * md5BeforeSigningBlock hashes everything ahead of the offset it returns. readEntryContents and
 * readEntryValues map each entry's UTF-8 name to getEntryContent or getEntryValue, in the
 * ZipFile's iteration order. Failures are printed and turn into -1, an empty string or a partly
 * filled map.
 */
package com.tencent.yybsdk.apkpatch.util;

import com.tencent.yybsdk.apkpatch.zip.ZipEntry;
import com.tencent.yybsdk.apkpatch.zip.ZipEocd;
import com.tencent.yybsdk.apkpatch.zip.ZipFile;
import com.tencent.yybsdk.apkpatch.zip.ZipLongs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZipUtils {

    /**
     * Masking with ~0L keeps every bit, so the value is returned unchanged.
     */
    private static final long unsigned(long i) {
        return i & ~0L;
    }

    /**
     * Reads a 16-bit field as unsigned, so 0xFFFF gives 65535 rather than -1.
     */
    private static final int readUnsignedShort(ByteBuffer buf, int offset) {
        return (int) buf.getShort(offset) & 0xffff;
    }

    /**
     * Reads length bytes starting at offset into a little endian buffer.
     */
    private static final ByteBuffer readTail(File f, long offset, int length){
        FileInputStream fis = null;
        byte []in = new byte[length];
        try {
            fis = new FileInputStream(f);
            // If fewer bytes are available or an IOException occurs, the rest of the returned
            // buffer stays zero.
            fis.skip(offset);
            fis.read(in,0, in.length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        final ByteBuffer buf = ByteBuffer.wrap(in);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf;
    }

    private static final void checkLittleEndian(ByteBuffer buf){
        if (buf.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    public static final long findEocdOffset(String path) {
        File f = new File(path);
        if (f.length() < 22) {
            System.out.println("patchdev-ZipUtilsERROR/[ZipUtils]findZipEndOfCentralDirectoryRecord, File size smaller than EOCD min size");
            return -1;
        }
        // The EOCD record is 22 bytes plus a comment of at most 65535 bytes, so only the last
        // 65557 bytes need scanning.
        int maxSearchLength = Math.min(65557, (int) f.length());
        int expectedCommentLength = 0;
        // Chunks of up to 8096 bytes are read from the end of the file backwards.
        int chunkSize = Math.min(8096, maxSearchLength);
        long chunkEndPos = f.length();
        long step = chunkSize;
        while (true) {
            chunkEndPos -= step;
            if (chunkSize < 22) {
                return -1;
            }
            ByteBuffer byteBuffer = readTail(f, chunkEndPos, chunkSize);
            checkLittleEndian(byteBuffer);
            // Candidates are tried from the chunk end toward its start. expectedCommentLength
            // counts the bytes after the candidate's 22-byte record, and a signature only matches
            // when its comment-length field equals that count; with no comment the match is at
            // file length - 22.
            for (int eocdInChunkPos = byteBuffer.capacity() - 22; eocdInChunkPos >= 0; eocdInChunkPos--) {
                // 0x06054B50 is the EOCD signature read as a little-endian int.
                if (byteBuffer.getInt(eocdInChunkPos) == 0x6054B50) {
                    int actualCommentLen = readUnsignedShort(byteBuffer, eocdInChunkPos + 20);
                    if (actualCommentLen == expectedCommentLength) {
                        if (com.tencent.yybsdk.apkpatch.util.Log2.debugEnabled)
                            System.out.println("patchdev-ZipUtilsDEBUG/[ZipUtils]findZipEndOfCentralDirectoryRecord|actualCommentLength:" + actualCommentLen);
                        return chunkEndPos + eocdInChunkPos;
                    }
                }
                expectedCommentLength++;
            }
            // chunkSize shrinks to the remaining search budget, so once fewer than 22 bytes are
            // left to scan the next pass returns -1.
            chunkSize = Math.min(chunkSize, maxSearchLength - expectedCommentLength);
            // the next chunk continues right before the last checked position
            step = chunkSize - 21;
        }
    }

    public static final String md5BeforeSigningBlock(String path){
        int signingBlockOffset = findSigningBlockOffset(path);
        // Without a signing block the offset is the central directory start, so the hash covers
        // all entry data. A failure (-1) gives "".
        if (signingBlockOffset > 0){
            return Md5Utils.md5OfFileRange(path, 0, signingBlockOffset);
        } else {
            return "";
        }
    }

    private static int findSigningBlockOffset(String path) {
        // If findEocdOffset returns -1, channel.map rejects the negative position and the catch
        // below makes this method return -1.
        int cdOffsetPlain = (int) findEocdOffset(path);
        RandomAccessFile raf = null;
        FileChannel channel = null;
        try {
            raf = new RandomAccessFile(path, "r");
            channel = raf.getChannel();
            MappedByteBuffer mappedByteBuffer = channel.map(
                    FileChannel.MapMode.READ_ONLY, cdOffsetPlain, channel.size() - cdOffsetPlain);
            ZipEocd zipEocd = new ZipEocd();
            zipEocd.parse(mappedByteBuffer);

            // The 24 bytes before the central directory hold the little-endian block size (8 bytes)
            // and the 16-byte "APK Sig Block 42" magic. The block starts at cdOffset - size - 8, because
            // the size field does not count the leading 8-byte size copy.
            int blockSizeOffset = zipEocd.centralDirOffset - 24;
            raf.seek(blockSizeOffset);
            // readLong reads big-endian, so reverseBytes turns the little-endian size field into
            // its value.
            long blockSize = ZipUtils.unsigned(Long.reverseBytes(raf.readLong()));

            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY,
                    zipEocd.centralDirOffset - 16, 16);
            byte[] bytes = new byte[16];
            buffer.get(bytes);
            String identifier = new String(bytes, "UTF-8");
            if (identifier.equals("APK Sig Block 42")) {
                // For example, a central directory at 10000 with size field 4088 puts the block
                // start at 1904.
                int signingBlockOffset = zipEocd.centralDirOffset - (int) ZipLongs.checkedLong(blockSize) - 8;
                return signingBlockOffset;
            } else {
                // Without the magic, the central directory start is returned.
                return zipEocd.centralDirOffset;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return -1;
    }

    public static Map readEntryContents(String filePath) {
        ZipFile zipFile = null;
        LinkedHashMap map = new LinkedHashMap();
        try {
            zipFile = new ZipFile(filePath);
            Map entries = zipFile.getEntries();
            Collection values = entries.values();
            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                ZipEntry ze = (ZipEntry) iterator.next();
                // Names are always decoded as UTF-8. A later duplicate name replaces the earlier
                // value but keeps its first position in the LinkedHashMap, and an IOException
                // midway leaves the entries read so far.
                String name = new String(ze.nameBytes, "UTF-8");
                String content = zipFile.getEntryContent(name);
                map.put(name, content);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static Map readEntryValues(String filePath) {
        ZipFile zipFile = null;
        LinkedHashMap map = new LinkedHashMap();
        try {
            zipFile = new ZipFile(filePath);
            Map entries = zipFile.getEntries();
            Collection values = entries.values();
            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                ZipEntry ze = (ZipEntry) iterator.next();
                String name = new String(ze.nameBytes, "UTF-8");
                long value = zipFile.getEntryValue(name);
                map.put(name, value);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }
}

/*
 * Runs one APK patch job as a Callable. runPatch checks free disk space, restores saved progress,
 * opens the gzip-compressed patch and reads its header, then rebuilds the new APK into a merging
 * file and renames it into place. The header's algorithm picks the path: value 32 walks patch
 * entries one by one, copying bodies from the patch or raw from the old APK; value 64 first
 * inflates old data on an executor, runs a bsdiff patch between temp entry files, then writes
 * every entry and waits for the executor again. All steps share the PatchState in patchContext,
 * the ProgressInfo in progress and one copy buffer. pause() may run on another thread and shuts
 * down workers so the running steps exit, after which runPatch's finally block saves or deletes
 * progress and temp files.
 */
package com.tencent.yybsdk.apkpatch;

import android.text.TextUtils;

import com.tencent.yybsdk.apkpatch.bsdiff.BsdiffListener;
import com.tencent.yybsdk.apkpatch.bsdiff.BsdiffPatcher;
import com.tencent.yybsdk.apkpatch.inflate.InflateExecutor;
import com.tencent.yybsdk.apkpatch.operation.InflateOperation;
import com.tencent.yybsdk.apkpatch.operation.OperationListener;
import com.tencent.yybsdk.apkpatch.operation.ResourcePool;
import com.tencent.yybsdk.apkpatch.stat.CostTracker;
import com.tencent.yybsdk.apkpatch.stat.TaskRecord;
import com.tencent.yybsdk.apkpatch.stat.TaskRecordManager;
import com.tencent.yybsdk.apkpatch.stat.TaskScheduler;
import com.tencent.yybsdk.apkpatch.stat.TimingRecord;
import com.tencent.yybsdk.apkpatch.util.disk.DiskSpace;
import com.tencent.yybsdk.apkpatch.util.FileUtils;
import com.tencent.yybsdk.apkpatch.util.Log2;
import com.tencent.yybsdk.apkpatch.zip.ZipFile;
import com.tencent.yybsdk.apkpatch.io.PatchInputStream;
import com.tencent.yybsdk.apkpatch.stream.GzipStream;
import com.tencent.yybsdk.apkpatch.storage.progress.ProgressStore;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Each instance is driven once through call(); closeStreams at the end of runPatch drops the copy
 * buffers, so the merge methods cannot run again on the same object.
 */
public class PatchTask implements Callable {

    /**
     * pause和cancel操作
     */
    private boolean paused;
    /**
     * Read together with paused through isPausedOrCanceled; runPatch's finally block deletes saved
     * progress and all temp files when canceled is true.
     */
    private boolean canceled;
    /**
     * Becomes true only in finishSuccess; after that, setPatchingTaskCount ignores new counts.
     */
    private boolean started = false;

    /**
     * Log tag built from the task id and used by every log call of this task.
     */
    final String tag;
    public final TaskConfig taskConfig;
    final PathConfig pathConfig;
    final Reporter reporter;
    /**
     * Read after the executor waits in patchMergeBsdiffV2: a non-zero value there means a failure
     * was stored while the inflate or deflate operations ran, and reportFailed then keeps that
     * code.
     */
    volatile int errCode;

    /**
     * Coarse step marker set by runPatch (0 to 4) and patchV1Entries (6); it only feeds error
     * messages, so a crash report shows how far the run got.
     */
    private int progressStage;
    /**
     * Holds the latest failure detail; runPatch's finally block searches it for "No space" to
     * choose code -59.
     */
    String errMsg = "";
    /**
     * Shared progress record: resume data loaded by loadLastPatchProgress, positions written by
     * saveCurrentProgress, and the status field that reportStatus sends and runPatch returns.
     */
    final ProgressInfo progress;
    private final ProgressStore progressStore;

    /**
     * Single copy buffer reused by every merge method; byteBuffer wraps the same array, so each
     * copy sets its limit to the bytes just read before writeBuffer. closeStreams sets both to
     * null.
     */
    private byte[] buffer = new byte[8196];
    private ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

    /**
     * Created by apkPatchInfoInit and holding the open streams, the header, the current entry and
     * the executor; pause and closeStreams read it, so it may still be null if the run stopped
     * before init.
     */
    PatchState patchContext;
    /**
     * Statistics record fetched by recordKey in the constructor and filled as the run goes;
     * fillTaskInfo saves it back through TaskRecordManager.
     */
    public TaskRecord taskRecord = null;
    /**
     * Timing under top-level key 2, with the sub-stages that fillTaskInfo maps to fields: 10001
     * inflate, 10003 bspatch, 10004 deflate, 10005 merge and 10006 temp files.
     */
    CostTracker costTracker = null;

    /**
     * Listeners handed this task so inflate operations and the bsdiff patcher can report back to
     * it.
     */
    OperationListener entryListener = new OperationReporter(this);
    private BsdiffListener bsdiffListener = new BsdiffReporter(this);

    /**
     * Builds the progress and path objects from the config and links the shared TaskRecord to the
     * patch stream, so both write into one record.
     */
    public PatchTask(TaskConfig taskConfig, Reporter reporter, ProgressStore progressStore) {
        this.taskConfig = taskConfig;
        this.reporter = reporter;
        this.progressStore = progressStore;
        this.tag = "ApkPatchCallable ~ " + taskConfig.taskId;
        this.progress = new ProgressInfo(taskConfig.oldApkPath, taskConfig.patchStream.getPath(), taskConfig.newApkPath, taskConfig.algorithm);
        this.pathConfig = new PathConfig(taskConfig.oldApkPath, taskConfig.newApkPath);

        // The returned record is filled in place right away, so getRecord must give a non-null
        // record for this key.
        this.taskRecord = TaskRecordManager.getInstance().getRecord(taskConfig.recordKey);
        this.taskRecord.oldApkPath = taskConfig.oldApkPath;
        this.taskRecord.newApkPath = taskConfig.newApkPath;
        if (taskConfig.patchStream != null) {
            this.taskRecord.patchPath = taskConfig.patchStream.getPath();
            taskConfig.patchStream.taskRecord = this.taskRecord;
        }
        costTracker = new CostTracker();
    }

    /**
     * Copies timings, sizes, entry counts, the patch's extra bytes and the final codes into
     * taskRecord and saves it. Size and time fields set elsewhere are kept; only values at zero or
     * below are filled from the files on disk.
     */
    private void fillTaskInfo(PatchState apkPatchInfo) {
        // Stage 2 is the whole run, opened in runPatch by costTracker.begin(2); each sub-stage
        // below may be null if that phase never started, and its fields are then left as they
        // were.
        TimingRecord timingRecord = costTracker.get(2);
        if (timingRecord != null) {
            taskRecord.startTime = timingRecord.getStartTime();
            taskRecord.endTime = timingRecord.getEndTime();
        }

        timingRecord = costTracker.getStage(2, 10006);
        if (timingRecord != null) {
            taskRecord.tempFileCost = timingRecord.getCost();
        }

        timingRecord = costTracker.getStage(2, 10001);
        if (timingRecord != null) {
            taskRecord.inflateCost = timingRecord.getCost();
            taskRecord.inflateStartTime = timingRecord.getStartTime();
        }

        timingRecord = costTracker.getStage(2, 10003);
        if (timingRecord != null) {
            taskRecord.bspatchCost = timingRecord.getCost();
        }

        timingRecord = costTracker.getStage(2, 10004);
        if (timingRecord != null) {
            taskRecord.deflateStartTime = timingRecord.getStartTime();
            taskRecord.deflateCost = timingRecord.getCost();
        }

        timingRecord = costTracker.getStage(2, 10005);
        if (timingRecord != null) {
            taskRecord.mergeCost = timingRecord.getCost();
        }

        // Falls back to the run's end time when no finish time was recorded.
        if (taskRecord.finishTime <= 0) {
            taskRecord.finishTime = taskRecord.endTime;
        }

        if (taskRecord.patchDataSize <= 0) {
            // Byte span of the patch data inside the patch stream; for example start 1000 and end
            // 51000 give 50000.
            taskRecord.patchDataSize = taskConfig.patchStream.endPosition - taskConfig.patchStream.startPosition;
        }

        // successEntryCount counts merged entries, so the last merged entry's index is one less;
        // with nothing merged this is -1.
        taskRecord.successEntryIndex = progress.successEntryCount - 1;

        if (apkPatchInfo != null && apkPatchInfo.header != null) {
            taskRecord.entryCount = apkPatchInfo.header.entryCount;
        } else {
            taskRecord.entryCount = 0;
        }

        try {
            if (apkPatchInfo != null && apkPatchInfo.header != null
                    && apkPatchInfo.header.extra != null)
                taskRecord.patchExtra = new String(apkPatchInfo.header.extra, "UTF-8");
            else
                taskRecord.patchExtra = "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        taskRecord.oldApkSize = new File(taskConfig.oldApkPath).length();
        // A mismatch between recorded and on-disk patch size is only logged; the recorded value
        // wins unless it is zero or below.
        if (taskRecord.patchSize != new File(taskConfig.patchStream.getPath()).length()) {
            Log2.error(tag, "mPatchSize: " + taskRecord.patchSize + " " + new File(taskConfig.patchStream.getPath()).length());
        }
        if (taskRecord.patchSize <= 0) {
            taskRecord.patchSize = new File(taskConfig.patchStream.getPath()).length();
        }

        if (taskRecord.newApkSize <= 0) {
            taskRecord.newApkSize = new File(taskConfig.newApkPath).length();
        }

        taskRecord.errCode = errCode;
        // Non-negative codes pass through (0 on success, 1 on cancel, 2 on pause, as set in
        // runPatch and finishSuccess); every negative failure code becomes 3.
        taskRecord.resultCode = errCode >= 0 ? errCode : 3;
        taskRecord.errMsg = errMsg != null ? errMsg : "";

        Log2.info(tag, taskRecord.toString());
        TaskRecordManager.getInstance().save(taskRecord);

    }

    /**
     * Writes an algorithm-64 entry of dataType 0: only the local header and, when flagged, its
     * data descriptor, with no body. Errors during a stop return false silently; others record
     * -27.
     */
    private boolean mergeDirEntry(String entryFileName) {
        try {
            patchContext.output.writeLocalHeader(patchContext.entry64.localHeader);

            // Flag value 8 is the ZIP bit saying sizes follow the body in a data descriptor; the
            // descriptor must be written after the body for the entry to be complete.
            if ((patchContext.entry64.localHeader.flags & 8) == 8) {
                patchContext.output.writeDataDescriptor(patchContext.entry64.dataDescriptor);
            }

            return true;
        } catch (Exception e) {
            if (isPausedOrCanceled()) {
                return false;
            }

            errMsg = "mergeDirEntry failed, fileName = " + entryFileName + " ," + Log2.getStackTraceString(e);
            reportFailure(-27);

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles dataType 3 of the algorithm-64 merge: writes the header, moves the output past the
     * body length without copying anything from the patch stream, then writes the descriptor. The
     * size comes from the data descriptor when flag 8 is set, otherwise from the local header.
     */
    private boolean mergeEntryFromPatch(String fileName) {

        try {
            patchContext.output.writeLocalHeader(patchContext.entry64.localHeader);

            int remainingBytes = 0;

            if ((patchContext.entry64.localHeader.flags & 8) == 8) {
                remainingBytes = patchContext.entry64.dataDescriptor.compressedSize;
            } else {
                remainingBytes = patchContext.entry64.localHeader.compressedSize;
            }

            // Nothing is written here; the output position moves by remainingBytes so the next
            // entry starts after this body's space.
            patchContext.output.skipBytes(remainingBytes);

            if ((patchContext.entry64.localHeader.flags & 8) == 8) {
                patchContext.output.writeDataDescriptor(patchContext.entry64.dataDescriptor);
            }

            return true;

        } catch (Exception e) {

            if (isPausedOrCanceled()) {
                return false;
            }

            e.printStackTrace();
            errMsg = "mergeEntryFromPatch failed, innerErrorCode =  fileName = "
                    + fileName + " ," + Log2.getStackTraceString(e);

            reportFailure(-44);
            return false;
        }

    }

    /**
     * Stores the code and marks status 8. Logging is suppressed during a pause or cancel, but the
     * code is still stored; runPatch's finally block then replaces it with 1 or 2 in those cases.
     */
    private void reportFailure(int reason) {
        if (!isPausedOrCanceled()) {
            Log2.debug(tag, "patchFailed errCode = " + reason + " errMsg = " + errMsg);
        }

        errCode = reason;

        setStatus(8);
    }

    /**
     * Handles dataType 1 in the algorithm-64 merge: copies exactly the compressed body length from
     * the patch stream to the output in buffer-sized chunks. For example a 20000-byte body with
     * the 8196-byte buffer is read as 8196, 8196 and 3608 bytes.
     */
    private boolean mergeEntryBody(String fileName) {
        try {
            patchContext.output.writeLocalHeader(patchContext.entry64.localHeader);
            long total, copyed, toReadBytes;
            int currentFileBytes = 0;

            if ((patchContext.entry64.localHeader.flags & 8) == 8) {
                total = patchContext.entry64.dataDescriptor.compressedSize;
            } else {
                total = patchContext.entry64.localHeader.compressedSize;
            }

            copyed = 0;
            while (copyed < total) {
                toReadBytes = total - copyed > buffer.length ? buffer.length : total - copyed;
                currentFileBytes = patchContext.patchData.read(buffer, 0, (int) toReadBytes);
                // A negative read means the stream ended inside the body; without this check, -1
                // would be added to copyed and the loop would never finish.
                if (currentFileBytes < 0) {
                    throw new EOFException("patch data ended inside " + fileName);
                }

                // clear resets position to 0 and limit to capacity; the new limit marks exactly
                // the bytes just read as the ones to write.
                byteBuffer.clear();
                byteBuffer.limit(currentFileBytes);

                patchContext.output.writeBuffer(byteBuffer);

                copyed += currentFileBytes;
            }

            if ((patchContext.entry64.localHeader.flags & 8) == 8) {
                patchContext.output.writeDataDescriptor(patchContext.entry64.dataDescriptor);
            }

            return true;
        } catch (Exception e) {

            if (isPausedOrCanceled()) {
                return false;
            }

            e.printStackTrace();
            errMsg = "mergeEntryFromPatch failed, innerErrorCode =  fileName = " + fileName + " ,"
                    + Log2.getStackTraceString(e);

            reportFailure(-28);
            return false;
        }

    }

    /**
     * Handles dataType 2 in the algorithm-64 merge: copies an entry's stored bytes unchanged from
     * the old APK, at the offset and length recorded in the patch entry. The loop stops when read
     * returns 0 or less, so it relies on setLimit to end reading at the entry's boundary.
     */
    private boolean mergeEntryFromOldApkV64(String entryFileName) {
        try {

            patchContext.output.writeLocalHeader(patchContext.entry64.localHeader);

            patchContext.oldApkStream.seekTo(patchContext.entry64.oldApkOffset);
            patchContext.oldApkStream.setLimit(patchContext.entry64.oldApkLength);

            int len = 0;

            while ((len = patchContext.oldApkStream.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(len);

                patchContext.output.writeBuffer(byteBuffer);
            }

            if ((patchContext.entry64.localHeader.flags & 8) == 8) {
                patchContext.output.writeDataDescriptor(patchContext.entry64.dataDescriptor);
            }

            return true;
        } catch (Exception e) {

            if (isPausedOrCanceled()) {
                return false;
            }

            reportFailure(-34);
            errMsg = "mergeEntryFromOldApkV64 failed, innerErrorCode = fileName = "
                    + entryFileName + " ," + Log2.getStackTraceString(e);
            return false;
        }
    }

    /**
     * Variant of reportFailure for a code already stored in errCode, used after the executor
     * waits; it only logs and moves status to 8.
     */
    final void reportFailed() {
        if (!isPausedOrCanceled()) {
            Log2.debug(tag, "patchFailed errCode = " + errCode + " errMsg = " + errMsg);
        }
        setStatus(8);
    }

    /**
     * Algorithm-32 counterpart of mergeDirEntry using patchContext.entry. It sets errMsg but
     * leaves reporting to patchV1Entries, which reports -27.
     */
    private boolean mergeDirEntryFromPatch(String entryFileName) {
        try {
            patchContext.output.writeLocalHeader(patchContext.entry.localHeader);

            if ((patchContext.entry.localHeader.flags & 8) == 8) {
                patchContext.output.writeDataDescriptor(patchContext.entry.dataDescriptor);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            errMsg = "mergeDirEntry failed, fileName = " + entryFileName + " ," + Log2.getStackTraceString(e);
            return false;
        }
    }

    /**
     * Marks the run successful with code 0 and status 7, which runPatch's finally block reads to
     * drop saved progress.
     */
    private void finishSuccess() {
        started = true;
        errCode = 0;
        setStatus(7);
    }

    /**
     * Handles dataType 1 in the algorithm-32 walk: streams the entry's data from the patch until
     * readEntryData returns 0 or less. step records the last phase reached (-1 header, -2 read, -3
     * write, -4 after write) for the error message.
     */
    private boolean mergeEntryFromPatchV2(String fileName) {

        int step = -1;
        int currentFileBytes = 0;
        try {

            patchContext.output.writeLocalHeader(patchContext.entry.localHeader);

            step = -2;

            // The loop also ends on a stop; the descriptor is still written and true returned, but
            // patchV1Entries then skips saveCurrentProgress, so this partial entry is not counted
            // as done.
            while (!isPausedOrCanceled() &&
                    (currentFileBytes = patchContext.patchData.readEntryData(buffer, 0, buffer.length)) > 0) {


                byteBuffer.clear();
                byteBuffer.limit(currentFileBytes);

                step = -3;

                patchContext.output.writeBuffer(byteBuffer);

                step = -4;
            }

            if ((patchContext.entry.localHeader.flags & 8) == 8) {
                patchContext.output.writeDataDescriptor(patchContext.entry.dataDescriptor);
            }

            return true;
        } catch (Exception e) {

            e.printStackTrace();

            // An EOF gets a message carrying the patch's total size instead of the step and stack
            // trace.
            if (e instanceof EOFException) {
                errMsg = "mergeEntryFromPatch EOF,fileName = " + fileName
                        + ",totalPatchSize=" + taskConfig.patchStream.totalSize;
            } else {
                errMsg = "mergeEntryFromPatch failed, innerErrorCode = " + step + " fileName = " + fileName + " ," + Log2.getStackTraceString(e);
            }

            reportFailure(-28);

            return false;
        }

    }

    /**
     * Algorithm-32 main loop: reads one entry at a time and routes it by dataType (0 header only,
     * 1 data from the patch, 2 raw copy from the old APK). When nextEntry returns null, the rest
     * of the patch stream is appended and the merging file renamed into place. Entries done in an
     * earlier run are skipped instead of merged.
     */
    private void patchV1Entries() {
        int dataBlockLen;
        long startTime;
        progressStage = 6;

        while (!isPausedOrCanceled()) {

            startTime = System.currentTimeMillis();

            // Any exception from nextEntry, not only an IOException, ends the loop with code -15.
            boolean exceptionHappens = true;
            try {
                patchContext.entry = patchContext.patchData.nextEntry();
                exceptionHappens = false;
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (exceptionHappens) {
                reportFailure(-15);
                break;
            }

            // Null marks the end of entries; success is set only if both the trailing copy and
            // finishMerge succeed, each of which reports its own failure otherwise.
            if (patchContext.entry == null) {

                if (mergeCdfhAndEocdNew() && finishMerge()) {
                    Log2.info(tag, "patch succeed");
                    finishSuccess();
                }

                break;
            }

            String entryFileName;

            try {
                entryFileName = new String(patchContext.entry.localHeader.fileName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                entryFileName = "";
            }

            // Resume check: with successEntryCount 5 from an earlier run, entries whose index is 5
            // or less go to skipLastPatchEntryV2, which at index 5 seeks the output back to the
            // saved position. With a count of 0 every entry is merged.
            if (!(progress != null && progress.successEntryCount > 0 && patchContext.patchData.entryIndex() <= progress.successEntryCount)) {
                dataBlockLen = patchContext.entry.dataSize;

                if (patchContext.entry.dataType == 0) {
                    if (!mergeDirEntryFromPatch(entryFileName)) {
                        reportFailure(-27);
                        break;
                    }

                } else if (patchContext.entry.dataType == 1) {

                    if (!mergeEntryFromPatchV2(entryFileName)) {
                        break;
                    }
                } else if (patchContext.entry.dataType == 2) {

                    if (!mergeEntryFromOldApkV2(entryFileName)) {
                        break;
                    }

                } else {
                    errMsg = "Unsupport fileDataType: "
                            + patchContext.entry.dataType
                            + " DataSize: "
                            + dataBlockLen
                            + " HeaderSize: "
                            + patchContext.entry.headerSize()
                            + " curPosition:"
                            + patchContext.patchData.position()
                            + " "
                            + entryFileName;
                    reportFailure(-31);
                    break;
                }

                // Progress is recorded only when not stopping, so a pause inside an entry leaves
                // the last completed entry as the resume point.
                if (!isPausedOrCanceled()) {
                    saveCurrentProgress();
                    // Checkpoints at each quarter: with 100 entries the quarter is 25, so saves
                    // run at indices 25, 50 and 75 but not 100. With fewer than 4 entries the
                    // quarter is 0 and no checkpoint runs.
                    if (patchContext.patchData.entryIndex() != patchContext.header.entryCount
                            && patchContext.header.entryCount / 4 > 0
                            && (patchContext.patchData.entryIndex() % (patchContext.header.entryCount / 4)) == 0) {
                        // Queues a SaveProgressTask on the scheduler and then also saves directly
                        // on this thread.
                        postSaveTask();
                        savePatchProgress();

                        Log2.debug(tag, "Log when patch 1/4,cost:" + (System.currentTimeMillis() - startTime) + "ms");
                    }

                }

            } else {
                skipLastPatchEntryV2();
            }

        }
    }

    /**
     * Handles dataType 2 in the algorithm-32 walk: writes the header, then copies the entry's
     * stored bytes straight from the old APK, found by name in the ZipFile. A length of zero or
     * less copies no body. A FileNotFoundException naming base.apk gives -40 instead of -34.
     */
    private boolean mergeEntryFromOldApkV2(String entryFileName) {
        int step = -1;
        try {

            patchContext.output.writeLocalHeader(patchContext.entry.localHeader);
            step = -2;

            int toRead = patchContext.oldApkZip.getEntryLength(entryFileName);
            if (toRead > 0) {
                step = -3;
                int offset = patchContext.oldApkZip.getEntryOffset(entryFileName);
                step = -4;
                patchContext.oldApkZip.raf.seek(offset);
                step = -4;
                // Copies in buffer-sized chunks until the entry length is used up; toRead only
                // shrinks on reads that return data.
                while (toRead > 0) {
                    int toReadBytes = toRead > buffer.length ? buffer.length : toRead;
                    step = -5;
                    int readed = patchContext.oldApkZip.raf.read(buffer, 0, toReadBytes);
                    if (readed > 0) {
                        byteBuffer.clear();
                        byteBuffer.limit(readed);
                        step = -6;
                        patchContext.output.writeBuffer(byteBuffer);
                        toRead -= readed;
                    }
                }
            }


            if ((patchContext.entry.localHeader.flags & 8) == 8) {
                patchContext.output.writeDataDescriptor(patchContext.entry.dataDescriptor);
            }

            return true;

        } catch (Exception e) {

            e.printStackTrace();

            int errCode = -34;

            if (e instanceof FileNotFoundException) {
                if (e.getMessage().contains("base.apk") == true) {
                    errCode = -40;
                }
            }

            reportFailure(errCode);

            errMsg = "mergeEntryFromOldApkV2 failed, innerErrorCode = " + step
                    + " fileName = " + entryFileName + " ," + Log2.getStackTraceString(e);

            return false;
        }

    }

    /**
     * Algorithm-64 pipeline. Sub-stage 10001 inflates old-APK records on the executor into the
     * old-entry file; 10003 patches that file into the new-entry file, or skips the diff bytes
     * when saved progress says this was done; 10005 writes every entry of the new APK, then the
     * executor is awaited again and the merging file renamed. The patch stream is read strictly in
     * order: bsdiff records, compress records, diff length and diff, entries, then the tail.
     */
    private boolean patchMergeBsdiffV2() {
        Log2.debug(tag, "begin to patchMergeBsdiffV2()");
        //get the information of bsdiff
        try {
            patchContext.bsdiffRecords = patchContext.patchData.readBsdiffRecords();
        } catch (IOException e) {
            e.printStackTrace();
            errCode = -41;
            errMsg = "get bsdiffRecord error" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            reportFailure(errCode);
            return false;
        }

        //initialize the enviroment for assembling the old data
        patchContext.executor = new InflateExecutor(patchContext.header.bsdiffRecordCount);

        costTracker.beginStage(2, 10001);
        Log2.debug("cost analysis", "inflate begin,time = " + costTracker.getStage(2, 10001).getStartTime());


        //assemble old data for generating new data with bspatch
        if (!assembleOldData()) {
            return false;
        }

        try {
            patchContext.compressRecords = patchContext.patchData.readCompressRecords();
        } catch (IOException e) {
            e.printStackTrace();
            errCode = -53;
            errMsg = "get compressRecord error" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            reportFailure(errCode);
            return false;
        }


        // waitMode "0" bounds the wait to 300 seconds and fails with -58 on timeout; any other
        // mode waits without limit.
        try {
            if (patchContext.executor != null) {
                if (taskRecord.waitMode.equals("0")) {
                    if (!patchContext.executor.awaitTimeout(300, TimeUnit.SECONDS)) {
                        reportFailure(-58);
                        return false;
                    }
                } else {
                    patchContext.executor.awaitCompletion();
                }

                // Returning true during a stop keeps it from being reported as a failure;
                // runPatch's finally block handles the pause or cancel.
                if (isPausedOrCanceled()) {
                    return true;
                }

                if (errCode != 0) {
                    reportFailed();
                    return false;
                }

                // Records are dropped once inflation has finished, and the I/O pool is told the
                // inflate phase is over.
                patchContext.bsdiffRecords.clear();
                patchContext.ioPool.onInflateDone();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            errMsg = "wait for inflateTaskExecutor error" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            reportFailure(-54);
            return false;
        }

        costTracker.endStage(2, 10001);

        Log2.debug("cost analysis", "inflate done,cost = " + costTracker.getStage(2, 10001).getCost());

        int diffFileLen = 0;
        try {

            // Length of the diff section that follows; stored for statistics and used to skip that
            // section when bspatch already ran.
            diffFileLen = patchContext.patchData.readInt();

            if (diffFileLen < 0) {
                errMsg = "diffFileLen < 0";
                reportFailure(-1);
                return false;
            }
            taskRecord.diffFileLength = diffFileLen;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "read diffFileLen error";
            reportFailure(-1);
            return false;
        }

        costTracker.beginStage(2, 10003);

        // Saved stage from loadLastPatchProgress picks the path: below 2 runs bspatch, 2 or 3 skip
        // the diff bytes. Stages below 2 and stage 2 reset the executor, which is awaited again
        // after the entry loop; stage 3 does not.
        int stage = progress.stage;

        if (stage < 2) {

            patchContext.executor.reset(patchContext.header.bsdiffRecordCount);

            try {
                patchContext.patcher = new BsdiffPatcher();
                // pause() calls stop() on this patcher; an exception thrown while stopping is
                // logged as a pause, not reported as failure -47.
                patchContext.patcher.patch(pathConfig.oldEntryPath(), pathConfig.newEntryPath(), patchContext.gzipStream, computeEntryOffsets(patchContext.compressRecords), bsdiffListener, progress);
                if (isPausedOrCanceled()) {
                    return true;
                }
            } catch (Exception e) {
                if (!isPausedOrCanceled()) {
                    e.printStackTrace();
                    errMsg = "BspatchError:" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
                    reportFailure(-47);
                } else {
                    Log2.debug(tag, "bspatch exit because of pause");
                }
                return false;
            }
        } else if (stage == 2) {
            try {
                patchContext.executor.reset(patchContext.header.bsdiffRecordCount);

                patchContext.gzipStream.skip(diffFileLen);
                // Reports progress at index bsdiffRecordCount - 1, treating the skipped phase as
                // complete.
                bsdiffListener.onProgress(patchContext.header.bsdiffRecordCount - 1);
                Log2.debug(tag, "bspatch has been done,skip it");
            } catch (IOException e) {
                errMsg = "skip bspatch error";
                reportFailure(-1);
                e.printStackTrace();
                return false;
            }

        } else if (stage == 3) {
            try {
                Log2.debug(tag, "bspatch has been done,skip it");
                patchContext.gzipStream.skip(diffFileLen);
                Log2.debug(tag, "deflate has been done,skip it");
            } catch (IOException e) {
                errMsg = "skip deflate error";
                reportFailure(-1);
                e.printStackTrace();
                return false;
            }
        }

        // Any failure already stored while bspatch ran ends the run here without reporting it
        // again.
        if (errCode != 0) {
            return false;
        }

        try {
            // Opened only now, for the raw copies of dataType 2 entries; an open failure naming
            // base.apk maps to -40, others to -45.
            patchContext.oldApkStream = new PatchInputStream(taskConfig.oldApkPath);
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "new oldApk RafStream failed " + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            if (e.getMessage() != null && e.getMessage().contains("base.apk") && e.getMessage().contains("open failed")) {
                errCode = -40;
            } else {
                errCode = -45;
            }
            reportFailure(errCode);
            return false;
        }

        costTracker.beginStage(2, 10005);

        // Exactly header.entryCount entries are read; unlike the algorithm-32 walk there is no end
        // marker and no per-entry resume skip.
        for (int i = 0; i < patchContext.header.entryCount; i++) {
            if (isPausedOrCanceled()) {
                return false;
            }

            try {
                patchContext.entry64 = patchContext.patchData.nextEntry64();
            } catch (Exception e) {
                errMsg = "getNextEntry64() failed " + e.getClass().getName() + " " + Log2.getStackTraceString(e);
                reportFailure(-15);
                e.printStackTrace();
                return false;
            }

            String entryFileName;
            try {
                entryFileName = new String(patchContext.entry64.localHeader.fileName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                errMsg = "UnsupportedEncodingException when get entryFileName";
                reportFailure(-1);
                return false;
            }

            // Routing for this algorithm: 1 body from the patch, 3 space left without copying, 2
            // raw copy from the old APK, 0 header only; any other type is failure -31.
            switch (patchContext.entry64.dataType) {
                case 1:

                    if (!mergeEntryBody(entryFileName)) {
                        return false;
                    }
                    break;

                case 3:

                    if (!mergeEntryFromPatch(entryFileName)) {
                        return false;
                    }
                    break;

                case 2:

                    if (!mergeEntryFromOldApkV64(entryFileName)) {
                        return false;
                    }
                    break;

                case 0:

                    if (!mergeDirEntry(entryFileName)) {
                        return false;
                    }
                    break;
                default:
                    errMsg = "Unsupport fileDataType: " + patchContext.entry64.dataType +
                            ",entryFileName=" + entryFileName;
                    reportFailure(-31);
                    return false;
            }
        }

        // Copies whatever is left in the patch stream after the last entry.
        if (!mergeCdfhAndEocd64()) {
            return false;
        }

        costTracker.endStage(2, 10005);

        Log2.debug(tag, "finish to write new apk except deflated file , cost:"
                + costTracker.getStage(2, 10005).getCost());

        // Second wait on the same executor, bounded to 500 seconds in waitMode "0"; the merging
        // file is renamed only after this wait succeeds.
        try {
            if (patchContext.executor != null) {
                if (taskRecord.waitMode.equals("0")) {
                    if (!patchContext.executor.awaitTimeout(500, TimeUnit.SECONDS)) {
                        reportFailure(-58);
                        return false;
                    }
                } else {
                    patchContext.executor.awaitCompletion();
                }
            }

            if (isPausedOrCanceled()) {
                return false;
            }

            if (errCode != 0) {
                reportFailed();
                return false;
            }

            patchContext.ioPool.onDeflateDone();
        } catch (InterruptedException e) {
            errMsg = "deflateTaskExecutor.join() error:" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            reportFailure(-1);
            e.printStackTrace();
            return false;
        }

        if (!finishMerge()) {
            return false;
        }

        // Temp files are removed only after success is set; on other outcomes runPatch's finally
        // block removes them.
        finishSuccess();
        Log2.info(tag, "patch succeed");

        //patch has been finished successfully, delete the temporary files
        deleteTempFiles();
        return true;

    }

    /**
     * Queues a SaveProgressTask holding this task on the shared TaskScheduler, so saving can also
     * run off the patch thread.
     */
    private void postSaveTask() {
        SaveProgressTask saveProgressTask = new SaveProgressTask(this);
        TaskScheduler.getInstance().post(saveProgressTask);
    }

    /**
     * Decides whether an earlier run can be resumed and copies only the fields whose backing files
     * still exist. On any rejection the temp files are deleted and runPatch then removes the saved
     * progress, so the run starts over.
     */
    private boolean loadLastPatchProgress() {
        boolean b = false;
        ProgressInfo loadProgress = progressStore.load(taskConfig);
        if (loadProgress != null) {
            if (loadProgress.algorithm == 32) {
                if (loadProgress.successEntryCount > 0) {
                    File newApkFile = new File(pathConfig.mergingApkPath());
                    File oldApk = new File(taskConfig.oldApkPath);
                    // Resumable only if the old APK is non-empty and the merging file reaches the
                    // saved write position; for example a saved position of 40000 with a
                    // 30000-byte merging file is rejected.
                    if (!oldApk.exists() || oldApk.length() <= 0 || !newApkFile.exists() || newApkFile.length() < loadProgress.successFilePosition) {
                        Log2.warn(tag, "last newApkFile.exists:" + newApkFile.exists() +
                                " length:" + newApkFile.length() +
                                " oldApkFile.exists:" + oldApk.exists() +
                                " length:" + oldApk.length());
                    } else {
                        b = true;
                        progress.successEntryCount = loadProgress.successEntryCount;
                        progress.successFilePosition = loadProgress.successFilePosition;
                        progress.status = loadProgress.status;
                        taskRecord.resumeEntryIndex = progress.successEntryCount - 1;
                        Log2.debug(tag, "loadLastPatchProgress success");
                    }
                }
            } else if (loadProgress.algorithm == 64) {
                // Each saved stage needs the file it produced: stages 0 and 1 need the old-entry
                // file, 2 the new-entry file, 3 the merging file. Stage 0 restores only the
                // inflated-record count and leaves progress.stage as it was.
                if (loadProgress.stage == 0) {
                    if (new File(pathConfig.oldEntryPath()).exists()) {
                        b = true;
                        progress.inflatedRecordCount = loadProgress.inflatedRecordCount;
                    } else {
                        Log2.debug(tag, "load progress info failed,oldEntryFile is not existed");
                        b = false;
                    }
                } else if (loadProgress.stage == 1) {
                    if (new File(pathConfig.oldEntryPath()).exists()) {
                        b = true;
                        progress.stage = loadProgress.stage;
                        // bsdiff offsets and merge progress are kept only if the new-entry file
                        // they refer to is present.
                        if (new File(pathConfig.newEntryPath()).exists()) {
                            progress.bspatchControlOffset = loadProgress.bspatchControlOffset;
                            progress.bspatchDiffOffset = loadProgress.bspatchDiffOffset;
                            progress.bspatchExtraOffset = loadProgress.bspatchExtraOffset;
                            progress.mergeProgress = loadProgress.mergeProgress;
                        }
                    } else {
                        Log2.debug(tag, "load progress info failed,oldEntryFile is not existed");
                        b = false;
                    }
                } else if (loadProgress.stage == 2) {
                    if (new File(pathConfig.newEntryPath()).exists()) {
                        b = true;
                        progress.stage = loadProgress.stage;
                        if (new File(pathConfig.mergingApkPath()).exists()) {
                            progress.mergeProgress = loadProgress.mergeProgress;
                        }
                    } else {
                        Log2.debug(tag, "load progress info failed,newEntryFile is not existed");
                        b = false;
                    }
                } else if (loadProgress.stage == 3) {
                    if (new File(pathConfig.mergingApkPath()).exists()) {
                        b = true;
                        progress.stage = loadProgress.stage;
                    } else {
                        Log2.debug(tag, "load progress info failed,newApkMergingFile is not existed");
                        b = false;
                    }
                } else {
                    // Any other saved stage is accepted without copying fields.
                    b = true;
                }

                if (b) {
                    Log2.debug(tag, "loadLastPatchProgress success,taskInfo:" + progress);
                }
            }
        } else {
            Log2.debug(tag, "no last patch progress info");
        }

        if (!b) {
            deleteTempFiles();
        } else {
            // Marks the statistics record as resumed.
            taskRecord.resumed = 1;
        }
        return b;
    }

    private void deleteProgress() {
        progressStore.remove(taskConfig);
    }

    /**
     * Persists progress only while an output stream exists, then syncs the output after the store
     * accepts the record. Synchronized with saveCurrentProgress, so the store never sees a write
     * position and entry count from different entries. Any throwable becomes failure -57 and
     * false.
     */
    synchronized final boolean savePatchProgress() {
        try {
            if (progressStore != null && progress != null) {
                if (patchContext != null && patchContext.output != null && progressStore.save(progress)) {

                    if (patchContext != null && patchContext.output != null) {
                        patchContext.output.sync();
                    }

                    if (progress.algorithm == 32) {
                        Log2.debug(tag, "savePatchProgress success, algorithm=" + progress.algorithm
                                + " successEntryCount:" + progress.successEntryCount
                                + " successFilePosition:" + progress.successFilePosition);
                    } else if (progress.algorithm == 64) {

                    }

                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            errMsg = "savePatchProgress failed" + t.getClass().getName() + ": " + Log2.getStackTraceString(t);
            reportFailure(-57);
        }

        return false;
    }

    /**
     * Needed space is the old APK size times a factor, minus temp files already on disk, so a
     * resumed run asks for less. For algorithm 32 the factor is 1.5: 100 MB old with 20 MB already
     * merged needs more than 130 MB free. Algorithm 64 uses 3 and subtracts merging, old-entry and
     * new-entry files; any other algorithm passes.
     */
    private boolean isEnoughFreeSpace() {
        long oldApkFileLength = new File(taskConfig.oldApkPath).length();
        long mergingFileLength = 0L;
        long oldEntryFileLength = 0L;
        long newEntryFileLength = 0L;

        if (taskConfig.algorithm == 32) {
            mergingFileLength = new File(pathConfig.mergingApkPath()).length();

            if (DiskSpace.getAvailableBytes(taskConfig.newApkPath) > (oldApkFileLength * 1.5f - mergingFileLength)) {
                return true;
            }
        } else if (taskConfig.algorithm == 64) {
            mergingFileLength = new File(pathConfig.mergingApkPath()).length();
            oldEntryFileLength = new File(pathConfig.oldEntryPath()).length();
            newEntryFileLength = new File(pathConfig.newEntryPath()).length();

            if (DiskSpace.getAvailableBytes(taskConfig.newApkPath) > (oldApkFileLength * 3.0f - mergingFileLength - oldEntryFileLength - newEntryFileLength)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Opens the patch as gzip, reads and records the header and patch flag, then opens what the
     * header's algorithm needs: the old APK as a ZipFile for 32, or temp files and a ResourcePool
     * for 64; the merging output is opened last. The stream setup is chosen by
     * taskConfig.algorithm, the later branches by the header's own algorithm.
     */
    private boolean apkPatchInfoInit() {
        patchContext = new PatchState();
        if (taskConfig.algorithm == 32
                || taskConfig.algorithm == 64) {
            try {
                // The GzipStream is also kept in patchContext because bspatch reads and skips diff
                // bytes from it directly.
                patchContext.gzipStream = new GzipStream(new GZIPInputStream(taskConfig.patchStream, 8 * 1024));
                patchContext.patchData = new PatchDataStream(patchContext.gzipStream);
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = "makeGzipIs falied:" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
                reportFailure(-37);
                return false;
            }
        }

        try {
            patchContext.header = patchContext.patchData.readHeader();
            taskRecord.algorithm = patchContext.header.algorithm;
            taskRecord.bsdiffRecordCount = patchContext.header.bsdiffRecordCount;
            taskRecord.oldEntrySize = patchContext.header.oldEntrySize;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = "getPatchFileHeader() falied:" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            reportFailure(-5);
            return false;
        }

        if (taskRecord.algorithm == 32
                || taskRecord.algorithm == 64) {
            try {
                patchContext.patchFlag = patchContext.patchData.readPatchFlag();
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = "getPatchFlag() falied:" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
                reportFailure(-33);
                return false;
            }
        }

        if (patchContext.header.algorithm == 32) {
            try {
                patchContext.oldApkZip = new ZipFile(taskConfig.oldApkPath);
            } catch (Throwable t) {
                t.printStackTrace();
                errMsg = "failed to decode oldApk: " + t.getClass().getName() + " " + Log2.getStackTraceString(t);

                if (t.getMessage() != null && t.getMessage().contains("base.apk") && t.getMessage().contains("open failed")) {
                    reportFailure(-40);
                } else {
                    reportFailure(-4);
                }
                return false;
            }
        }

        if (patchContext.header.algorithm == 64) {

            // Temp file creation is timed as sub-stage 10006.
            costTracker.beginStage(2, 10006);

            try {
                // The merging file is kept from stage 2 on, when it holds deflated bodies; the
                // old-entry file is created only before stage 1, when it holds inflated data.
                if (progress.stage < 2 || !new File(pathConfig.mergingApkPath()).exists()) {
                    FileUtils.createFile(pathConfig.mergingApkPath(), patchContext.header.mergedApkSize);
                }
                if (progress.stage < 1) {
                    FileUtils.createFile(pathConfig.oldEntryPath(), patchContext.header.oldEntrySize);
                }
            } catch (IOException e) {
                reportFailure(-55);
                errMsg = "failed to create temp file: " + e.getClass().getName() + " " + Log2.getStackTraceString(e);

                return false;
            }

            costTracker.endStage(2, 10006);

            try {
                patchContext.ioPool = new ResourcePool(pathConfig);
            } catch (Throwable t) {
                t.printStackTrace();
                // A missing base.apk maps to -40; every other pool failure to -56.
                if (t instanceof FileNotFoundException && t.getMessage().contains("base.apk")) {
                    reportFailure(-40);
                } else {
                    errMsg = "failed to new IOPool: " + t.getClass().getName() + " " + Log2.getStackTraceString(t);
                    reportFailure(-56);
                }

                return false;
            }
        }

        try {
            patchContext.output = new ApkOutputStream(pathConfig.mergingApkPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errMsg = "new ApkOutputStream(mergingApkPath) falied, mergingApkPath = " + pathConfig.mergingApkPath();
            reportFailure(-3);
        }

        // Marks that init completed; checkPatchExists tests the merging file only when this is
        // set.
        patchContext.initialized = true;

        return true;
    }

    //关流
    private void closeStreams() {
        // Closes each resource in its own try so one failure does not leave the rest open, and
        // nulls each reference. The executor is shut down only if still running; the copy buffers
        // are dropped last.
        if (patchContext != null) {
            if (patchContext.output != null) {
                try {
                    patchContext.output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                patchContext.output = null;
            }

            if (patchContext.patchData != null) {
                try {
                    patchContext.patchData.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                patchContext.patchData = null;
            }

            if (patchContext.oldApkZip != null) {
                try {
                    patchContext.oldApkZip.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                patchContext.oldApkZip = null;
            }

            if (patchContext.oldApkStream != null) {
                try {
                    patchContext.oldApkStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                patchContext.oldApkStream = null;
            }

            if (patchContext.executor != null && !patchContext.executor.isShutdown()) {
                patchContext.executor.shutdown();
            }

            if (patchContext.ioPool != null) {
                patchContext.ioPool.release();
            }

            buffer = null;
            byteBuffer = null;
        }
    }


    /**
     * Checks the header in order: signature, version no greater than 3, then an algorithm with bit
     * 32 or 64 set (mask 0x60). The first failing check sets its code, -6, -7 or -8.
     */
    private boolean apkPatchInfoCheck() {
        if (patchContext.header.signature != 61680) {
            errCode = -6;
            errMsg = "patch file signature wrong, pfh.signature = "
                    + patchContext.header.signature + " HEADSIGNATURE: 61680";
        } else if (patchContext.header.versionCode > 3) {
            errCode = -7;
            errMsg = "patch file version not support, pfh.versionCode = " + patchContext.header.versionCode;
        } else if ((patchContext.header.algorithm & 0x60) == 0) {
            errCode = -8;
            errMsg = "patchAlorithms not support: " + patchContext.header.algorithm;
        } else {
            Log2.debug(tag, "patchAlorithms: " + patchContext.header.algorithm);
            return true;
        }

        reportFailure(errCode);
        return false;
    }

    /**
     * Used only in runPatch's failure path, where false turns the error into -39. The first branch
     * fails only when init completed and the merging file is both missing and of zero length;
     * otherwise the check passes if the patch file exists or has a non-zero length.
     */
    private boolean checkPatchExists() {
        File mergingApk = new File(pathConfig.mergingApkPath());
        if (patchContext != null && patchContext.initialized && !mergingApk.exists() && mergingApk.length() <= 0) {
            errMsg = "newApkFile.exists(): " + mergingApk.exists() + " length: " + mergingApk.length() + " " + pathConfig.mergingApkPath();
            return false;
        } else {
            File patch = new File(taskConfig.patchStream.getPath());
            if (patch.exists() || patch.length() > 0) {
                return true;
            } else {
                errMsg = "patch not exists:" + taskConfig.patchStream.endPosition + ","
                        + progressStage + "," + canceled + "," + paused + "," + errMsg;
                return false;
            }
        }
    }

    /**
     * Submits one InflateOperation per bsdiff record, each writing into the old-entry file at the
     * running sum of earlier inflated sizes. With inflatedRecordCount 2 and sizes 100, 50, 70,
     * records 0 and 1 are only marked done and record 2 inflates at offset 150. From stage 1 on,
     * every record is marked done and nothing runs.
     */
    private boolean assembleOldData() {

        InflateOperation inflateOperation = null;

        try {
            if (progress.stage < 1) {
                int old = 0;
                for (int i = 0; i < patchContext.header.bsdiffRecordCount; i++) {
                    DiffRecord diffRecord = (DiffRecord) patchContext.bsdiffRecords.get(i);
                    if (i + 1 > progress.inflatedRecordCount) {
                        inflateOperation = new InflateOperation(diffRecord.offset, old,
                                diffRecord.compressMethod, diffRecord.compressedSize, diffRecord.inflatedSize);
                        inflateOperation.setIoPool(patchContext.ioPool);
                        inflateOperation.setListener(entryListener);

                        patchContext.executor.execute(inflateOperation);//may throw RejectedExecutionException when ThreadPoolExecutor have been shut down
                    } else {
                        patchContext.executor.markDone();
                    }
                    // The offset advances for skipped records too, so resumed records still land
                    // at their original place.
                    old += diffRecord.inflatedSize;
                }
            } else {
                for (int i = 0; i < patchContext.header.bsdiffRecordCount; i++) {
                    patchContext.executor.markDone();
                }
                Log2.debug(tag, "assembleOldData has been done,skip it");
            }

            return true;
        } catch (Throwable e) {//RejectedExecutionException
            // A rejected submission returns false without any code; runPatch's finally block then
            // decides by the pause and cancel flags.
            if (!(e instanceof RejectedExecutionException)) {
                e.printStackTrace();
                errMsg = "assemble old data failed:" + e.getClass().getName() + " " + Log2.getStackTraceString(e);
                reportFailure(-42);
            }
            return false;
        }
    }

    /**
     * Appends every byte left in the patch stream to the output until read returns 0 or less;
     * errors during a stop are not reported.
     */
    private boolean mergeCdfhAndEocd64() {
        int currentFileBytes = 0;
        try {
            while ((currentFileBytes = patchContext.patchData.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(currentFileBytes);
                patchContext.output.writeBuffer(byteBuffer);
            }

            return true;
        } catch (Exception e) {
            if (isPausedOrCanceled()) {
                return false;
            }

            e.printStackTrace();
            errMsg = "mergeCdfhAndEocd64 falied," + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            reportFailure(-36);
            return false;
        }
    }

    /**
     * Same tail copy for the algorithm-32 walk, but any error reports -36, stopping or not.
     */
    private boolean mergeCdfhAndEocdNew() {
        int currentFileBytes = 0;
        try {
            while ((currentFileBytes = patchContext.patchData.read(buffer)) > 0) {
                byteBuffer.clear();
                byteBuffer.limit(currentFileBytes);
                patchContext.output.writeBuffer(byteBuffer);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "mergeCdfhAndEocdNew falied," + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            reportFailure(-36);
            return false;
        }
    }

    /**
     * Syncs and closes the merging file, then renames it to the new APK path. stage records which
     * step threw: -21 for sync, -22 for close or rename; a rename that keeps returning false gives
     * -23.
     */
    private boolean finishMerge() {

        int stage = -21;

        try {
            patchContext.output.sync();

            stage = -22;
            patchContext.output.close();
            patchContext.output = null;

            // Attempts run at i = 0 to 3; failure is reported only after the fourth false result.
            for (int i = 0; i < 4; i++) {
                if (FileUtils.rename(pathConfig.mergingApkPath(), taskConfig.newApkPath)) {
                    break;
                }

                if (i == 3) {
                    errMsg = "finishMerge - rename failed";
                    reportFailure(-23);
                    return false;
                }
            }
        } catch (IOException e) {

            e.printStackTrace();

            errMsg = "finishMerge falied," + e.getClass().getName() + " " + Log2.getStackTraceString(e);
            reportFailure(stage);
            return false;

        }

        return true;
    }

    /**
     * Skips an entry already merged in an earlier run: types 1, 3 and 4 carry data in the patch,
     * which is skipped; other types carry none. At the last saved entry the output moves back to
     * the saved write position so new writes continue there. errorCode is -24 for the skip and -26
     * for the seek.
     */
    private boolean skipLastPatchEntryV2() {

        int errorCode = -24;

        try {
            if (patchContext.entry.dataType == 1 || patchContext.entry.dataType == 3
                    || patchContext.entry.dataType == 4) {
                patchContext.patchData.skipEntryData();
            }


            if (patchContext.patchData.entryIndex() == progress.successEntryCount) {
                errorCode = -26;

                if (progress.successFilePosition > 0) {
                    patchContext.output.seekTo((int) progress.successFilePosition);
                }
            }

            return true;
        } catch (Exception e) {

            e.printStackTrace();

            errMsg = "skipLastPatchEntryV2 failed: " + e.getClass().getName() + " " + Log2.getStackTraceString(e);

            reportFailure(errorCode);
            return false;

        }
    }

    /**
     * Records the output write position and the index of the entry just merged as one resume
     * point, under the same lock as savePatchProgress.
     */
    private synchronized void saveCurrentProgress() {
        progress.successFilePosition = patchContext.output.getWritePosition();
        progress.successEntryCount = patchContext.patchData.entryIndex();
    }

    /**
     * 删除合并过程中产生的临时文件,包括合并后的文件
     */
    private void deleteTempFiles() {
        // Called on a rejected resume, after success, and in runPatch's failure and cancel paths.
        FileUtils.delete(pathConfig.oldEntryPath());
        FileUtils.delete(pathConfig.newEntryPath());
        FileUtils.delete(pathConfig.mergingApkPath());
    }

    /**
     * Sends the current status, code and message to the reporter; runPatch calls it at start and
     * pause() on a stop request.
     */
    public void reportStatus() {
        reporter.report(taskConfig, progress.status, errCode, errMsg);
    }

    public void setStatus(int status) {
        progress.status = status;
    }

    /**
     * Returns running end offsets of the records: sizes 10, 20 and 5 give 10, 30 and 35, so each
     * value is where that record ends, not where it starts. An empty list gives an empty array.
     */
    public int[] computeEntryOffsets(List diffList) {
        int[] oldEntryOffsets = new int[diffList.size()];
        int oldOffset = 0;
        for (int i = 0; i < diffList.size(); i++) {
            oldOffset += ((DiffEntry) diffList.get(i)).size;
            oldEntryOffsets[i] = oldOffset;
        }
        return oldEntryOffsets;
    }

    /**
     * Runs the whole job and returns the final status. Setup runs in order (space check, resume,
     * init, header check) before the algorithm branch; the finally block then settles the outcome
     * from status and flags, posts a PatchRunner with this task and its context, and closes
     * streams last.
     */
    public Integer runPatch() {
        long startTime = System.currentTimeMillis();
        progressStage = 0;
        try {
            Log2.debug(tag, "start patching");
            // Status 2 is reported before any check, so the reporter sees the start even if the
            // task was stopped first.
            setStatus(2);
            reportStatus();

            // A stop requested before start skips all work; the finally block still runs.
            if (canceled) {
                Log2.debug(tag, "canceling");
            } else if (paused) {
                Log2.debug(tag, "pausing");
            } else {
                costTracker.begin(2);

                progressStage = 1;
                if (!isEnoughFreeSpace()) {
                    Log2.warn(tag, "isEnoughFreeSpace() == false");
                    reportFailure(-2);
                } else {
                    progressStage = 2;
                    if (!loadLastPatchProgress()) {
                        // A rejected resume removes saved progress so the fresh run cannot pick up
                        // stale data.
                        deleteProgress();
                    }

                    progressStage = 3;
                    if (!apkPatchInfoInit()) {
                        Log2.error(tag, "apkPatchInfoInit() = false, " + errMsg);
                    } else if (!apkPatchInfoCheck()) {
                        Log2.error(tag, "apkPatchInfoCheck() = false, " + errMsg);
                    } else {
                        progressStage = 4;
                        if (patchContext.header.algorithm == 32) {
                            patchV1Entries();
                        } else if (patchContext.header.algorithm == 64) {
                            patchMergeBsdiffV2();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();

            // Out-of-space exceptions get -59; errMsg is written after reporting and carries
            // progressStage, the flags and the status.
            if (e.getMessage() != null && e.getMessage().contains("No space")) {
                reportFailure(-59);
            } else {
                reportFailure(-1);
            }

            errMsg = "proCode = " + progressStage + " pause = " + paused + " cancel = "
                    + canceled + " status: " + progress.status + " " + e.getClass().getName() + " " + Log2.getStackTraceString(e);
        } finally {

            try {
                // Outcome order: success drops saved progress; cancel deletes progress and all
                // temp files and sets code 1 and status 6; pause waits for executor work, saves
                // progress and sets code 2 and status 4; anything else is a failure that removes
                // temp files and progress.
                if (progress.status == 7) {
                    progressStore.remove(taskConfig);
                } else if (canceled) {
                    progressStore.remove(taskConfig);
                    FileUtils.delete(pathConfig.mergingApkPath());
                    deleteTempFiles();
                    errCode = 1;
                    setStatus(6);
                } else if (paused) {
                    Log2.debug(tag, "finally,join");
                    if (patchContext != null && patchContext.executor != null) {

                        // Executor work is joined first so saving happens after those operations
                        // stop.
                        patchContext.executor.joinAll();
                    }
                    savePatchProgress();
                    errCode = 2;
                    setStatus(4);
                } else {
                    if (!TextUtils.isEmpty(errMsg) && errMsg.contains("No space")) {
                        reportFailure(-59);
                    } else if (errCode != -2 && !checkPatchExists()) {
                        reportFailure(-39);
                    }
                    deleteTempFiles();
                    deleteProgress();
                }
            } catch (Throwable throwable) {
                Log2.error(tag, throwable.getClass().getName() + " " + Log2.getStackTraceString(throwable));
                throwable.printStackTrace();
            }

            try {
                costTracker.end(2);
                // Posted once the outcome is fixed but before closeStreams, with the same
                // patchContext object.
                PatchRunner runner = new PatchRunner(this, this.patchContext);
                TaskScheduler.getInstance().post(runner);
            } catch (Throwable t) {
                t.printStackTrace();
            }


            try {
                closeStreams();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }


        Log2.info(tag, "[patch finished] cost: " + (System.currentTimeMillis() - startTime)
                + " status = " + progress.status + " errCode = " + errCode
                + " errMsg = " + errMsg);

        return progress.status;
    }

    public void setPatchingTaskCount(int taskCount) {
        if (!started) {
            this.taskRecord.patchingTaskCount = taskCount;
            Log2.debug(tag + "-PatchingTask", "setPatchingTaskCount:" + taskCount);
        }
    }

    public boolean isPausedOrCanceled() {
        return paused || canceled;
    }

    /**
     * Callable entry point; the returned object is the Integer status from runPatch.
     */
    @Override
    public Object call() {
        return runPatch();
    }

    /**
     * 需要将未完成的merge任务结束
     */
    public void pause() {
        // A second stop request is ignored. Otherwise status 3 is reported, the executor and
        // patcher are stopped, and the patch stream and old ZipFile are closed, so blocked reads
        // in the running thread fail and its merge methods return without reporting.
        Log2.debug(tag, "pause");

        if (isPausedOrCanceled()) {
            Log2.info(tag, "ignore pause, stop request is running, status: " + progress.status);
            return;
        }
        // paused is set before anything is closed, so the running thread's error handlers already
        // treat the coming exceptions as a stop.
        paused = true;
        setStatus(3);
        reportStatus();

        if (patchContext != null && patchContext.executor != null) {
            patchContext.executor.shutdown();
        }

        if (patchContext != null && patchContext.patcher != null) {
            patchContext.patcher.stop();
        }

        try {
            taskConfig.patchStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log2.warn(tag, "pause, task.patchInputStream close failed");
        }

        try {
            if (patchContext != null && patchContext.oldApkZip != null) {
                patchContext.oldApkZip.close();
                patchContext.oldApkZip = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log2.warn(tag, "pause, apkPatchInfo.oldApk close failed");
        }
    }
}

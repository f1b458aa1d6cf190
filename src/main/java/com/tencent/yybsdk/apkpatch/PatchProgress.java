/*
 * Bridges bsdiff callbacks to the patch task. deflateUpTo hands each newly ready DiffEntry to the
 * deflate executor as a DeflateOperation. onBspatchProgress copies the bspatch position into the
 * task's progress and saves it at one third, two thirds and completion. lastIndex and outOffset
 * carry state from one deflateUpTo call to the next, so indices must come in increasing order.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.bsdiff.BsdiffListener;
import com.tencent.yybsdk.apkpatch.operation.DeflateOperation;
import com.tencent.yybsdk.apkpatch.operation.PatchOperation;
import com.tencent.yybsdk.apkpatch.util.FileUtils;
import com.tencent.yybsdk.apkpatch.util.Log2;

import java.io.File;

/**
 * 封装了bsdiff和deflate层面的回调
 */
class PatchProgress implements BsdiffListener {

    final PatchTask engine;

    /**
     * lastIndex is the last DiffEntry already handed over, or -1 before the first call. outOffset
     * is the running sum of raw lengths, which is where the next entry starts in the output.
     */
    int lastIndex, outOffset;

    PatchProgress(PatchTask engine) {
        this.engine = engine;
        this.lastIndex = -1;
        this.outOffset = 0;
    }

    /**
     * 把到index为止的DiffEntry交由线程池调度deflate任务
     */
    @Override
    public void deflateUpTo(int index) {
        if (lastIndex == -1) {
            engine.costTracker.markStart(2, 10004);
            Log2.log("cost analysis", "deflate begin,time = " + engine.costTracker.getRecord(2, 10004).getStartTime());
        }
        for (int i = lastIndex + 1; i <= index; i++) {
            DiffEntry de = engine.patchContext.diffEntries.get(i);
            int rawLen = de.rawLength;
            // Entries already counted in a resumed deflatedCount are skipped, but their raw length
            // is still added to outOffset below so later offsets stay aligned; e.g. deflatedCount
            // 3 skips indices 0, 1 and 2.
            if (i + 1 <= engine.progress.deflatedCount) {
                engine.patchContext.deflateExecutor.skipTask();
            } else {
                PatchOperation operation = new DeflateOperation(
                        outOffset, de.offset, de.compressed, rawLen, de.compressedLength);
                operation.setPool(engine.patchContext.resourcePool);
                operation.setListener(engine.entryListener);
                try {
                    engine.patchContext.deflateExecutor.execute(operation);
                } catch (OutOfMemoryError e) {
                    String reason = "deflate OOM," + Log2.stackTraceOf(e);
                    engine.entryListener.onError(-60, reason);
                }
            }
            outOffset += rawLen;
        }
        lastIndex = index;
    }

    @Override
    public boolean onBspatchProgress(int current, int max, int start, int len) {
        engine.progress.bspatchCurrent = current;
        engine.progress.bspatchStart = start;
        engine.progress.bspatchLength = len;
        // With max 9, step is 3, so progress is saved at current 3 and 6. If max is below 3, step
        // is 0 and only current 0 saves before max.
        int step = max / 3;
        if (current == step || current == step * 2) {
            return engine.savePatchProgress();
        } else if (current == max) {
            // On completion the output file size is recorded before the patch file is deleted, and
            // the result of savePatchProgress is passed back to the caller.
            engine.progress.state = 2;
            engine.costTracker.markEnd(2, 10003);
            engine.taskRecord.bspatchFileSize = (int) new File(engine.pathConfig.getBspatchOutputPath()).length();
            FileUtils.deleteFile(engine.pathConfig.getPatchPath());
            Log2.log("cost analysis", "bspatch done,cost = " + engine.costTracker.getRecord(2, 10003).getCost());
            return engine.savePatchProgress();
        }
        return true;
    }

}

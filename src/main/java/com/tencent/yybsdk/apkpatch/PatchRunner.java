/*
 * Runs one PatchState through the task's executePatchTask on whatever thread executes this
 * Runnable, printing any Exception instead of propagating it.
 */
package com.tencent.yybsdk.apkpatch;

class PatchRunner implements Runnable {

    private PatchState task;

    final PatchTask engine;

    PatchRunner(PatchTask engine, PatchState patchState) {
        this.engine = engine;
        this.task = patchState;
    }

    @Override
    public void run() {
        try {
            engine.executePatchTask(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

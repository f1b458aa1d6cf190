/*
 * Gives the game side a set of static entry points that take plain strings and hand each request
 * to analytics, preference storage, ad, video, money and rating helpers. Replies go back through
 * UnityPlayer.UnitySendMessage, whose first argument is the object name the caller passed as type
 * or a fixed "GameManager". init must run first, because nearly every method reads the stored
 * activity. Numeric and multi-part inputs are split on commas and parsed with Integer.valueOf.
 * Much of the work is posted to the main thread through MainThreadRunner, and the two video flows
 * share the static completion flag and target name.
 */
package com.ralbevik.untierope.api;

import android.app.Service;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.grade.Grade;
import com.jili.BigHbTask;
import com.jili.IMoneyChangedListener;
import com.jili.ISignCallBack;
import com.jili.ITaskCompleteListener;
import com.jili.IWxtxCallBack;
import com.jili.MoneyAdsManager;
import com.jili.TxTask;
import com.eldedor.ga.GameAnalyticsWrapper;
import com.galvotor.CarpError;
import com.galvotor.VideoListener;
import com.ralbevik.untierope.activity.MainActivity;
import com.ralbevik.untierope.helper.CarpVideoManager;
import com.ralbevik.untierope.helper.SpUtil;
import com.ralbevik.untierope.core.MainThreadRunner;
import com.ralbevik.untierope.util.LogUtil;
import com.ralbevik.untierope.util.SoundManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityRequest {
    private static final String TAG = UnityRequest.class.getSimpleName();
    /**
     * Set only by init; any method that reads it before init throws NullPointerException.
     */
    private static MainActivity mActivity;
    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show the hint.
     */
    private static long exitTime = 0;

    public static void init(MainActivity activity) {
        mActivity = activity;
    }

    // 振动
    public static void Vibrate(String mm) {
        // The text is the vibration length in milliseconds, so "50" vibrates for 50 ms;
        // non-numeric text throws NumberFormatException before the vibrator is touched.
        Log.d(TAG, "Vibrate:" + Integer.valueOf(mm));
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(Integer.valueOf(mm));
    }

    // 定制事件统计
    public static void customerEvent(String s) {
        Log.d(TAG, "customerEvent----------" + s);
        // "win,3" sends event "win" with value 3 and "start" sends only the name; fields after the
        // second are ignored.
        String[] str = s.split(",");
        if (str.length < 2) {
            GameAnalyticsWrapper.customerEvent(str[0]);
            Log.d(TAG, "customerEvent----------" + (str[0]));
        } else {
            GameAnalyticsWrapper.customerEvent(str[0], Integer.valueOf(str[1]));
            Log.d(TAG, "customerEvent----------" + (str[0]) + "----" + Integer.valueOf(str[1]));
        }
    }

    // 开始关卡
    public static void levelStart(String s) {
        Log.d(TAG, "levelStart----------" + s);
        // The level number is parsed here, so text like "3a" throws before anything is reported.
        GameAnalyticsWrapper.levelStart(Integer.valueOf(s));
    }

    // 完成关卡
    public static void levelComplete(String s) {
        Log.d(TAG, "levelComplete----------" + s);
        // "5,120" reports level 5 with a second value of 120, while "5" uses the one-argument
        // form.
        String[] str = s.split(",");
        if (str.length >= 2) {
            GameAnalyticsWrapper.levelComplete(Integer.valueOf(str[0]), Integer.valueOf(str[1]));
        } else {
            GameAnalyticsWrapper.levelComplete(Integer.valueOf(str[0]));
        }
    }


    // 获取本地信息
    public static String getSP(String s) {
        Log.d(TAG, "getSP----------" + s);
        // The first field is the key and the second is passed along with it to SpUtil.get, and the
        // result is cast to String; input without a comma returns the four-letter text "null", not
        // a Java null.
        String[] str = s.split(",");
        if (str.length >= 2) {
            return (String) SpUtil.get(mActivity, str[0], str[1]);
        }
        return "null";
    }

    // 设置本地信息
    public static void setSP(String s) {
        Log.d(TAG, "setSP----------" + s);
        // Only the first two fields are used, so "name,a,b" stores "a" under "name" and drops "b";
        // input without a comma stores nothing.
        String[] str = s.split(",");
        if (str.length >= 2) {
            SpUtil.put(mActivity, str[0], str[1]);
        }
    }

    // 弹出卡片广告
    public static void showCardAd() {
        LogUtil.print(TAG, "showCardAd");
        // Shown on the main thread, while loadCardAd below runs on whichever thread called it.
        MainThreadRunner.runOnMainThread(()->{
            MoneyAdsManager.getInstance().showCardAd();

        });
    }

    public static void closeEvent() {
        Log.d(TAG, "closeEvent");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MoneyAdsManager.getInstance().closeEvent();
            }
        });
    }

    // 加载广告
    public static void loadCardAd() {
        LogUtil.print(TAG, "loadCardAd");
        MoneyAdsManager.getInstance().loadCardAd();
    }

    // 显示红包原生广告
    public static void showHbNativeAd(String s) {
        Log.d(TAG, "showHbNativeAd    s:" + s);
        // The number is parsed inside the posted task, so bad input throws on the main thread
        // rather than in the caller.
        MainThreadRunner.runOnMainThread(() ->
                MoneyAdsManager.getInstance().showHbNativeAd(Integer.valueOf(s)));
    }

    // 关闭红包原生广告
    public static void closeHbNativeAd() {
        Log.d(TAG, "closeHbNativeAd");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MoneyAdsManager.getInstance().closeHbNativeAd();
            }
        });
    }

    // 开始领红包
    public static void startHB() {
        Log.d(TAG, "startHB");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The sound is started before the hb flow opens, both in the same main-thread
                // task.
                SoundManager.getInstance(mActivity).play("hb.wav", false);
                MoneyAdsManager.getInstance().hb(mActivity);
            }
        });
    }

    // 两次返回键退出游戏
    public static void onBackPressed() {
        Log.d(TAG, "Unity onBackPressed");
        // Trace: hint at t=10000 sets exitTime to 10000; a press at 11500 (gap 1500) finishes the
        // activity, while one at 12500 (gap 2500) shows the hint again and moves exitTime forward.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            exitTime = System.currentTimeMillis();
            // Unity calls from its own thread; the hint is shown on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "再按一下退出游戏", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // finish is called directly on the calling thread, not posted like the toast.
            mActivity.finish();
        }

    }

    public static void UnityBackPressed(String s) {
        Log.d(TAG, "onBackPressed:" + s);
        // Passes the text unchanged to the "onBackPressed" method of the "GameManager" object.
        UnityPlayer.UnitySendMessage("GameManager", "onBackPressed", s);
    }

    // 提现
    public static void startTX() {
        Log.d(TAG, "startTX");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MoneyAdsManager.getInstance().tx(mActivity);
            }
        });
    }

    // 关闭启动广告
    public static void onSplashViewGone() {
        Log.d(TAG, "onSplashViewGone----------");
        // Tells "GameManager" through "OnStartADCloseEvent" with the fixed value "true".
        UnityPlayer.UnitySendMessage("GameManager", "OnStartADCloseEvent", "true");
    }

    /**
     * Shared by both video listeners: onCompleted sets it, onClose reads it to choose "suss" or
     * "false", and initWithShowVideo, onPlayable and showVideo reset it so an earlier completion
     * is not counted for a new showing.
     */
    private static boolean hasCompleted = false;

    /**
     * Target object for the listener registered by initVideo; it is read when each callback fires,
     * so a later showVideo call redirects that listener's replies to the newest type.
     */
    private static String TYPE;
    /**
     * Status sent to the type object's "VideoCallback": "suss", "false", "loading" or the error
     * message text.
     */
    private static void VideoCallback(String type, String s) {
        Log.d(TAG, "VideoCallback:type-" + type + ",status:" + s);
        UnityPlayer.UnitySendMessage(type, "VideoCallback", s);
    }

    //播放视频
    public static void initWithShowVideo(String type) {
        // Registers a listener that keeps its own type and plays the video by itself once
        // onPlayable fires; the expected order is onPlayable, show, onCompleted, then onClose
        // reporting "suss".
        Log.d(TAG, "initWithShowVideo   type:" + type);
        hasCompleted = false;
        CarpVideoManager.getInstance().init(mActivity, new VideoListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "Video onStart");
            }

            @Override
            public void onEnd() {
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "Video onCompleted");
                hasCompleted = true;
            }

            @Override
            public void onError(CarpError carpError) {
                Log.d(TAG, "Video onError:" + carpError.getErrorMessage());
                // Errors go to the type captured by this call, not to the shared TYPE field.
                VideoCallback(type, carpError.getErrorMessage());
            }

            @Override
            public void onClose() {
                Log.d(TAG, "Video onClose");
                // Closing without a prior onCompleted, for example when the viewer leaves early,
                // reports "false".
                if (hasCompleted) {
                    VideoCallback(type, "suss");
                }else {
                    VideoCallback(type, "false");
                }
            }

            @Override
            public void onClick() {
                Log.d(TAG, "Video onClick");
            }

            @Override
            public void onPlayable() {

                // Cleared just before showing so only a completion of this playback leads to
                // "suss".
                hasCompleted = false;
                MainThreadRunner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CarpVideoManager.getInstance().showVideo(mActivity);
                    }
                });
            }
        });
    }

    /**
     * Registers a listener that only reports results; onPlayable does nothing here, so showVideo
     * must be called to play the video.
     */
    public static void initVideo(String type) {
        Log.d(TAG, "Video initVideo");
        TYPE = type;
        CarpVideoManager.getInstance().init(mActivity, new VideoListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "Video onStart");
            }

            @Override
            public void onEnd() {
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "Video onCompleted");
                hasCompleted = true;
            }

            @Override
            public void onError(CarpError carpError) {
                Log.d(TAG, "Video onError:" + carpError.getErrorMessage());
                // Reads TYPE at the moment of the error, which may have been changed by a later
                // showVideo call.
                VideoCallback(TYPE, carpError.getErrorMessage());
            }

            @Override
            public void onClose() {
                Log.d(TAG, "Video onClose");
                if (hasCompleted) {
                    VideoCallback(TYPE, "suss");
                }else {
                    VideoCallback(TYPE, "false");
                }
            }

            @Override
            public void onClick() {
                Log.d(TAG, "Video onClick");
            }

            @Override
            public void onPlayable() {
            }
        });
    }

    //显示视频
    public static void showVideo(String type) {
        Log.d(TAG, "showVideo   type:" + type);
        // Reset before the show, and TYPE is updated so replies from the initVideo listener reach
        // this caller.
        hasCompleted = false;
        TYPE = type;
        MainThreadRunner.runOnMainThread(() -> {
            boolean isShowSuccess =  CarpVideoManager.getInstance().showVideo(mActivity);
            // When showVideo returns false, nothing plays and the caller receives "loading"
            // instead of a close result.
            if (!isShowSuccess) {
                VideoCallback(type, "loading");
            }
        });
    }

    // 设置金额变化监听
    public static void setMoneyChangedListener(String type) {
        Log.d(TAG, "setMoneyChangedListener----------type:" + type);
        MoneyAdsManager.getInstance().setMoneyChangedListener(new IMoneyChangedListener() {
            @Override
            public void onMoneyChanged(double amount, double total, boolean withVideo) {
                // Joins the two amounts and the flag as "amount,total,withVideo", using Java's
                // default double formatting (for example "1.5,30.0,true").
                MoneyCallback(type, amount + "," + total + "," + withVideo);
            }

            @Override
            public void onNoMoneyClose() {
                // Closing with no money change is reported on the "HBCallback" channel as "close",
                // not through MoneyCallback.
                HBCallback(type, "close");
            }
        });
    }

    //金额回调
    public static void MoneyCallback(String type, String cur2total) {
        Log.d(TAG, "MoneyCallback----------type:" + type + ",cur2total:" + cur2total);
        UnityPlayer.UnitySendMessage(type, "MoneyCallback", cur2total);
    }

    public static void HBCallback(String type, String s) {
        Log.d(TAG, "HBCallback----------type:" + type);
        UnityPlayer.UnitySendMessage(type, "HBCallback", s);
    }

    // 获取任务状态
    public static void getTaskState(String type) {
        LogUtil.print(TAG, "getTaskState------type:" + type);
        // Builds {"todayAlready":…,
        // "TxTask":[{"CurMoney","NeedCount","Status","TaskType","TotalCount"}, …]}, one object per
        // task in list order.
        MoneyAdsManager.getInstance().getTaskState((todayAlready, arrayList) -> {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                jsonObject.put("todayAlready", todayAlready);
                // A null or empty list leaves the "TxTask" key out, so the reply holds only
                // todayAlready.
                if (arrayList != null) {
                    LogUtil.print(TAG, "getTaskState   arrayList.size:" + arrayList.size());
                    if (arrayList.size() > 0) {
                        for (int i = 0; i < arrayList.size(); i++) {
                            JSONObject json = new JSONObject();
                            TxTask txTask = arrayList.get(i);
                            json.put("CurMoney", txTask.getCurTaskMoney());
                            json.put("NeedCount", txTask.getNeedCount());
                            json.put("Status", txTask.getTaskStatus());
                            json.put("TaskType", txTask.getTaskType());
                            json.put("TotalCount", txTask.getTotalCount());
                            jsonArray.put(json);
                        }
                        jsonObject.put("TxTask", jsonArray);
                    }
                }
                // Reached only when every put succeeded; on JSONException the trace is printed and
                // no reply is sent.
                onTaskCallBack(type, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
    }

    //任务回调
    public static void onTaskCallBack(String type, String task) {
        LogUtil.print(TAG, "onTaskCallBack-----type:" + type + ",  task:" + task);
        UnityPlayer.UnitySendMessage(type, "onTaskCallBack", task);
    }

    //微信提现
    public static void wxtx(String type) {
        LogUtil.print(TAG, "wxtx-------type:" + type );
        // The result maps to onTXCallBack as "suss" on success and "false" on failure.
        MoneyAdsManager.getInstance().wxtx(new IWxtxCallBack() {
            @Override
            public void onFail() {
                onTXCallBack(type, "false");
            }

            @Override
            public void onSuccess() {
                onTXCallBack(type, "suss");
            }
        });
    }

    //提现回调
    public static void onTXCallBack(String type, String s) {
        LogUtil.print(TAG, "onTXCallBack----type:" + type + ",   status:" + s);
        UnityPlayer.UnitySendMessage(type, "onTXCallBack", s);
    }

    //完成签到
    public static void completeSignIn(String type) {
        LogUtil.print(TAG, "completeSignIn-----type:" + type);
        MainThreadRunner.runOnMainThread(()->{
            // Sign-in starts on the main thread and reports "suss" or "false" to the type object.
            MoneyAdsManager.getInstance().completeSignIn(new ISignCallBack() {
                @Override
                public void onFail() {
                    onCompleteCallBack(type, "false");
                }

                @Override
                public void onSuccess() {
                    onCompleteCallBack(type, "suss");
                }
            });
        });
    }

    //签到回调
    public static void onCompleteCallBack(String type, String s) {
        LogUtil.print(TAG, "onCompleteCallBack----type:" + type + ",   status:" + s);
        UnityPlayer.UnitySendMessage(type, "onCompleteCallBack", s);
    }

    //获取用户金额
    public static String getMoney() {
        double totalMoney = MoneyAdsManager.getInstance().getTotalMoney();
        Log.d(TAG, "getMoney----------" + totalMoney);
        // Uses Java's double text form, so 12.5 becomes "12.5" and 3 becomes "3.0".
        return String.valueOf(totalMoney);
    }
    public static String isHbAvailable() {

        Log.d(TAG, "isHbAvailable");
        // Returned as the text "true" or "false" because the caller receives strings.
        return String.valueOf(MoneyAdsManager.getInstance().isHbAvailable());
    }
    public static void getHB() {

        Log.d(TAG, "getHb");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Always passes false to getHb from this entry point.
                MoneyAdsManager.getInstance().getHb(false);
            }
        });
    }

    //完成视频
    public static void completeVideo() {
        Log.d(TAG, "completeVideo");
        MainThreadRunner.runOnMainThread(()->{
            MoneyAdsManager.getInstance().completeVideo();
        });
    }

    //开始大红包
    public static void startBigHB(String type) {
        Log.d(TAG, "startBigHB----type:" + type);
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Format is "flag,name,n,n" or "flag,name,n,n,name,n,n"; "1,a,10,20" builds one
                // task, while any other flag needs all seven fields, and a shorter input throws on
                // the main thread.
                String[] str = type.split(",");
                BigHbTask bigHbTask1 = new BigHbTask(str[1], Integer.valueOf(str[2]), Integer.valueOf(str[3]));
                if (str[0].equals("1")) {
                    // Flag "1" sends only the first task, with null for the second.
                    MoneyAdsManager.getInstance().bigHb(bigHbTask1, null);

                } else {
                    BigHbTask bigHbTask2 = new BigHbTask(str[4], Integer.valueOf(str[5]), Integer.valueOf(str[6]));
                    MoneyAdsManager.getInstance().bigHb(bigHbTask1, bigHbTask2);
                }
            }
        });
    }

    // 开始转圈
    public static void openGame() {
        Log.d(TAG, "openGame");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mActivity.startFastProgress();
            }
        });
    }

    public static String isCarpPlayable() {
        Log.d(TAG, "isCarpPlayable");
        // Reports "suss" or "false" rather than a boolean so the caller gets a string.
        if (CarpVideoManager.getInstance().isPlayable()) {
            return "suss";
        }
        return "false";
    }

    public static void startHBVideo(String type) {
        Log.d(TAG, "startHBVideo type:" + type);
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Boolean.valueOf is true only for "true" in any letter case; every other text,
                // including null, yields false.
                MoneyAdsManager.getInstance().playVideoAd((Boolean.valueOf(type)));
            }
        });
    }

    //显示升级广告
    public static void showLevelUpNativeAd() {
        Log.d(TAG, "showLevelUpNativeAd");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MoneyAdsManager.getInstance().showLevelUpNativeAd();
            }
        });
    }

    //关闭升级广告
    public static void closeLevelUpNativeAd() {
        Log.d(TAG, "closeLevelUpNativeAd");
        MainThreadRunner.runOnMainThread(() -> {
            MoneyAdsManager.getInstance().closeLevelUpNativeAd();
        });
    }

    //设置任务完成监听
    public static void setTaskCompleteListener(String type) {
        Log.d(TAG, "setTaskCompleteListener----------type:" + type);
        // Each listener event is forwarded to "TaskCallBack" with the event name as the payload,
        // so the caller tells the two events apart by that text.
        MoneyAdsManager.getInstance().setTaskCompleteListener(new ITaskCompleteListener() {
            @Override
            public void onTaskCompleted() {
                TaskCallBack(type, "onTaskCompleted");
            }

            @Override
            public void onLevelUpClosed() {
                TaskCallBack(type, "onLevelUpClosed");
            }
        });
    }

    public static void TaskCallBack(String type, String s) {
        Log.d(TAG, "TaskCallBack----------type:" + type + ",name:" + s);
        UnityPlayer.UnitySendMessage(type, "TaskCallBack", s);
    }

    // 上报关卡
    public static void reportLevel(String s) {
        Log.d(TAG, "reportLevel----------" + s);
        // Runs on the calling thread, unlike levelUp below, which posts to the main thread.
        MoneyAdsManager.getInstance().reportLevel(Integer.valueOf(s));
    }

    public static void levelUp(String level) {
        Log.d(TAG, "levelUp----------level:" + level);
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MoneyAdsManager.getInstance().levelUp(Integer.valueOf(level));
            }
        });
    }

    public static String getUid() {
        // The id is returned unchanged and also written to the log.
        String uid = MoneyAdsManager.getInstance().getUid();
        Log.d(TAG, "getUid----------" + uid);
        return uid;
    }

    // 显示评分
    public static void showRating() {
        Log.d(TAG, "showRating");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // setFirstShowTime(0) runs before the dialog call, in the same main-thread task.
                Grade.setFirstShowTime(0);
                Grade.showRatingDialogUntilPermit(mActivity);
            }
        });
    }

    // 显示评分
    public static void showRating(String s) {
        Log.d(TAG, "showRating");
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Grade.setFirstShowTime(0);
                Grade.showRatingDialogUntilPermit(mActivity);
            }
        });
    }
}

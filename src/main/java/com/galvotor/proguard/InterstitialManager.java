/*
 * Rate-limits events per key. onError sends every error through the "mediation" key.
 * notifyWithThrottle records when that key last passed. When calls arrive closer than capSeconds
 * apart, it marks the key throttled and schedules a main-thread reset for when the gap has run
 * out.
 */
package com.galvotor.proguard;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvotor.CarpError;
import com.galvotor.InterstitialListener;

import java.util.HashMap;
import java.util.Map;

public class InterstitialManager {
        // 单例实例
        public static final InterstitialManager INSTANCE = new InterstitialManager();
        // 各键当前是否处于限流状态
        public Map<String, Boolean> shownFlags = new HashMap<>();
        // 最后展示时间戳的容器
        public Map<String, Long> lastShownTimes = new HashMap<>();
        // 缓存的间隔时间，单位为秒
        public int capSeconds;
        // 监听器，用于处理事件
        public InterstitialListener listener = null;

        // 获取单例实例
        public static InterstitialManager getInstance() {
            synchronized (InterstitialManager.class) {
                synchronized (InterstitialManager.class) {
                    return INSTANCE;
                }
            }
        }

        public void setListener(InterstitialListener listener) {
            this.listener = listener;
        }

        // 按限流规则记录错误
        public void onError(CarpError error) {
            // Synchronizing on the manager serializes onError callers while they read and write
            // the two maps.
            synchronized (this) {
                notifyWithThrottle("mediation", error);
            }
        }

        // 辅助方法，控制通知的频率
        public final void notifyWithThrottle(String key, final CarpError error) {
            // 检查该键是否未处于限流状态
            if (TextUtils.isEmpty(key) || !shownFlags.containsKey(key) || !((boolean) shownFlags.get(key))) {
                // 检查是否已有上次记录的时间
                if (lastShownTimes.containsKey(key)) {
                    // Milliseconds since the key last passed. capSeconds is turned into
                    // milliseconds with int arithmetic below.
                    long lastInterval = System.currentTimeMillis() - lastShownTimes.get(key);
                    // Example with capSeconds 30: a call 40000 ms after the last one passes and
                    // restarts the window. A call after only 10000 ms marks the key throttled
                    // instead.
                    if (lastInterval > capSeconds * 1000) {
                        // 已超过间隔，更新记录时间
                        lastShownTimes.put(key, System.currentTimeMillis());
                    } else {
                        // 不符合条件，设置标志位并在间隔时间到后重置标志位
                        shownFlags.put(key, true);
                        // The reset runs after the rest of the window, 30000 - 10000 = 20000 ms in
                        // that example. It then restarts the window and clears the flag. Calls
                        // made while the flag is set change nothing.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lastShownTimes.put(key, System.currentTimeMillis());
                                shownFlags.put(key, false);
                            }
                        }, capSeconds * 1000 - lastInterval);
                    }
                } else {
                    // 若从未展示过，直接记录最后展示时间
                    lastShownTimes.put(key, System.currentTimeMillis());
                }
            }
        }
    }

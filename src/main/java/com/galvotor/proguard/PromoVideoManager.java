/*
 * Singleton that ties one promo video to an AdDataLoader and relays the loader's events to a
 * VideoListener. init stores the context and video, reads the ad style from shared preferences and
 * builds the loader. eventListener posts clicks, errors and loads to the main thread.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galvotor.CarpError;
import com.weldedex.promo.sf.video.PromoVideo;
import com.weldedex.promo.sf.video.VideoListener;

public class PromoVideoManager {
        public Context context;
        public PromoVideo video;
        public int adStyle;
        public VideoListener listener;
        public View view;
        public ViewGroup container;
        public AdDataLoader player;
        public FloatingView playerState;
        // avoid multiple clicks
        public long lastClickTime = 0;
        public static Handler mainHandler = new Handler(Looper.getMainLooper());
        public static PromoVideoManager instance;

        /**
         * The second null check inside the class lock makes racing first callers end up with one
         * instance.
         */
        public static PromoVideoManager getInstance(){
            if(instance == null){
                synchronized (PromoVideoManager.class){
                    if (instance == null) {
                        instance = new PromoVideoManager();
                    }
                }
            };
            return instance;
        }

        public synchronized void init(Context context, PromoVideo video) {
            this.context = context;
            SharedPreferences adStyleLocal = context.getSharedPreferences("", 0);
            this.adStyle = adStyleLocal.getInt("", 0);
            this.video = video;

            // The loader is built only on the first init. Later calls replace the context and
            // video but keep the loader made with the first ad style.
            if (player == null) {
                player = new AdDataLoader(context,adStyle,eventListener);
            }
        }

        /**
         * Field initializers run when the manager is constructed, so eventListener is already set
         * when init passes it to AdDataLoader.
         */
        public AdEventListener eventListener = new AdEventListener() {
            @Override
            public void onClicked() {
                if (listener != null) {
                    // listener is checked when the task is posted, but video is read when it runs,
                    // so a later init changes which video is reported.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onClicked( video);
                        }
                    });
                }
            }

            @Override
            public void onError(final CarpError error) {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onError(video, error);
                        }
                    });
                }
            }

            @Override
            public void onLoaded() {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onLoaded(video);
                        }
                    });
                }
            }
        };
    }

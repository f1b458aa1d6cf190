/*
 * Holds one eagerly created instance that getInstance returns while holding the class monitor, so
 * every caller shares the same holder.
 */
package com.galvotor.proguard;

import com.galvotor.InterstitialListener;

public class InterstitialHolder {
        public static final InterstitialHolder INSTANCE = new InterstitialHolder();

        public static InterstitialHolder getInstance() {
            synchronized (InterstitialHolder.class) {
                synchronized (InterstitialHolder.class) {
                    return INSTANCE;
                }
            }
        }

        public synchronized void setListener(final InterstitialListener listener) {
        }
    }

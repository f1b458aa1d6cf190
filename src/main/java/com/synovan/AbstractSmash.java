/*
 * Base class for one mediated ad instance, holding its JSON config, an id, an optional adapter and
 * timer, and a MEDIATION_STATE. Subclasses supply loadAd and getProviderName. setState records
 * each real transition and forwards only the two capped states to the adapter, tagged with the
 * provider name.
 */
package com.synovan;

import com.galvotor.proguard.AdapterBase;

import java.util.Timer;

import org.json.JSONObject;

/**
 * 广告 Adapter 抽象类
 */
public abstract class AbstractSmash {

    /**
     * 广告实例状态
     */
    public enum MEDIATION_STATE {
        NOT_INITIATED(0),
        INIT_FAILED(1),
        INITIATED(2),
        AVAILABLE(3),
        NOT_AVAILABLE(4),
        EXHAUSTED(5),
        CAPPED_PER_SESSION(6),
        INIT_PENDING(7),
        LOAD_PENDING(8),
        CAPPED_PER_DAY(9);

        /**
         * Numeric code for each state, from 0 for NOT_INITIATED to 9 for CAPPED_PER_DAY, in
         * declaration order.
         */
        public int mValue;

        MEDIATION_STATE(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * 广告实例状态
     */
    public MEDIATION_STATE state;

    public JSONObject config;
    public String instanceName;
    public int smashId;
    public AdapterBase adapter;
    public Timer timer;

    public AbstractSmash(int smashId, JSONObject config) {
        this.smashId = smashId;
        // optString gives an empty string when the config has no "name" key, so instanceName is
        // never null.
        this.instanceName = config.optString("name");
        this.config = config;

        this.state = MEDIATION_STATE.NOT_INITIATED;
    }

    /**
     * 在内存中设置广告实例状态；
     * 状态变为 CAPPED_PER_SESSION 或 CAPPED_PER_DAY 时通知适配器。
     *
     * @param state the smash state
     */
    public synchronized void setState(MEDIATION_STATE state) {
        // Setting the current state again does nothing, so the adapter is not told twice about the
        // same cap.
        if (this.state != state) {
            this.state = state;
            String stateStr = "Smart Loading - " + instanceName + " state changed to " + state.toString();

            if (adapter != null &&
                    (state == MEDIATION_STATE.CAPPED_PER_SESSION ||
                            state == MEDIATION_STATE.CAPPED_PER_DAY)) {
                adapter.setMediationState(state, getProviderName());
            }
        }
    }

    /**
     * Exceptions from cancel are swallowed and the field is cleared in finally, so a second call
     * finds null and does nothing.
     */
    public void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
        } finally {
            timer = null;
        }
    }

    public abstract void loadAd();

    public abstract String getProviderName();
}

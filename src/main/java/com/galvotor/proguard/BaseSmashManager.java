package com.galvotor.proguard;

/**
 * What one placement's manager keeps: its sid, its smashes (one per network line of the config),
 * how many of them load at once and how long a network may take.
 */
public abstract class BaseSmashManager extends ProviderBase {
    public int maxActive = 1;
    public Boolean lastAvailability;
    public int rewardVideoSid;
    public String appKey;
    public boolean useReceiver;
    public int timeoutSeconds = 30;

    public BaseSmashManager(int sid) {
        super(sid);
        rewardVideoSid = sid;
    }

    /**
     * A null, zero or negative value keeps the current timeout, which starts at 30 seconds.
     */
    public void setTimeout(Integer seconds) {
        if (seconds != null && seconds > 0) {
            timeoutSeconds = seconds;
        }
    }
}

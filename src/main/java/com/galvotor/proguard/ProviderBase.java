/*
 * Base record for an ad provider: name, priority, id, an enabled flag, an initialized flag, and a
 * thread-safe list of smashes added through addSmash.
 */
package com.galvotor.proguard;

import com.synovan.AbstractSmash;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProviderBase {
    public String name;
    public int priority;
    public int id;
    /**
     * Boxed Boolean, so it stays null until something assigns it.
     */
    public Boolean enabled;
    public boolean initialized = false;

    public final CopyOnWriteArrayList<AbstractSmash> smashes = new CopyOnWriteArrayList<>();


    public ProviderBase(int id) {
        this.id = id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void addSmash(AbstractSmash smash) {
        this.smashes.add(smash);
    }
}

package com.galvotor.proguard;

import com.galvotor.stats.PkxCacheProvider;

/**
 * Drops ad records older than a day: install attribution only looks back that far.
 */
public class RepositoryInitTask implements Runnable {
    private final AdRepository repository;

    public RepositoryInitTask(AdRepository repository) {
        this.repository = repository;
    }

    @Override
    public void run() {
        try {
            // 86400000 ms is 24 hours, so rows whose ctime is before now minus that are deleted.
            // The cutoff is bound as text, and the CAST compares it as an integer.
            String[] args = new String[]{String.valueOf(System.currentTimeMillis() - 86400000L)};
            repository.context.getContentResolver().delete(
                    PkxCacheProvider.getContentUri(repository.context, 2), "ctime<CAST(? AS INTEGER)", args);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

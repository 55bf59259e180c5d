package tds.statref.cache;

import tds.statref.util.Utilities;

/**
 * Basic cache that has a TTL.  If it is past its TTL, the next call to get() will load() it.
 */
public final class TimedCache<T>
{
    private long minTime;
    private T value = null;
    /**
     * Starts one second in the past, so the first get() always loads.
     */
    private long expiresAt = Utilities.currentTimeMillis() - 1000;
    private long ttl = 5000;
    CacheLoader<T> loader;

    public TimedCache(CacheLoader<T> loader)
    {
        this.loader = loader;
    }

    /**
     * Reloads after the TTL or while nothing is cached, so a loader that returns null is called
     * again on every get().
     */
    public final T get()
    {
        long tnow = Utilities.currentTimeMillis();
        if (tnow >= expiresAt || tnow < this.minTime || this.value == null)
        {
            this.value = loader.load();
            // Expiry counts from when load() returns, so a slow load still gets the full 5000 ms.
            this.expiresAt = Utilities.currentTimeMillis() + this.ttl;
        }

        return this.value;
    }
}

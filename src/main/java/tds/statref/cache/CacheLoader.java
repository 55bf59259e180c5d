package tds.statref.cache;

/**
 * Loader for a given type.
 */
public interface CacheLoader<T>
{
    /**
     * Called by TimedCache.get() on each reload; returning null makes the next get() load again.
     */
    public abstract T load();
}

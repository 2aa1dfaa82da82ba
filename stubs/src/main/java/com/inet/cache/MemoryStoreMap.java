// Stand-in for i-net's cache library (com.inet.cache): an in-memory map whose entries time out.
package com.inet.cache;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A map whose entries are dropped once they are older than the timeout. Expired entries are dropped on the next
 * access to the map and handed to the timeout listeners. The map is thread safe.
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> {

    /**
     * Told about each entry that timed out.
     * @param <K> the key type
     * @param <V> the value type
     */
    @FunctionalInterface
    public interface TimeoutListener<K, V> {

        /**
         * @param key the key of the entry that timed out
         * @param value its value
         */
        void timeout( K key, V value );
    }

    private static final int DEFAULT_TIMEOUT_SECONDS = 300;

    private final long timeoutNanos;

    private final boolean refreshOnAccess;

    /** Oldest first: in access order if the age counts from the last access, else in order of the puts. */
    private final LinkedHashMap<K, Entry<V>> entries;

    private final List<TimeoutListener<? super K, ? super V>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Creates a map whose entries time out 5 minutes after their last access.
     */
    public MemoryStoreMap() {
        this( DEFAULT_TIMEOUT_SECONDS, true );
    }

    /**
     * @param timeoutSeconds the age in seconds after which an entry times out, &lt;= 0 for never
     * @param refreshOnAccess true if the age counts from the last get or put, false if from the put
     */
    public MemoryStoreMap( int timeoutSeconds, boolean refreshOnAccess ) {
        this.timeoutNanos = TimeUnit.SECONDS.toNanos( timeoutSeconds );
        this.refreshOnAccess = refreshOnAccess;
        this.entries = new LinkedHashMap<>( 16, 0.75f, refreshOnAccess );
    }

    /**
     * @param listener told about each entry that times out
     */
    public void addTimeoutListener( TimeoutListener<? super K, ? super V> listener ) {
        listeners.add( listener );
    }

    /**
     * @param key the key
     * @return the value, or null if there is none or it timed out
     */
    public V get( K key ) {
        List<Map.Entry<K, V>> expired;
        V value = null;
        synchronized( entries ) {
            expired = dropExpired();
            Entry<V> entry = entries.get( key );
            if( entry != null ) {
                if( refreshOnAccess ) {
                    entry.time = System.nanoTime();
                }
                value = entry.value;
            }
        }
        fireTimeout( expired );
        return value;
    }

    /**
     * @param key the key
     * @param value the value
     * @return the value it replaces, or null
     */
    public V put( K key, V value ) {
        List<Map.Entry<K, V>> expired;
        Entry<V> old;
        synchronized( entries ) {
            expired = dropExpired();
            old = entries.remove( key );
            entries.put( key, new Entry<>( value ) );
        }
        fireTimeout( expired );
        return old != null ? old.value : null;
    }

    /**
     * @param key the key
     * @return the value it had, or null
     */
    public V remove( K key ) {
        List<Map.Entry<K, V>> expired;
        Entry<V> old;
        synchronized( entries ) {
            expired = dropExpired();
            old = entries.remove( key );
        }
        fireTimeout( expired );
        return old != null ? old.value : null;
    }

    /**
     * Drops the entries that timed out, the oldest being first. Called with the lock held.
     */
    private List<Map.Entry<K, V>> dropExpired() {
        List<Map.Entry<K, V>> expired = new ArrayList<>();
        if( timeoutNanos <= 0 ) {
            return expired;
        }
        long now = System.nanoTime();
        for( Iterator<Map.Entry<K, Entry<V>>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<K, Entry<V>> entry = it.next();
            if( now - entry.getValue().time <= timeoutNanos ) {
                break;
            }
            it.remove();
            expired.add( new AbstractMap.SimpleImmutableEntry<>( entry.getKey(), entry.getValue().value ) );
        }
        return expired;
    }

    private void fireTimeout( List<Map.Entry<K, V>> expired ) {
        for( Map.Entry<K, V> entry : expired ) {
            for( TimeoutListener<? super K, ? super V> listener : listeners ) {
                listener.timeout( entry.getKey(), entry.getValue() );
            }
        }
    }

    /**
     * A value with the time it was stored or last read.
     */
    private static final class Entry<V> {

        private final V value;

        private long time = System.nanoTime();

        private Entry( V value ) {
            this.value = value;
        }
    }
}

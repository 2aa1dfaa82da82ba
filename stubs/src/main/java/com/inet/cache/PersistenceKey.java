// Stand-in for i-net's cache library (com.inet.cache): the key under which something is cached.
package com.inet.cache;

import java.io.Serializable;
import java.util.Objects;

/**
 * A cache key, equal to another key with the same string.
 */
public final class PersistenceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private PersistenceKey( String key ) {
        this.key = key;
    }

    /**
     * @param key the string of the key
     * @return the key
     */
    public static PersistenceKey create( String key ) {
        return new PersistenceKey( Objects.requireNonNull( key, "key" ) );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof PersistenceKey && key.equals( ( (PersistenceKey)obj ).key );
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}

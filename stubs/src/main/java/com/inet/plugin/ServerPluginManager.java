// Stand-in for the i-net report server's plug-in framework (com.inet.plugin): keeps the registered extensions by type.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the extensions the plug-ins register and hands them out by type.
 */
public class ServerPluginManager {

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    /**
     * @return the single manager of this process
     */
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension.
     * @param type the type it is registered under
     * @param extension the extension
     * @param <T> the type
     */
    public <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, key -> new CopyOnWriteArrayList<>() ).add( type.cast( extension ) );
    }

    /**
     * Returns all extensions registered under a type, in the order of registration.
     * @param type the type
     * @param <T> the type
     * @return a new list, empty if none is registered
     */
    public <T> List<T> get( Class<T> type ) {
        List<T> result = new ArrayList<>();
        for( Object extension : extensions.getOrDefault( type, List.of() ) ) {
            result.add( type.cast( extension ) );
        }
        return result;
    }

    /**
     * Returns the one extension registered under a type.
     * @param type the type
     * @param <T> the type
     * @return the extension
     * @throws IllegalStateException if none or more than one is registered
     */
    public <T> T getSingleInstance( Class<T> type ) {
        List<T> all = get( type );
        if( all.size() != 1 ) {
            throw new IllegalStateException( all.size() + " extensions registered for " + type.getName() );
        }
        return all.get( 0 );
    }
}

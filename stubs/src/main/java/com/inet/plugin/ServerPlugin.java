// Stand-in for the i-net report server's plug-in framework (com.inet.plugin): the life cycle of a plug-in.
package com.inet.plugin;

/**
 * A plug-in of the server. The server calls {@link #init}, then {@link #registerExtension}; {@link #restart} and
 * {@link #reset} on the matching server events.
 */
public interface ServerPlugin {

    /**
     * Initializes the plug-in.
     * @param spm the manager that loads the plug-in
     */
    void init( ServerPluginManager spm );

    /**
     * Called when the server restarts.
     */
    void restart();

    /**
     * Registers the extensions of this plug-in.
     * @param spm the manager to register with
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Drops the state of the plug-in.
     */
    void reset();
}

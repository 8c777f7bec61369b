// Stand-in for the host program (i-net server API): the interface every server plug-in implements.
package com.inet.plugin;

/**
 * A plug-in of the server; the host calls registerHelp, registerExtension and init in this order when it starts.
 */
public interface ServerPlugin
{
    /**
     * Adds the help pages of the plug-in.
     * @param container the host's help container
     */
    void registerHelp( HelpProviderContainer container );

    /**
     * Registers the extensions of the plug-in.
     * @param spm the plug-in manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Called after all plug-ins registered their extensions.
     * @param spm the plug-in manager
     */
    void init( ServerPluginManager spm );

    /**
     * Resets the plug-in's state.
     */
    void reset();

    /**
     * Called when the server restarts.
     */
    void restart();
}

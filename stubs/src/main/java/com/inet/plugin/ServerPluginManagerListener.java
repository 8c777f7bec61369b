// Stand-in for the host program (i-net server API): a listener told when the start of all plug-ins finished.
package com.inet.plugin;

import com.inet.plugin.veto.VetoType;

/**
 * Listener registered as an extension; the host calls it once the plug-ins are started.
 */
public interface ServerPluginManagerListener
{
    /**
     * Called when the start finished.
     * @param veto null when the start finished normally, else the reason it did not
     */
    void vetoFinished( VetoType veto );
}

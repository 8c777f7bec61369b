// Stand-in for the host program (i-net server API): collects the help providers the plug-ins add.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Keeps the help providers in the order they were added.
 */
public class HelpProviderContainer
{
    private final List<HelpProviderImpl> providers = new ArrayList<>();

    /**
     * Adds a help provider.
     * @param provider the provider
     * @param keys the help keys it covers (not used by the stand-in)
     */
    public synchronized void add( HelpProviderImpl provider, String[] keys )
    {
        providers.add( provider );
    }
}

// Stand-in for the host program (i-net server API): the reason why the start of the plug-ins did not finish normally.
package com.inet.plugin.veto;

/**
 * Why the start was vetoed; the listeners get null when the start finished normally.
 */
public enum VetoType
{
    RESTART
}

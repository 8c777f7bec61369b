// Stand-in for the host program (i-net server API): a help page the help providers are asked about.
package com.inet.plugin.help;

/**
 * A page of the help.
 */
public class HelpPage
{
}

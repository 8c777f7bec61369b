// Stand-in for the host program (i-net server API): the configuration structure, here only its save states.
package com.inet.config.structure;

/**
 * The structure of the configuration GUI.
 */
public class ConfigStructure
{
    /**
     * What a provider did with a saved value: SAVE = it stored the value itself, NONE = not its value.
     */
    public enum SaveState
    {
        SAVE, NONE
    }
}

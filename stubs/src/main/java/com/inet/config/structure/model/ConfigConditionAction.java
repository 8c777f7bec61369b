// Stand-in for the host program (i-net server API): an action the GUI runs on a validation result; the plug-in adds none.
package com.inet.config.structure.model;

/**
 * An action that the configuration GUI performs after a validation.
 */
public class ConfigConditionAction
{
}

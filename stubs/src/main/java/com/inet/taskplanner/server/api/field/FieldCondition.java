// Stand-in for the host program (i-net server API): a condition of a field on another field's value.
package com.inet.taskplanner.server.api.field;

/**
 * A condition of a field that depends on the value of another field.
 */
public abstract class FieldCondition
{
    /**
     * How the other field's value is compared.
     */
    public enum OP
    {
        notequal
    }
}

// Stand-in for the host program (i-net server API): disables a field depending on another field's value, plain data.
package com.inet.taskplanner.server.api.field;

/**
 * The field is disabled while the other field's value compares to the given value by the operator.
 */
public class DisableCondition extends FieldCondition
{
    private String fieldKey;

    private OP     op;

    private String value;

    private DisableCondition( String fieldKey, OP op, String value )
    {
        this.fieldKey = fieldKey;
        this.op = op;
        this.value = value;
    }

    /**
     * @param field the field whose value is compared
     * @param op the operator
     * @param value the value to compare with
     * @return the condition
     */
    public static DisableCondition disabled( Field field, OP op, String value )
    {
        return new DisableCondition( field.getKey(), op, value );
    }
}

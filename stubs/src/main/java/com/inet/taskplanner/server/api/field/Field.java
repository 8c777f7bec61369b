// Stand-in for the host program (i-net server API): an input field of a task planner action, plain data.
package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.List;

/**
 * An input field: its GUI type, key, label, value and conditions.
 */
public class Field
{
    private String               type;

    private String               key;

    private String               label;

    private String               value;

    private List<FieldCondition> conditions;

    /**
     * @param type the GUI type, e.g. "text"
     * @param key the key of the value
     * @param label the label, may be null
     */
    public Field( String type, String key, String label )
    {
        this.type = type;
        this.key = key;
        this.label = label;
    }

    /**
     * @return the key of the value
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @param value the value
     */
    public void setValue( String value )
    {
        this.value = value;
    }

    /**
     * @param conditions the conditions of this field
     */
    public void setConditions( List<? extends FieldCondition> conditions )
    {
        this.conditions = new ArrayList<>( conditions );
    }
}

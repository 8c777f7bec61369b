// Stand-in for the host program (i-net server API): name, description and fields of a task planner action, plain data.
package com.inet.taskplanner.server.api.action;

import java.net.URL;
import java.util.List;

import com.inet.taskplanner.server.api.field.Field;

/**
 * What the task planner shows of an action kind.
 */
public class ResultActionInfo
{
    private String       extensionName;

    private String       name;

    private String       description;

    private URL          icon;

    private String       helpKey;

    private List<Field>  fields;

    private List<String> requiredTypes;

    /**
     * @param extensionName the name of the action kind
     * @param name the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help page key
     * @param fields the input fields
     * @param requiredTypes the kinds of job results the action needs
     */
    public ResultActionInfo( String extensionName, String name, String description, URL icon, String helpKey, List<Field> fields,
                             List<String> requiredTypes )
    {
        this.extensionName = extensionName;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.helpKey = helpKey;
        this.fields = fields;
        this.requiredTypes = requiredTypes;
    }
}

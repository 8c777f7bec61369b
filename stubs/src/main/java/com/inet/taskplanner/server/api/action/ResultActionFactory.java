// Stand-in for the host program (i-net server API): describes a task planner action and creates it from its settings.
package com.inet.taskplanner.server.api.action;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Factory of one kind of result action, known by its extension name.
 * @param <T> the action it creates
 */
public abstract class ResultActionFactory<T extends ResultAction>
{
    private final String extensionName;

    /**
     * @param extensionName the name of the action kind
     */
    public ResultActionFactory( String extensionName )
    {
        this.extensionName = extensionName;
    }

    /**
     * @return the name of the action kind
     */
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * @param taskID the task, may be null
     * @return name, description and fields of the action
     */
    public abstract ResultActionInfo getInformation( GUID taskID );

    /**
     * @param definition the settings of the action
     * @return the summary shown for these settings
     */
    public abstract SummaryInfo getSummary( ResultActionDefinition definition );

    /**
     * @param definition the settings of the action
     * @param taskID the task, may be null
     * @throws ValidationException if the settings are not valid
     */
    protected abstract void validate( ResultActionDefinition definition, GUID taskID ) throws ValidationException;

    /**
     * @param definition the valid settings of the action
     * @param taskID the task, may be null
     * @return the new action
     */
    protected abstract T createInstanceFrom( ResultActionDefinition definition, GUID taskID );

    /**
     * Validates the settings, then creates the action.
     * @param definition the settings of the action
     * @param taskID the task, may be null
     * @return the new action
     * @throws ValidationException if the settings are not valid
     */
    public T create( ResultActionDefinition definition, GUID taskID ) throws ValidationException
    {
        validate( definition, taskID );
        return createInstanceFrom( definition, taskID );
    }
}

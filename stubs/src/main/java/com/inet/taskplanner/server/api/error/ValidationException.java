// Stand-in for the host program (i-net server API): the settings of a task planner action are not valid.
package com.inet.taskplanner.server.api.error;

import java.util.List;

/**
 * Thrown with the list of error messages when settings are not valid.
 */
public class ValidationException extends Exception
{
    private final List<String> errors;

    /**
     * @param errors the error messages
     */
    public ValidationException( List<String> errors )
    {
        super( String.join( "\n", errors ) );
        this.errors = errors;
    }

    /**
     * @return the error messages
     */
    public List<String> getErrors()
    {
        return errors;
    }
}

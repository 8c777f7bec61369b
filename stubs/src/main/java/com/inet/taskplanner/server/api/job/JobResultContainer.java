// Stand-in for the host program (i-net server API): the results of one job with its meta data.
package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * The meta data and the results of a job run.
 */
public class JobResultContainer
{
    private final Map<String, Object> metaProperties;

    private final List<Result>        results;

    /**
     * @param metaProperties the meta data by name, may be null
     * @param results the results
     */
    public JobResultContainer( Map<String, Object> metaProperties, List<Result> results )
    {
        this.metaProperties = metaProperties;
        this.results = results;
    }

    /**
     * @return the meta data by name, may be null
     */
    public Map<String, Object> getMetaProperties()
    {
        return metaProperties;
    }

    /**
     * @param flavor the flavor
     * @param <T> the result type of that flavor
     * @return the results of that flavor
     */
    @SuppressWarnings( "unchecked" )
    public <T extends Result> List<T> getResults( ResultFlavor flavor )
    {
        List<T> list = new ArrayList<>();
        for( Result result : results )
        {
            if( result.getFlavor() == flavor )
            {
                list.add( (T)result );
            }
        }
        return list;
    }
}

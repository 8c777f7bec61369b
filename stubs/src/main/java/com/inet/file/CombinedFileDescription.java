// Stand-in for the host program (i-net server API): registers a combined file under a name for a plug-in.
package com.inet.file;

import com.inet.file.FileCombiner.CombinedFile;

/**
 * A combined file a plug-in serves under a name.
 */
public class CombinedFileDescription
{
    private final String       pluginId;

    private final int          priority;

    private final String       name;

    private final CombinedFile file;

    /**
     * @param pluginId the plug-in that serves the file
     * @param priority the order among the parts of one name
     * @param name the file name
     * @param file the content
     */
    public CombinedFileDescription( String pluginId, int priority, String name, CombinedFile file )
    {
        this.pluginId = pluginId;
        this.priority = priority;
        this.name = name;
        this.file = file;
    }

    public String getPluginId()
    {
        return pluginId;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getName()
    {
        return name;
    }

    public CombinedFile getFile()
    {
        return file;
    }
}

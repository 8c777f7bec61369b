// Stand-in for the host program (i-net server API): the description of the running application (its title).
package com.inet.plugin;

/**
 * Registered by the host as an extension; gives the application's title.
 */
public class ApplicationDescription
{
    private final RemoteGuiInformation remoteGuiInformation;

    /**
     * host-side
     * @param title the title of the application
     */
    public ApplicationDescription( String title )
    {
        remoteGuiInformation = new RemoteGuiInformation( title );
    }

    /**
     * @return the information for the web interface
     */
    public RemoteGuiInformation getRemoteGuiInformation()
    {
        return remoteGuiInformation;
    }

    /**
     * What the web interface shows of the application.
     */
    public static class RemoteGuiInformation
    {
        private final String title;

        RemoteGuiInformation( String title )
        {
            this.title = title;
        }

        /**
         * @return the title of the application
         */
        public String getTitle()
        {
            return title;
        }
    }
}

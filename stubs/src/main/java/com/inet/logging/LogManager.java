// Stand-in for the host program (i-net server API): hands out the application logger.
package com.inet.logging;

public class LogManager
{
    private static final Logger APPLICATION_LOGGER = new Logger();

    /**
     * @return the logger of the application
     */
    public static Logger getApplicationLogger()
    {
        return APPLICATION_LOGGER;
    }
}

// Stand-in for the host program (i-net server API): writes log lines to System.err.
package com.inet.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Prints "[LEVEL] " and the text, or the stack trace of a Throwable. Debug output only when the system property
 * "notification.debug" is set.
 */
public class Logger
{
    public void error( Object msg )
    {
        log( "ERROR", msg );
    }

    public void warn( Object msg )
    {
        log( "WARN", msg );
    }

    public void info( Object msg )
    {
        log( "INFO", msg );
    }

    public void debug( Object msg )
    {
        if( System.getProperty( "notification.debug" ) != null )
        {
            log( "DEBUG", msg );
        }
    }

    private void log( String level, Object msg )
    {
        String text;
        if( msg instanceof Throwable )
        {
            StringWriter writer = new StringWriter();
            ((Throwable)msg).printStackTrace( new PrintWriter( writer ) );
            text = writer.toString();
        }
        else
        {
            text = String.valueOf( msg );
        }
        System.err.println( "[" + level + "] " + text );
    }
}

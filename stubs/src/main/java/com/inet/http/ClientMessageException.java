// Stand-in for the host program (i-net server API): an error whose text is shown to the client.
package com.inet.http;

public class ClientMessageException extends RuntimeException
{
    public ClientMessageException( String message )
    {
        super( message );
    }
}

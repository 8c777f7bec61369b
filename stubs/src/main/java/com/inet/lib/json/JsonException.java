// Stand-in for the host program (i-net server API): the unchecked error of reading or writing JSON.
package com.inet.lib.json;

public class JsonException extends RuntimeException
{
    public JsonException( Throwable cause )
    {
        super( cause.getMessage(), cause );
    }
}

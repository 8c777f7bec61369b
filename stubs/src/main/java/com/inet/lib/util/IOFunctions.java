// Stand-in for the host program (i-net server API): small stream helpers.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOFunctions
{
    /**
     * Reads the stream to its end, one character per byte.
     * @param in the stream
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readAsciiString( InputStream in ) throws IOException
    {
        return new String( in.readAllBytes(), StandardCharsets.ISO_8859_1 );
    }
}

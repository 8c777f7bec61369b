// Stand-in for the host program (i-net server API): reads from a byte array.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

public class FastByteArrayInputStream extends ByteArrayInputStream
{
    public FastByteArrayInputStream( byte[] buf )
    {
        super( buf );
    }
}

// Stand-in for the host program (i-net server API): writes into a growing byte array.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

public class FastByteArrayOutputStream extends ByteArrayOutputStream
{
    /**
     * Writes all bytes; without the checked IOException of OutputStream.
     * @param b the bytes
     */
    @Override
    public void write( byte[] b )
    {
        write( b, 0, b.length );
    }
}

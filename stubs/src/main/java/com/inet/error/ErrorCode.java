// Stand-in for the host program (i-net server API): rethrows any Throwable without declaring it.
package com.inet.error;

public class ErrorCode
{
    /**
     * Throws t as it is, also a checked exception. Never returns; the return type lets callers write "throw".
     * @param t the Throwable
     * @return never
     */
    public static RuntimeException throwAny( Throwable t )
    {
        ErrorCode.<RuntimeException> sneakyThrow( t );
        return null;
    }

    @SuppressWarnings( "unchecked" )
    private static <E extends Throwable> void sneakyThrow( Throwable t ) throws E
    {
        throw (E)t;
    }
}

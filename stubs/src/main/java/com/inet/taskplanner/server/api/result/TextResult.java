// Stand-in for the host program (i-net server API): a job result that is a text.
package com.inet.taskplanner.server.api.result;

import java.io.IOException;

/**
 * A text result.
 */
public class TextResult extends Result
{
    private final String text;

    /**
     * @param text the text
     */
    public TextResult( String text )
    {
        this.text = text;
    }

    @Override
    public ResultFlavor getFlavor()
    {
        return ResultFlavor.TEXT;
    }

    /**
     * @return the text
     * @throws IOException if the text cannot be read (never here)
     */
    public String getText() throws IOException
    {
        return text;
    }
}

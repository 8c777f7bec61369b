// Stand-in for the host program (i-net server API): fills [name] placeholders with job meta data.
package com.inet.taskplanner.server.api.action;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each placeholder "[name]" of a template by the meta data value "name". Values of several
 * {@link #addMetaData(Map)} calls for one name are joined by a line break. Unknown placeholders stay.
 */
public class PlaceholderResolver
{
    private static final Pattern      PLACEHOLDER = Pattern.compile( "\\[([^\\[\\]]+)\\]" );

    private final String              template;

    private final Map<String, String> values      = new LinkedHashMap<>();

    /**
     * @param template the text with placeholders, may be null
     */
    public PlaceholderResolver( String template )
    {
        this.template = template;
    }

    /**
     * @param metaData meta data values by name
     */
    public void addMetaData( Map<String, Object> metaData )
    {
        for( Map.Entry<String, Object> entry : metaData.entrySet() )
        {
            if( entry.getValue() != null )
            {
                values.merge( entry.getKey(), String.valueOf( entry.getValue() ), ( a, b ) -> a + "\n" + b );
            }
        }
    }

    /**
     * @return the template with the known placeholders replaced; "" for a null template
     */
    public String resolve()
    {
        if( template == null )
        {
            return "";
        }
        return PLACEHOLDER.matcher( template ).replaceAll( this::replacement );
    }

    private String replacement( MatchResult match )
    {
        String value = values.get( match.group( 1 ) );
        return Matcher.quoteReplacement( value != null ? value : match.group() );
    }
}

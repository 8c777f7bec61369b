// Stand-in for the host program (i-net server API): translated texts from a resource bundle in the client's language.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import com.inet.http.servlet.ClientLocale;

public class I18nMessages
{
    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * @param bundleName the base name of the bundle, e.g. "com.inet.x.i18n.LanguageResources"
     * @param owner a class whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> owner )
    {
        this.bundleName = bundleName;
        this.loader = owner.getClassLoader();
    }

    private ResourceBundle getBundle()
    {
        // no fall back to the JVM's default locale: a request without a translation gets the base bundle
        return ResourceBundle.getBundle( bundleName, ClientLocale.getThreadLocale(), loader,
                                         ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_DEFAULT ) );
    }

    /**
     * @param key the key
     * @param args values for the {0}, {1}... of the text, if any
     * @return the text; the key itself if it is missing
     */
    public String getMsg( String key, Object... args )
    {
        String text;
        try
        {
            text = getBundle().getString( key );
        }
        catch( MissingResourceException e )
        {
            return key;
        }
        return args.length == 0 ? text : MessageFormat.format( text, args );
    }

    /**
     * Host side: all keys and texts of the bundle.
     * @return the texts, sorted by key
     */
    public Map<String, String> getMessages()
    {
        ResourceBundle bundle = getBundle();
        Map<String, String> messages = new TreeMap<>();
        for( String key : bundle.keySet() )
        {
            messages.put( key, bundle.getString( key ) );
        }
        return messages;
    }
}

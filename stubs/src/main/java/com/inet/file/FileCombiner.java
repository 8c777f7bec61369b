// Stand-in for the host program (i-net server API): combines resource files and messages into one served file.
package com.inet.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.inet.classloader.I18nMessages;
import com.inet.lib.json.Json;

/**
 * Holder of {@link CombinedFile}.
 */
public class FileCombiner
{
    /**
     * A file made of several resources, followed by client messages.
     */
    public static class CombinedFile
    {
        private final String             mimeType;

        private final List<URL>          urls     = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        /**
         * @param mimeType the content type of the file
         */
        public CombinedFile( String mimeType )
        {
            this.mimeType = mimeType;
        }

        /**
         * @param url a part of the file
         */
        public synchronized void add( URL url )
        {
            urls.add( url );
        }

        /**
         * @param msg messages the file gives to the client as window.i18n
         */
        public synchronized void addMessages( I18nMessages msg )
        {
            messages.add( msg );
        }

        /**
         * host-side
         * @return the content type
         */
        public String getMimeType()
        {
            return mimeType;
        }

        /**
         * host-side
         * @return the parts (UTF-8) in order, each followed by a line end, then one line per added messages
         */
        public synchronized String getContent()
        {
            StringBuilder content = new StringBuilder();
            for( URL url : urls )
            {
                try( InputStream in = url.openStream() )
                {
                    content.append( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) ).append( "\n" );
                }
                catch( IOException e )
                {
                    throw new UncheckedIOException( e );
                }
            }
            for( I18nMessages msg : messages )
            {
                content.append( "window.i18n = Object.assign( window.i18n || {}, " ).append( new Json().toJson( msg.getMessages() ) ).append( " );\n" );
            }
            return content.toString();
        }
    }
}

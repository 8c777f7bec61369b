// Stand-in for the host program (i-net server API): JSON reading and writing, done by Gson.
package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.inet.id.GUID;

/**
 * Writes objects as JSON and reads them back. A GUID is written as its text, also as a map key.
 */
public class Json
{
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter( GUID.class, new GuidAdapter() ).create();

    /**
     * @param obj the object
     * @return its JSON text
     */
    public String toJson( Object obj )
    {
        try
        {
            return GSON.toJson( obj );
        }
        catch( JsonParseException e )
        {
            throw new JsonException( e );
        }
    }

    public <T> T fromJson( String json, Class<T> type )
    {
        return fromJson( json, (Type)type );
    }

    @SuppressWarnings( "unchecked" )
    public <T> T fromJson( String json, Type type )
    {
        try
        {
            return (T)GSON.fromJson( json, type );
        }
        catch( JsonParseException | IllegalStateException e )
        {
            throw new JsonException( e );
        }
    }

    /**
     * @param json the JSON text
     * @param type the type to read
     * @param ignored not used here
     * @return the object read
     */
    public <T> T fromJson( String json, Type type, Map<?, ?> ignored )
    {
        return fromJson( json, type );
    }

    /**
     * @param reader the JSON text
     * @param type the type to read
     * @param ignored not used here
     * @return the object read
     */
    @SuppressWarnings( "unchecked" )
    public <T> T fromJson( Reader reader, Type type, Map<?, ?> ignored )
    {
        try
        {
            return (T)GSON.fromJson( reader, type );
        }
        catch( JsonParseException | IllegalStateException e )
        {
            throw new JsonException( e );
        }
    }

    /**
     * @param json the JSON text
     * @param raw the raw class, e.g. ArrayList
     * @param typeArgs its type arguments
     * @return the object read
     */
    public <T> T fromJson( String json, Class<?> raw, Type... typeArgs )
    {
        return fromJson( json, new JsonParameterizedType( raw, typeArgs ) );
    }

    /**
     * Writes a GUID as its text and reads it from a text.
     */
    private static class GuidAdapter extends TypeAdapter<GUID>
    {
        @Override
        public void write( JsonWriter out, GUID value ) throws IOException
        {
            if( value == null )
            {
                out.nullValue();
            }
            else
            {
                out.value( value.toString() );
            }
        }

        @Override
        public GUID read( JsonReader in ) throws IOException
        {
            if( in.peek() == JsonToken.NULL )
            {
                in.nextNull();
                return null;
            }
            return GUID.valueOf( in.nextString() );
        }
    }
}

// Stand-in for the host program (i-net server API): a generic type given at run time, for reading JSON.
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * A parameterized type such as {@code HashMap<Type, HashSet<GUID>>}, built from the raw class and the type arguments.
 */
public class JsonParameterizedType implements ParameterizedType
{
    private final Class<?> raw;

    private final Type[]   args;

    public JsonParameterizedType( Class<?> raw, Type... args )
    {
        this.raw = raw;
        this.args = args.clone();
    }

    @Override
    public Type[] getActualTypeArguments()
    {
        return args.clone();
    }

    @Override
    public Type getRawType()
    {
        return raw;
    }

    @Override
    public Type getOwnerType()
    {
        return raw.getDeclaringClass();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof ParameterizedType) )
        {
            return false;
        }
        ParameterizedType other = (ParameterizedType)obj;
        return raw.equals( other.getRawType() ) && Objects.equals( getOwnerType(), other.getOwnerType() )
                        && Arrays.equals( args, other.getActualTypeArguments() );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( args ) ^ Objects.hashCode( getOwnerType() ) ^ raw.hashCode();
    }

    @Override
    public String toString()
    {
        StringJoiner joiner = new StringJoiner( ", ", "<", ">" ).setEmptyValue( "" );
        for( Type arg : args )
        {
            joiner.add( arg.getTypeName() );
        }
        return raw.getName() + joiner;
    }
}

/*
 * Reads and writes JSON through a caller-supplied Jackson ObjectMapper, keeping the generic type
 * information that plain class-based reads would lose. One use is filling method parameters by
 * name from a single JSON object. Each read and write first resolves a JavaType through
 * getJavaType, which combines the raw class with the generic Type and stores the result in a
 * static cache shared by every instance. registerThrowableModule changes the mapper itself, so it
 * only affects serialization done after it is called.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class JacksonUtils
{
    private static final Logger log = Logger.getLogger( JacksonUtils.class.getName() );

    /**
     * Keyed on the raw class plus the generic Type, which may be null. It is static, so it is
     * shared by all instances, and it is only touched inside the synchronized block in
     * getJavaType.
     */
    private final static Map<TypeCacheEntry,JavaType> jsonTypeCache = new HashMap<>();

    public final ObjectMapper objectMapper;

    public JacksonUtils( ObjectMapper objectMapper )
    {
        this.objectMapper = objectMapper;
    }

    /**
     *
     * @param params Metadata for parameter types
     * @param paramValues Array of read objects, of the same length of params
     * @param input an InputStream of the JSON data to read
     * @return The remaining parameter names, not found in the list of parameters, in case pulling out the remaining parameters is preferable to an exception.
     * @throws IOException
     */
    public Set<String> readMultipleValues( Parameter[] params, Object[] paramValues, InputStream input ) throws IOException
    {
        // The whole body is parsed into a tree first, so each parameter can be looked up by name
        // whatever the field order in the JSON.
        JsonNode inputNode = objectMapper.readTree( input );

        List<String> jsonParamNames = new LinkedList<>();
        inputNode.fieldNames().forEachRemaining( jsonParamNames::add );

        // Starts as every top-level field name, and each name matched to a parameter is removed.
        // For {"a":1,"b":2,"c":3} with parameters a and b, the method returns {"c"}. A parameter
        // missing from the JSON leaves its paramValues slot untouched.
        Set<String> result = new HashSet<>(jsonParamNames);

        for( int n = 0; n < params.length; n++ )
        {
            String paramName = params[ n ].getName();

            if( inputNode.has( paramName ) )
            {
                JsonNode paramNode = inputNode.get( paramName );
                result.remove( paramName );
                paramValues[ n ] = readSingleValue( params[ n ].getType(), params[ n ].getParameterizedType(), paramNode );
            }
            else if( n == 0 && "arg0".equals( paramName ) )
            {
                // Without -parameters, reflection reports the names arg0, arg1 and so on. Checking
                // only the first parameter catches this case whenever the JSON has no field
                // literally named arg0.
                throw new RuntimeException( "The parameter names are not available in the bytecode; delegate class must be compiled with the -parameters compiler flag." );
            }
        }

        return result;
    }

    public Object readSingleValue( Class<?> rawClass, Type genericType, byte[] input ) throws IOException
    {
        // Null or empty input means no value was written, which matches writeSingleValue's empty
        // output for null data, so it reads back as null.
        if( input == null || input.length == 0 )
        {
            return null;
        }

        try
        {
            return objectMapper.readerFor( getJavaType( rawClass, genericType ) ).readValue( input );
        }
        catch(Exception e)
        {
            // Handling case of extra debug message objects that we don't have classes for - if we can't read the type from
            // json data, re-read as raw object. If this fails too, throw the original exception because it's probably more clear.
            if( rawClass == Serializable.class )
            {
                // The fallback applies only when the declared type is Serializable. The data is
                // then read as a plain Object (maps, lists or scalars). If that also fails, the
                // first exception is thrown instead.
                log.fine( "Failed to parse as an object of type " + genericType + "; will try as a raw Object" );
                try
                {
                    return objectMapper.readValue( input, Object.class );
                }
                catch(Exception e1)
                {
                    throw e;
                }
            }
            else
            {
                throw e;
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    public <T> T readSingleValue( Class<T> rawClass, Type genericType, JsonNode node ) throws IOException
    {
        // Unlike the byte-array variant, this one has no raw-Object fallback, so any mapping
        // exception reaches the caller.
        T result = objectMapper.readerFor( getJavaType( rawClass, genericType ) ).<T>readValue( node );

        return result;
    }

    public void registerThrowableModule()
    {
        SimpleModule result = new SimpleModule();
        result.setSerializerModifier( new BeanSerializerModifier()
        {
            @Override
            public List<BeanPropertyWriter> changeProperties( SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties )
            {
                // Any Throwable subclass loses its "cause" property, and every other bean keeps
                // its properties unchanged. A new list is collected rather than editing the list
                // passed in.
                if( Throwable.class.isAssignableFrom( beanDesc.getBeanClass() ) )
                {
                    return beanProperties.stream()
                            .filter( property -> !"cause".equals( property.getName() ) )
                            .collect( Collectors.toCollection( ArrayList::new ) );
                }
                return beanProperties;
            }
        } );

        objectMapper.registerModule( result );
    }

    /**
     * Cache key for jsonTypeCache. Its equals and hashCode use the same two fields, and the
     * generic type may be null.
     */
    private static class TypeCacheEntry
    {
        private final Class<?> rawType;
        private final Type parameterizedType;

        public TypeCacheEntry( Class<?> rawType, Type parameterizedType )
        {
            this.rawType = rawType; this.parameterizedType = parameterizedType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TypeCacheEntry entry = (TypeCacheEntry) o;
            return rawType.equals(entry.rawType) && Objects.equals(parameterizedType, entry.parameterizedType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(rawType, parameterizedType);
        }
    }

    private JavaType getJavaType(Class<?> rawType, @Nullable final Type parameterizedType)
    {
        // The lock covers lookup, construction and insertion. The recursive calls for type
        // arguments re-enter this same monitor, which Java permits because intrinsic locks are
        // reentrant.
        synchronized( jsonTypeCache )
        {

            TypeCacheEntry key = new TypeCacheEntry( rawType, parameterizedType );

            JavaType result = jsonTypeCache.get( key );
            if( result == null )
            {
                // Special case for containers with generics
                if( parameterizedType instanceof ParameterizedType && Collection.class.isAssignableFrom( rawType ) )
                {
                    Type[] collectionType = ((ParameterizedType) parameterizedType).getActualTypeArguments();

                    JavaType javaType;

                    try
                    {
                        // The element type is resolved recursively. For List<Map<String,Integer>>,
                        // this call gets raw Map and generic Map<String,Integer>, which then takes
                        // the Map branch below. A wildcard or type-variable argument fails the
                        // Class cast, and it is caught and logged.
                        javaType = getJavaType(
                                collectionType[ 0 ] instanceof ParameterizedType ? ((Class) (((ParameterizedType) collectionType[ 0 ]).getRawType())) : (Class) collectionType[ 0 ],
                                collectionType[ 0 ]
                        );

                        result = objectMapper.getTypeFactory().constructCollectionType(
                                (Class<? extends Collection>) rawType,
                                javaType
                        );
                        jsonTypeCache.put( key, result );
                        return result;
                    }
                    catch(Exception e)
                    {
                        // Fall through to getting the raw object type
                        log.log(Level.WARNING, "Could not create collection type, will fall back to getTypeFactory().constructType( rawType )");
                    }
                }
                // Handle Maps too
                else if( parameterizedType instanceof ParameterizedType && Map.class.isAssignableFrom( rawType ) )
                {
                    Type[] mapType = ((ParameterizedType) parameterizedType).getActualTypeArguments();

                    // A map type is only built when both key and value arguments are present.
                    // Otherwise control falls through to the raw-class type.
                    if( mapType.length >= 2 )
                    {
                        JavaType javaTypes[] = new JavaType[ 2 ];

                        try
                        {
                            for( int n = 0; n < 2; n++ )
                            {
                                javaTypes[ n ] = getJavaType(
                                        mapType[ n ] instanceof ParameterizedType ? ((Class) (((ParameterizedType) mapType[ n ]).getRawType())) : (Class) mapType[ n ],
                                        mapType[ n ]
                                );
                            }

                            result = objectMapper.getTypeFactory().constructMapType( (Class<? extends Map>) rawType, javaTypes[ 0 ], javaTypes[ 1 ] );
                            jsonTypeCache.put( key, result );
                            return result;
                        }
                        catch(Exception e)
                        {
                            // Fall through to getting the raw object type
                            log.log(Level.WARNING, "Could not create map type, will fall back to getTypeFactory().constructType( rawType )");
                        }
                    }
                }

                // Fallback that keeps only the raw class and drops generic details. It is cached
                // too, so a generic type that failed is not attempted again for the same key.
                result = objectMapper.getTypeFactory().constructType( rawType );
                jsonTypeCache.put( key, result );
            }

            return result;
        }
    }

    public void writeSingleValue( @Nullable Object data, @Nullable Type genericType, OutputStream baos ) throws IOException
    {
        // Nothing is written for null data or a declared Void type. The stream is left empty, and
        // readSingleValue(byte[]) reads that back as null.
        if( data == null || genericType == Void.class)
        {
            return;
        }

        // The runtime class of the data is used as the raw type rather than a declared one, so a
        // subclass instance is serialized with its own properties.
        objectMapper.writerFor( getJavaType( data.getClass(), genericType) ).writeValue( baos, data );
    }


    public void writeSingleValue( @Nullable Object data, @Nullable Type genericType, String fieldName, JsonGenerator gen ) throws IOException
    {

        // Unlike the stream variant, a null value here still produces an explicit JSON null field,
        // so the field name is always present in the output.
        if (data == null) {
            gen.writeNullField(fieldName);
        } else {
            gen.writeFieldName(fieldName);
            objectMapper.writerFor( getJavaType( data.getClass(), genericType) ).writeValue( gen, data );
        }
    }
}

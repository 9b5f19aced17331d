/*
 * Sets up Jackson for the mirror configuration. createMapper builds an ObjectMapper that reads and
 * writes project classes through their fields, ignores unknown properties, allows empty objects,
 * and registers this module. DatabaseProperties are written through their own writeFields. They
 * are read by creating an instance from the named database type and then calling readFields on the
 * JSON tree. Database types are written as their class name plus a display name and read back
 * through DatabaseTypes.forName, and LocalTime is stored as ISO text. Read failures go through the
 * DeserializationContext handlers, which raise mapping errors unless a registered problem handler
 * supplies a value.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.nortetix.mirror.model.dbtypes.DatabaseTypes;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.time.LocalTime;

/**
 * The Jackson setup of {@link MirrorConfig#jsonConfigMapper}.
 */
final class ConfigJsonModule extends SimpleModule {

    private ConfigJsonModule() {
        super("MirrorSyncConfig");
        // SimpleSerializers also applies serializers registered for a class or interface to its
        // subclasses and implementations, so one entry each covers every properties class and
        // every database type.
        addSerializer(DatabaseProperties.class, new DatabasePropertiesSerializer());
        addSerializer(IDatabaseType.class, new DatabaseTypeSerializer());
        addSerializer(LocalTime.class, new LocalTimeSerializer());
        // SimpleDeserializers matches only the exact class, so this override tests assignability
        // instead. That lets any DatabaseProperties subclass or IDatabaseType implementation get
        // these deserializers.
        setDeserializers(new SimpleDeserializers() {
            @Override
            public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config, BeanDescription beanDesc) throws JsonMappingException {
                Class<?> raw = type.getRawClass();
                if (DatabaseProperties.class.isAssignableFrom(raw)) {
                    // The requested raw class is passed on so that the created object can be
                    // checked against it.
                    return new DatabasePropertiesDeserializer(raw);
                }
                if (IDatabaseType.class.isAssignableFrom(raw)) {
                    return new DatabaseTypeDeserializer();
                }
                if (raw == LocalTime.class) {
                    return new LocalTimeDeserializer();
                }
                return super.findBeanDeserializer(type, config, beanDesc);
            }
        });
    }

    /**
     * The project's classes are read and written through their fields, as they are stored, not
     * through their getters. Classes of the JDK and exceptions keep Jackson's defaults, since
     * their fields cannot be reached.
     */
    static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // For field-based classes, fields of any visibility are used and all getters, is-getters
        // and setters are ignored. Annotations on the class can still adjust this in the super
        // call. Private fields such as ColumnInfo's isIndexed are therefore written as
        // "isIndexed".
        mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            @Override
            public VisibilityChecker<?> findAutoDetectVisibility(AnnotatedClass ac, VisibilityChecker<?> checker) {
                if (isFieldBased(ac.getRawType())) {
                    checker = checker.withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                            .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                            .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                            .withSetterVisibility(JsonAutoDetect.Visibility.NONE);
                }
                return super.findAutoDetectVisibility(ac, checker);
            }
        });
        // Keys without a matching field are skipped, so extra keys in a configuration file do not
        // stop it from loading.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Classes with no detected fields are written as {} instead of failing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.registerModule(new ConfigJsonModule());
        return mapper;
    }

    /**
     * Any Throwable, including the project's own exceptions, and any class under java., javax.,
     * jdk. or sun. keeps Jackson's default detection; every other class counts as field-based.
     */
    private static boolean isFieldBased(Class<?> type) {
        String name = type.getName();
        return !Throwable.class.isAssignableFrom(type) && !name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("jdk.")
                && !name.startsWith("sun.");
    }

    private static final class DatabasePropertiesSerializer extends StdSerializer<DatabaseProperties> {
        DatabasePropertiesSerializer() {
            super(DatabaseProperties.class);
        }

        @Override
        public void serialize(DatabaseProperties value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            // writeFields writes into the object opened and closed here, so it must not open an
            // object of its own.
            value.writeFields(gen);
            gen.writeEndObject();
        }
    }

    /**
     * The properties object is created by the database type that "type2ClassName" names, or that
     * "type" names in configurations before version 6. Without either, a concrete target class is
     * created directly.
     */
    private static final class DatabasePropertiesDeserializer extends JsonDeserializer<DatabaseProperties> {
        private final Class<?> targetClass;

        DatabasePropertiesDeserializer(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public DatabaseProperties deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // The whole subtree is read first, so the type keys can be found wherever they appear
            // before any object is created.
            JsonNode node = parser.readValueAsTree();
            // "type2ClassName" wins when both keys are present; a JSON null counts as absent
            // because hasNonNull is used.
            String typeName = node.hasNonNull("type2ClassName") ? node.get("type2ClassName").asText()
                    : node.hasNonNull("type") ? node.get("type").asText() : null;
            DatabaseProperties result;
            if (typeName != null) {
                IDatabaseType type;
                try {
                    type = DatabaseTypes.forName(typeName);
                } catch (IllegalArgumentException e) {
                    // An unknown type name is reported as a bad string value, with forName's
                    // message.
                    return (DatabaseProperties) context.handleWeirdStringValue(targetClass, typeName, e.getMessage());
                }
                result = type.createDatabaseProperties();
            } else if (!targetClass.isInterface() && !Modifier.isAbstract(targetClass.getModifiers())) {
                // With no type key, a concrete class is built through its no-argument constructor,
                // even a private one, because setAccessible is called.
                try {
                    var constructor = targetClass.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    result = (DatabaseProperties) constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    return (DatabaseProperties) context.handleInstantiationProblem(targetClass, null, e);
                }
            } else {
                return (DatabaseProperties) context.handleMissingInstantiator(targetClass, null, parser,
                        "Database properties without \"type2ClassName\" or \"type\"");
            }
            // The named type may create a properties class that does not fit the requested type,
            // for example when a field is declared as one particular subclass.
            if (!targetClass.isInstance(result)) {
                return (DatabaseProperties) context.handleWeirdStringValue(targetClass, typeName,
                        "the database type creates " + result.getClass().getName());
            }
            // readFields fills the new object from the buffered tree; the parser is passed along
            // with it.
            result.readFields(node, parser);
            return result;
        }
    }

    private static final class DatabaseTypeSerializer extends StdSerializer<IDatabaseType> {
        DatabaseTypeSerializer() {
            super(IDatabaseType.class);
        }

        @Override
        public void serialize(IDatabaseType value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject();
            // Only "type2ClassName" is read back by DatabaseTypeDeserializer; "name" is written
            // but ignored on reading.
            gen.writeStringField("type2ClassName", value.getClass().getName());
            gen.writeStringField("name", value.getName());
            gen.writeEndObject();
        }
    }

    private static final class DatabaseTypeDeserializer extends JsonDeserializer<IDatabaseType> {
        @Override
        public IDatabaseType deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            JsonNode node = parser.readValueAsTree();
            // Accepts either a bare string or an object. An object without "type2ClassName" gives
            // null here, which is passed on to forName.
            String typeName = node.isTextual() ? node.asText() : node.path("type2ClassName").asText(null);
            try {
                return DatabaseTypes.forName(typeName);
            } catch (IllegalArgumentException e) {
                return (IDatabaseType) context.handleWeirdStringValue(IDatabaseType.class, typeName, e.getMessage());
            }
        }
    }

    private static final class LocalTimeSerializer extends StdSerializer<LocalTime> {
        LocalTimeSerializer() {
            super(LocalTime.class);
        }

        @Override
        public void serialize(LocalTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // LocalTime.toString gives ISO text such as 08:30 or 08:30:15, leaving out seconds
            // when they are zero; LocalTime.parse accepts both forms.
            gen.writeString(value.toString());
        }
    }

    private static final class LocalTimeDeserializer extends JsonDeserializer<LocalTime> {
        @Override
        public LocalTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // getValueAsString returns null for a token that is not a string. LocalTime.parse then
            // throws NullPointerException, which the catch below also reports as not a time of
            // day.
            String text = parser.getValueAsString();
            try {
                return LocalTime.parse(text);
            } catch (RuntimeException e) {
                return (LocalTime) context.handleWeirdStringValue(LocalTime.class, text, "not a time of day");
            }
        }
    }
}

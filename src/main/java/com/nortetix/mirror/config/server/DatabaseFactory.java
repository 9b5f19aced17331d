/*
 * Builds the server-info object that matches a database's properties by reflection, then uses it
 * to make a database object, either unconnected or connected. createServerInfo can first swap
 * FileMaker V6 properties for their server properties. It then reads a class name from the
 * properties' type, loads that class and calls the first public one-argument constructor that
 * accepts the properties. createDatabase and createConnectedDatabase both go through it and ask
 * the resulting ServerInfo for the database; the connected variant also calls establishConnection
 * with that same ServerInfo.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.sync.DatabaseException;

import java.lang.reflect.Constructor;

import org.jetbrains.annotations.NotNull;

public class DatabaseFactory {

    @NotNull
    public static <T extends ServerInfo> T createServerInfo(@NotNull DatabaseProperties properties,
                                                            boolean useConfigurationProperties) {

        // The swap happens only when the flag is set and the properties are FileMakerPropertiesV6;
        // the type lookup and constructor match below then use the server properties, not the ones
        // passed in.
        if (useConfigurationProperties && properties instanceof FileMakerPropertiesV6) {
            FileMakerPropertiesV6 fileMakerProperties = (FileMakerPropertiesV6)properties;
            properties = fileMakerProperties.getServerProperties();
        }

        IDatabaseType databaseType = properties.getType();
        String databaseClassName = databaseType.getServerInfoClassName();
        if (databaseClassName == null) {
            throw new IllegalStateException("database class name is null for type: " + databaseType);
        }
        ServerInfo result = null;
        try {
            ClassLoader classLoader = databaseType.getClass().getClassLoader();
            Class<T> klass;
            // A null loader means the type came from the bootstrap loader, so Class.forName is
            // used instead of calling a method on null.
            if (classLoader == null) {
                // No class loader for the type; fall back to Class.forName.
                klass = (Class<T>)Class.forName(databaseClassName);
            }
            else {
                klass = (Class<T>)classLoader.loadClass(databaseClassName);
            }
            Class<?> propertyClass = properties.getClass();
            Constructor<T> propertyConstructor = null;
            for (Constructor<?> ctor : klass.getConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length == 1) {
                    // isAssignableFrom accepts any supertype of the runtime class, so a
                    // constructor taking DatabaseProperties matches every subclass; the first
                    // match in getConstructors order wins.
                    if (params[0].isAssignableFrom(propertyClass)) {
                        propertyConstructor = (Constructor<T>)ctor;
                        break;
                    }
                }
            }
            if (propertyConstructor == null) {
                throw new IllegalStateException("The ServerInfo class " + klass.getName()
                            + " does not have any public constructors that accept a single parameter of type "
                            + propertyClass.getName());
            }

            result = propertyConstructor.newInstance(properties);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException("There is a bug in " + databaseType + "; it specifies a non-existent ServerInfo class: " + databaseClassName);
        }
        catch (Exception e) {
            throw new RuntimeException("Could not create an object of type " + databaseClassName + ": " + e.toString(), e);
        }

        // The cast is unchecked because T is erased; a wrong T chosen by the caller surfaces only
        // at the caller's assignment as a ClassCastException.
        return (T)result;
    }

    public static MirrorSyncDatabase createDatabase(@NotNull DatabaseProperties properties, boolean useConfigurationProperties) {
        ServerInfo serverInfo = createServerInfo(properties, useConfigurationProperties);
        return serverInfo.createDatabase();
    }

    public static MirrorSyncDatabase createConnectedDatabase(@NotNull DatabaseProperties properties, boolean useConfigurationProperties)
                throws DatabaseException {
        ServerInfo serverInfo = createServerInfo(properties, useConfigurationProperties);
        MirrorSyncDatabase db = serverInfo.createDatabase();
        // A DatabaseException from connecting propagates, so a caller never receives an
        // unconnected database from this method.
        db.establishConnection(serverInfo);
        return db;
    }
}

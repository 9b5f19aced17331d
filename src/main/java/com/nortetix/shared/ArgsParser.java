/*
 * Fills a main class's positional arguments by reflection. parse gathers the static fields marked
 * with Arg and checks that the argument count matches, then assigns args[i] to the i-th gathered
 * field.
 */
package com.nortetix.shared;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the static {@link Arg} fields of a class from positional command-line arguments, in declaration order.
 * The fields are of type String.
 */
public class ArgsParser {

    /**
     * @throws IllegalArgumentException when the number of arguments does not match the number of {@link Arg} fields
     *                                  (the message shows the usage)
     */
    public void parse(Class<?> type, String[] args) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            // Annotated instance fields are skipped without warning. Fields of superclasses are
            // never seen, because only declared fields are read.
            if (field.isAnnotationPresent(Arg.class) && Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        if (args.length != fields.size()) {
            // Example: fields host and port in class Tool give the message "Usage: Tool <host>
            // <port>".
            StringBuilder usage = new StringBuilder("Usage: ").append(type.getSimpleName());
            for (Field field : fields) {
                usage.append(" <").append(field.getName()).append('>');
            }
            throw new IllegalArgumentException(usage.toString());
        }
        for (int i = 0; i < args.length; i++) {
            Field field = fields.get(i);
            // This is needed for private fields. Assigning a String to a field of another type
            // throws IllegalArgumentException from Field.set.
            field.setAccessible(true);
            try {
                field.set(null, args[i]);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

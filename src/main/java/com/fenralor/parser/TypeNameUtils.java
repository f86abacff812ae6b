/*
 * Turns type text into simple names. simpleName strips the package and generic arguments from one
 * type, and simpleNames splits a whole type expression into names and applies simpleName to each
 * of them.
 */
package com.fenralor.parser;

import com.github.javaparser.ast.type.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TypeNameUtils {

    /**
     * A run of letters, digits, underscores, dots and dollars counts as one name, so brackets,
     * commas, spaces and '?' separate names: "Map<String, Foo[]>" yields Map, String and Foo.
     */
    private static final Pattern TYPE_NAME = Pattern.compile("[\\w.$]+");

    private TypeNameUtils() {
    }

    /**
     * The type as written, e.g. "List<UserDto>" or "String[]".
     */
    public static String typeToString(Type type) {
        return type.asString();
    }

    /**
     * Drops the package and the generic arguments and keeps array brackets:
     * "java.util.List<UserDto>" gives "List", "com.x.UserDto[]" gives "UserDto[]".
     */
    public static String simpleName(String typeName) {
        String raw = typeName.trim();
        int open = raw.indexOf('<');
        if (open >= 0) {
            // Cuts from the first '<' to the last '>' in one step, so "java.util.Map<K,
            // List<V>>[]" becomes "java.util.Map[]" and then "Map[]".
            raw = raw.substring(0, open) + raw.substring(raw.lastIndexOf('>') + 1);
        }
        return raw.substring(raw.lastIndexOf('.') + 1).trim();
    }

    /**
     * Every simple name in a type, generic arguments unwrapped and array brackets dropped:
     * "Result<List<UserVo>>" gives Result, List, UserVo.
     */
    public static List<String> simpleNames(String typeName) {
        List<String> names = new ArrayList<>();
        Matcher matcher = TYPE_NAME.matcher(typeName);
        while (matcher.find()) {
            String name = simpleName(matcher.group());
            // Wildcard bounds such as "? extends Foo" give only Foo.
            if (!"extends".equals(name) && !"super".equals(name)) {
                names.add(name);
            }
        }
        return names;
    }
}

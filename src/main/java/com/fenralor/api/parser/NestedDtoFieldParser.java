/*
 * Flattens the fields of a DTO class, and of the field types nested inside it, into dotted paths
 * with their types and descriptions. Each class is found by simple name through JavaSourceLocator,
 * in the working tree or at a commit, and its fields are read by ClassFieldParser. The recursion
 * is depth-first, so each field is listed right before its nested children. A visiting set is
 * shared per call to parseNestedFields.
 */
package com.fenralor.api.parser;

import com.fenralor.git.GitChangeScanner;
import com.fenralor.model.FieldInfo;
import com.fenralor.parser.ClassFieldParser;
import com.fenralor.parser.TypeNameUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class NestedDtoFieldParser {

    /**
     * Fields whose simple type is in this set, or ends in "[]", are recorded but not expanded.
     */
    private static final Set<String> LEAF_TYPES = Set.of(
            "String", "Integer", "int", "Long", "long", "Boolean", "boolean",
            "Double", "double", "Float", "float", "Short", "short", "Byte", "byte",
            "Character", "char", "BigDecimal", "BigInteger", "Date", "LocalDate",
            "LocalDateTime", "LocalTime", "Instant", "Timestamp", "Object", "Void", "void"
    );

    private final ClassFieldParser classFieldParser = new ClassFieldParser();
    private final JavaSourceLocator sourceLocator;

    /** A null commitSha reads the working tree. */
    public NestedDtoFieldParser(Path repoRoot, List<String> searchDirs, GitChangeScanner gitScanner, String commitSha) {
        this.sourceLocator = new JavaSourceLocator(repoRoot, searchDirs, gitScanner, commitSha);
    }

    public List<NestedFieldInfo> parseNestedFields(String dtoClassName) throws IOException {
        Set<String> visiting = new HashSet<>();
        List<NestedFieldInfo> result = new ArrayList<>();
        collectFields(dtoClassName, "", visiting, result);
        return result;
    }

    // The visiting set stops recursion on cyclic type references
    private void collectFields(String className, String prefix, Set<String> visiting, List<NestedFieldInfo> out) throws IOException {
        // A class already on the current recursion path returns with no output, so A → B → A stops
        // at the second A. Because the class is removed again on exit, a type reached through two
        // sibling fields is expanded each time.
        if (className == null || className.isBlank() || visiting.contains(className)) {
            return;
        }
        visiting.add(className);
        Optional<String> source = sourceLocator.readSourceBySimpleName(className);
        if (source.isEmpty()) {
            visiting.remove(className);
            return;
        }
        List<FieldInfo> fields = classFieldParser.parseFields(source.get(), className);
        for (FieldInfo field : fields) {
            // For prefix "address" and field "city" the path is "address.city"; top-level fields
            // use their bare name.
            String path = prefix.isBlank() ? field.getName() : prefix + "." + field.getName();
            String simpleType = TypeNameUtils.simpleName(field.getType());
            if (isLeafType(simpleType)) {
                out.add(new NestedFieldInfo(path, field.getType(), field.getDescription()));
                continue;
            }
            // A field of a non-leaf type is still recorded before its children. If that type's
            // source cannot be found, the recursive call adds nothing.
            out.add(new NestedFieldInfo(path, field.getType(), field.getDescription()));
            collectFields(simpleType, path, visiting, out);
        }
        visiting.remove(className);
    }

    private boolean isLeafType(String simpleType) {
        return LEAF_TYPES.contains(simpleType) || simpleType.endsWith("[]");
    }
}

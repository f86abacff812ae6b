/*
 * Parses Java source with JavaParser to get a file's class name and a class's description. parse
 * and findType are also the shared entry points used by the field and conversion parsers.
 */
package com.fenralor.parser;

import com.fenralor.api.parser.MethodDescriptionExtractor;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.util.Optional;

/**
 * Reads a class's declared name and description from its source.
 */
public class ClassDeclParser {

    /**
     * Example: "src/main/java/x/UserDto.java" gives "UserDto".
     */
    public static String classNameFromPath(String path) {
        // Backslashes become slashes only to find the last separator, and the index still fits the
        // original string because the replacement keeps its length. A path with no separator is
        // kept whole.
        String fileName = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
        // Only a trailing .java is cut, so "UserDto.java.bak" stays as it is.
        return fileName.replaceFirst("\\.java$", "");
    }

    /**
     * The declared top-level type, the public one first. Source without one, or null or blank
     * source, gives the fallback.
     */
    public String resolveClassName(String source, String fallback) {
        // Falls back to the first top-level type when none is public. Source that does not parse
        // throws rather than giving the fallback.
        return parse(source)
                .flatMap(cu -> cu.getTypes().stream().filter(TypeDeclaration::isPublic).findFirst()
                        .or(() -> cu.getTypes().stream().findFirst()))
                .map(TypeDeclaration::getNameAsString)
                .orElse(fallback);
    }

    /**
     * The Schema description, then the Javadoc main text; "" when there is none or the class is
     * not found.
     */
    public String extractClassDescription(String source, String className) {
        return findType(source, className)
                .map(MethodDescriptionExtractor::extractSchemaDescription)
                .orElse("");
    }

    /**
     * Null or blank source gives none. Source the parser rejects throws.
     */
    static Optional<CompilationUnit> parse(String source) {
        if (source == null || source.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(StaticJavaParser.parse(source));
    }

    /**
     * The type of that name, top-level or nested.
     */
    static Optional<TypeDeclaration<?>> findType(String source, String className) {
        return parse(source)
                .flatMap(cu -> cu.findFirst(TypeDeclaration.class, t -> t.getNameAsString().equals(className)))
                .map(type -> (TypeDeclaration<?>) type);
    }
}

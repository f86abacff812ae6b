/*
 * Finds which model classes a given class is converted to or from, by two routes. One is the
 * conversion-named methods declared in the class itself; the other is BeanUtils.copyProperties
 * calls anywhere under a source directory. The directory scan keeps each parsed file in
 * parsedFiles for the life of the instance. argumentType resolves each copy argument's type from
 * the syntax tree alone, with no symbol solving.
 */
package com.fenralor.parser;

import com.fenralor.model.ClassType;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.type.Type;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Finds the classes a model class is converted to and from.
 */
public class ConversionParser {

    // Each scanned file is read and parsed once per run, however many classes are looked up in it.
    private final Map<Path, Optional<CompilationUnit>> parsedFiles = new HashMap<>();

    /**
     * The model classes, other than the class itself, in the signatures of its to…/from…/convert…
     * methods.
     */
    public Set<String> findConvertTargetsInClass(String source, String className) {
        // Keeps insertion order and drops duplicates across all methods.
        Set<String> targets = new LinkedHashSet<>();
        ClassDeclParser.findType(source, className).ifPresent(type -> {
            for (MethodDeclaration method : type.getMethods()) {
                String name = method.getNameAsString();
                // A plain prefix test, so toString and any other name starting with to, from or
                // convert is scanned too.
                if (!name.startsWith("to") && !name.startsWith("from") && !name.startsWith("convert")) {
                    continue;
                }
                List<String> signature = new ArrayList<>(TypeNameUtils.simpleNames(
                        TypeNameUtils.typeToString(method.getType())));
                for (Parameter parameter : method.getParameters()) {
                    signature.addAll(TypeNameUtils.simpleNames(TypeNameUtils.typeToString(parameter.getType())));
                }
                // Example: UserEntity toEntity(UserDto d) in UserDto checks UserEntity and
                // UserDto. UserDto is the class itself, so only UserEntity is kept, and types
                // without a known suffix never qualify.
                for (String typeName : signature) {
                    if (!typeName.equals(className) && ClassType.fromClassName(typeName) != null) {
                        targets.add(typeName);
                    }
                }
            }
        });
        return targets;
    }

    /**
     * For each BeanUtils.copyProperties(a, b) under dir where one argument's type is className, the
     * other argument's type.
     */
    public Set<String> findBeanUtilsTargets(Path dir, String className) throws IOException {
        Set<String> targets = new LinkedHashSet<>();
        for (Path file : EndpointParser.javaFiles(dir)) {
            // containsKey is used rather than a null check on get, because a blank file is cached
            // as Optional.empty and must not be read again. A read failure throws and ends the
            // whole scan.
            if (!parsedFiles.containsKey(file)) {
                parsedFiles.put(file, ClassDeclParser.parse(Files.readString(file)));
            }
            parsedFiles.get(file).ifPresent(cu -> {
                for (MethodCallExpr call : cu.findAll(MethodCallExpr.class)) {
                    // The scope's simple name must be BeanUtils, so qualified and unqualified
                    // calls both count. A call with no scope, as with a static import, is skipped.
                    if (!"copyProperties".equals(call.getNameAsString()) || call.getArguments().size() < 2
                            || !call.getScope().map(s -> TypeNameUtils.simpleName(s.toString()).equals("BeanUtils"))
                            .orElse(false)) {
                        continue;
                    }
                    Optional<String> first = argumentType(call.getArgument(0));
                    Optional<String> second = argumentType(call.getArgument(1));
                    // Direction is ignored: a match on either side adds the other. A call where
                    // either type is unresolved, or where neither type is className, adds nothing.
                    if (first.isPresent() && second.isPresent()) {
                        if (first.get().equals(className)) {
                            targets.add(second.get());
                        } else if (second.get().equals(className)) {
                            targets.add(first.get());
                        }
                    }
                }
            });
        }
        return targets;
    }

    /**
     * From new X(..), this, or the declared type of the parameter, local variable or field named.
     */
    private Optional<String> argumentType(Expression argument) {
        if (argument.isObjectCreationExpr()) {
            // The simple name of the created type, without package or type arguments.
            return Optional.of(argument.asObjectCreationExpr().getType().getNameAsString());
        }
        if (argument.isThisExpr()) {
            // The nearest enclosing type declaration.
            return argument.findAncestor(TypeDeclaration.class).map(TypeDeclaration::getNameAsString);
        }
        if (!argument.isNameExpr()) {
            return Optional.empty();
        }
        String name = argument.asNameExpr().getNameAsString();
        // Lookup order: a parameter of the enclosing method or constructor, then a variable
        // declared in it, then a variable or field declared anywhere in the enclosing type. At
        // each step, the first declaration findFirst meets wins.
        Optional<Node> callable = argument.findAncestor(CallableDeclaration.class).map(Node.class::cast);
        Optional<Node> type = argument.findAncestor(TypeDeclaration.class).map(Node.class::cast);
        return callable.flatMap(c -> c.findFirst(Parameter.class, p -> p.getNameAsString().equals(name)))
                .map(Parameter::getType)
                .or(() -> callable.flatMap(c -> declaredType(c, name)))
                .or(() -> type.flatMap(t -> declaredType(t, name)))
                .map(t -> TypeNameUtils.simpleName(TypeNameUtils.typeToString(t)));
    }

    private Optional<Type> declaredType(Node scope, String name) {
        return scope.findFirst(VariableDeclarator.class, v -> v.getNameAsString().equals(name))
                .map(VariableDeclarator::getType);
    }
}

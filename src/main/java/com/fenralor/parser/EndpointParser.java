/*
 * Builds ApiEndpoint records from the Java files under a controller or Feign directory.
 * scanDirectory walks the files in sorted order and takes each endpoint's HTTP method, path and
 * parameters from the shared snapshot parser. It also parses the same source a second time to map
 * each method's fingerprint to its declared return type. Parameter and return types are then
 * flattened into simple names with TypeNameUtils. The two public scans differ only in the feign
 * flag they pass to parseSource.
 */
package com.fenralor.parser;

import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.model.MethodParameterSnapshot;
import com.fenralor.api.parser.EndpointSnapshotParser;
import com.fenralor.model.ApiEndpoint;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.type.Type;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Indexes the endpoints of the working tree. Paths, HTTP methods and parameters come from
 * EndpointSnapshotParser; only the return type is read here.
 */
public class EndpointParser {

    // Framework parameters are kept, so every parameter type is in the fingerprint.
    private final EndpointSnapshotParser snapshotParser = new EndpointSnapshotParser(false);

    public List<ApiEndpoint> scanControllerDirectory(Path dir, String relativeDir) throws IOException {
        return scanDirectory(dir, relativeDir, false);
    }

    public List<ApiEndpoint> scanFeignDirectory(Path dir, String relativeDir) throws IOException {
        return scanDirectory(dir, relativeDir, true);
    }

    private List<ApiEndpoint> scanDirectory(Path dir, String relativeDir, boolean feign) throws IOException {
        List<ApiEndpoint> endpoints = new ArrayList<>();
        for (Path file : javaFiles(dir)) {
            // Makes the recorded path relative to the repository, so relativeDir
            // "src/main/java/com/example/controller" plus dir/sub/A.java gives
            // ".../controller/sub/A.java"; backslashes become slashes so the string, and the
            // fingerprints built from it, come out the same on any platform.
            String sourceFile = Path.of(relativeDir).resolve(dir.relativize(file)).toString().replace('\\', '/');
            String source = Files.readString(file);
            Map<String, Type> returnTypes = returnTypesByFingerprint(source, sourceFile);
            for (EndpointSnapshot snapshot : snapshotParser.parseSource(source, sourceFile, feign)) {
                List<String> paramTypes = new ArrayList<>();
                for (MethodParameterSnapshot param : snapshot.getParameters()) {
                    // Each parameter adds all of its simple names, so "List<UserDto>" adds both
                    // List and UserDto.
                    paramTypes.addAll(TypeNameUtils.simpleNames(param.getType()));
                }
                // A hit needs the key from returnTypesByFingerprint to equal the snapshot
                // fingerprint; the parser keeps framework parameters, so both sides cover every
                // parameter type.
                Type returnType = returnTypes.get(snapshot.getFingerprint());
                endpoints.add(new ApiEndpoint(snapshot.getHttpMethod(), snapshot.getUri(),
                        snapshot.getControllerClass(), snapshot.getMethodName(), snapshot.getMethodDescription(),
                        sourceFile, paramTypes, TypeNameUtils.simpleNames(TypeNameUtils.typeToString(returnType))));
            }
        }
        return endpoints;
    }

    private Map<String, Type> returnTypesByFingerprint(String source, String sourceFile) {
        Map<String, Type> returnTypes = new HashMap<>();
        for (MethodDeclaration method : StaticJavaParser.parse(source).findAll(MethodDeclaration.class)) {
            String signature = method.getParameters().stream()
                    .map(p -> TypeNameUtils.typeToString(p.getType()))
                    .collect(Collectors.joining(","));
            // The declared parameter types are appended to the fingerprint built with no
            // parameters, giving keys of the form "UserClient.java#a#HttpServletRequest,String";
            // putIfAbsent keeps the first method when the same name and parameter list occur twice
            // in one file.
            returnTypes.putIfAbsent(
                    EndpointSnapshot.buildFingerprint(sourceFile, method.getNameAsString(), List.of()) + signature,
                    method.getType());
        }
        return returnTypes;
    }

    /**
     * Every .java file under dir; a missing dir gives none.
     */
    static List<Path> javaFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // The walk stream is closed here because it holds directory handles; sorting fixes the
        // file order and so the order of the returned endpoints.
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(p -> p.toString().endsWith(".java") && Files.isRegularFile(p)).sorted()
                    .collect(Collectors.toList());
        }
    }
}

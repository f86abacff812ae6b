/*
 * Parses Java source with JavaParser and lists the HTTP endpoints declared either by controller
 * classes or, in Feign mode, by Feign client interfaces. parseSource picks the matching top-level
 * types and builds a base path from their annotations. parseMethod then turns each mapping
 * annotation on each method into one EndpointSnapshot per HTTP-method and sub-path pair.
 * Parameters are classified by their annotations into body, path, query or simple, each with a
 * binding name and a required flag. Annotation attributes are read as source text through
 * readArrayValues, and paths are normalized and joined.
 */
package com.fenralor.api.parser;

import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.model.MethodParameterSnapshot;
import com.fenralor.parser.TypeNameUtils;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EndpointSnapshotParser {

    /**
     * Annotations are matched by their simple name as written in the source. RequestMapping gets
     * its HTTP methods from its "method" attribute instead of this fixed list.
     */
    private static final Set<String> MAPPING_ANNOTATIONS = Set.of(
            "GetMapping", "PostMapping", "PutMapping", "DeleteMapping", "PatchMapping", "RequestMapping"
    );

    /**
     * Gives the fixed verb for each shortcut annotation. RequestMapping has no entry here and is
     * resolved in extractHttpMethods.
     */
    private static final Map<String, String> MAPPING_DEFAULT_METHOD = Map.of(
            "GetMapping", "GET",
            "PostMapping", "POST",
            "PutMapping", "PUT",
            "DeleteMapping", "DELETE",
            "PatchMapping", "PATCH"
    );

    /**
     * Compared against the parameter's simple type name, so a user class that shares one of these
     * simple names is also dropped when exclusion is on.
     */
    private static final Set<String> FRAMEWORK_PARAM_TYPES = Set.of(
            "HttpServletRequest", "HttpServletResponse", "BindingResult", "Principal",
            "Authentication", "Model", "ModelMap", "UriComponentsBuilder",
            "WebRequest", "NativeWebRequest", "Errors", "Locale"
    );

    /**
     * This is the only instance state and it is fixed at construction, so one parser can be reused
     * across many files.
     */
    private final boolean excludeFrameworkParams;

    public EndpointSnapshotParser(boolean excludeFrameworkParams) {
        this.excludeFrameworkParams = excludeFrameworkParams;
    }

    /**
     * A null or blank source gives an empty list. Source that does not parse makes
     * StaticJavaParser throw its ParseProblemException. sourceFile is only copied into the
     * snapshots and their fingerprints.
     */
    public List<EndpointSnapshot> parseSource(String source, String sourceFile, boolean feignMode) {
        if (source == null || source.isBlank()) {
            return List.of();
        }

        CompilationUnit cu = StaticJavaParser.parse(source);
        List<EndpointSnapshot> snapshots = new ArrayList<>();

        // getTypes yields top-level types only, so nested classes inside them are not scanned.
        for (TypeDeclaration<?> type : cu.getTypes()) {
            if (!(type instanceof ClassOrInterfaceDeclaration decl)) {
                continue;
            }

            if (feignMode) {
                if (!isFeignClient(decl)) continue;
            } else {
                if (!isController(decl)) continue;
            }

            // In Feign mode the FeignClient path comes first, then the type-level RequestMapping:
            // a FeignClient path "/svc" with RequestMapping "v1" gives "/svc/v1".
            String basePath = feignMode
                    ? joinPaths(extractFeignBasePath(decl), extractTypeLevelPath(decl))
                    : extractTypeLevelPath(decl);

            String className = decl.getNameAsString();

            for (MethodDeclaration method : decl.getMethods()) {
                // Feign mode keeps interfaces and controller mode keeps classes; isFeignClient
                // already rejects anything that is not an interface.
                if (feignMode && !decl.isInterface()) continue;
                if (!feignMode && decl.isInterface()) continue;

                snapshots.addAll(parseMethod(method, basePath, sourceFile, className));
            }
        }

        return snapshots;
    }

    private List<EndpointSnapshot> parseMethod(MethodDeclaration method, String basePath, String sourceFile, String className) {
        List<EndpointSnapshot> result = new ArrayList<>();

        // A method with no mapping annotation yields nothing. Each mapping annotation on a method
        // adds its own snapshots.
        for (AnnotationExpr annotation : method.getAnnotations()) {
            String annName = annotation.getNameAsString();
            if (!MAPPING_ANNOTATIONS.contains(annName)) continue;

            // This list is never empty, because readStringArray returns [""] when no path is
            // given. The inner loop therefore still emits a snapshot at the base path alone.
            List<String> subPaths = readStringArray(annotation, "value", "path");
            List<String> httpMethods = extractHttpMethods(annotation, annName);
            List<MethodParameterSnapshot> params = extractParameters(method);
            String methodDescription = MethodDescriptionExtractor.extract(method);
            // The fingerprint depends only on the file, the method name and the parameters, so
            // every verb/path combination from this method shares it.
            String fingerprint = EndpointSnapshot.buildFingerprint(sourceFile, method.getNameAsString(), params);

            // Builds the cross product: method = {GET, POST} with value = {"/a", "/b"} produces
            // four snapshots.
            for (String httpMethod : httpMethods) {
                for (String subPath : subPaths) {
                    String uri = joinPaths(basePath, subPath);
                    result.add(new EndpointSnapshot(
                            fingerprint,
                            httpMethod,
                            uri,
                            sourceFile,
                            className,
                            method.getNameAsString(),
                            methodDescription,
                            params
                    ));
                }
            }
        }
        return result;
    }

    private List<MethodParameterSnapshot> extractParameters(MethodDeclaration method) {
        List<MethodParameterSnapshot> params = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            String typeName = TypeNameUtils.typeToString(parameter.getType());
            String simple = TypeNameUtils.simpleName(typeName);

            if (excludeFrameworkParams && FRAMEWORK_PARAM_TYPES.contains(simple)) {
                continue;
            }

            String source = resolveParamSource(parameter);
            String paramName = parameter.getNameAsString();
            String bindingName = resolveBindingName(parameter, source, paramName);
            boolean required = resolveRequired(parameter, source);

            String dtoName = "body".equals(source) ? simple : "";
            params.add(new MethodParameterSnapshot(paramName, bindingName, typeName, source, required, "", dtoName));
        }
        return params;
    }

    private String resolveBindingName(Parameter parameter, String source, String paramName) {
        if (!"path".equals(source) && !"query".equals(source)) {
            return paramName;
        }
        String annName = "path".equals(source) ? "PathVariable" : "RequestParam";
        for (AnnotationExpr ann : parameter.getAnnotations()) {
            if (!annName.equals(ann.getNameAsString())) continue;
            List<String> bindings = readStringArray(ann, "value", "name");
            for (String binding : bindings) {
                if (binding != null && !binding.isBlank()) {
                    return binding;
                }
            }
        }
        return paramName;
    }

    /**
     * The first of RequestBody, PathVariable or RequestParam in annotation order decides the
     * source. A parameter with none of them is "simple".
     */
    private String resolveParamSource(Parameter parameter) {
        for (AnnotationExpr ann : parameter.getAnnotations()) {
            String name = ann.getNameAsString();
            if ("RequestBody".equals(name)) return "body";
            if ("PathVariable".equals(name)) return "path";
            if ("RequestParam".equals(name)) return "query";
        }
        return "simple";
    }

    private boolean resolveRequired(Parameter parameter, String source) {
        if ("query".equals(source)) {
            for (AnnotationExpr ann : parameter.getAnnotations()) {
                if ("RequestParam".equals(ann.getNameAsString()) && ann.isNormalAnnotationExpr()) {
                    for (MemberValuePair pair : ann.asNormalAnnotationExpr().getPairs()) {
                        if ("required".equals(pair.getNameAsString())) {
                            // The attribute is compared as source text, so only a literal false
                            // gives false; any other expression gives true.
                            return !"false".equalsIgnoreCase(pair.getValue().toString().trim());
                        }
                    }
                }
            }
        }
        return !"query".equals(source);
    }

    private boolean isController(ClassOrInterfaceDeclaration decl) {
        return decl.getAnnotations().stream().anyMatch(ann -> {
            String n = ann.getNameAsString();
            return "RestController".equals(n) || "Controller".equals(n);
        });
    }

    private boolean isFeignClient(ClassOrInterfaceDeclaration decl) {
        return decl.isInterface() && decl.getAnnotations().stream()
                .anyMatch(ann -> "FeignClient".equals(ann.getNameAsString()));
    }

    /**
     * Only the first path of the first RequestMapping is used. Because readStringArray never
     * returns an empty list, a missing path yields "" through paths.get(0).
     */
    private String extractTypeLevelPath(ClassOrInterfaceDeclaration decl) {
        for (AnnotationExpr annotation : decl.getAnnotations()) {
            if ("RequestMapping".equals(annotation.getNameAsString())) {
                List<String> paths = readStringArray(annotation, "value", "path");
                if (!paths.isEmpty()) {
                    return paths.get(0);
                }
            }
        }
        return "";
    }

    /**
     * Reads the FeignClient annotation through readStringArray and takes its first entry, or ""
     * when it has none.
     */
    private String extractFeignBasePath(ClassOrInterfaceDeclaration decl) {
        for (AnnotationExpr annotation : decl.getAnnotations()) {
            if ("FeignClient".equals(annotation.getNameAsString())) {
                List<String> paths = readStringArray(annotation, "path");
                if (!paths.isEmpty()) {
                    return paths.get(0);
                }
            }
        }
        return "";
    }

    /**
     * Shortcut annotations map straight to their fixed verb. A RequestMapping without an explicit
     * method attribute is treated as GET.
     */
    private List<String> extractHttpMethods(AnnotationExpr annotation, String annName) {
        if (!"RequestMapping".equals(annName)) {
            return List.of(MAPPING_DEFAULT_METHOD.getOrDefault(annName, "GET"));
        }

        // Only an explicit "method" attribute names HTTP methods; anything else would be read as the path
        if (!annotation.isNormalAnnotationExpr() || annotation.asNormalAnnotationExpr().getPairs().stream()
                .noneMatch(pair -> "method".equals(pair.getNameAsString()))) {
            return List.of("GET");
        }

        // Enum constants become bare upper-case names: {RequestMethod.GET, RequestMethod.POST}
        // becomes ["GET", "POST"]. An empty array falls back to GET.
        List<String> methods = readEnumArray(annotation, "method");
        return methods.isEmpty() ? List.of("GET") : methods;
    }

    /**
     * When both parts are empty the result is "/". When one part is empty the other is returned
     * normalized, e.g. base "" and sub "x" give "/x".
     */
    private String joinPaths(String base, String sub) {
        String normalizedBase = normalizePath(base);
        String normalizedSub = normalizePath(sub);

        if (normalizedBase.isEmpty()) {
            return normalizedSub.isEmpty() ? "/" : normalizedSub;
        }
        if (normalizedSub.isEmpty()) {
            return normalizedBase;
        }
        // After normalizing, sub always starts with "/", so that slash is dropped before joining.
        // For base "/api/" and sub "users" this gives "/api/" + "/" + "users", and collapsing the
        // runs of slashes yields "/api/users".
        return (normalizedBase + "/" + normalizedSub.substring(1)).replaceAll("/+", "/");
    }

    /**
     * Trims the path, forces a leading slash and collapses runs of slashes while keeping any
     * trailing slash: " api//v1/ " becomes "/api/v1/". A null or blank path becomes "".
     */
    private String normalizePath(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        String trimmed = path.trim();
        if (!trimmed.startsWith("/")) {
            trimmed = "/" + trimmed;
        }
        return trimmed.replaceAll("/+", "/");
    }

    /**
     * Takes each value's source text with double quotes removed, so a string literal keeps only
     * its content while a constant reference keeps its identifier text. Blank entries are dropped,
     * and an empty result becomes [""] so callers always get at least one entry.
     */
    private List<String> readStringArray(AnnotationExpr annotation, String... keys) {
        NodeList<?> values = readArrayValues(annotation, keys);
        List<String> result = new ArrayList<>();
        for (Object value : values) {
            String text = value.toString().replace("\"", "").trim();
            if (!text.isBlank()) {
                result.add(text);
            }
        }
        if (result.isEmpty()) {
            result.add("");
        }
        return result;
    }

    /**
     * Keeps only the text after the last dot and upper-cases it with Locale.ROOT, so the result
     * does not depend on the platform locale.
     */
    private List<String> readEnumArray(AnnotationExpr annotation, String key) {
        NodeList<?> values = readArrayValues(annotation, key);
        List<String> result = new ArrayList<>();
        for (Object value : values) {
            String text = value.toString().trim();
            if (text.contains(".")) {
                text = text.substring(text.lastIndexOf('.') + 1);
            }
            result.add(text.toUpperCase(Locale.ROOT));
        }
        return result;
    }

    // Falls back to the "value" attribute when none of the given keys is present
    private NodeList<?> readArrayValues(AnnotationExpr annotation, String... keys) {
        // A single-member annotation such as @GetMapping("/x") supplies its one value whatever
        // keys are asked for.
        if (annotation.isSingleMemberAnnotationExpr()) {
            Expression value = annotation.asSingleMemberAnnotationExpr().getMemberValue();
            if (value.isArrayInitializerExpr()) {
                return value.asArrayInitializerExpr().getValues();
            }
            return new NodeList<>(value);
        }
        if (annotation.isNormalAnnotationExpr()) {
            NodeList<MemberValuePair> pairs = annotation.asNormalAnnotationExpr().getPairs();
            // Pairs are scanned in source order, and the first pair whose name matches any of the
            // keys wins.
            for (MemberValuePair pair : pairs) {
                for (String key : keys) {
                    if (pair.getNameAsString().equals(key)) {
                        if (pair.getValue().isArrayInitializerExpr()) {
                            return pair.getValue().asArrayInitializerExpr().getValues();
                        }
                        return new NodeList<>(pair.getValue());
                    }
                }
            }
            for (MemberValuePair pair : pairs) {
                if ("value".equals(pair.getNameAsString())) {
                    if (pair.getValue().isArrayInitializerExpr()) {
                        return pair.getValue().asArrayInitializerExpr().getValues();
                    }
                    return new NodeList<>(pair.getValue());
                }
            }
        }
        // A marker annotation, or a normal one without the keys or "value", gives an empty list.
        return new NodeList<>();
    }
}

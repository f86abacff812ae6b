/*
 * Holds one endpoint as parsed at a single commit: its HTTP method, URI, declaring file, class and
 * method, description, and parameters. It offers two identities: a fingerprint built from the
 * file, the method name and the parameter types, and an endpointKey built from the HTTP method and
 * URI.
 */
package com.fenralor.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class EndpointSnapshot {

    private final String fingerprint;
    private final String httpMethod;
    private final String uri;
    private final String sourceFile;
    private final String controllerClass;
    private final String methodName;
    private final String methodDescription;
    private final List<MethodParameterSnapshot> parameters;

    public EndpointSnapshot(
            String fingerprint,
            String httpMethod,
            String uri,
            String sourceFile,
            String controllerClass,
            String methodName,
            String methodDescription,
            List<MethodParameterSnapshot> parameters) {
        this.fingerprint = fingerprint;
        this.httpMethod = httpMethod;
        this.uri = uri;
        this.sourceFile = sourceFile;
        this.controllerClass = controllerClass;
        this.methodName = methodName;
        this.methodDescription = methodDescription == null ? "" : methodDescription;
        // A null list becomes an immutable empty list. Any other list is copied, so later changes
        // to the caller's list do not reach this snapshot.
        this.parameters = parameters == null ? List.of() : new ArrayList<>(parameters);
    }

    /**
     * Only parameter types go into the signature, not names. For example, "UserController.java",
     * "getUser" and types Long, String give "UserController.java#getUser#Long,String", and a
     * method with no parameters ends in "#getUser#". The list must not be null.
     */
    public static String buildFingerprint(String sourceFile, String methodName, List<MethodParameterSnapshot> parameters) {
        String sig = parameters.stream()
                .map(p -> p.getType())
                .collect(Collectors.joining(","));
        return sourceFile + "#" + methodName + "#" + sig;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getUri() {
        return uri;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getControllerClass() {
        return controllerClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDescription() {
        return methodDescription;
    }

    public List<MethodParameterSnapshot> getParameters() {
        return parameters;
    }

    /**
     * Example: "GET /users/{id}". A null part appears as the text "null".
     */
    public String endpointKey() {
        return httpMethod + " " + uri;
    }
}

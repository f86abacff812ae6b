/*
 * Holds one controller endpoint, where it is declared, and the model types in its signature.
 */
package com.fenralor.model;

import java.util.List;

/**
 * One endpoint of the working tree. paramTypes and returnTypes hold simple names with generic
 * arguments unwrapped: Result<List<UserVo>> gives Result, List, UserVo.
 */
public class ApiEndpoint {

    private final String httpMethod;
    private final String uri;
    private final String className;
    private final String methodName;
    private final String description;
    private final String sourceFile;
    /**
     * Kept as the list handed in; the getters return that same list.
     */
    private final List<String> paramTypes;
    private final List<String> returnTypes;

    /**
     * No argument is checked; a null httpMethod or uri shows as "null" in endpointKey.
     */
    public ApiEndpoint(String httpMethod, String uri, String className, String methodName, String description,
                       String sourceFile, List<String> paramTypes, List<String> returnTypes) {
        this.httpMethod = httpMethod;
        this.uri = uri;
        this.className = className;
        this.methodName = methodName;
        this.description = description;
        this.sourceFile = sourceFile;
        this.paramTypes = paramTypes;
        this.returnTypes = returnTypes;
    }

    public String getClassName() { return className; }
    public String getMethodName() { return methodName; }
    public String getDescription() { return description; }
    public String getSourceFile() { return sourceFile; }
    public List<String> getParamTypes() { return paramTypes; }
    public List<String> getReturnTypes() { return returnTypes; }

    /**
     * Example: "GET /users/{id}".
     */
    public String endpointKey() {
        // The only way method and URI are exposed, and the form the notifier prints for each
        // impacted endpoint.
        return httpMethod + " " + uri;
    }
}

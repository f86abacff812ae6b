/*
 * Holds one endpoint-level change result: its kind, the current and previous HTTP method and URI,
 * where it is declared, and a description. Parameter changes are appended after construction
 * through addParameterChange.
 */
package com.fenralor.api.model;

import java.util.ArrayList;
import java.util.List;

public class EndpointChangeReport {

    private final ApiChangeKind changeKind;
    private final String httpMethod;
    private final String oldHttpMethod;
    private final String uri;
    private final String oldUri;
    private final String sourceFile;
    private final String controllerClass;
    private final String endpointDescription;
    /**
     * The report owns this list, and the getter returns the live list, not a copy.
     */
    private final List<ParameterChange> parameterChanges = new ArrayList<>();

    public EndpointChangeReport(
            ApiChangeKind changeKind,
            String httpMethod,
            String oldHttpMethod,
            String uri,
            String oldUri,
            String sourceFile,
            String controllerClass,
            String endpointDescription) {
        this.changeKind = changeKind;
        this.httpMethod = httpMethod;
        this.oldHttpMethod = oldHttpMethod;
        this.uri = uri;
        this.oldUri = oldUri;
        this.sourceFile = sourceFile;
        this.controllerClass = controllerClass;
        // A null description is stored as "" so callers need not check for null.
        this.endpointDescription = endpointDescription == null ? "" : endpointDescription;
    }

    public ApiChangeKind getChangeKind() {
        return changeKind;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getOldHttpMethod() {
        return oldHttpMethod;
    }

    public String getUri() {
        return uri;
    }

    public String getOldUri() {
        return oldUri;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getControllerClass() {
        return controllerClass;
    }

    public String getEndpointDescription() {
        return endpointDescription;
    }

    public List<ParameterChange> getParameterChanges() {
        return parameterChanges;
    }

    /**
     * Changes are appended in call order with no null check and no duplicate check.
     */
    public void addParameterChange(ParameterChange change) {
        parameterChanges.add(change);
    }

    /**
     * True once at least one parameter change has been added.
     */
    public boolean hasParameterChanges() {
        return !parameterChanges.isEmpty();
    }
}

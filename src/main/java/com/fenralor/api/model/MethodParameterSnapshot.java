/*
 * Holds one endpoint method parameter. The source records how it is bound (compared with "path",
 * "query" and "body"), and the binding name falls back to the Java name when it is blank.
 */
package com.fenralor.api.model;

public class MethodParameterSnapshot {

    private final String name;
    private final String bindingName;
    private final String type;
    private final String source;
    private final boolean required;
    private final String description;
    private final String dtoClassName;

    public MethodParameterSnapshot(
            String name,
            String bindingName,
            String type,
            String source,
            boolean required,
            String description,
            String dtoClassName) {
        this.name = name;
        // A null or blank binding name falls back to the parameter name.
        this.bindingName = (bindingName == null || bindingName.isBlank()) ? name : bindingName;
        this.type = type;
        this.source = source;
        this.required = required;
        this.description = description;
        this.dtoClassName = dtoClassName;
    }

    public String getName() {
        return name;
    }

    public String getBindingName() {
        return bindingName;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDescription() {
        return description;
    }

    public String getDtoClassName() {
        return dtoClassName;
    }

    /**
     * Path and query parameters are keyed by binding name, so renaming only the Java variable
     * keeps the same key. Example: name "pageNo", binding "page", source "query" gives
     * "query:page". Other sources are keyed by the Java name.
     */
    public String identityKey() {
        if ("path".equals(source) || "query".equals(source)) {
            return source + ":" + bindingName;
        }
        return source + ":" + name;
    }

    /**
     * Uses the same name choice as identityKey, without the source prefix.
     */
    public String displayName() {
        if ("path".equals(source) || "query".equals(source)) {
            return bindingName;
        }
        return name;
    }
}

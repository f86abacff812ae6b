/*
 * Holds one immutable parameter change. It can only be built through the four factories, which set
 * its type. A change to a body DTO field carries the body parameter name, the parent DTO and the
 * field path; a plain parameter leaves those null.
 */
package com.fenralor.api.model;

/**
 * 单个参数变更项。用于 endpoint 级差异计算。
 */
public class ParameterChange {

    public enum ChangeType { ADDED, REMOVED, MODIFIED, RENAMED }

    private final ChangeType changeType;
    private final String paramName;
    private final String oldName;
    private final String paramType;
    private final String description;
    private final String oldDescription;
    private final String source;
    private final String bodyParamName;
    private final String parentDto;
    private final String fieldPath;
    private final String detail;

    /**
     * The constructor is private, so each instance has a kind that matches the factory that made
     * it.
     */
    private ParameterChange(ChangeType changeType, String paramName, String oldName, String paramType,
                            String description, String oldDescription, String source,
                            String bodyParamName, String parentDto, String fieldPath, String detail) {
        this.changeType = changeType;
        this.paramName = paramName;
        this.oldName = oldName;
        this.paramType = paramType;
        this.description = description;
        this.oldDescription = oldDescription;
        this.source = source;
        this.bodyParamName = bodyParamName;
        this.parentDto = parentDto;
        this.fieldPath = fieldPath;
        this.detail = detail;
    }

    public static ParameterChange added(String name, String type, String desc, String source,
                                         String bodyParam, String dto, String fieldPath) {
        return new ParameterChange(ChangeType.ADDED, name, null, type, desc, null, source, bodyParam, dto, fieldPath, null);
    }

    public static ParameterChange removed(String name, String type, String desc, String source,
                                            String bodyParam, String dto, String fieldPath) {
        return new ParameterChange(ChangeType.REMOVED, name, null, type, desc, null, source, bodyParam, dto, fieldPath, null);
    }

    /**
     * This is the only factory that sets detail; it is null for every other kind.
     */
    public static ParameterChange modified(String name, String type, String desc, String detail, String source,
                                             String bodyParam, String dto, String fieldPath) {
        return new ParameterChange(ChangeType.MODIFIED, name, null, type, desc, null, source, bodyParam, dto, fieldPath, detail);
    }

    /**
     * The new name goes in paramName and the previous name in oldName.
     */
    public static ParameterChange renamed(String oldName, String newName, String type, String desc, String source,
                                            String bodyParam, String dto, String fieldPath) {
        return new ParameterChange(ChangeType.RENAMED, newName, oldName, type, desc, null, source, bodyParam, dto, fieldPath, null);
    }

    public ChangeType getChangeType() { return changeType; }
    public String getParamName() { return paramName; }
    public String getOldName() { return oldName; }
    public String getParamType() { return paramType; }
    public String getDescription() { return description; }
    public String getSource() { return source; }
    public String getBodyParamName() { return bodyParamName; }
    public String getParentDto() { return parentDto; }
    public String getFieldPath() { return fieldPath; }
    public String getDetail() { return detail; }
    /**
     * True only when source is exactly "body".
     */
    public boolean isBodyField() { return "body".equals(source); }

    /**
     * Prefers a non-blank field path such as "address.city" and otherwise falls back to the
     * parameter name.
     */
    public String displayName() {
        return fieldPath != null && !fieldPath.isBlank() ? fieldPath : paramName;
    }
}

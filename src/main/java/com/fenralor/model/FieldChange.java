/*
 * One entry of a field diff. It is built only through the four factories, each of which fixes
 * which of the optional values are set.
 */
package com.fenralor.model;

/**
 * 单个字段变更项。fieldName 总是新名（删除时为原名）。
 */
public class FieldChange {

    public enum Kind { ADDED, REMOVED, RENAMED, TYPE_CHANGED }

    private final Kind kind;
    private final String fieldName;
    /**
     * Null for ADDED and REMOVED.
     */
    private final String oldFieldName;
    /**
     * oldType is null for ADDED and newType is null for REMOVED; both are set for RENAMED and
     * TYPE_CHANGED.
     */
    private final String oldType;
    private final String newType;
    /**
     * Taken from the new field, except for REMOVED, which keeps the old field's description.
     */
    private final String description;

    private FieldChange(Kind kind, String fieldName, String oldFieldName, String oldType, String newType,
                        String description) {
        this.kind = kind;
        this.fieldName = fieldName;
        this.oldFieldName = oldFieldName;
        this.oldType = oldType;
        this.newType = newType;
        this.description = description;
    }

    public static FieldChange added(FieldInfo field) {
        return new FieldChange(Kind.ADDED, field.getName(), null, null, field.getType(), field.getDescription());
    }

    public static FieldChange removed(FieldInfo field) {
        return new FieldChange(Kind.REMOVED, field.getName(), null, field.getType(), null, field.getDescription());
    }

    public static FieldChange renamed(FieldInfo oldField, FieldInfo newField) {
        return new FieldChange(Kind.RENAMED, newField.getName(), oldField.getName(),
                oldField.getType(), newField.getType(), newField.getDescription());
    }

    public static FieldChange typeChanged(FieldInfo oldField, FieldInfo newField) {
        // Because FieldDiffEngine pairs by name, oldFieldName then equals fieldName.
        return new FieldChange(Kind.TYPE_CHANGED, newField.getName(), oldField.getName(),
                oldField.getType(), newField.getType(), newField.getDescription());
    }

    public Kind getKind() { return kind; }
    public String getFieldName() { return fieldName; }
    public String getOldFieldName() { return oldFieldName; }
    public String getOldType() { return oldType; }
    public String getNewType() { return newType; }
    public String getDescription() { return description; }

    /**
     * "Long → String" for a type change, the form MarkdownStyles.formatTypeChange splits; null
     * otherwise.
     */
    public String getDetail() {
        // Example: oldType Long and newType String give "Long → String". Every other kind gives
        // null, even when the types differ, as in a rename.
        return kind == Kind.TYPE_CHANGED ? oldType + " → " + newType : null;
    }
}

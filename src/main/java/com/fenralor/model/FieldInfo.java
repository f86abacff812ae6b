/*
 * Carries one field's name, written type and description, immutable once built.
 */
package com.fenralor.model;

/**
 * One declared field: name, type as written, and its description.
 */
public class FieldInfo {

    private final String name;
    private final String type;
    /**
     * FieldDiffEngine compares it with Objects.equals, so a null description matches another null.
     */
    private final String description;

    public FieldInfo(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Collects everything notified about one changed model class. Fixed facts are set in the
 * constructor; field changes, impacted endpoints and conversion entities are added afterwards
 * through the add methods. WeComNotifier reads it back to build one message per report.
 */
package com.fenralor.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One changed model class: its field changes and what it impacts.
 */
public class ClassChangeReport {

    private final String className;
    private final String oldClassName;
    private final ClassType classType;
    private final ClassChangeKind changeKind;
    private final String relativePath;
    /**
     * When false, the notifier leaves out the DTO-Entity conversion section, even if entities were
     * added.
     */
    private final boolean dtoEntityConversionEnabled;
    private final String classDescription;
    /**
     * The collections are built here and only grow. The getters return them live, so a caller that
     * changes a returned list changes the report.
     */
    private final List<FieldChange> fieldChanges = new ArrayList<>();
    /**
     * Rendered under the notifier's input-parameter heading; frontendImpacts goes under the
     * return-value heading.
     */
    private final List<ApiEndpoint> inputImpacts = new ArrayList<>();
    private final List<ApiEndpoint> frontendImpacts = new ArrayList<>();
    // A set, since one entity can be found by several sources.
    private final Set<String> conversionEntities = new LinkedHashSet<>();

    public ClassChangeReport(String className, String oldClassName, ClassType classType,
                             ClassChangeKind changeKind, String relativePath,
                             boolean dtoEntityConversionEnabled, String classDescription) {
        this.className = className;
        this.oldClassName = oldClassName;
        this.classType = classType;
        this.changeKind = changeKind;
        this.relativePath = relativePath;
        this.dtoEntityConversionEnabled = dtoEntityConversionEnabled;
        this.classDescription = classDescription;
    }

    public String getClassName() { return className; }
    public String getOldClassName() { return oldClassName; }
    public ClassType getClassType() { return classType; }
    public ClassChangeKind getChangeKind() { return changeKind; }
    public String getRelativePath() { return relativePath; }
    public boolean isDtoEntityConversionEnabled() { return dtoEntityConversionEnabled; }
    public String getClassDescription() { return classDescription; }
    public List<FieldChange> getFieldChanges() { return fieldChanges; }
    public List<ApiEndpoint> getInputImpacts() { return inputImpacts; }
    public List<ApiEndpoint> getFrontendImpacts() { return frontendImpacts; }
    public Set<String> getConversionEntities() { return conversionEntities; }

    public void addFieldChange(FieldChange change) {
        fieldChanges.add(change);
    }

    public void addInputImpact(ApiEndpoint endpoint) {
        inputImpacts.add(endpoint);
    }

    public void addFrontendImpact(ApiEndpoint endpoint) {
        frontendImpacts.add(endpoint);
    }

    public void addConversionEntity(String entity) {
        // A repeated entity is ignored, and the order of first insertion is kept, as LinkedHashSet
        // does.
        conversionEntities.add(entity);
    }
}

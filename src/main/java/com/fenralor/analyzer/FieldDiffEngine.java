/*
 * Compares an old and a new field list of one class and returns ADDED, REMOVED, RENAMED and
 * TYPE_CHANGED entries. Entries follow the new list's order, and leftover removals come last. A
 * field kept under the same name and type gives nothing, whatever its description.
 */
package com.fenralor.analyzer;

import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Diffs two field lists. A description change alone is no change.
 */
public class FieldDiffEngine {

    /**
     * Fields match by name, and a retyped one is TYPE_CHANGED. An added field pairs with the first
     * unused removed field of the same type and description as RENAMED; the rest are ADDED, then
     * REMOVED.
     */
    public List<FieldChange> diff(List<FieldInfo> oldFields, List<FieldInfo> newFields) {
        Map<String, FieldInfo> oldByName = new HashMap<>();
        // putIfAbsent keeps the first of duplicate names, so a repeated old name is compared
        // through its first declaration only.
        oldFields.forEach(f -> oldByName.putIfAbsent(f.getName(), f));
        List<String> newNames = newFields.stream().map(FieldInfo::getName).toList();
        // Mutable copy in old order. A field paired as a rename is taken out, so it cannot pair
        // twice or also show as REMOVED.
        List<FieldInfo> removed = new ArrayList<>(
                oldFields.stream().filter(f -> !newNames.contains(f.getName())).toList());

        List<FieldChange> changes = new ArrayList<>();
        for (FieldInfo field : newFields) {
            FieldInfo old = oldByName.get(field.getName());
            if (old != null) {
                if (!old.getType().equals(field.getType())) {
                    changes.add(FieldChange.typeChanged(old, field));
                }
                continue;
            }
            // Example: old nick:String "nickname" and new name:String "nickname" give RENAMED
            // nick→name. With different descriptions they give ADDED name and REMOVED nick.
            FieldInfo source = removed.stream()
                    .filter(r -> r.getType().equals(field.getType())
                            && Objects.equals(r.getDescription(), field.getDescription()))
                    .findFirst().orElse(null);
            if (source == null) {
                changes.add(FieldChange.added(field));
            } else {
                removed.remove(source);
                changes.add(FieldChange.renamed(source, field));
            }
        }
        removed.forEach(r -> changes.add(FieldChange.removed(r)));
        return changes;
    }
}

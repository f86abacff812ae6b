/*
 * Works out the parameter-level changes between the old and new snapshot of one endpoint.
 * Parameters on both sides are keyed by identityKey. A new key is an addition and a missing key is
 * a removal. For a key present on both sides, a body parameter gets a field-by-field DTO diff
 * through FieldDiffEngine, and any other parameter is compared only by type string. Body
 * parameters are expanded into one change per nested DTO field. The old side is resolved at oldSha
 * and the new side at newSha, each by its own parser. Additions and modifications come first in
 * new-parameter order, then removals in old-parameter order.
 */
package com.fenralor.api.analyzer;

import com.fenralor.analyzer.FieldDiffEngine;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.model.MethodParameterSnapshot;
import com.fenralor.api.model.ParameterChange;
import com.fenralor.api.parser.NestedDtoFieldParser;
import com.fenralor.api.parser.NestedFieldInfo;
import com.fenralor.git.GitChangeScanner;
import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterDiffEngine {

    private final NestedDtoFieldParser oldDtoFieldParser;
    private final NestedDtoFieldParser newDtoFieldParser;
    /**
     * One FieldDiffEngine instance is reused for every body comparison.
     */
    private final FieldDiffEngine fieldDiffEngine = new FieldDiffEngine();

    /** Old DTOs are read at oldSha and new ones at newSha. */
    public ParameterDiffEngine(Path repoRoot, List<String> searchDirs, GitChangeScanner gitScanner, String oldSha, String newSha) {
        this.oldDtoFieldParser = new NestedDtoFieldParser(repoRoot, searchDirs, gitScanner, oldSha);
        this.newDtoFieldParser = new NestedDtoFieldParser(repoRoot, searchDirs, gitScanner, newSha);
    }

    public List<ParameterChange> diff(EndpointSnapshot oldSnap, EndpointSnapshot newSnap) throws IOException {
        Map<String, MethodParameterSnapshot> oldParams = toParamMap(oldSnap);
        Map<String, MethodParameterSnapshot> newParams = toParamMap(newSnap);

        List<ParameterChange> changes = new ArrayList<>();

        // 新增 & 修改
        for (Map.Entry<String, MethodParameterSnapshot> entry : newParams.entrySet()) {
            MethodParameterSnapshot oldParam = oldParams.get(entry.getKey());
            MethodParameterSnapshot newParam = entry.getValue();

            if (oldParam == null) {
                changes.addAll(addedChanges(newParam));
            } else if ("body".equals(newParam.getSource())) {
                changes.addAll(diffBodyDto(oldParam, newParam));
            } else if (!oldParam.getType().equals(newParam.getType())) {
                changes.add(ParameterChange.modified(
                        newParam.displayName(), newParam.getType(), newParam.getDescription(),
                        oldParam.getType() + " → " + newParam.getType(), newParam.getSource(),
                        null, null, null));
            }
        }

        // 删除
        for (Map.Entry<String, MethodParameterSnapshot> entry : oldParams.entrySet()) {
            // A removal is any old key with no match in the new map.
            if (!newParams.containsKey(entry.getKey())) {
                changes.addAll(removedChanges(entry.getValue()));
            }
        }

        return changes;
    }

    /**
     * Each class name is resolved at its own commit, with the same repo root and search dirs.
     */
    private List<ParameterChange> diffBodyDto(MethodParameterSnapshot oldParam, MethodParameterSnapshot newParam) throws IOException {
        // The old class name is resolved at oldSha and the new one at newSha, so a DTO edited in
        // the same change shows its real field differences.
        List<NestedFieldInfo> oldFields = oldDtoFieldParser.parseNestedFields(oldParam.getDtoClassName());
        List<NestedFieldInfo> newFields = newDtoFieldParser.parseNestedFields(newParam.getDtoClassName());

        List<FieldChange> fieldChanges = fieldDiffEngine.diff(toFieldInfo(oldFields), toFieldInfo(newFields));
        List<ParameterChange> result = new ArrayList<>();
        for (FieldChange fc : fieldChanges) {
            result.add(mapFieldChange(fc, newParam.getName(), newParam.getDtoClassName()));
        }
        return result;
    }

    /**
     * The field path is used both as the change name and as fieldPath. RENAMED keeps the old field
     * name as oldName, and MODIFIED or any other kind falls to the default branch, which carries
     * the field diff's detail.
     */
    public static ParameterChange mapFieldChange(FieldChange fc, String bodyParamName, String dtoName) {
        String path = fc.getFieldName();
        return switch (fc.getKind()) {
            case ADDED -> ParameterChange.added(path, fc.getNewType(), fc.getDescription(),
                    "body", bodyParamName, dtoName, path);
            case REMOVED -> ParameterChange.removed(path, fc.getOldType(), fc.getDescription(),
                    "body", bodyParamName, dtoName, path);
            case RENAMED -> ParameterChange.renamed(fc.getOldFieldName(), fc.getFieldName(),
                    fc.getNewType(), fc.getDescription(), "body", bodyParamName, dtoName, path);
            default -> ParameterChange.modified(path, fc.getNewType(), fc.getDescription(),
                    fc.getDetail(), "body", bodyParamName, dtoName, path);
        };
    }

    /**
     * A new body parameter becomes one ADDED entry for each nested field of its DTO at newSha, so
     * a DTO with no fields adds nothing.
     */
    private List<ParameterChange> addedChanges(MethodParameterSnapshot param) throws IOException {
        if ("body".equals(param.getSource())) {
            List<ParameterChange> list = new ArrayList<>();
            for (NestedFieldInfo field : newDtoFieldParser.parseNestedFields(param.getDtoClassName())) {
                list.add(ParameterChange.added(field.getPath(), field.getType(), field.getDescription(),
                        "body", param.getName(), param.getDtoClassName(), field.getPath()));
            }
            return list;
        }
        // A non-body parameter gives a single change with no body, DTO or field-path data.
        return List.of(ParameterChange.added(param.displayName(), param.getType(), param.getDescription(),
                param.getSource(), null, null, null));
    }

    private List<ParameterChange> removedChanges(MethodParameterSnapshot param) throws IOException {
        if ("body".equals(param.getSource())) {
            List<ParameterChange> list = new ArrayList<>();
            for (NestedFieldInfo field : oldDtoFieldParser.parseNestedFields(param.getDtoClassName())) {
                list.add(ParameterChange.removed(field.getPath(), field.getType(), field.getDescription(),
                        "body", param.getName(), param.getDtoClassName(), field.getPath()));
            }
            return list;
        }
        return List.of(ParameterChange.removed(param.displayName(), param.getType(), param.getDescription(),
                param.getSource(), null, null, null));
    }

    /**
     * LinkedHashMap keeps the declaration order for the output. If two parameters share an
     * identity key, the later one replaces the earlier one.
     */
    private Map<String, MethodParameterSnapshot> toParamMap(EndpointSnapshot snap) {
        Map<String, MethodParameterSnapshot> map = new LinkedHashMap<>();
        for (MethodParameterSnapshot p : snap.getParameters()) {
            map.put(p.identityKey(), p);
        }
        return map;
    }

    /**
     * Each field's full path is passed as the field name, so nested fields are matched by path,
     * e.g. "address.city".
     */
    private List<FieldInfo> toFieldInfo(List<NestedFieldInfo> nested) {
        List<FieldInfo> list = new ArrayList<>();
        for (NestedFieldInfo info : nested) {
            list.add(new FieldInfo(info.getPath(), info.getType(), info.getDescription()));
        }
        return list;
    }
}

/*
 * Tests FieldDiffEngine.diff on lists of FieldInfo (name, type, description) by comparing one
 * rendered string per change.
 */
package com.fenralor.analyzer;

import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FieldDiffEngineTest {

    private final FieldDiffEngine engine = new FieldDiffEngine();

    /**
     * Each change renders as kind, old>new name, old>new type and detail, with null for an absent
     * side.
     */
    private static String describe(List<FieldChange> changes) {
        return String.join("; ", changes.stream().map(c -> c.getKind() + " " + c.getOldFieldName() + ">"
                + c.getFieldName() + " " + c.getOldType() + ">" + c.getNewType() + " " + c.getDetail()).toList());
    }

    @Test
    void givesEachKindAndIgnoresADescriptionChange() {
        List<FieldInfo> oldFields = List.of(
                new FieldInfo("id", "Long", "主键"),
                new FieldInfo("note", "String", "旧说明"),
                new FieldInfo("phone", "String", ""),
                new FieldInfo("mobile", "String", ""),
                new FieldInfo("age", "int", "年龄"));
        List<FieldInfo> newFields = List.of(
                new FieldInfo("id", "String", "主键"),
                new FieldInfo("note", "String", "新说明"),
                new FieldInfo("tel", "String", ""),
                new FieldInfo("years", "Integer", "年龄"));

        // note only changed its description and gives nothing; phone and tel share a type and an
        // empty description, so they pair as a rename and mobile, listed after phone, is removed;
        // age and years share a description but differ in type, so they stay an addition and a
        // removal.
        assertEquals("TYPE_CHANGED id>id Long>String Long → String; "
                        + "RENAMED phone>tel String>String null; "
                        + "ADDED null>years null>Integer null; "
                        + "REMOVED null>mobile String>null null; "
                        + "REMOVED null>age int>null null",
                describe(engine.diff(oldFields, newFields)));
    }

    @Test
    void pairsARenameOnlyWithTheSameDescription() {
        // Same type but different descriptions, so no rename pairing.
        assertEquals("ADDED null>b null>String null; REMOVED null>a String>null null",
                describe(engine.diff(List.of(new FieldInfo("a", "String", "甲")),
                        List.of(new FieldInfo("b", "String", "乙")))));
    }
}

/*
 * Lists the instance fields of one class in the FieldInfo form that FieldDiffEngine compares.
 */
package com.fenralor.parser;

import com.fenralor.api.parser.MethodDescriptionExtractor;
import com.fenralor.model.FieldInfo;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;

import java.util.ArrayList;
import java.util.List;

public class ClassFieldParser {

    /**
     * The non-static fields of the named class, top-level or nested, one per variable, so
     * "int a, b;" gives two. Null or blank source gives an empty list.
     */
    public List<FieldInfo> parseFields(String source, String className) {
        List<FieldInfo> fields = new ArrayList<>();
        // A class that is not found also gives an empty list; source that does not parse throws.
        ClassDeclParser.findType(source, className).ifPresent(type -> {
            for (FieldDeclaration field : type.getFields()) {
                if (field.isStatic()) {
                    continue;
                }
                // Read once per declaration, so every variable of "int a, b;" gets the same
                // description.
                String description = MethodDescriptionExtractor.extractSchemaDescription(field);
                for (VariableDeclarator variable : field.getVariables()) {
                    // The type is taken from each variable, since one declaration can give them
                    // different array dimensions, as in "int a, b[];".
                    fields.add(new FieldInfo(variable.getNameAsString(),
                            TypeNameUtils.typeToString(variable.getType()), description));
                }
            }
        });
        return fields;
    }
}

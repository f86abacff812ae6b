/*
 * Derives a one-line description for endpoint methods, and for classes or fields. Annotation text
 * is preferred over the Javadoc main description: Operation summary, then Operation description,
 * or Schema description for classes and fields. Only string-literal attribute values count;
 * anything else reads as empty, and the search moves on to the next source. The class is a
 * stateless static utility.
 */
package com.fenralor.api.parser;

import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithJavadoc;

import java.util.Optional;

public final class MethodDescriptionExtractor {

    private MethodDescriptionExtractor() {
    }

    /**
     * A null method gives "". Each Operation annotation is checked in order, summary before
     * description, and the first non-empty text wins. If none gives any, the Javadoc is used.
     */
    public static String extract(MethodDeclaration method) {
        if (method == null) {
            return "";
        }
        for (AnnotationExpr annotation : method.getAnnotations()) {
            if (!"Operation".equals(annotation.getNameAsString())) {
                continue;
            }
            String summary = readAnnotationStringValue(annotation, "summary");
            if (!summary.isEmpty()) {
                return summary;
            }
            String description = readAnnotationStringValue(annotation, "description");
            if (!description.isEmpty()) {
                return description;
            }
        }
        return extractJavadoc(method);
    }

    /**
     * A class's or field's description: the first non-empty Schema description, then the Javadoc
     * main description.
     */
    public static <T extends NodeWithAnnotations<?> & NodeWithJavadoc<?>> String extractSchemaDescription(T node) {
        for (AnnotationExpr annotation : node.getAnnotations()) {
            if ("Schema".equals(annotation.getNameAsString())) {
                String description = readAnnotationStringValue(annotation, "description");
                if (!description.isEmpty()) {
                    return description;
                }
            }
        }
        return extractJavadoc(node);
    }

    /**
     * Uses only the Javadoc main description, without block tags. Runs of whitespace, including
     * line breaks, collapse to single spaces.
     */
    private static String extractJavadoc(NodeWithJavadoc<?> node) {
        Optional<JavadocComment> javadoc = node.getJavadocComment();
        if (javadoc.isEmpty()) {
            return "";
        }
        String text = javadoc.get().parse().getDescription().toText();
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    private static String readAnnotationStringValue(AnnotationExpr annotation, String attributeName) {
        if (annotation.isNormalAnnotationExpr()) {
            NormalAnnotationExpr normal = annotation.asNormalAnnotationExpr();
            for (MemberValuePair pair : normal.getPairs()) {
                if (pair.getNameAsString().equals(attributeName)) {
                    return literalString(pair.getValue());
                }
            }
            return "";
        }
        if (annotation.isSingleMemberAnnotationExpr()) {
            SingleMemberAnnotationExpr single = annotation.asSingleMemberAnnotationExpr();
            if ("value".equals(attributeName) || "description".equals(attributeName) || "summary".equals(attributeName)) {
                return literalString(single.getMemberValue());
            }
        }
        return "";
    }

    /**
     * Concatenations, constants and other expressions give "".
     */
    private static String literalString(Expression expression) {
        if (expression.isStringLiteralExpr()) {
            return expression.asStringLiteralExpr().getValue().trim();
        }
        return "";
    }
}

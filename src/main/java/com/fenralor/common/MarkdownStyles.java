/*
 * Static helpers that build markdown fragments with colored font tags, quote lines and inline
 * code. Colored helpers escape their text through `safe`; the quote and key/value helpers insert
 * text unchanged.
 */
package com.fenralor.common;

public final class MarkdownStyles {

    private MarkdownStyles() {
    }

    public static String colorInfo(String text) {
        return "<font color=\"info\">" + safe(text) + "</font>";
    }

    public static String colorComment(String text) {
        return "<font color=\"comment\">" + safe(text) + "</font>";
    }

    public static String colorWarning(String text) {
        return "<font color=\"warning\">" + safe(text) + "</font>";
    }

    /**
     * Key and value are not escaped, so markdown or tags inside them pass through as written.
     */
    public static String quoteKvBold(String key, String value) {
        return "> **" + key + ":  " + value + "**";
    }

    public static String quoteKv(String key, String value) {
        return "> " + key + ":  " + value;
    }

    public static String quoteLine(String content) {
        return "> " + content;
    }

    /**
     * Backticks become single quotes so the text cannot close the code span early.
     */
    public static String inlineCode(String text) {
        return "`" + text.replace("`", "'") + "`";
    }

    /**
     * 字段类型变更：旧类型用 warning、新类型用 info 分色显示；无箭头时整体用 warning。
     */
    public static String formatTypeChange(String detail) {
        // The separator is three characters (space, arrow, space), so `arrow + 3` starts the new
        // type; for "int → long" arrow is 3, giving old "int" and new "long".
        int arrow = detail.indexOf(" → ");
        if (arrow < 0) {
            return colorWarning(detail);
        }
        String oldType = detail.substring(0, arrow).trim();
        String newType = detail.substring(arrow + 3).trim();
        return colorWarning(oldType) + " → " + colorInfo(newType);
    }

    /**
     * 单侧类型（新增/删除字段）：新值用 info，旧值用 warning；为空时返回空串。
     */
    public static String formatSingleType(String type, boolean isNew) {
        if (type == null || type.isBlank()) {
            return "";
        }
        return isNew ? colorInfo(type) : colorWarning(type);
    }

    /**
     * Ampersands are replaced first so the `&` in the `&lt;` and `&gt;` produced later is not
     * escaped a second time; null gives "".
     */
    public static String safe(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}

/*
 * Turns ClassChangeReport objects into WeCom markdown messages and either posts them through
 * WeComMarkdownSender or prints them as previews. buildMarkdown writes a fixed order of sections:
 * header facts, field changes, impacted endpoints and, when enabled, DTO-Entity conversions. Field
 * change lines come from the API notifier's formatter after each FieldChange is mapped into its
 * parameter-change form, so both notice kinds look alike.
 */
package com.fenralor.notify;

import com.fenralor.api.analyzer.ParameterDiffEngine;
import com.fenralor.api.notify.ApiChangeNotifier;
import com.fenralor.common.WeComMarkdownSender;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeKind;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.FieldChange;

import java.util.List;

import static com.fenralor.common.MarkdownStyles.colorComment;
import static com.fenralor.common.MarkdownStyles.colorInfo;
import static com.fenralor.common.MarkdownStyles.colorWarning;
import static com.fenralor.common.MarkdownStyles.inlineCode;
import static com.fenralor.common.MarkdownStyles.quoteKvBold;
import static com.fenralor.common.MarkdownStyles.quoteLine;

/**
 * 类变更通知发送器，版式同 {@link ApiChangeNotifier}；未启用企业微信时仅输出预览。
 */
public class WeComNotifier {

    private final WeComMarkdownSender sender = new WeComMarkdownSender();
    // Field change lines share the API notifier's parameter line layout.
    private final ApiChangeNotifier lineFormatter = new ApiChangeNotifier();

    /**
     * @return 发送成功的条数
     */
    public int sendAll(String webhookUrl, List<ClassChangeReport> reports, String modifier, String modifyTime) {
        // Counts only messages the sender confirmed. A failed report is skipped and the rest are
        // still tried, one message per report.
        int sent = 0;
        for (ClassChangeReport report : reports) {
            if (sender.send(webhookUrl, buildMarkdown(report, modifier, modifyTime))) {
                sent++;
                System.out.println("已发送类变更通知: " + report.getChangeKind() + " " + report.getClassName());
            }
        }
        // No summary is printed when every send failed or the list was empty.
        if (sent > 0) {
            System.out.println("总共发送 " + sent + " 条类变更通知");
        }
        return sent;
    }

    /**
     * Builds the same text as sendAll but makes no request.
     */
    public void logAll(List<ClassChangeReport> reports, String modifier, String modifyTime) {
        for (ClassChangeReport report : reports) {
            sender.logPreview("类变更 [" + report.getChangeKind() + "] " + report.getClassName(),
                    buildMarkdown(report, modifier, modifyTime));
        }
    }

    public String buildMarkdown(ClassChangeReport report, String modifier, String modifyTime) {
        StringBuilder sb = new StringBuilder();

        // ── 头部元信息（引用块） ──
        sb.append("# 【类变更通知】").append("\n\n");
        sb.append(quoteKvBold("变更类型", colorWarning(changeLabel(report.getChangeKind())))).append("\n");
        // The old name and an arrow appear only when the report carries one, as in OrderDto →
        // OrderDTO.
        String className = report.getOldClassName() == null
                ? colorInfo(report.getClassName())
                : colorWarning(report.getOldClassName()) + " → " + colorInfo(report.getClassName());
        sb.append(quoteKvBold("类名", className)).append("\n");
        // String.valueOf keeps a null class type from throwing and prints it as "null".
        sb.append(quoteKvBold("类型", colorComment(String.valueOf(report.getClassType())))).append("\n");
        sb.append(quoteKvBold("类说明", describe(report.getClassDescription()))).append("\n");
        sb.append(quoteKvBold("路径", colorInfo(report.getRelativePath()))).append("\n");
        sb.append(quoteKvBold("修改人", colorComment(modifier))).append("\n");
        sb.append(quoteKvBold("时间", colorComment(modifyTime))).append("\n");

        // ── 字段变更详情 ──
        sb.append("\n## 【字段变更详情】").append("\n\n");
        List<FieldChange> changes = report.getFieldChanges();
        // An empty list still gets the section with a none marker, so the layout never varies.
        if (changes.isEmpty()) {
            sb.append(quoteLine(colorComment("无"))).append("\n");
        } else {
            sb.append(quoteLine("**共 " + colorWarning(String.valueOf(changes.size())) + " 项变更**")).append("\n\n");
            for (FieldChange change : changes) {
                // The two trailing arguments of mapFieldChange are passed as null here.
                sb.append(lineFormatter.formatParameterLine(ParameterDiffEngine.mapFieldChange(change, null, null)))
                        .append("\n\n");
            }
        }

        // ── 影响接口 ──
        sb.append("\n## 【影响接口】").append("\n\n");
        appendEndpoints(sb, "入参", report.getInputImpacts());
        appendEndpoints(sb, "返回值", report.getFrontendImpacts());

        // ── DTO-Entity 转换 ──
        if (report.isDtoEntityConversionEnabled()) {
            sb.append("\n## 【DTO-Entity 转换】").append("\n\n");
            if (report.getConversionEntities().isEmpty()) {
                sb.append(quoteLine(colorComment("无"))).append("\n");
            }
            for (String entity : report.getConversionEntities()) {
                sb.append(quoteLine(inlineCode(entity))).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Writes a bold label, then one quoted line per endpoint, such as `GET /users/{id}` with its
     * description and then file · class#method. An empty list gets the none marker.
     */
    private void appendEndpoints(StringBuilder sb, String label, List<ApiEndpoint> endpoints) {
        sb.append("**").append(label).append("**").append("\n\n");
        if (endpoints.isEmpty()) {
            sb.append(quoteLine(colorComment("无"))).append("\n\n");
        }
        for (ApiEndpoint endpoint : endpoints) {
            sb.append(quoteLine(inlineCode(endpoint.endpointKey())
                    + "  说明:  " + describe(endpoint.getDescription())
                    + "  " + colorComment(endpoint.getSourceFile() + " · "
                    + endpoint.getClassName() + "#" + endpoint.getMethodName()))).append("\n\n");
        }
    }

    private String changeLabel(ClassChangeKind kind) {
        // A switch expression over the enum with no default, so a new ClassChangeKind constant
        // fails to compile until a label is added here.
        return switch (kind) {
            case DELETED -> "删除类";
            case RENAME_ONLY -> "类重命名";
            case RENAME_AND_FIELDS -> "类重命名及字段变更";
            case FIELDS_ONLY -> "字段变更";
        };
    }

    /**
     * Null or blank descriptions become a placeholder, and either way the text is styled with
     * colorComment.
     */
    private String describe(String description) {
        return colorComment(description == null || description.isBlank() ? "（无说明）" : description);
    }
}

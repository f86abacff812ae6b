/*
 * Turns each endpoint change report into a Markdown message and either posts it through the WeCom
 * sender or only logs a preview. sendAll loops over the reports. buildMarkdown picks one of three
 * layouts by change kind: path, HTTP method or parameters. The layouts share small formatting
 * helpers built on MarkdownStyles. Parameter reports are split into body-field changes, grouped by
 * body parameter name and parent DTO, followed by plain parameter changes, and each change is
 * rendered as one quoted line. The only instance state is the sender, created in the constructor
 * and reused for every report.
 */
package com.fenralor.api.notify;

import com.fenralor.api.model.ApiChangeKind;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.ParameterChange;
import com.fenralor.common.MarkdownStyles;
import com.fenralor.common.WeComMarkdownSender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.fenralor.common.MarkdownStyles.colorComment;
import static com.fenralor.common.MarkdownStyles.colorInfo;
import static com.fenralor.common.MarkdownStyles.colorWarning;
import static com.fenralor.common.MarkdownStyles.inlineCode;
import static com.fenralor.common.MarkdownStyles.quoteKvBold;
import static com.fenralor.common.MarkdownStyles.quoteLine;
import static com.fenralor.common.MarkdownStyles.safe;

/**
 * API 变更通知发送器。
 * <p>
 * 根据 {@link EndpointChangeReport} 构建 Markdown 并通过企业微信 Webhook 发送；
 * 未启用企业微信时仅输出预览。
 */
public class ApiChangeNotifier {

    /**
     * One sender instance serves every report in sendAll, both for real sends and for previews.
     */
    private final WeComMarkdownSender sender;

    public ApiChangeNotifier() {
        this.sender = new WeComMarkdownSender();
    }

    /**
     * 发送全部 API 变更通知。
     *
     * @return 实际发送成功（或已预览）的条数
     */
    public int sendAll(String webhookUrl, List<EndpointChangeReport> reports,
                       String modifier, String modifyTime,
                       boolean wecomEnabled) {
        // A null list and an empty list are handled the same way: no Markdown is built and 0 is
        // returned.
        if (reports == null || reports.isEmpty()) {
            System.out.println("无 API 变更，不发送通知");
            return 0;
        }

        // A report is counted only when send returns true, or always in preview mode; a report
        // whose send returns false is skipped silently and the loop goes on to the next report.
        int sent = 0;
        for (EndpointChangeReport report : reports) {
            // The Markdown is built before the enabled check, so the same text is either sent or
            // previewed.
            String markdown = buildMarkdown(report, modifier, modifyTime);

            if (wecomEnabled) {
                if (sender.send(webhookUrl, markdown)) {
                    sent++;
                    System.out.println("已发送 API 变更通知: "
                            + report.getChangeKind()
                            + " " + report.getHttpMethod()
                            + " " + report.getUri());
                }
            } else {
                // In preview mode the change kind becomes the preview title, and webhookUrl is not
                // used on this branch.
                sender.logPreview("API 变更 [" + report.getChangeKind() + "]", markdown);
                sent++;
            }
        }

        if (sent > 0) {
            System.out.println("总共发送 " + sent + " 条 API 变更通知");
        }
        // For example, three reports with two sends returning true give 2.
        return sent;
    }

    // =========================================================================
    // Markdown 构建（分发）
    // =========================================================================

    public String buildMarkdown(EndpointChangeReport report,
                                String modifier, String modifyTime) {
        // PATH_CHANGED, NEW_ENDPOINT and REMOVED_ENDPOINT share the path layout and METHOD_CHANGED
        // has its own. Every other kind, including a null kind, falls through to the parameter
        // layout, because the == comparisons do not throw on null.
        ApiChangeKind kind = report.getChangeKind();
        if (kind == ApiChangeKind.PATH_CHANGED
                || kind == ApiChangeKind.NEW_ENDPOINT
                || kind == ApiChangeKind.REMOVED_ENDPOINT) {
            return buildPathMarkdown(report, modifier, modifyTime);
        }
        if (kind == ApiChangeKind.METHOD_CHANGED) {
            return buildMethodMarkdown(report, modifier, modifyTime);
        }
        return buildParamMarkdown(report, modifier, modifyTime);
    }

    /* ======================= 路径变更通知 ======================= */

    private String buildPathMarkdown(EndpointChangeReport report,
                                     String modifier, String modifyTime) {
        String changeLabel;
        // Only the three path kinds reach this switch, so the default branch stands for
        // REMOVED_ENDPOINT.
        switch (report.getChangeKind()) {
            case PATH_CHANGED -> changeLabel = "修改路径";
            case NEW_ENDPOINT -> changeLabel = "新增接口";
            default -> changeLabel = "删除接口";
        }

        StringBuilder sb = new StringBuilder();

        // ── 头部元信息（引用块） ──
        sb.append("# 【API路径变更通知】").append("\n\n");
        sb.append(quoteKvBold("变更类型", colorWarning(changeLabel))).append("\n");
        sb.append(quoteKvBold("路径",
                colorInfo(report.getSourceFile()))).append("\n");
        sb.append(quoteKvBold("修改人", colorComment(modifier))).append("\n");
        sb.append(quoteKvBold("时间", colorComment(modifyTime))).append("\n");

        // ── 变更详情 ──
        sb.append("\n## 【URI变更详情】").append("\n\n");
        sb.append(quoteKvBold("接口说明",
                formatEndpointDescription(report))).append("\n");
        // The label, not the kind, decides which URI lines follow, so these label strings must
        // stay identical to the literals checked in appendPathUriLines.
        appendPathUriLines(sb, report, changeLabel);
        return sb.toString();
    }

    private void appendPathUriLines(StringBuilder sb, EndpointChangeReport report,
                                    String changeLabel) {
        // Any label other than the two literals falls to the path-changed branch, which reads
        // getOldUri.
        if ("新增接口".equals(changeLabel)) {
            // A new endpoint has no old path, so a dash in inline code is shown as a placeholder.
            sb.append(quoteKvBold("原路径", "`-`")).append("\n");
            sb.append(quoteKvBold("新路径",
                    formatUriWithMethod(report.getHttpMethod(), report.getUri(), true)
                            + "  " + colorInfo("[新增]"))).append("\n");
        } else if ("删除接口".equals(changeLabel)) {
            // For deletions the report's current URI is shown as the old path, with the method in
            // warning colour because isNew is false.
            sb.append(quoteKvBold("原路径",
                    formatUriWithMethod(report.getHttpMethod(), report.getUri(), false)
                            + "  " + colorWarning("[已删除]"))).append("\n");
            sb.append(quoteKvBold("新路径", "`已删除`")).append("\n");
        } else {
            // Both lines use the same current HTTP method; only the URI differs between the old
            // line and the new line.
            sb.append(quoteKvBold("原路径",
                    formatUriWithMethod(report.getHttpMethod(), report.getOldUri(), false)
                            + "  " + colorWarning("[旧路径]"))).append("\n");
            sb.append(quoteKvBold("新路径",
                    formatUriWithMethod(report.getHttpMethod(), report.getUri(), true)
                            + "  " + colorInfo("[新路径]"))).append("\n");
        }
    }

    /* ======================= 请求方式变更通知 ======================= */

    private String buildMethodMarkdown(EndpointChangeReport report,
                                       String modifier, String modifyTime) {
        StringBuilder sb = new StringBuilder();

        // ── 头部元信息（引用块） ──
        sb.append("# 【API请求方式变更通知】").append("\n\n");
        sb.append(quoteKvBold("变更类型",
                colorWarning("修改请求方式"))).append("\n");
        sb.append(quoteKvBold("路径",
                colorInfo(report.getSourceFile()))).append("\n");
        sb.append(quoteKvBold("修改人", colorComment(modifier))).append("\n");
        sb.append(quoteKvBold("时间", colorComment(modifyTime))).append("\n");

        // ── 请求方式变更详情（无分组；用引用块） ──
        sb.append("\n## 【请求方式变更详情】").append("\n\n");
        sb.append(quoteKvBold("接口说明",
                formatEndpointDescription(report))).append("\n");
        sb.append(quoteKvBold("URI",
                colorInfo(report.getUri()))).append("\n");
        // The old method is in warning colour and the new one in info colour, matching the old/new
        // colouring of formatUriWithMethod.
        sb.append(quoteKvBold("原请求方式",
                colorWarning(report.getOldHttpMethod()))).append("\n");
        sb.append(quoteKvBold("新请求方式",
                colorInfo(report.getHttpMethod())
                        + "  " + colorInfo("[请求方式已变更]"))).append("\n");
        return sb.toString();
    }

    /* ======================= 参数变更通知 ======================= */

    private String buildParamMarkdown(EndpointChangeReport report,
                                      String modifier, String modifyTime) {
        StringBuilder sb = new StringBuilder();

        // ── 头部元信息（引用块） ──
        sb.append("# 【API参数变更通知】").append("\n\n");
        // Unlike the other two layouts, modifier and time come before the change type here. The
        // URI line joins the method and the URI in inline code.
        sb.append(quoteKvBold("修改人", colorComment(modifier))).append("\n");
        sb.append(quoteKvBold("时间", colorComment(modifyTime))).append("\n");
        sb.append(quoteKvBold("变更类型",
                colorWarning("修改参数"))).append("\n");
        sb.append(quoteKvBold("URI",
                colorInfo(report.getHttpMethod())
                        + " " + inlineCode(report.getUri()))).append("\n");
        sb.append(quoteKvBold("路径",
                colorInfo(report.getSourceFile()))).append("\n");

        // ── 接口参数变动详情 ──
        sb.append("\n## 【接口参数变动详情】").append("\n\n");
        // appendParameterDetails writes a "none" line itself when there are no changes, so this
        // section is never left empty.
        appendParameterDetails(sb, report);
        return sb.toString();
    }

    /**
     * 将参数变更拆分为：
     * <ul>
     *   <li>类对象：{@code **类对象变更（含嵌套字段）**} + 其下按类分组</li>
     *   <li>普通参数：{@code **普通参数变更**} + {@code **共 N 项变更**} + 引用块列表</li>
     * </ul>
     */
    private void appendParameterDetails(StringBuilder sb, EndpointChangeReport report) {
        // A single pass splits the changes by isBodyField and keeps the report's order within each
        // list.
        List<ParameterChange> bodyChanges = new ArrayList<>();
        List<ParameterChange> regularChanges = new ArrayList<>();

        for (ParameterChange c : report.getParameterChanges()) {
            if (c.isBodyField()) {
                bodyChanges.add(c);
            } else {
                regularChanges.add(c);
            }
        }

        // 类对象变更在前，普通参数变更在后
        if (!bodyChanges.isEmpty()) {
            // Body-field changes are always written before regular ones, whatever their order in
            // the report.
            sb.append("**类对象变更（含嵌套字段）**").append("\n\n");
            appendBodyGroups(sb, bodyChanges);
            sb.append("\n");
        }
        if (!regularChanges.isEmpty()) {
            sb.append("**普通参数变更**").append("\n\n");
            // The count is the number of regular changes only; for example, three regular entries
            // give "共 3 项变更".
            sb.append(quoteLine("**共 "
                    + colorWarning(String.valueOf(regularChanges.size()))
                    + " 项变更**")).append("\n\n");
            for (ParameterChange c : regularChanges) {
                sb.append(formatParameterLine(c)).append("\n\n");
            }
        }
        // This is reached only when the report has no parameter changes at all.
        if (bodyChanges.isEmpty() && regularChanges.isEmpty()) {
            sb.append(quoteLine(colorComment("无"))).append("\n");
        }
    }

    /**
     * 按 {@code bodyParamName + parentDto} 聚合类对象变更。
     */
    private void appendBodyGroups(StringBuilder sb, List<ParameterChange> bodyChanges) {
        // The LinkedHashMap keeps groups in the order their first change was seen, so group order
        // follows the report.
        Map<String, List<ParameterChange>> groups = new LinkedHashMap<>();
        for (ParameterChange c : bodyChanges) {
            // The key joins the body name (null becomes "body") and the DTO (null becomes empty)
            // with "|". For example, "req" with "UserDto" gives "req|UserDto", and a null name
            // with a null DTO gives "body|". A null name and an explicit "body" name therefore
            // share one group.
            String key = (c.getBodyParamName() == null ? "body" : c.getBodyParamName())
                    + "|"
                    + (c.getParentDto() == null ? "" : c.getParentDto());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        }
        // The header counts groups and total changes; for example, five body changes in two groups
        // give "共 2 个类对象 · 5 项变更".
        sb.append(quoteLine("**共 "
                + colorWarning(String.valueOf(groups.size())) + " 个类对象 · "
                + colorWarning(String.valueOf(bodyChanges.size())) + " 项变更**"))
                .append("\n\n");
        for (List<ParameterChange> group : groups.values()) {
            // Each list gets an entry right after computeIfAbsent creates it, so get(0) is in
            // range. All entries share the key, so the first entry supplies the heading.
            ParameterChange first = group.get(0);
            String bodyName = first.getBodyParamName() == null ? "body" : first.getBodyParamName();
            sb.append("**").append(bodyName).append("**");
            // A blank DTO still takes part in the key but gets no inline-code label in the
            // heading.
            if (first.getParentDto() != null && !first.getParentDto().isBlank()) {
                sb.append("  ").append(inlineCode(first.getParentDto()));
            }
            sb.append("\n\n");
            for (ParameterChange c : group) {
                sb.append(formatParameterLine(c)).append("\n\n");
            }
        }
    }

    /* ======================= 引用块 + 彩色标记行格式化 ======================= */

    /**
     * 格式化单条参数变更（引用块格式）：
     * <ul>
     *   <li>ADDED   : {@code [新增]  paramName  说明:  ...  类型: ...}</li>
     *   <li>REMOVED : {@code [删除]  paramName  说明:  ...  类型: ...}</li>
     *   <li>MODIFIED: {@code [修改]  paramName  说明:  ...  类型: A → B}</li>
     *   <li>RENAMED : {@code [重命名]  旧名 → 新名  说明:  ...  类型: ...}</li>
     * </ul>
     */
    public String formatParameterLine(ParameterChange c) {
        // 标记文字（彩色）
        String tag;
        // ADDED gets info colour. REMOVED, RENAMED, MODIFIED and any other type get warning
        // colour.
        switch (c.getChangeType()) {
            case ADDED -> tag = colorInfo("[新增]");
            case REMOVED -> tag = colorWarning("[删除]");
            case RENAMED -> tag = colorWarning("[重命名]");
            default -> tag = colorWarning("[修改]");
        }

        // The name is computed for every change but is used only on the non-rename branch.
        String name = inlineCode(safe(c.displayName()));
        String desc = c.getDescription() != null && !c.getDescription().isBlank()
                ? colorComment(c.getDescription())
                : colorComment("（无说明）");

        StringBuilder line = new StringBuilder();
        // A rename shows the old name greyed and the new paramName in info colour, in place of
        // displayName.
        if (c.getChangeType() == ParameterChange.ChangeType.RENAMED) {
            line.append(tag).append("  ")
                    .append(colorComment(c.getOldName()))
                    .append(" → ")
                    .append(colorInfo(c.getParamName()))
                    .append("  说明:  ").append(desc);
        } else {
            line.append(tag).append("  ").append(name)
                    .append("  说明:  ").append(desc);
        }

        // 类型（含变更方向高亮）
        appendParameterType(line, c);

        // The whole line, including the type part, is wrapped in a single quote line.
        return quoteLine(line.toString());
    }

    private void appendParameterType(StringBuilder line, ParameterChange c) {
        String typePart = resolveTypePart(c);
        // Nothing is appended when resolveTypePart gives a blank string, so the line then ends
        // after the description.
        if (!typePart.isBlank()) {
            line.append("  类型:  ").append(typePart);
        }
    }

    /* ======================= 公共样式小工具 ======================= */

    private String formatUriWithMethod(String httpMethod, String uri, boolean isNew) {
        // The URI always appears as inline code; the method only decides whether a prefix is
        // added.
        String path = inlineCode(safe(uri));
        // Without a method only the path is returned. For example, "get" with "/users" and isNew
        // true gives "GET" in info colour, two spaces, then the path.
        if (httpMethod == null || httpMethod.isBlank()) {
            return path;
        }
        String methodPart = isNew
                ? colorInfo(httpMethod.toUpperCase())
                : colorWarning(httpMethod.toUpperCase());
        return methodPart + "  " + path;
    }

    private String formatEndpointDescription(EndpointChangeReport report) {
        String desc = report.getEndpointDescription();
        // A null or blank endpoint description is replaced by a greyed "no description" text, as
        // with parameter descriptions.
        if (desc != null && !desc.isBlank()) {
            return colorComment(desc);
        }
        return colorComment("（无说明）");
    }

    private String resolveTypePart(ParameterChange c) {
        // A MODIFIED change with a non-blank detail is rendered through formatTypeChange for the A
        // → B direction. Otherwise the code falls back to the plain parameter type.
        if (c.getChangeType() == ParameterChange.ChangeType.MODIFIED
                && c.getDetail() != null && !c.getDetail().isBlank()) {
            return MarkdownStyles.formatTypeChange(c.getDetail());
        }
        if (c.getParamType() != null && !c.getParamType().isBlank()) {
            // Added and renamed parameters style their type as new. Removed parameters, and
            // modified ones without detail, style it as old.
            boolean isNew = c.getChangeType() == ParameterChange.ChangeType.ADDED
                    || c.getChangeType() == ParameterChange.ChangeType.RENAMED;
            return MarkdownStyles.formatSingleType(c.getParamType(), isNew);
        }
        // An empty result tells appendParameterType to skip the type label.
        return "";
    }
}

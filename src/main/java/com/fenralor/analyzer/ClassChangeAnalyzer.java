/*
 * Turns the class files changed between two commits into change reports. Each file from the Git
 * scanner goes down the deleted path or the modified/renamed path; both read source at the
 * relevant commit, build a ClassChangeReport and hand it to ImpactAnalyzer to attach affected
 * endpoints and conversion targets. A deleted file always yields a report, while a modified or
 * renamed file is dropped when neither its class name nor its fields changed.
 */
package com.fenralor.analyzer;

import com.fenralor.config.AppConfig;
import com.fenralor.git.GitChangeScanner;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ChangedClassFile;
import com.fenralor.model.ClassChangeKind;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;
import com.fenralor.parser.ClassDeclParser;
import com.fenralor.parser.ClassFieldParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类变更检测主流程编排。
 */
public class ClassChangeAnalyzer {

    private final GitChangeScanner gitScanner;
    private final ClassFieldParser classFieldParser = new ClassFieldParser();
    private final FieldDiffEngine fieldDiffEngine = new FieldDiffEngine();
    private final ImpactAnalyzer impactAnalyzer = new ImpactAnalyzer();
    private final ClassDeclParser classDeclParser = new ClassDeclParser();

    public ClassChangeAnalyzer(GitChangeScanner gitScanner) {
        this.gitScanner = gitScanner;
    }

    public List<ClassChangeReport> analyze(Path repoRoot, AppConfig config, String oldSha, String newSha,
                                           Map<String, ApiEndpoint> endpointIndex) throws IOException {
        List<ChangedClassFile> changedFiles = gitScanner.scanChangedClasses(oldSha, newSha);
        List<ClassChangeReport> reports = new ArrayList<>();

        // Report order follows the order the scanner returns files in; a null from the modified
        // path is skipped, so the list holds only real changes.
        for (ChangedClassFile changedFile : changedFiles) {
            if (changedFile.getStatus() == ChangedClassFile.ChangeStatus.DELETED) {
                reports.add(analyzeDeleted(changedFile, config, repoRoot, oldSha, endpointIndex));
            } else {
                ClassChangeReport report = analyzeModifiedOrRenamed(
                        changedFile, config, repoRoot, oldSha, newSha, endpointIndex);
                if (report != null) {
                    reports.add(report);
                }
            }
        }
        return reports;
    }

    private ClassChangeReport analyzeDeleted(ChangedClassFile changedFile, AppConfig config, Path repoRoot,
                                             String oldSha, Map<String, ApiEndpoint> endpointIndex) throws IOException {
        String path = changedFile.getRelativePath();
        // Only the old commit is read, since a deleted file has nothing at the new one; the class
        // description also comes from that old source.
        String oldSource = gitScanner.readFileAtCommit(oldSha, path);
        String classDescription = classDeclParser.extractClassDescription(oldSource, changedFile.getClassName());
        ClassChangeReport report = new ClassChangeReport(
                changedFile.getClassName(),
                null,
                changedFile.getClassType(),
                ClassChangeKind.DELETED,
                path,
                config.isDtoEntityConversionEnabled(),
                classDescription
        );
        // The old source is passed as both new and old source, and ImpactAnalyzer's equality check
        // then scans it for conversions only once.
        impactAnalyzer.analyze(report, endpointIndex, config, repoRoot, oldSource, oldSource);
        return report;
    }

    private ClassChangeReport analyzeModifiedOrRenamed(ChangedClassFile changedFile, AppConfig config, Path repoRoot,
                                                      String oldSha, String newSha,
                                                      Map<String, ApiEndpoint> endpointIndex) throws IOException {
        String oldPath = changedFile.pathForOldCommit();
        String newPath = changedFile.getRelativePath();
        String oldSource = gitScanner.readFileAtCommit(oldSha, oldPath);
        String newSource = gitScanner.readFileAtCommit(newSha, newPath);
        // If the new commit yields no content, the file is read from HEAD instead, so field
        // parsing still has a source to work on.
        if (newSource == null || newSource.isBlank()) {
            newSource = gitScanner.readFileAtHead(newPath);
        }

        // Path-derived names are passed to resolveClassName as its fallback; an old class name
        // already known from the changed-file entry takes priority over parsing the old source.
        String oldFallback = ClassDeclParser.classNameFromPath(oldPath);
        String newFallback = ClassDeclParser.classNameFromPath(newPath);
        String oldClassName = changedFile.getOldClassName() != null
                ? changedFile.getOldClassName()
                : classDeclParser.resolveClassName(oldSource, oldFallback);
        String newClassName = classDeclParser.resolveClassName(newSource, newFallback);

        List<FieldInfo> oldFields = classFieldParser.parseFields(oldSource, oldClassName);
        List<FieldInfo> newFields = classFieldParser.parseFields(newSource, newClassName);
        List<FieldChange> fieldChanges = fieldDiffEngine.diff(oldFields, newFields);

        // Renaming compares class names, not paths. Example: class Order becoming PurchaseOrder
        // with identical fields gives RENAME_ONLY; the same rename plus one added field gives
        // RENAME_AND_FIELDS; an unchanged name with no field changes returns null.
        boolean renamed = !oldClassName.equals(newClassName);
        ClassChangeKind changeKind;
        if (renamed && fieldChanges.isEmpty()) {
            changeKind = ClassChangeKind.RENAME_ONLY;
        } else if (renamed) {
            changeKind = ClassChangeKind.RENAME_AND_FIELDS;
        } else if (!fieldChanges.isEmpty()) {
            changeKind = ClassChangeKind.FIELDS_ONLY;
        } else {
            return null;
        }

        String classDescription = classDeclParser.extractClassDescription(newSource, newClassName);
        // oldClassName is set only when renamed, so ImpactAnalyzer matches against both names
        // after a rename and against the new name alone otherwise.
        ClassChangeReport report = new ClassChangeReport(
                newClassName,
                renamed ? oldClassName : null,
                changedFile.getClassType(),
                changeKind,
                newPath,
                config.isDtoEntityConversionEnabled(),
                classDescription
        );
        for (FieldChange change : fieldChanges) {
            report.addFieldChange(change);
        }

        // Both sources are passed so conversion targets found in either version of the class are
        // added to the report.
        impactAnalyzer.analyze(report, endpointIndex, config, repoRoot, newSource, oldSource);
        return report;
    }
}

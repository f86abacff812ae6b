/*
 * Runs git in the repository to find Java files changed between two commits and sorts them into
 * modified, deleted or renamed entries. Only file names that `ClassType.fromClassName` recognizes
 * are kept, and the declared class names come from the parser. `scanChangedClasses` handles rename
 * and modify lines at once, but holds additions and deletions so that `pairDeleteAndAdd` can join
 * a deletion with an addition of the same type in the same directory into a rename. An added file
 * appears in the result only as the new side of such a pair.
 */
package com.fenralor.git;

import com.fenralor.model.ChangedClassFile;
import com.fenralor.model.ClassType;
import com.fenralor.parser.ClassDeclParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通过本地 Git 仓库读取 commit 与变更文件内容。
 */
public class GitChangeScanner {

    /**
     * Used both as the `git -C` directory and as the base for reading working-tree files.
     */
    private final Path repoRoot;
    private final ClassDeclParser classDeclParser = new ClassDeclParser();

    public GitChangeScanner(Path repoRoot) {
        this.repoRoot = repoRoot;
    }

    public List<ChangedClassFile> scanChangedClasses(String oldSha, String newSha) throws IOException {
        // Each line is tab-separated, such as "M\tpath" or "R100\told\tnew"; other statuses, for
        // example copies, match no branch below and are skipped.
        List<String> lines = runGit("diff", "--name-status", oldSha, newSha);
        List<ChangedClassFile> deletions = new ArrayList<>();
        Map<String, PendingAdd> additionsByParent = new LinkedHashMap<>();
        List<ChangedClassFile> result = new ArrayList<>();

        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            String[] parts = line.split("\t");
            if (parts.length < 2) {
                continue;
            }
            String status = parts[0].trim();
            // Rename statuses carry a similarity score, such as `R087`, hence the prefix test;
            // part 1 is the old path and part 2 the new one.
            if (status.startsWith("R") && parts.length >= 3) {
                ChangedClassFile renamed = buildRenamed(parts[1], parts[2], oldSha, newSha);
                if (renamed != null) {
                    result.add(renamed);
                }
                continue;
            }

            // For non-rename lines the last column is the path.
            String path = normalizePath(parts[parts.length - 1]);
            if (!path.endsWith(".java")) {
                continue;
            }
            String fallbackName = ClassDeclParser.classNameFromPath(path);
            // A null type means the file name is not one of the recognized kinds, so the file is
            // ignored.
            ClassType classType = ClassType.fromClassName(fallbackName);
            if (classType == null) {
                continue;
            }

            if (status.equals("A")) {
                String newSource = readFileAtCommit(newSha, path);
                String className = classDeclParser.resolveClassName(newSource, fallbackName);
                // Additions are grouped by directory so that a deletion can later be matched only
                // against files in the same folder.
                additionsByParent.computeIfAbsent(parentDir(path), k -> new PendingAdd())
                        .add(path, className, classType, newSource);
            } else if (status.equals("D")) {
                String oldSource = readFileAtCommit(oldSha, path);
                String className = classDeclParser.resolveClassName(oldSource, fallbackName);
                deletions.add(new ChangedClassFile(
                        path,
                        ChangedClassFile.ChangeStatus.DELETED,
                        className,
                        classType));
            } else if (status.startsWith("M")) {
                ChangedClassFile modified = buildModified(path, oldSha, newSha, fallbackName, classType);
                if (modified != null) {
                    result.add(modified);
                }
            }
        }

        // Result order: direct renames and modifications in diff order, then paired renames, then
        // the deletions left unpaired.
        pairDeleteAndAdd(deletions, additionsByParent, oldSha, result);
        result.addAll(deletions);
        return result;
    }

    private ChangedClassFile buildRenamed(String oldPathRaw, String newPathRaw,
                                          String oldSha, String newSha) throws IOException {
        String oldPath = normalizePath(oldPathRaw);
        String newPath = normalizePath(newPathRaw);
        if (!oldPath.endsWith(".java") || !newPath.endsWith(".java")) {
            return null;
        }
        String oldFallback = ClassDeclParser.classNameFromPath(oldPath);
        String newFallback = ClassDeclParser.classNameFromPath(newPath);
        // The new name's type wins, and the old name's type is the fallback, so a file renamed to
        // or from a recognized name still counts.
        ClassType classType = ClassType.fromClassName(newFallback);
        if (classType == null) {
            classType = ClassType.fromClassName(oldFallback);
        }
        if (classType == null) {
            return null;
        }
        String oldSource = readFileAtCommit(oldSha, oldPath);
        String newSource = readFileAtCommit(newSha, newPath);
        String oldClassName = classDeclParser.resolveClassName(oldSource, oldFallback);
        String newClassName = classDeclParser.resolveClassName(newSource, newFallback);
        return new ChangedClassFile(
                newPath,
                oldPath,
                ChangedClassFile.ChangeStatus.RENAMED,
                newClassName,
                oldClassName,
                classType);
    }

    private ChangedClassFile buildModified(String path, String oldSha, String newSha,
                                           String fallbackName, ClassType classType) throws IOException {
        String oldSource = readFileAtCommit(oldSha, path);
        String newSource = readFileAtCommit(newSha, path);
        // `readFileAtCommit` returns "" when git cannot show the file, so the working-tree copy is
        // tried instead.
        if (newSource == null || newSource.isBlank()) {
            newSource = readFileAtHead(path);
        }
        String oldClassName = classDeclParser.resolveClassName(oldSource, fallbackName);
        String newClassName = classDeclParser.resolveClassName(newSource, fallbackName);
        // A class whose declared name changed while its path stayed the same is reported as
        // RENAMED, with the same old and new path.
        if (oldClassName.equals(newClassName)) {
            return new ChangedClassFile(
                    path,
                    ChangedClassFile.ChangeStatus.MODIFIED,
                    newClassName,
                    classType);
        }
        return new ChangedClassFile(
                path,
                path,
                ChangedClassFile.ChangeStatus.RENAMED,
                newClassName,
                oldClassName,
                classType);
    }

    private void pairDeleteAndAdd(List<ChangedClassFile> deletions,
                                  Map<String, PendingAdd> additionsByParent,
                                  String oldSha,
                                  List<ChangedClassFile> result) throws IOException {
        List<ChangedClassFile> unpaired = new ArrayList<>();
        for (ChangedClassFile deleted : deletions) {
            String parent = parentDir(deleted.getRelativePath());
            PendingAdd pending = additionsByParent.get(parent);
            if (pending == null || pending.isEmpty()) {
                unpaired.add(deleted);
                continue;
            }
            // Takes the earliest remaining addition of the same type in that directory, so each
            // addition pairs with at most one deletion; with one deletion and two same-type
            // additions in a folder, the second addition stays unpaired.
            PendingAdd.Candidate candidate = pending.poll(deleted.getClassType());
            if (candidate == null) {
                unpaired.add(deleted);
                continue;
            }
            String oldSource = readFileAtCommit(oldSha, deleted.getRelativePath());
            // Re-reads the old source, using the name stored on the deletion as the fallback.
            String oldClassName = classDeclParser.resolveClassName(oldSource, deleted.getClassName());
            result.add(new ChangedClassFile(
                    candidate.path(),
                    deleted.getRelativePath(),
                    ChangedClassFile.ChangeStatus.RENAMED,
                    candidate.className(),
                    oldClassName,
                    deleted.getClassType()));
        }
        // The caller's list is changed in place so that afterwards it holds only the unpaired
        // deletions.
        deletions.clear();
        deletions.addAll(unpaired);
    }

    private static String parentDir(String path) {
        int idx = path.lastIndexOf('/');
        // Files at the repository root get "", so they all share one group.
        return idx >= 0 ? path.substring(0, idx) : "";
    }

    public String readFileAtCommit(String commitSha, String relativePath) throws IOException {
        // Because stderr is merged in `runGit`, a failed show returns git's error text as lines,
        // which the check below treats as a missing file.
        List<String> lines = runGit("show", commitSha + ":" + relativePath);
        if (lines.isEmpty()) {
            return "";
        }
        if (lines.size() == 1 && lines.get(0).startsWith("fatal:")) {
            return "";
        }
        // `readLine` strips the line terminators, so CRLF sources come back with `\n` and no final
        // newline.
        return String.join("\n", lines);
    }

    public String readFileAtHead(String relativePath) throws IOException {
        Path file = repoRoot.resolve(relativePath);
        // Returns null for a missing file, unlike the "" from `readFileAtCommit`.
        if (!Files.exists(file)) {
            return null;
        }
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    public List<String> diffNameOnly(String oldSha, String newSha) throws IOException {
        return runGit("diff", "--name-only", oldSha, newSha);
    }

    public List<String> listFilesAtCommit(String commitSha) throws IOException {
        return runGit("ls-tree", "-r", "--name-only", commitSha);
    }

    private List<String> runGit(String... args) throws IOException {
        // For example, `runGit("diff", "--name-only", a, b)` becomes `git -C <repoRoot> diff
        // --name-only a b`.
        String[] command = new String[args.length + 3];
        command[0] = "git";
        command[1] = "-C";
        command[2] = repoRoot.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        ProcessBuilder builder = new ProcessBuilder(command);
        // Merging stderr means one reader drains all output, so the process cannot stall on a full
        // error pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        List<String> output = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
        }
        // The output is read to the end before waiting, so the child is never blocked writing
        // while this thread waits.
        try {
            int exitCode = process.waitFor();
            if (exitCode != 0 && !isBenignGitShowFailure(args, output)) {
                throw new IOException("git 命令失败: " + String.join(" ", command) + "\n" + String.join("\n", output));
            }
            return output;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("git 命令被中断", e);
        }
    }

    private boolean isBenignGitShowFailure(String[] args, List<String> output) {
        // Only `show` failures can be benign; the text is lowercased so that the checks match
        // regardless of case.
        if (args.length > 0 && "show".equals(args[0])) {
            String joined = String.join("\n", output).toLowerCase(Locale.ROOT);
            return joined.contains("exists on disk")
                    || joined.contains("bad object")
                    || (joined.contains("path") && joined.contains("does not exist"));
        }
        return false;
    }

    private String normalizePath(String path) {
        return path.replace("\\", "/");
    }

    private static final class PendingAdd {
        /**
         * Candidates are kept per class type in the order they were added, which is diff order.
         */
        private final Map<ClassType, List<PendingAdd.Candidate>> byType = new HashMap<>();

        private record Candidate(String path, String className) {
        }

        void add(String path, String className, ClassType classType, String source) {
            byType.computeIfAbsent(classType, k -> new ArrayList<>()).add(new Candidate(path, className));
        }

        boolean isEmpty() {
            // This stays true after every candidate has been polled, because drained lists remain
            // in the map.
            return byType.values().stream().allMatch(List::isEmpty);
        }

        Candidate poll(ClassType classType) {
            List<Candidate> list = byType.get(classType);
            if (list == null || list.isEmpty()) {
                return null;
            }
            // Removing from the front gives first-in, first-out pairing.
            return list.remove(0);
        }
    }
}

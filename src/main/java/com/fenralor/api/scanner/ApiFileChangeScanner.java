/*
 * Filters a git name-only diff between two commits down to the `.java` files that sit under any of
 * the given scan directories, keeping first-seen order and dropping repeats. `scanChangedFiles`
 * asks the git scanner for the changed paths, then normalizes each one before checking the suffix
 * and the directory prefix.
 */
package com.fenralor.api.scanner;

import com.fenralor.git.GitChangeScanner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 扫描 Controller / Feign 等 API 源码文件的变更。
 */
public class ApiFileChangeScanner {

    private final GitChangeScanner gitScanner;

    public ApiFileChangeScanner(GitChangeScanner gitScanner) {
        this.gitScanner = gitScanner;
    }

    /**
     * 获取指定 SHA 区间内，位于配置扫描目录下的所有变更 .java 文件（去重，保持顺序）。
     */
    public List<String> scanChangedFiles(Path repoRoot,
                                         List<String> scanDirs,
                                         String oldSha,
                                         String newSha) throws IOException {
        // A `LinkedHashSet` drops a path that appears twice while keeping the diff order for the
        // returned list.
        Set<String> changed = new LinkedHashSet<>();
        List<String> diffLines = gitScanner.diffNameOnly(oldSha, newSha);
        for (String line : diffLines) {
            String path = normalize(line);
            if (!path.endsWith(".java")) {
                continue;
            }
            // The suffix test runs first, so the prefix loop only runs for Java files.
            if (!isUnderScanDirs(path, scanDirs)) {
                continue;
            }
            changed.add(path);
        }
        return new ArrayList<>(changed);
    }

    private boolean isUnderScanDirs(String relativePath, List<String> scanDirs) {
        String normalized = relativePath.replace('\\', '/');
        for (String dir : scanDirs) {
            String prefix = dir.replace('\\', '/');
            // Adding a trailing slash makes `src/api` match `src/api/Foo.java` but not
            // `src/apiv2/Foo.java`.
            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }
            // An empty scan list matches nothing, so the caller gets an empty result.
            if (normalized.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private String normalize(String path) {
        return path.replace('\\', '/').trim();
    }
}

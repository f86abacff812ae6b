/*
 * Finds the API source files that changed between two commits and reads each one at both commits.
 * It turns each version into endpoint snapshots and passes the two pooled lists to one endpoint
 * diff, which returns the change reports. A single GitChangeScanner is shared by every stage: the
 * file scanner wraps it, file contents are read through it, and the parameter diff engine uses it
 * to resolve DTO classes at each commit. Whether a file is Feign is decided per file from its
 * directory prefix.
 */
package com.fenralor.api.analyzer;

import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.parser.EndpointSnapshotParser;
import com.fenralor.api.scanner.ApiFileChangeScanner;
import com.fenralor.config.AppConfig;
import com.fenralor.git.GitChangeScanner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ApiChangeAnalyzer {

    private final GitChangeScanner gitScanner;
    private final ApiFileChangeScanner fileScanner;

    public ApiChangeAnalyzer(GitChangeScanner gitScanner) {
        this.gitScanner = gitScanner;
        this.fileScanner = new ApiFileChangeScanner(gitScanner);
    }

    public List<EndpointChangeReport> analyze(Path repoRoot, AppConfig config, String oldSha, String newSha) throws IOException {
        List<String> changedFiles = fileScanner.scanChangedFiles(repoRoot, config.getAllApiScanDirs(), oldSha, newSha);
        // When no API file changed, this returns an immutable empty list, and no parser or diff
        // engine is built.
        if (changedFiles.isEmpty()) {
            return List.of();
        }

        EndpointSnapshotParser parser = new EndpointSnapshotParser(config.isApiExcludeFrameworkParams());
        // The search dirs are the model dirs followed by all API scan dirs, so DTOs can be
        // resolved from either place.
        ParameterDiffEngine parameterDiffEngine = new ParameterDiffEngine(repoRoot, buildSearchDirs(config),
                gitScanner, oldSha, newSha);
        EndpointDiffEngine endpointDiffEngine = new EndpointDiffEngine(parameterDiffEngine);

        List<EndpointSnapshot> oldSnapshots = new ArrayList<>();
        List<EndpointSnapshot> newSnapshots = new ArrayList<>();

        // Snapshots from every changed file go into two flat lists, and diff is called only once,
        // after the loop.
        for (String path : changedFiles) {
            boolean feign = isFeignPath(path, config);
            String oldSource = gitScanner.readFileAtCommit(oldSha, path);
            String newSource = gitScanner.readFileAtCommit(newSha, path);
            oldSnapshots.addAll(parser.parseSource(oldSource, path, feign));
            newSnapshots.addAll(parser.parseSource(newSource, path, feign));
        }

        return endpointDiffEngine.diff(oldSnapshots, newSnapshots);
    }

    /**
     * The list keeps its order and does not remove a directory listed in both config lists.
     */
    private List<String> buildSearchDirs(AppConfig config) {
        List<String> dirs = new ArrayList<>();
        dirs.addAll(config.getModelDirs());
        dirs.addAll(config.getAllApiScanDirs());
        return dirs;
    }

    /** 判断文件路径是否位于任一配置的 Feign 扫描目录下（统一使用 '/' 分隔符做前缀匹配）。 */
    private boolean isFeignPath(String path, AppConfig config) {
        String normalized = path.replace('\\', '/');
        for (String dir : config.getApiFeignScanDirs()) {
            String prefix = dir.replace('\\', '/');
            // The trailing slash stops a partial name match: dir "api/feign" becomes "api/feign/",
            // so "api/feignx/A.java" is not counted as Feign.
            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }
            if (normalized.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}

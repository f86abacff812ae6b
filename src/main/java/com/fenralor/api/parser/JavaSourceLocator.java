package com.fenralor.api.parser;

import com.fenralor.git.GitChangeScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class JavaSourceLocator {

    private final Path repoRoot;
    private final List<String> searchDirs;
    private final GitChangeScanner gitScanner;
    private final String commitSha;
    private List<String> committed;

    public JavaSourceLocator(Path repoRoot, List<String> searchDirs) {
        this(repoRoot, searchDirs, null, null);
    }

    /**
     * With a commit, files are looked up and read as of that commit instead of the working tree.
     */
    public JavaSourceLocator(Path repoRoot, List<String> searchDirs, GitChangeScanner gitScanner, String commitSha) {
        this.repoRoot = repoRoot;
        this.searchDirs = searchDirs;
        this.gitScanner = gitScanner;
        this.commitSha = commitSha;
    }

    public Optional<String> readSourceBySimpleName(String simpleClassName) throws IOException {
        Optional<Path> path = findFile(simpleClassName);
        if (path.isEmpty()) {
            return Optional.empty();
        }
        if (commitSha != null) {
            String relativePath = repoRoot.relativize(path.get()).toString().replace('\\', '/');
            return Optional.of(gitScanner.readFileAtCommit(commitSha, relativePath));
        }
        return Optional.of(Files.readString(path.get()));
    }

    /**
     * Returns the first file with that name, searching directories in list order. Backslashes
     * become slashes, and missing directories are skipped.
     */
    public Optional<Path> findFile(String simpleClassName) throws IOException {
        String fileName = simpleClassName + ".java";
        // The commit's file list is read once and kept.
        if (commitSha != null && committed == null) {
            committed = gitScanner.listFilesAtCommit(commitSha);
        }
        for (String dir : searchDirs) {
            Path root = repoRoot.resolve(dir.replace('\\', '/'));
            if (committed == null && !Files.exists(root)) {
                continue;
            }
            // The walk stream must be closed to release its directory handles. At a commit, the
            // commit's file list under the directory stands in for the walk.
            try (Stream<Path> walk = committed == null ? Files.walk(root) : committed.stream()
                    .map(repoRoot::resolve).filter(p -> p.normalize().startsWith(root.normalize()))) {
                Optional<Path> found = walk
                        .filter(p -> p.getFileName().toString().equals(fileName))
                        .findFirst();
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
}

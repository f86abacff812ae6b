package com.fenralor.api.parser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class JavaSourceLocator {

    private final Path repoRoot;
    private final List<String> searchDirs;

    public JavaSourceLocator(Path repoRoot, List<String> searchDirs) {
        this.repoRoot = repoRoot;
        this.searchDirs = searchDirs;
    }

    public Optional<String> readSourceBySimpleName(String simpleClassName) throws IOException {
        Optional<Path> path = findFile(simpleClassName);
        if (path.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(Files.readString(path.get()));
    }

    /**
     * Returns the first file with that name, searching directories in list order. Backslashes
     * become slashes, and missing directories are skipped.
     */
    public Optional<Path> findFile(String simpleClassName) throws IOException {
        String fileName = simpleClassName + ".java";
        for (String dir : searchDirs) {
            Path root = repoRoot.resolve(dir.replace('\\', '/'));
            if (!Files.exists(root)) {
                continue;
            }
            // The walk stream must be closed to release its directory handles.
            try (Stream<Path> walk = Files.walk(root)) {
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

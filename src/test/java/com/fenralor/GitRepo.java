/*
 * Drives the git command line against one folder so tests can build real commit history. The
 * constructor runs git init, write and delete change files and return this for chaining, and
 * commit stages everything, deletions included, and returns the new HEAD hash.
 */
package com.fenralor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A git repository in a test folder, committed with its own author.
 */
public final class GitRepo {

    public final Path root;

    public GitRepo(Path root) throws IOException {
        this.root = root;
        git("init", "-q");
    }

    public GitRepo write(String path, String content) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return this;
    }

    public GitRepo delete(String path) throws IOException {
        Files.delete(root.resolve(path));
        return this;
    }

    public String commit() throws IOException {
        git("add", "-A");
        // Identity and signing are set on this command alone, so the commit works whatever the
        // global git config holds.
        git("-c", "user.name=Test", "-c", "user.email=test@example.com", "-c", "commit.gpgsign=false",
                "commit", "-q", "-m", "change");
        return git("rev-parse", "HEAD").trim();
    }

    private String git(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("git", "-C", root.toString()));
        command.addAll(List.of(args));
        // stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
        // stall git, and a failure's IOException carries git's message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + "\n" + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return output;
    }
}

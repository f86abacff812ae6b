/*
 * Describes one model class file that a commit range modified, renamed or deleted, with enough to
 * fetch its old content.
 */
package com.fenralor.model;

/**
 * One changed model class file between two commits.
 */
public class ChangedClassFile {

    public enum ChangeStatus { MODIFIED, RENAMED, DELETED }

    private final String relativePath;
    /**
     * Null unless the second constructor sets it; pathForOldCommit then falls back to
     * relativePath.
     */
    private final String oldRelativePath;
    private final ChangeStatus status;
    private final String className;
    private final String oldClassName;
    private final ClassType classType;

    /**
     * Leaves the old path and old class name null, which suits a file whose path did not change.
     */
    public ChangedClassFile(String relativePath, ChangeStatus status, String className, ClassType classType) {
        this(relativePath, null, status, className, null, classType);
    }

    public ChangedClassFile(String relativePath, String oldRelativePath, ChangeStatus status,
                            String className, String oldClassName, ClassType classType) {
        this.relativePath = relativePath;
        this.oldRelativePath = oldRelativePath;
        this.status = status;
        this.className = className;
        this.oldClassName = oldClassName;
        this.classType = classType;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public ChangeStatus getStatus() {
        return status;
    }

    public String getClassName() {
        return className;
    }

    public String getOldClassName() {
        return oldClassName;
    }

    public ClassType getClassType() {
        return classType;
    }

    /**
     * Example: a rename from a/UserDto.java to b/UserDto.java reads a/UserDto.java from the old
     * commit; files without an old path read relativePath.
     */
    public String pathForOldCommit() {
        return oldRelativePath != null ? oldRelativePath : relativePath;
    }
}

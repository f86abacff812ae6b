/*
 * Kinds of change reported for one model class, each with its own notification label.
 */
package com.fenralor.model;

public enum ClassChangeKind {
    DELETED,
    RENAME_ONLY,
    RENAME_AND_FIELDS,
    FIELDS_ONLY
}

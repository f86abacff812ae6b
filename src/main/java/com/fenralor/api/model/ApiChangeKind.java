/*
 * Categories of endpoint-level change that a change report records.
 */
package com.fenralor.api.model;

public enum ApiChangeKind {
    NEW_ENDPOINT,
    REMOVED_ENDPOINT,
    PATH_CHANGED,
    METHOD_CHANGED,
    PARAM_CHANGED
}

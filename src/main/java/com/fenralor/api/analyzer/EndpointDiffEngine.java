/*
 * Pairs API endpoint snapshots of an old and a new commit in two passes and turns each pairing
 * into an EndpointChangeReport. The first pass matches by endpointKey and asks the
 * ParameterDiffEngine for parameter changes. Only the new snapshots left over go to the second
 * pass, which matches by fingerprint. Both passes take from one shared list of unmatched old
 * snapshots, and whatever is left in it at the end is reported as removed.
 */
package com.fenralor.api.analyzer;

import com.fenralor.api.model.ApiChangeKind;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.model.ParameterChange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Pairs the endpoints of two commits and reports what changed.
 */
public class EndpointDiffEngine {

    private final ParameterDiffEngine parameterDiffEngine;

    public EndpointDiffEngine(ParameterDiffEngine parameterDiffEngine) {
        this.parameterDiffEngine = parameterDiffEngine;
    }

    /**
     * Snapshots with the same endpointKey are compared by parameters. Of the rest, a new and an old
     * snapshot with the same fingerprint pair up once each: METHOD_CHANGED when the URI is the
     * same, else PATH_CHANGED. Unpaired ones are NEW_ENDPOINT or REMOVED_ENDPOINT.
     */
    public List<EndpointChangeReport> diff(List<EndpointSnapshot> oldSnapshots,
                                           List<EndpointSnapshot> newSnapshots) throws IOException {
        // Working copy that take shrinks; the caller's list is left as it is.
        List<EndpointSnapshot> unmatchedOld = new ArrayList<>(oldSnapshots);
        List<EndpointSnapshot> unmatchedNew = new ArrayList<>();
        List<EndpointChangeReport> reports = new ArrayList<>();

        for (EndpointSnapshot snapshot : newSnapshots) {
            // Each old snapshot is used up by one match, so two new snapshots with the same key
            // pair with two old ones in order. A surplus one falls through to the fingerprint
            // pass.
            EndpointSnapshot old = take(unmatchedOld, o -> o.endpointKey().equals(snapshot.endpointKey()));
            if (old == null) {
                unmatchedNew.add(snapshot);
                continue;
            }
            List<ParameterChange> changes = parameterDiffEngine.diff(old, snapshot);
            // A key match with no parameter changes gives no report at all.
            if (!changes.isEmpty()) {
                EndpointChangeReport report = report(ApiChangeKind.PARAM_CHANGED, snapshot, null);
                changes.forEach(report::addParameterChange);
                reports.add(report);
            }
        }

        // Runs only after every key match has been taken, so a fingerprint match cannot claim an
        // old snapshot that a later new snapshot would have matched by key. Example: old GET
        // /users/{id} and new POST /users/{id} with equal fingerprints give METHOD_CHANGED.
        for (EndpointSnapshot snapshot : unmatchedNew) {
            EndpointSnapshot old = take(unmatchedOld, o -> o.getFingerprint().equals(snapshot.getFingerprint()));
            if (old == null) {
                reports.add(report(ApiChangeKind.NEW_ENDPOINT, snapshot, null));
            } else {
                ApiChangeKind kind = old.getUri().equals(snapshot.getUri())
                        ? ApiChangeKind.METHOD_CHANGED
                        : ApiChangeKind.PATH_CHANGED;
                reports.add(report(kind, snapshot, old));
            }
        }
        for (EndpointSnapshot old : unmatchedOld) {
            // The old snapshot fills both the current and the previous method and URI.
            reports.add(report(ApiChangeKind.REMOVED_ENDPOINT, old, old));
        }
        return reports;
    }

    /**
     * Removes and returns the first snapshot that matches, or null.
     */
    private EndpointSnapshot take(List<EndpointSnapshot> snapshots, Predicate<EndpointSnapshot> match) {
        Iterator<EndpointSnapshot> it = snapshots.iterator();
        while (it.hasNext()) {
            EndpointSnapshot snapshot = it.next();
            if (match.test(snapshot)) {
                it.remove();
                return snapshot;
            }
        }
        return null;
    }

    private EndpointChangeReport report(ApiChangeKind kind, EndpointSnapshot snapshot, EndpointSnapshot old) {
        return new EndpointChangeReport(
                kind,
                snapshot.getHttpMethod(),
                old == null ? null : old.getHttpMethod(),
                snapshot.getUri(),
                old == null ? null : old.getUri(),
                snapshot.getSourceFile(),
                snapshot.getControllerClass(),
                snapshot.getMethodDescription());
    }
}

/*
 * Fills a class change report with what the change affects: endpoints whose parameter or return
 * types name the class and, when the config enables it, classes it is converted to. Both lookups
 * use the new class name and, after a rename, the old one too, so usages written against either
 * name are caught.
 */
package com.fenralor.analyzer;

import com.fenralor.config.AppConfig;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.ClassType;
import com.fenralor.parser.ConversionParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 影响面分析：接口入参/返回值匹配 + DTO-Entity 转换。
 */
public class ImpactAnalyzer {

    private final ConversionParser conversionParser = new ConversionParser();

    public void analyze(ClassChangeReport report, Map<String, ApiEndpoint> endpointIndex,
                        AppConfig config, Path repoRoot, String newSource, String oldSource) throws IOException {
        Set<String> matchNames = namesForMatching(report);

        // Entity and model classes are never matched against endpoints; only conversion analysis
        // can add impacts for them.
        if (report.getClassType() != ClassType.ENTITY && report.getClassType() != ClassType.MODEL) {
            matchEndpoints(report, endpointIndex, matchNames);
        }

        if (!config.isDtoEntityConversionEnabled()) {
            return;
        }
        analyzeConversion(report, config, repoRoot, newSource, oldSource, matchNames);
    }

    private Set<String> namesForMatching(ClassChangeReport report) {
        Set<String> names = new LinkedHashSet<>();
        names.add(report.getClassName());
        if (report.getOldClassName() != null && !report.getOldClassName().isBlank()) {
            names.add(report.getOldClassName());
        }
        return names;
    }

    private void matchEndpoints(ClassChangeReport report, Map<String, ApiEndpoint> endpointIndex, Set<String> matchNames) {
        List<ApiEndpoint> inputImpacts = new ArrayList<>();
        List<ApiEndpoint> frontendImpacts = new ArrayList<>();

        for (ApiEndpoint endpoint : endpointIndex.values()) {
            // One endpoint lands in both lists when the class is both a parameter and a return
            // type; matchesAnyType stops at the first hit, so an endpoint is added at most once
            // per list even when both names match.
            if (matchesAnyType(endpoint.getParamTypes(), matchNames)) {
                inputImpacts.add(endpoint);
            }
            if (matchesAnyType(endpoint.getReturnTypes(), matchNames)) {
                frontendImpacts.add(endpoint);
            }
        }

        inputImpacts.forEach(report::addInputImpact);
        frontendImpacts.forEach(report::addFrontendImpact);
    }

    private void analyzeConversion(ClassChangeReport report, AppConfig config, Path repoRoot,
                                   String newSource, String oldSource, Set<String> matchNames) throws IOException {
        for (String name : matchNames) {
            if (newSource != null && !newSource.isBlank()) {
                conversionParser.findConvertTargetsInClass(newSource, name)
                        .forEach(report::addConversionEntity);
            }
            // The old source is scanned only when it differs from the new one, so a deleted class,
            // whose path passes the same text for both, is scanned once.
            if (oldSource != null && !oldSource.isBlank() && !oldSource.equals(newSource)) {
                conversionParser.findConvertTargetsInClass(oldSource, name)
                        .forEach(report::addConversionEntity);
            }

            // Each configured directory is searched once per name, so after a rename every
            // directory is scanned twice.
            for (String scanDir : config.getConversionScanDirs()) {
                conversionParser.findBeanUtilsTargets(repoRoot.resolve(scanDir), name)
                        .forEach(report::addConversionEntity);
            }
        }
    }

    private boolean matchesAnyType(Collection<String> types, Set<String> classNames) {
        if (types == null) {
            return false;
        }
        for (String type : types) {
            // Matching is exact string equality, so a type string counts only when written exactly
            // like the class name.
            if (classNames.contains(type)) {
                return true;
            }
        }
        return false;
    }
}

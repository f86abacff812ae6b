/*
 * Builds one map of all controller and Feign endpoints, keyed by endpointKey, which the
 * class-change check searches by parameter and return types.
 */
package com.fenralor.analyzer;

import com.fenralor.config.AppConfig;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.parser.EndpointParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 构建接口端点索引。
 */
public class EndpointIndexBuilder {

    private final EndpointParser endpointParser = new EndpointParser();

    public Map<String, ApiEndpoint> buildIndex(Path repoRoot, AppConfig config) throws IOException {
        // LinkedHashMap keeps insertion order, and with putIfAbsent the first endpoint seen for a
        // key wins: controller directories are scanned before Feign ones, so a controller endpoint
        // keeps its slot when a Feign client has the same key.
        Map<String, ApiEndpoint> index = new LinkedHashMap<>();

        for (String dir : config.getControllerScanDirs()) {
            addEndpoints(index, endpointParser.scanControllerDirectory(repoRoot.resolve(dir), dir));
        }
        for (String dir : config.getFeignScanDirs()) {
            addEndpoints(index, endpointParser.scanFeignDirectory(repoRoot.resolve(dir), dir));
        }
        return index;
    }

    private void addEndpoints(Map<String, ApiEndpoint> index, List<ApiEndpoint> endpoints) {
        for (ApiEndpoint endpoint : endpoints) {
            index.putIfAbsent(endpoint.endpointKey(), endpoint);
        }
    }
}

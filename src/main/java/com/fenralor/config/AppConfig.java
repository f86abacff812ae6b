/*
 * Holds the checker settings read from a YAML file, where any missing or wrongly typed entry falls
 * back to a default: true for flags, an empty list for directories and "" for the webhook URL.
 * `load` walks the nested maps with small converters and assigns every field itself. The API scan
 * directories fall back to the class-check endpoint directories when their own lists are empty.
 * Getters hand out the stored lists directly, so callers that change a list change the config.
 */
package com.fenralor.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class AppConfig {

    /**
     * These initializers only matter for an instance made with the implicit constructor; `load`
     * overwrites every field.
     */
    private boolean masterEnabled = true;
    private boolean classCheckEnabled = true;
    private boolean dtoEntityConversionEnabled = true;
    private List<String> modelDirs = new ArrayList<>();
    private List<String> controllerScanDirs = new ArrayList<>();
    private List<String> feignScanDirs = new ArrayList<>();
    private List<String> conversionScanDirs = new ArrayList<>();
    private String wecomWebhookUrl = "";
    private boolean wecomEnabled = true;
    private boolean onlyOnChange = true;

    private boolean apiCheckEnabled = true;
    /** API 检查时是否排除框架参数 */
    private boolean apiExcludeFrameworkParams = true;
    /**
     * After `load` this is empty only if both `api_check.endpoint_scan.controllers` and
     * `class_check.endpoint_scan.controllers` are absent or empty.
     */
    private List<String> apiControllerScanDirs = new ArrayList<>();
    private List<String> apiFeignScanDirs = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static AppConfig load(Path configPath) throws IOException {
        Yaml yaml = new Yaml();
        Map<String, Object> root;
        try (InputStream in = Files.newInputStream(configPath)) {
            root = yaml.load(in);
        }
        // An empty YAML document loads as null; using an empty map lets every lookup below fall
        // back to its default.
        if (root == null) {
            root = Map.of();
        }

        AppConfig config = new AppConfig();

        Map<String, Object> checker = mapOrEmpty(root.get("checker"));
        config.masterEnabled = boolOrDefault(checker.get("enabled"), true);

        Map<String, Object> classCheck = mapOrEmpty(root.get("class_check"));
        config.classCheckEnabled = boolOrDefault(classCheck.get("enabled"), true);

        // `dto_entity_conversion` is read inside `class_check`, not at the root.
        Map<String, Object> conversion = mapOrEmpty(classCheck.get("dto_entity_conversion"));
        config.dtoEntityConversionEnabled = boolOrDefault(conversion.get("enabled"), true);

        config.modelDirs = stringList(classCheck.get("model_dirs"));

        Map<String, Object> endpointScan = mapOrEmpty(classCheck.get("endpoint_scan"));
        config.controllerScanDirs = stringList(endpointScan.get("controllers"));
        config.feignScanDirs = stringList(endpointScan.get("feign_apis"));

        config.conversionScanDirs = stringList(classCheck.get("conversion_scan"));

        Map<String, Object> wecom = mapOrEmpty(root.get("wecom"));
        config.wecomWebhookUrl = stringOrEmpty(wecom.get("webhook_url"));
        config.wecomEnabled = boolOrDefault(wecom.get("enabled"), true);

        Map<String, Object> notify = mapOrEmpty(root.get("notify"));
        config.onlyOnChange = boolOrDefault(notify.get("only_on_change"), true);

        Map<String, Object> apiCheck = mapOrEmpty(root.get("api_check"));
        config.apiCheckEnabled = boolOrDefault(apiCheck.get("enabled"), true);
        config.apiExcludeFrameworkParams = boolOrDefault(apiCheck.get("exclude_framework_params"), true);

        Map<String, Object> apiEndpointScan = mapOrEmpty(apiCheck.get("endpoint_scan"));
        config.apiControllerScanDirs = stringList(apiEndpointScan.get("controllers"));
        config.apiFeignScanDirs = stringList(apiEndpointScan.get("feign_apis"));
        // A copy is taken, so later changes to one list do not show in the other; for example,
        // with no API controllers but class-check controllers `[web]`, this becomes `[web]`.
        if (config.apiControllerScanDirs.isEmpty()) {
            config.apiControllerScanDirs = new ArrayList<>(config.controllerScanDirs);
        }
        if (config.apiFeignScanDirs.isEmpty()) {
            config.apiFeignScanDirs = new ArrayList<>(config.feignScanDirs);
        }

        return config;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapOrEmpty(Object value) {
        // Only the value's type is checked; keys are not checked to be strings.
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return Map.of();
    }

    private static List<String> stringList(Object value) {
        // Anything that is not a list, such as a single string, yields an empty list; null items
        // are dropped and others go through `toString`, so `5` becomes "5".
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    private static boolean boolOrDefault(Object value, boolean defaultValue) {
        // Only a real YAML boolean counts; a quoted "false" is a string and yields the default.
        if (value instanceof Boolean flag) {
            return flag;
        }
        return defaultValue;
    }

    private static String stringOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    public boolean isMasterEnabled() {
        return masterEnabled;
    }

    public boolean isClassCheckEnabled() {
        return classCheckEnabled;
    }

    public boolean isDtoEntityConversionEnabled() {
        return dtoEntityConversionEnabled;
    }

    public List<String> getModelDirs() {
        return modelDirs;
    }

    public List<String> getControllerScanDirs() {
        return controllerScanDirs;
    }

    public List<String> getFeignScanDirs() {
        return feignScanDirs;
    }

    public List<String> getConversionScanDirs() {
        return conversionScanDirs;
    }

    public String getWecomWebhookUrl() {
        return wecomWebhookUrl;
    }

    public boolean isWecomEnabled() {
        return wecomEnabled;
    }

    public boolean isOnlyOnChange() {
        return onlyOnChange;
    }

    public boolean isApiCheckEnabled() {
        return apiCheckEnabled;
    }

    public boolean isApiExcludeFrameworkParams() {
        return apiExcludeFrameworkParams;
    }

    public List<String> getApiControllerScanDirs() {
        return apiControllerScanDirs;
    }

    public List<String> getApiFeignScanDirs() {
        return apiFeignScanDirs;
    }

    /**
     * Builds a new list on each call, with controller directories first and then Feign
     * directories; duplicates are kept.
     */
    public List<String> getAllApiScanDirs() {
        List<String> dirs = new ArrayList<>();
        dirs.addAll(apiControllerScanDirs);
        dirs.addAll(apiFeignScanDirs);
        return dirs;
    }
}

/*
 * Command-line entry point that reads the config, then runs the class-change check and the
 * API-change check in that order against one shared Git scanner and the two commits given as
 * options. Each check can be switched off by its own flag, and the master flag stops the whole run
 * first. Counts returned by both checks are summed, and the modifier and modify time are passed
 * through unchanged to the notifiers.
 */
package com.fenralor;

import com.fenralor.analyzer.ClassChangeAnalyzer;
import com.fenralor.analyzer.EndpointIndexBuilder;
import com.fenralor.api.analyzer.ApiChangeAnalyzer;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.notify.ApiChangeNotifier;
import com.fenralor.config.AppConfig;
import com.fenralor.git.GitChangeScanner;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.notify.WeComNotifier;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * 统一入口：先类变更检测，再 API 变更检测。
 */
@CommandLine.Command(name = "code-checker", mixinStandardHelpOptions = true, description = "检测类变更与 API 变更并发送企业微信通知")
public class CodeCheckMain implements Callable<Integer> {

    /**
     * All six options are required, so picocli rejects a run that lacks any of them before call()
     * is reached.
     */
    @CommandLine.Option(names = "--config", required = true, description = "配置文件路径")
    private Path config;

    @CommandLine.Option(names = "--repo-root", required = true, description = "仓库根目录")
    private Path repoRoot;

    @CommandLine.Option(names = "--old-sha", required = true, description = "旧提交 SHA")
    private String oldSha;

    @CommandLine.Option(names = "--new-sha", required = true, description = "新提交 SHA")
    private String newSha;

    @CommandLine.Option(names = "--modifier", required = true, description = "修改人")
    private String modifier;

    @CommandLine.Option(names = "--modify-time", required = true, description = "修改时间")
    private String modifyTime;

    public static void main(String[] args) {
        // execute parses args, runs call() and turns its return value, or a usage or execution
        // error, into the exit code passed to System.exit.
        int exitCode = new CommandLine(new CodeCheckMain()).execute(args);
        System.exit(exitCode);
    }

    @Override
    public Integer call() throws Exception {
        AppConfig appConfig = AppConfig.load(config.toAbsolutePath());
        // The master flag is checked before any scanner is built, so a disabled run never touches
        // the repository.
        if (!appConfig.isMasterEnabled()) {
            System.out.println("变更检测已全部关闭（checker.enabled=false）");
            return 0;
        }

        GitChangeScanner gitScanner = new GitChangeScanner(repoRoot.toAbsolutePath());
        // Sum of the counts returned by the two checks; it only decides whether the silent-exit
        // message is printed.
        int totalSent = 0;

        if (appConfig.isClassCheckEnabled()) {
            totalSent += executeClassCheck(appConfig, gitScanner);
        } else {
            System.out.println("类变更检测已关闭（class_check.enabled=false）");
        }

        if (appConfig.isApiCheckEnabled()) {
            totalSent += executeApiCheck(appConfig, gitScanner);
        } else {
            System.out.println("API 变更检测已关闭（api_check.enabled=false）");
        }

        if (totalSent == 0 && appConfig.isOnlyOnChange()) {
            System.out.println("无变更，静默退出");
        }
        // The exit code is 0 on every path that returns normally, whether or not anything was
        // sent.
        return 0;
    }

    private int executeClassCheck(AppConfig appConfig, GitChangeScanner gitScanner) throws Exception {
        System.out.println("=== 类变更检测 ===");
        EndpointIndexBuilder indexBuilder = new EndpointIndexBuilder();
        // The endpoint index is built only for the class check; the API check works from the two
        // commits without it.
        Map<String, ApiEndpoint> endpointIndex = indexBuilder.buildIndex(repoRoot.toAbsolutePath(), appConfig);
        System.out.println("已索引接口数量: " + endpointIndex.size());

        ClassChangeAnalyzer analyzer = new ClassChangeAnalyzer(gitScanner);
        List<ClassChangeReport> reports = analyzer.analyze(
                repoRoot.toAbsolutePath(), appConfig, oldSha, newSha, endpointIndex);

        System.out.println("检测到需通知的类变更数量: " + reports.size());
        if (reports.isEmpty()) {
            return 0;
        }

        WeComNotifier notifier = new WeComNotifier();
        // With WeCom enabled the count is whatever sendAll returns; otherwise reports are only
        // logged and every report is counted.
        if (appConfig.isWecomEnabled()) {
            return notifier.sendAll(appConfig.getWecomWebhookUrl(), reports, modifier, modifyTime);
        }
        notifier.logAll(reports, modifier, modifyTime);
        return reports.size();
    }

    private int executeApiCheck(AppConfig appConfig, GitChangeScanner gitScanner) throws Exception {
        System.out.println("=== API 变更检测 ===");
        ApiChangeAnalyzer analyzer = new ApiChangeAnalyzer(gitScanner);
        List<EndpointChangeReport> reports = analyzer.analyze(
                repoRoot.toAbsolutePath(), appConfig, oldSha, newSha);

        System.out.println("检测到需通知的 API 变更数量: " + reports.size());
        if (reports.isEmpty()) {
            return 0;
        }

        ApiChangeNotifier notifier = new ApiChangeNotifier();
        // Here the WeCom flag is passed into sendAll instead of being branched on, so both cases
        // go through one call and its returned count.
        return notifier.sendAll(
                appConfig.getWecomWebhookUrl(), reports, modifier, modifyTime, appConfig.isWecomEnabled());
    }
}

/*
 * Sends markdown text to a WeCom group robot webhook over one reused HttpClient, or prints it as a
 * preview to standard output.
 */
package com.fenralor.common;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * 企业微信群机器人 Markdown 消息发送器。
 */
public class WeComMarkdownSender {

    /**
     * Bounds both connecting and waiting for the response of each send.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * One client per sender, reused by every send.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * POSTs {"msgtype":"markdown","markdown":{"content":…}}. True only for HTTP 200 with errcode 0;
     * any other outcome prints why and returns false, with no throw and no retry.
     */
    public boolean send(String webhookUrl, String markdown) {
        // A missing webhook is reported and skipped before any JSON is built or any request is
        // made.
        if (webhookUrl == null || webhookUrl.isBlank()) {
            System.out.println("未配置 wecom.webhook_url，跳过发送");
            return false;
        }
        // Gson builds the body, so quotes, line breaks and non-ASCII text in the markdown are
        // escaped as JSON requires.
        JsonObject content = new JsonObject();
        content.addProperty("content", markdown);
        JsonObject message = new JsonObject();
        message.addProperty("msgtype", "markdown");
        message.add("markdown", content);
        try {
            // The URL is trimmed so stray whitespace from configuration does not make URI.create
            // fail.
            HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl.trim()))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(message.toString(), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = client.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A 200 alone is not success, because the robot reports errors in the JSON errcode. A
            // body without that field throws and ends in the catch below.
            if (response.statusCode() == 200
                    && JsonParser.parseString(response.body()).getAsJsonObject().get("errcode").getAsInt() == 0) {
                return true;
            }
            System.out.println("企业微信发送失败: HTTP " + response.statusCode() + " " + response.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
            System.out.println("企业微信发送被中断");
        } catch (IOException | RuntimeException e) {
            // Covers a failed connection, a malformed URL and an answer that is not the expected JSON.
            System.out.println("企业微信发送异常: " + e);
        }
        return false;
    }

    public void logPreview(String title, String markdown) {
        System.out.println("========== 预览: " + title + " ==========");
        System.out.println(markdown);
    }
}

/*
 * End-to-end tests of CodeCheckMain through picocli. makeRepo builds one temporary git repository
 * with two commits, and each test runs the command between those commits and asserts on what it
 * prints. check fills the CONFIG placeholders, writes the config into the shared temp folder and
 * captures System.out, where the notices are printed as previews when sending is off. notice cuts
 * one notice out of that output. The repository, both hashes and the config file are static and
 * shared, so every check call overwrites the previous config.
 */
package com.fenralor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both checks run through CodeCheckMain on a Spring-shaped repo with two commits.
 */
class CodeCheckMainTest {

    /**
     * Prefix of every written source; it matches the directories named in CONFIG.
     */
    private static final String SRC = "src/main/java/com/example/";
    /**
     * Each {name} is a placeholder replaced by check: "checker: {enabled: {checker}}" becomes
     * "checker: {enabled: true}", a YAML flow mapping, because only the inner braces match a
     * placeholder key.
     */
    private static final String CONFIG = """
            checker: {enabled: {checker}}
            class_check:
              enabled: {class}
              model_dirs: [src/main/java/com/example/dto]
              endpoint_scan:
                controllers: [src/main/java/com/example/controller]
                feign_apis: [src/main/java/com/example/feign]
              conversion_scan: [src/main/java/com/example/service]
              dto_entity_conversion: {enabled: {conversion}}
            api_check: {enabled: {api}, exclude_framework_params: {framework}}
            wecom: {enabled: {wecom}, webhook_url: "{url}"}
            notify: {only_on_change: {onlyOnChange}}
            """;

    @TempDir
    static Path dir;
    private static GitRepo repo;
    private static String oldSha;
    private static String newSha;

    @BeforeAll
    static void makeRepo() throws Exception {
        repo = new GitRepo(Files.createDirectories(dir.resolve("repo")));
        // First commit: a controller with seven endpoints, a Feign client, DTOs, a VO, an entity,
        // and a service that copies UserDto into UserAuditEntity. AdminController sits in "other",
        // outside the scanned controller directory.
        repo.write(SRC + "controller/UserController.java", """
                @RestController
                @RequestMapping("/api/users")
                public class UserController {
                    /** 创建用户 */
                    @PostMapping
                    public Result<UserVo> create(@RequestBody UserDto dto) { return null; }
                    @GetMapping("/{id}")
                    public Result<List<UserVo>> get(@PathVariable("id") Long id) { return null; }
                    @GetMapping("/list")
                    public List<UserVo> list(@RequestParam String name, @RequestBody LegacyDto legacy) { return null; }
                    @GetMapping("/old")
                    public void old() { }
                    /** 旧版 & 兼容 */
                    @GetMapping("/legacy")
                    public void legacy() { }
                    @GetMapping("/toggle")
                    public void toggle() { }
                    @PostMapping("/order")
                    public void order(@RequestBody OrderDto order) { }
                }
                """)
                .write(SRC + "feign/UserClient.java", """
                        @FeignClient(name = "user-service", path = "/remote")
                        public interface UserClient {
                            @PostMapping("/users")
                            UserVo save(@RequestBody UserDto dto);
                        }
                        """)
                .write(SRC + "other/AdminController.java",
                        "@RestController public class AdminController { @GetMapping(\"/admin\") void a() { } }")
                .write(SRC + "dto/UserDto.java", """
                        /** 用户入参 */
                        public class UserDto {
                            private static final long serialVersionUID = 1L;
                            @Schema(description = "主键")
                            private Long id;
                            @Schema(description = "昵称")
                            private String nickName;
                            private String phone;
                            private List<String> tags;
                            public UserEntity toEntity() { return null; }
                        }
                        """)
                .write(SRC + "dto/ProfileDto.java", "public class ProfileDto { String bio; int x() { return 1; } }")
                .write(SRC + "dto/LegacyDto.java", "public class LegacyDto { String x; }")
                .write(SRC + "dto/OrderDto.java", "public class OrderDto { Long orderId; AddressDto address; }")
                .write(SRC + "dto/Order2Dto.java",
                        "public class Order2Dto { Long orderId; String remark; ShipAddressDto address; }")
                .write(SRC + "dto/AddressDto.java", "public class AddressDto { String city; }")
                .write(SRC + "dto/ShipAddressDto.java", "public class ShipAddressDto { Integer city; }")
                .write(SRC + "vo/UserVo.java", "@Schema(description = \"用户视图\") public class UserVo { Long id; }")
                .write(SRC + "entity/UserEntity.java", "public class UserEntity { Long id; }")
                .write(SRC + "service/UserService.java", """
                        public class UserService {
                            void save(UserDto dto) { BeanUtils.copyProperties(dto, new UserAuditEntity()); }
                        }
                        """);
        oldSha = repo.commit();

        // Each replace yields one kind of change: /old becomes DELETE /{id}, /legacy changes path,
        // /toggle changes method, list swaps its LegacyDto body for a page query parameter, get
        // retypes id and gains a servlet request, order takes Order2Dto, and every UserVo becomes
        // UserInfoVo. The /old pattern starts after its annotation's indent, because the text
        // block's own indentation is stripped while the method line keeps the file's four spaces.
        String controller = Files.readString(repo.root.resolve(SRC + "controller/UserController.java"))
                .replace("""
                        @GetMapping("/old")
                            public void old() { }
                        """, """
                        @DeleteMapping("/{id}")
                            public void remove(@PathVariable Long id) { }
                        """)
                .replace("\"/legacy\"", "\"/legacy-v2\"")
                .replace("@GetMapping(\"/toggle\")", "@PostMapping(\"/toggle\")")
                .replace("@RequestBody LegacyDto legacy", "@RequestParam Integer page")
                .replace("get(@PathVariable(\"id\") Long id)", "get(@PathVariable(\"id\") String id, HttpServletRequest request)")
                .replace("OrderDto order", "Order2Dto order")
                .replace("UserVo", "UserInfoVo");
        // Second commit: the same VO rename in the Feign client, a method change in the unscanned
        // AdminController, field type, rename, add and collection changes in UserDto, and an edit
        // inside a ProfileDto method. LegacyDto and UserVo are deleted, and UserInfoVo is added
        // with UserVo's content.
        repo.write(SRC + "controller/UserController.java", controller)
                .write(SRC + "feign/UserClient.java", Files.readString(repo.root.resolve(SRC + "feign/UserClient.java"))
                        .replace("UserVo", "UserInfoVo"))
                .write(SRC + "other/AdminController.java",
                        "@RestController public class AdminController { @PostMapping(\"/admin\") void a() { } }")
                .write(SRC + "dto/UserDto.java", Files.readString(repo.root.resolve(SRC + "dto/UserDto.java"))
                        .replace("private Long id;", "private String id;")
                        .replace("nickName", "displayName")
                        .replace("private String phone;", "@Schema(description = \"邮箱\") private String email;")
                        .replace("List<String> tags", "Set<String> tags"))
                .write(SRC + "dto/ProfileDto.java", "public class ProfileDto { String bio; int x() { return 2; } }")
                .delete(SRC + "dto/LegacyDto.java")
                .delete(SRC + "vo/UserVo.java")
                .write(SRC + "vo/UserInfoVo.java", "@Schema(description = \"用户视图\") public class UserInfoVo { Long id; }");
        newSha = repo.commit();
    }

    @Test
    void startPrintsUsageAndRejectsAMissingOption() {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        CommandLine help = new CommandLine(new CodeCheckMain()).setOut(new PrintWriter(out));
        // Help exits with 0 and prints usage; without --config the command exits with 2, picocli's
        // usage-error code, and reports the missing option on the error writer.
        assertEquals(0, help.execute("--help"));
        assertTrue(out.toString().startsWith("Usage: code-checker"), out.toString());

        CommandLine missing = new CommandLine(new CodeCheckMain()).setErr(new PrintWriter(err));
        assertEquals(2, missing.execute("--repo-root", ".", "--old-sha", "a", "--new-sha", "b",
                "--modifier", "m", "--modify-time", "t"));
        assertTrue(err.toString().contains("Missing required option: '--config=<config>'"), err.toString());
    }

    @Test
    void classCheckPreviewsOneNoticePerChangedClass() throws Exception {
        // With the API check off only the class check runs; three classes need a notice: UserDto's
        // fields, UserVo renamed to UserInfoVo, and LegacyDto deleted, while ProfileDto changed
        // only inside a method and gets none.
        String out = check(oldSha, newSha, "api=false");
        assertTrue(out.contains("检测到需通知的类变更数量: 3"), out);

        String dto = notice(out, "类变更 [FIELDS_ONLY] UserDto");
        assertTrue(dto.contains("# 【类变更通知】") && dto.contains("字段变更") && dto.contains("用户入参"), dto);
        // The field's Schema description is shown beside its type change, and nickName to
        // displayName is paired as a rename because its type and description stay the same.
        assertTrue(dto.contains("[修改]</font>  `id`  说明:  <font color=\"comment\">主键</font>  类型:  "
                + "<font color=\"warning\">Long</font> → <font color=\"info\">String</font>"), dto);
        assertTrue(dto.contains("[重命名]</font>  <font color=\"comment\">nickName</font> → "
                + "<font color=\"info\">displayName</font>  说明:  <font color=\"comment\">昵称</font>"), dto);
        assertTrue(dto.contains("[新增]</font>  `email`  说明:  <font color=\"comment\">邮箱</font>"), dto);
        assertTrue(dto.contains("[删除]</font>  `phone`"), dto);
        // tags has no Schema description, so the placeholder text appears, and the generic
        // brackets are HTML-escaped in the markdown.
        assertTrue(dto.contains("`tags`  说明:  <font color=\"comment\">（无说明）</font>  类型:  "
                + "<font color=\"warning\">List&lt;String&gt;</font> → <font color=\"info\">Set&lt;String&gt;</font>"), dto);
        // UserDto is the request body of both POST /api/users and the Feign save, so both are
        // listed in the parameter section, which comes before the return-value section.
        assertTrue(dto.indexOf("**入参**") < dto.indexOf("`POST /api/users`")
                && dto.indexOf("`POST /remote/users`") < dto.indexOf("**返回值**"), dto);
        // Conversion targets: UserEntity comes from UserDto.toEntity(), and UserAuditEntity from
        // the copyProperties call in the scanned service.
        assertTrue(dto.contains("`UserEntity`") && dto.contains("`UserAuditEntity`"), dto);

        String vo = notice(out, "类变更 [RENAME_ONLY] UserInfoVo");
        assertTrue(vo.contains("<font color=\"warning\">UserVo</font> → <font color=\"info\">UserInfoVo</font>"), vo);
        // The renamed VO is a return type, so GET /api/users/{id} (through Result<List<...>>) and
        // the Feign save appear after the return-value heading, and the class description carries
        // over the rename.
        assertTrue(vo.indexOf("**返回值**") < vo.indexOf("`GET /api/users/{id}`")
                && vo.contains("`POST /remote/users`") && vo.contains("用户视图"), vo);
        assertTrue(notice(out, "类变更 [DELETED] LegacyDto").contains("删除类"), out);
        assertFalse(out.contains("ProfileDto"), out);

        // With dto_entity_conversion off, the conversion part is absent from the output.
        assertFalse(check(oldSha, newSha, "api=false", "conversion=false").contains("DTO-Entity"));
    }

    @Test
    void apiCheckPreviewsOneNoticePerChangedEndpoint() throws Exception {
        String out = check(oldSha, newSha, "class=false");
        assertTrue(out.contains("检测到需通知的 API 变更数量: 9"), out);
        // /admin never appears, though its method changed, because AdminController lies outside
        // the configured controller and Feign directories.
        assertFalse(out.contains("/admin"), out);

        assertTrue(notice(out, "[NEW_ENDPOINT]").contains("新增接口")
                && notice(out, "[NEW_ENDPOINT]").contains("DELETE</font>  `/api/users/{id}`"), out);
        assertTrue(notice(out, "[REMOVED_ENDPOINT]").contains("GET</font>  `/api/users/old`"), out);
        String path = notice(out, "[PATH_CHANGED]");
        assertTrue(path.contains("【API路径变更通知】") && path.contains("修改路径")
                && path.contains("`/api/users/legacy`") && path.contains("`/api/users/legacy-v2`")
                && path.contains("旧版 &amp; 兼容</font>"), path);
        String method = notice(out, "[METHOD_CHANGED]");
        assertTrue(method.contains("【API请求方式变更通知】") && method.contains("原请求方式:  <font color=\"warning\">GET")
                && method.contains("新请求方式:  <font color=\"info\">POST"), method);

        // Everything from the first parameter-change notice to the end of the output, so the
        // checks below can span several such notices.
        String params = out.substring(out.indexOf("[PARAM_CHANGED]"));
        // list lost its LegacyDto body, whose only field x is reported removed, and gained the
        // page query parameter.
        assertTrue(params.contains("[新增]</font>  `page`") && params.contains("[删除]</font>  `x`"), params);
        assertTrue(params.contains("[修改]</font>  `id`  说明:  <font color=\"comment\">（无说明）</font>  类型:  "
                + "<font color=\"warning\">Long</font> → <font color=\"info\">String</font>"), params);
        // Order2Dto replaces OrderDto as the body: remark is new, and address.city is compared
        // through the nested AddressDto and ShipAddressDto types.
        assertTrue(params.contains("**order**  `Order2Dto`") && params.contains("[新增]</font>  `remark`")
                && params.contains("`address.city`  说明:  <font color=\"comment\">（无说明）</font>  类型:  "
                + "<font color=\"warning\">String</font> → <font color=\"info\">Integer</font>"), params);
        // UserDto's field changes also count as parameter changes of the endpoints that take it as
        // a body.
        assertTrue(params.contains("**dto**  `UserDto`") && params.contains("`id`  说明:  <font color=\"comment\">主键"
                + "</font>  类型:  <font color=\"warning\">Long</font> → <font color=\"info\">String</font>"), params);
        // framework defaults to true in check, so get's new HttpServletRequest is not reported;
        // turning that setting off reports it as added.
        assertFalse(params.contains("`request`"), params);

        assertTrue(check(oldSha, newSha, "class=false", "framework=false")
                .contains("[新增]</font>  `request`"));
    }

    @Test
    void sendsEveryNoticeToTheWebhookAndCountsOnlySuccessfulSends() throws Exception {
        List<JsonObject> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; each request body is stored as JSON and
        // answered with an errcode 0 reply, which the program counts as a sent notice.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            byte[] answer = "{\"errcode\":0,\"errmsg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String url = "url=http://127.0.0.1:" + server.getAddress().getPort() + "/send?key=test";
        String out;
        try {
            out = check(oldSha, newSha, "wecom=true", url);
        } finally {
            // Stopping in finally frees the port even if the check throws.
            server.stop(0);
        }
        assertTrue(out.contains("总共发送 3 条类变更通知") && out.contains("总共发送 9 条 API 变更通知"), out);
        // 3 class notices plus 9 API notices give 12 posts, each a markdown message whose content
        // starts with a notice heading.
        assertEquals(12, received.size());
        for (JsonObject message : received) {
            assertEquals("markdown", message.get("msgtype").getAsString());
            assertTrue(message.getAsJsonObject("markdown").get("content").getAsString().startsWith("# 【"));
        }

        // The server is stopped now, so all 12 sends fail; split with limit -1 counts occurrences
        // of the error text (n occurrences give n + 1 parts), and no total line is printed.
        String failed = check(oldSha, newSha, "wecom=true", url);
        assertEquals(12, failed.split("企业微信发送异常", -1).length - 1, failed);
        assertFalse(failed.contains("总共发送"), failed);
    }

    @Test
    void switchesTurnChecksAndMessagesOff() throws Exception {
        String off = check(oldSha, newSha, "checker=false");
        // checker=false stops everything before any section header is printed.
        assertTrue(off.contains("变更检测已全部关闭（checker.enabled=false）") && !off.contains("==="), off);

        String noClass = check(oldSha, newSha, "class=false");
        assertTrue(noClass.contains("类变更检测已关闭（class_check.enabled=false）")
                && !noClass.contains("=== 类变更检测 ===") && noClass.contains("=== API 变更检测 ==="), noClass);
        String noApi = check(oldSha, newSha, "api=false");
        assertTrue(noApi.contains("API 变更检测已关闭（api_check.enabled=false）")
                && !noApi.contains("=== API 变更检测 ==="), noApi);

        // A commit compared with itself has no changes: with only_on_change the program prints its
        // silent-exit line, and without it that line is absent.
        assertTrue(check(newSha, newSha).contains("无变更，静默退出"));
        assertFalse(check(newSha, newSha, "onlyOnChange=false").contains("无变更"));
    }

    /** Runs the program with the config's placeholders set to true, preview mode, or the overrides. */
    private static String check(String from, String to, String... overrides) throws Exception {
        // Defaults run every check in preview mode with an empty webhook URL. Overrides are
        // "key=value" strings split at the first '=' only, so the url value, whose query holds its
        // own '=', stays whole.
        Map<String, String> values = new HashMap<>(Map.of("checker", "true", "class", "true", "conversion", "true",
                "api", "true", "framework", "true", "wecom", "false", "url", "", "onlyOnChange", "true"));
        for (String override : overrides) {
            String[] pair = override.split("=", 2);
            values.put(pair[0], pair[1]);
        }
        // Every default key has a placeholder in CONFIG, so no brace placeholder is left in the
        // written YAML.
        String yaml = CONFIG;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            yaml = yaml.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // Every call overwrites this same file.
        Path config = Files.writeString(dir.resolve("code-checker.yml"), yaml);

        // The program prints to System.out, so that stream is swapped for an autoflushing UTF-8
        // one and restored in finally; the Chinese text then decodes correctly from the buffer.
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            // Exit code 0 is required for every run, including the one where all sends fail.
            assertEquals(0, new CommandLine(new CodeCheckMain()).execute("--config", config.toString(),
                    "--repo-root", repo.root.toString(), "--old-sha", from, "--new-sha", to,
                    "--modifier", "张三", "--modify-time", "2026-12-16 10:00"));
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** The preview whose title line contains the title, up to the next preview. */
    private static String notice(String out, String title) {
        // Returns the text from the title to the next preview header, or to the end of the output
        // for the last notice; a missing title fails with the whole output in the message.
        int start = out.indexOf(title);
        assertTrue(start >= 0, "no notice " + title + " in\n" + out);
        int end = out.indexOf("========== 预览", start);
        return out.substring(start, end < 0 ? out.length() : end);
    }
}

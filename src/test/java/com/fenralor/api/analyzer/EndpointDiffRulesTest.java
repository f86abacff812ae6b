/*
 * Tests EndpointDiffEngine together with EndpointSnapshotParser. diff parses an old and a new
 * source with the parser that drops framework parameters and diffs the two snapshot lists.
 * ParameterDiffEngine looks up body types as classes under the repo's dto folder. Each report
 * renders as kind, method and URI, then the old method and URI in parentheses, then one
 * type:name:paramType:detail entry per parameter change.
 */
package com.fenralor.api.analyzer;

import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.parser.EndpointSnapshotParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EndpointDiffRulesTest {

    private static List<String> diff(Path repo, String oldSource, String newSource) throws Exception {
        EndpointSnapshotParser parser = new EndpointSnapshotParser(true);
        EndpointDiffEngine engine = new EndpointDiffEngine(new ParameterDiffEngine(repo, List.of("dto"), null, null, null));
        return engine.diff(parser.parseSource(oldSource, "UserController.java", false),
                        parser.parseSource(newSource, "UserController.java", false)).stream()
                .map(r -> r.getChangeKind() + " " + r.getHttpMethod() + " " + r.getUri() + " (" + r.getOldHttpMethod()
                        + " " + r.getOldUri() + ")" + changes(r))
                .toList();
    }

    private static String changes(EndpointChangeReport report) {
        return report.getParameterChanges().stream()
                .map(c -> " " + c.getChangeType() + ":" + c.displayName() + ":" + c.getParamType() + ":" + c.getDetail())
                .reduce("", String::concat);
    }

    @Test
    void pairsByKeyThenByFingerprint(@TempDir Path repo) throws Exception {
        String oldSource = """
                @RestController @RequestMapping("/u")
                class UserController {
                    @GetMapping("/a") void a() { }
                    @GetMapping("/b") void b() { }
                    @GetMapping("/c") void c(@PathVariable Long id) { }
                    @GetMapping("/e") void e(@RequestParam String q, HttpServletRequest request) { }
                    @GetMapping("/f") void f(@PathVariable Long id) { }
                }
                """;
        String newSource = """
                @RestController @RequestMapping("/u")
                class UserController {
                    @PostMapping("/a") void a() { }
                    @GetMapping("/b2") void b() { }
                    @GetMapping("/d") void d() { }
                    @GetMapping("/e") void e(@RequestParam("q") String query, @RequestParam Integer n) { }
                    @GetMapping("/f2") void f(@PathVariable String id) { }
                }
                """;
        // e keeps its key, and query:q keeps its identity despite the new variable name while
        // HttpServletRequest is dropped, so only n is added. a and b pair by fingerprint across a
        // changed method or path. f changed both path and parameter type, so its fingerprint
        // differs and it is reported new plus removed. c and d have no partner. Reports come as
        // parameter, method, path, new, then removed.
        assertEquals(List.of(
                "PARAM_CHANGED GET /u/e (null null) ADDED:n:Integer:null",
                "METHOD_CHANGED POST /u/a (GET /u/a)",
                "PATH_CHANGED GET /u/b2 (GET /u/b)",
                "NEW_ENDPOINT GET /u/d (null null)",
                "NEW_ENDPOINT GET /u/f2 (null null)",
                "REMOVED_ENDPOINT GET /u/c (GET /u/c)",
                "REMOVED_ENDPOINT GET /u/f (GET /u/f)"), diff(repo, oldSource, newSource));
    }

    @Test
    void diffsPathQueryAndBodyParameters(@TempDir Path repo) throws Exception {
        Files.createDirectories(repo.resolve("dto"));
        Files.writeString(repo.resolve("dto/OldDto.java"), "class OldDto { String name; AddressDto address; }");
        Files.writeString(repo.resolve("dto/NewDto.java"),
                "class NewDto { String title; AddressDto address; TreeDto tree; }");
        Files.writeString(repo.resolve("dto/AddressDto.java"), "class AddressDto { String city; String[] lines; }");
        Files.writeString(repo.resolve("dto/TreeDto.java"), "class TreeDto { TreeDto parent; }");
        String oldSource = """
                @RestController class UserController {
                    @PutMapping("/x/{id}") void x(@PathVariable Long id, @RequestParam(required = false) String s,
                            @RequestBody OldDto body, String plain) { }
                }
                """;
        String newSource = """
                @RestController class UserController {
                    @PutMapping("/x/{id}") void x(@PathVariable String id, @RequestBody NewDto body) { }
                }
                """;
        // id is the same path variable with a new type, and name to title pairs as a rename. The
        // unchanged AddressDto yields nothing, while the self-referencing TreeDto expands one
        // level to tree.parent and stops. The optional s and the unannotated plain are removed.
        assertEquals(List.of("PARAM_CHANGED PUT /x/{id} (null null)"
                        + " MODIFIED:id:String:Long → String"
                        + " RENAMED:title:String:null"
                        + " ADDED:tree:TreeDto:null"
                        + " ADDED:tree.parent:TreeDto:null"
                        + " REMOVED:s:String:null"
                        + " REMOVED:plain:String:null"),
                diff(repo, oldSource, newSource));
    }

    @Test
    void snapshotPathsMethodsAndFrameworkParameters() {
        String feign = """
                @FeignClient(name = "svc", path = "remote/") @RequestMapping("/v1")
                interface UserClient {
                    @RequestMapping(value = {"/a", "b"}, method = {RequestMethod.GET, RequestMethod.POST})
                    void a(HttpServletRequest request, @RequestParam("key") String k);
                    @RequestMapping("/c") void c();
                }
                @RestController class NotFeign { @GetMapping("/z") void z() { } }
                """;
        List<EndpointSnapshot> snapshots = new EndpointSnapshotParser(true).parseSource(feign, "UserClient.java", true);
        // path "remote/" becomes "/remote", the /v1 class prefix follows, and "b" gains a leading
        // slash; two values times two methods give four snapshots ordered by method first, and a
        // bare @RequestMapping counts as GET.
        assertEquals(List.of("GET /remote/v1/a", "GET /remote/v1/b", "POST /remote/v1/a", "POST /remote/v1/b",
                        "GET /remote/v1/c"),
                snapshots.stream().map(EndpointSnapshot::endpointKey).toList());
        // With framework parameters excluded the fingerprint lists only String, and the query key
        // comes from the annotation value rather than the variable name k; the parser built with
        // false keeps HttpServletRequest in the fingerprint.
        assertEquals("UserClient.java#a#String", snapshots.get(0).getFingerprint());
        assertEquals("query:key", snapshots.get(0).getParameters().get(0).identityKey());
        assertEquals("UserClient.java#a#HttpServletRequest,String", new EndpointSnapshotParser(false)
                .parseSource(feign, "UserClient.java", true).get(0).getFingerprint());
        // Read as controllers (feign false), the Feign interface gives no snapshots.
        assertEquals(List.of(), new EndpointSnapshotParser(true).parseSource(feign, "UserClient.java", false)
                .stream().filter(s -> s.getControllerClass().equals("UserClient")).toList());
    }
}

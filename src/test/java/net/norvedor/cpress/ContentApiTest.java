package net.norvedor.cpress;

import com.jayway.jsonpath.DocumentContext;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.service.DocumentService;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContentApiTest extends ApiTest {
    @Resource
    JdbcTemplate jdbcTemplate;

    @Resource
    DocumentService documentService;

    private String category(String name) {
        return create("category", "name", name, "slug", name.toLowerCase(), "sort", "1");
    }

    private String defineModel(String json) {
        return code(json("POST", "/api/option/model/create", root(), "json", json));
    }

    @Test
    void articleCreateListShowUpdateDelete() throws Exception {
        String news = category("News" + System.nanoTime());
        String newsName = json("GET", "/api/model/category/" + news, root()).read("$.data.name");
        String position = create("position", "name", "Top", "slug", "top");
        String tag = "java" + news;
        String first = create("article", "name", "First " + news, "slug", "first-" + news, "categoryId", news,
                "content", "<p>Some <b>bold</b> text</p>", "tags.name", tag, "tags.name", "spring" + news,
                "positions.id", position, "location", "Paris");
        String second = create("article", "name", "Second " + news, "categoryId", news, "tags.name", tag,
                "content", "plain");
        create("article", "name", "Other " + news, "categoryId", category("Misc" + System.nanoTime()), "tags.name", tag);

        DocumentContext shown = json("GET", "/api/model/article/" + first, root());
        assertEquals("Some bold text", shown.read("$.data.summary"));
        assertEquals(newsName, shown.read("$.data.category.name"));
        assertEquals(List.of(tag, "spring" + news), shown.read("$.data.tags[*].name"));
        assertEquals(List.of("Top"), shown.read("$.data.positions[*].name"));
        assertEquals("1", shown.read("$.data.user.id"));
        assertEquals("Paris", shown.read("$.data.location"));
        BaseEntity proxy = documentService.findById(Long.parseLong(first), optionService.getModel("article"));
        proxy.getClass().getMethod("setLocation", String.class).invoke(proxy, "Lyon");
        assertEquals("Lyon", proxy.getAttr("location"));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM term WHERE _model = 'tag' AND name = ?",
                Integer.class, tag));

        DocumentContext list = json("GET", "/api/model/article", root(), "category.name", newsName,
                "tags.name", tag, "name", "like:%" + news, "status", "in:normal,draft", "field", "name",
                "limit", "1", "page", "2");
        assertEquals(2, (int) list.read("$.data.pagination.total"));
        assertEquals(2, (int) list.read("$.data.pagination.maxPage"));
        assertEquals(List.of(first), list.read("$.data.list[*].id"));
        assertEquals(List.of("Paris"), list.read("$.data.list[*].location"));
        assertNull(list.read("$.data.list[0].content"));
        assertEquals(List.of(first), json("GET", "/api/model/article", root(), "positions.id", position)
                .read("$.data.list[*].id"));
        assertEquals(List.of(second, first), json("GET", "/api/model/article", root(), "categoryId", news)
                .read("$.data.list[*].id"));

        assertEquals("SUCCESS", code(json("PUT", "/api/model/article/" + first, root(), "name", "Renamed " + news,
                "categoryId", news, "location", "Rome", "tags.name", "go" + news)));
        shown = json("GET", "/api/model/article/" + first, root());
        assertEquals("Renamed " + news, shown.read("$.data.name"));
        assertEquals("Rome", shown.read("$.data.location"));
        assertEquals(List.of("go" + news), shown.read("$.data.tags[*].name"));
        assertEquals(List.of("Top"), shown.read("$.data.positions[*].name"));
        assertEquals("<p>Some <b>bold</b> text</p>", shown.read("$.data.content"));

        assertEquals("SUCCESS", code(json("DELETE", "/api/model/article/" + first, root())));
        assertEquals("Data not found", json("GET", "/api/model/article/" + first, root()).read("$.message"));
        assertEquals("delete", jdbcTemplate.queryForObject("SELECT status FROM document WHERE id = ?", String.class, first));
    }

    @Test
    void validatorRulesAnswerTheirFieldCodes() {
        String cat = category("Rules" + System.nanoTime());
        String title = "Unique " + cat;
        String id = create("article", "name", "  " + title + "  ", "categoryId", cat, "slug", "");
        assertEquals(title, json("GET", "/api/model/article/" + id, root()).read("$.data.name"));
        assertNull(jdbcTemplate.queryForObject("SELECT slug FROM document WHERE id = ?", String.class, id));

        assertEquals("VALIDATION_ERROR:categoryId", code(json("POST", "/api/model/article", root(), "name", "No category")));
        assertEquals("VALIDATION_ERROR:categoryId", code(json("POST", "/api/model/article", root(),
                "name", "Unknown category", "categoryId", "999999")));
        assertEquals("VALIDATION_ERROR:name", code(json("POST", "/api/model/article", root(), "name", "X", "categoryId", cat)));
        assertEquals("VALIDATION_ERROR:name", code(json("POST", "/api/model/article", root(), "name", title, "categoryId", cat)));
        assertEquals("SUCCESS", code(json("PUT", "/api/model/article/" + id, root(), "name", title, "categoryId", cat)));
        String other = create("article", "name", "Other " + cat, "categoryId", cat);
        assertEquals("VALIDATION_ERROR:name", code(json("PUT", "/api/model/article/" + other, root(), "name", title, "categoryId", cat)));
    }

    @Test
    void actionsCheckRolesAndTasks() {
        DocumentContext signup = json("POST", "/api/model/signup", null, "name", "Guest person", "mobile", "13700000000");
        assertEquals("SUCCESS", code(signup));
        assertEquals("INVALID_TOKEN", code(json("GET", "/api/model/signup", null)));
        String user = register(newMobile(), "secret1");
        assertEquals("Access is denied.", json("GET", "/api/model/signup", user).read("$.message"));
        assertEquals("Access is denied.", json("POST", "/api/model/category", user, "name", "Nope").read("$.message"));
        assertEquals("SUCCESS", code(json("GET", "/api/model/signup", root())));

        String attachment = jdbcTemplate.queryForObject("SELECT MAX(id) FROM document", String.class);
        jdbcTemplate.update("UPDATE document SET _model = 'attachment' WHERE id = ?", attachment);
        assertEquals("Unknown action.", json("PUT", "/api/model/attachment/" + attachment, root(), "name", "x").read("$.message"));
        assertEquals("Model not found: nosuchmodel", json("GET", "/api/model/nosuchmodel", root()).read("$.message"));
    }

    @Test
    void ownerListsOnlyTheCallersRows() {
        assertEquals("SUCCESS", defineModel("{\"name\":\"note\",\"table\":\"document\",\"title\":\"Note\","
                + "\"actions\":[{\"name\":\"create\",\"roles\":[\"user\"]},{\"name\":\"list\",\"roles\":[\"owner\"]}],"
                + "\"props\":[{\"name\":\"name\"},{\"name\":\"userId\",\"dataType\":\"Long\",\"acquisition\":\"uid\"}]}"));
        String alice = register(newMobile(), "secret1");
        String bob = register(newMobile(), "secret1");
        String aliceNote = json("POST", "/api/model/note", alice, "name", "Alice's").read("$.data.id");
        json("POST", "/api/model/note", bob, "name", "Bob's");

        assertEquals(List.of("Alice's"), json("GET", "/api/model/note", alice).read("$.data.list[*].name"));
        assertEquals(List.of("Bob's"), json("GET", "/api/model/note", bob).read("$.data.list[*].name"));
        assertEquals("Access is denied.", json("GET", "/api/model/note/" + aliceNote, bob).read("$.message"));
        assertEquals("INVALID_TOKEN", code(json("GET", "/api/model/note", null)));
    }

    @Test
    void redirectGoesOnlyToLocalUrls() {
        String cat = category("Redirect" + System.nanoTime());
        HttpResponse<String> created = request("POST", "/api/model/article", List.of("token", root()),
                "name", "Redirected " + cat, "categoryId", cat, "_redirect", "/done?x=1");
        assertEquals(302, created.statusCode());
        String location = created.headers().firstValue("Location").orElse("");
        assertTrue(location.matches(".*/done\\?x=1&id=\\d+"), location);

        HttpResponse<String> failed = request("POST", "/api/model/article", List.of("token", root()),
                "name", "X", "categoryId", cat, "_redirect", "/form");
        assertTrue(failed.headers().firstValue("Location").orElse("").contains("/form?error="));
        // a failure after the first writes (a photo without its upload key) rolls them all back
        failed = request("POST", "/api/model/article", List.of("token", root()), "name", "Partial " + cat,
                "categoryId", cat, "tags.name", "partial" + cat, "photos.name", "no file", "_redirect", "/form");
        assertTrue(failed.headers().firstValue("Location").orElse("").contains("/form?error="));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM document WHERE name = ?", Integer.class, "Partial " + cat));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM term WHERE name = ?", Integer.class, "partial" + cat));

        HttpResponse<String> remote = request("POST", "/api/model/article", List.of("token", root()),
                "name", "Remote " + cat, "categoryId", cat, "_redirect", "http://example.org/x");
        assertEquals(200, remote.statusCode());
        assertTrue(remote.body().contains("\"code\":\"SUCCESS\""), remote.body());
    }

    @Test
    void cookieLoginNeedsTheSessionsCsrfToken() throws Exception {
        Files.writeString(DIR.resolve("themes/classic/templates/csrf.twig"), "{{ csrfToken() }}");
        String cookie = "token=" + root();
        String cat = category("Csrf" + System.nanoTime());

        assertEquals("csrf token invalid", body(request("POST", "/api/model/tag", List.of("Cookie", cookie), "name", "t")));
        assertEquals("csrf token invalid", body(request("PUT", "/api/model/category/" + cat, List.of("Cookie", cookie), "name", "c")));
        assertEquals("csrf token invalid", body(request("DELETE", "/api/model/category/" + cat, List.of("Cookie", cookie))));

        HttpResponse<String> page = request("GET", "/csrf", List.of("Cookie", cookie));
        String session = page.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
        List<String> headers = List.of("Cookie", cookie + "; " + session, "X-CSRF-TOKEN", page.body().trim());
        assertTrue(request("POST", "/api/model/tag", headers, "name", "csrf" + cat).body().contains("SUCCESS"));
        assertTrue(request("DELETE", "/api/model/category/" + cat, headers).body().contains("SUCCESS"));
    }

    private static String body(HttpResponse<String> response) {
        return com.jayway.jsonpath.JsonPath.read(response.body(), "$.message");
    }

    @Test
    void actionRouteRunsOnlyAnnotatedMethods() {
        defineModel("{\"name\":\"demo\",\"table\":\"document\",\"props\":[{\"name\":\"name\"}]}");
        assertEquals("hello cpress", json("GET", "/api/model/demo/action/hello?name=cpress", null).read("$.data"));
        assertEquals("404 Not Found.", json("GET", "/api/model/demo/action/hidden", null).read("$.message"));
    }

    @Test
    void builtInRolesAreProtected() {
        assertEquals("操作失败，code已存在：super", json("POST", "/api/model/role", root(), "name", "S", "code", "super").read("$.message"));
        jdbcTemplate.update("INSERT INTO role (name, code) VALUES ('Owner', 'owner')");
        String owner = jdbcTemplate.queryForObject("SELECT MAX(id) FROM role", String.class);
        assertEquals("操作失败，禁止删除此角色", json("DELETE", "/api/model/role/" + owner, root()).read("$.message"));
        assertEquals("操作失败，禁止修改此角色", json("PUT", "/api/model/role/" + owner, root(), "name", "Renamed").read("$.message"));
        String editor = create("role", "name", "Writer", "code", "writer" + owner);
        assertEquals("SUCCESS", code(json("PUT", "/api/model/role/" + editor, root(), "name", "Author")));
        assertEquals("SUCCESS", code(json("DELETE", "/api/model/role/" + editor, root())));
    }

    @Test
    void optionsAreSavedAndListed() {
        assertEquals("SUCCESS", code(json("POST", "/api/option/save", root(), "site.name", "My Site", "site.icp", "ICP-1")));
        Map<String, String> options = json("GET", "/api/option/list", root()).read("$.data");
        assertEquals("My Site", options.get("site.name"));
        assertEquals("ICP-1", options.get("site.icp"));
        assertEquals("INVALID_TOKEN", code(json("POST", "/api/option/save", null, "site.name", "x")));
    }

    @Test
    void modelDefinitionsAreManaged() {
        String book = "{\"name\":\"book\",\"table\":\"document\",\"title\":\"Book\",\"actions\":["
                + "{\"name\":\"create\",\"roles\":[\"user\"]},{\"name\":\"list\",\"roles\":[\"guest\"]}],\"props\":["
                + "{\"name\":\"name\",\"rule\":\"required\"},{\"name\":\"price\",\"dataType\":\"Decimal\"},"
                + "{\"name\":\"pages\",\"dataType\":\"Integer\",\"rule\":\"min:1\"},{\"name\":\"publishAt\",\"dataType\":\"Date\"},"
                + "{\"name\":\"isbn\"}]}";
        assertEquals("SUCCESS", defineModel(book));
        assertEquals("操作失败，模型名已存在", json("POST", "/api/option/model/create", root(), "json", book).read("$.message"));
        assertEquals("操作失败，表名不存在", json("POST", "/api/option/model/create", root(),
                "json", book.replace("\"document\"", "\"nosuchtable\"").replace("book", "ghost")).read("$.message"));
        assertEquals("操作失败，表名不存在", json("POST", "/api/option/model/create", root(),
                "json", book.replace("\"document\"", "\"(SELECT 1)\"").replace("book", "ghost")).read("$.message"));
        jdbcTemplate.execute("CREATE TABLE gadget (id INTEGER PRIMARY KEY, name VARCHAR(64))");
        assertEquals("SUCCESS", defineModel("{\"name\":\"gadget\",\"table\":\"gadget\",\"props\":[{\"name\":\"name\"}]}"));

        String id = json("POST", "/api/model/book", root(), "name", "Dune", "price", "12.50", "pages", "412",
                "publishAt", "2026-01-02 10:00:00", "isbn", "978-0").read("$.data.id");
        assertEquals("VALIDATION_ERROR:pages", code(json("POST", "/api/model/book", root(), "name", "Empty", "pages", "0")));
        DocumentContext shown = json("GET", "/api/model/book/" + id, null);
        assertEquals(12.5, (double) shown.read("$.data.price"));
        assertEquals(412, (int) shown.read("$.data.pages"));
        assertEquals("978-0", shown.read("$.data.isbn"));
        assertEquals(List.of("Dune"), json("GET", "/api/model/book", null).read("$.data.list[*].name"));
        List<String> names = json("GET", "/api/option/model/list", root()).read("$.data[*].name");
        assertTrue(names.containsAll(List.of("book", "article", "user")), names.toString());

        assertEquals("SUCCESS", code(json("POST", "/api/option/model/update", root(), "json", book.replace("\"Book\"", "\"Books\""))));
        assertEquals("Books", json("GET", "/api/option/model/detail?name=book", root()).read("$.data.title"));
        assertEquals(true, json("POST", "/api/option/model/delete", root(), "name", "book").read("$.data"));
        assertEquals("Model not found: book", json("GET", "/api/option/model/detail?name=book", root()).read("$.message"));
    }
}

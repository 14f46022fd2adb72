/*
 * Drives the running application over HTTP to check file uploads, article photos built from upload
 * keys, page rendering through the classic theme's Twig templates, the template helper functions,
 * tag and filter, and the theme API. Names get a System.nanoTime() suffix so tests sharing one
 * database don't collide. Several tests write .twig files into themes/classic/templates under DIR
 * and then request the matching path, so templates written at run time are rendered.
 * OutputCaptureExtension hands a test what the server printed to standard output.
 */
package net.norvedor.cpress;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(OutputCaptureExtension.class)
class SiteTest extends ApiTest {

    /**
     * Plain GET with no token that returns the raw body bytes, so a stored file can be compared
     * byte for byte with what was uploaded.
     */
    private byte[] fetchBytes(String url) {
        return send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * Parses the upload response and fails with the whole body as message unless its code is
     * SUCCESS; callers then read data.url, data.key or data.id from the returned JSON.
     */
    private DocumentContext uploaded(HttpResponse<String> response) {
        DocumentContext result = JsonPath.parse(response.body());
        assertEquals("SUCCESS", code(result), response.body());
        return result;
    }

    @Test
    void uploadsAreStoredAndServed() throws Exception {
        // A real PNG from the theme folder is the image payload; the path resolves against the
        // working directory the tests run in.
        byte[] png = Files.readAllBytes(Paths.get("themes/classic/screenshot.png"));
        // The name has an upper-case .PNG extension and is still accepted as an image; the
        // answered key carries the upload: prefix.
        DocumentContext image = uploaded(upload("/api/attachment/upload", root(), "photo.PNG", png));
        assertTrue(image.read("$.data.id") != null && image.read("$.data.key").toString().startsWith("upload:"));
        // The answered URL must serve exactly the uploaded bytes.
        assertArrayEquals(png, fetchBytes(image.read("$.data.url")));

        // A .txt name on the attachment endpoint is refused with the image-format message, and a
        // null token is refused with INVALID_TOKEN.
        assertTrue(upload("/api/attachment/upload", root(), "notes.txt", "hi".getBytes()).body().contains("图片格式错误"));
        assertEquals("INVALID_TOKEN", code(JsonPath.parse(upload("/api/attachment/upload", null, "a.png", png).body())));

        // /api/upload also takes non-image content, and the stored URL keeps the .pdf extension of
        // the name sent.
        byte[] pdf = "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8);
        String pdfUrl = uploaded(upload("/api/upload", root(), "doc.pdf", pdf)).read("$.data.url");
        assertTrue(pdfUrl.endsWith(".pdf"));
        assertArrayEquals(pdf, fetchBytes(pdfUrl));

        // A bare application/octet-stream body with no file name is still stored; the answered URL
        // ends in .jpeg although the bytes are the PNG.
        HttpResponse<String> raw = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/upload"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(png)).header("Content-Type", "application/octet-stream")
                .header("token", root()).build());
        String rawUrl = uploaded(raw).read("$.data.url");
        assertTrue(rawUrl.endsWith(".jpeg"));
        assertArrayEquals(png, fetchBytes(rawUrl));
    }

    @Test
    void articlePhotosComeFromUploadKeys() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("themes/classic/screenshot.png"));
        DocumentContext first = uploaded(upload("/api/attachment/upload", root(), "a.png", png));
        DocumentContext second = uploaded(upload("/api/attachment/upload", root(), "b.png", png));
        String cat = create("category", "name", "Album" + System.nanoTime());
        // Repeated photos.fileKey / photos.name pairs in one form build a list of two photos.
        String id = create("article", "name", "Album " + cat, "categoryId", cat,
                "photos.fileKey", first.read("$.data.key"), "photos.name", "one",
                "photos.fileKey", second.read("$.data.key"), "photos.name", "two");
        DocumentContext shown = json("GET", "/api/model/article/" + id, root());
        // The article answers the photos in reverse of the order sent, and each URL is the one its
        // upload key was given.
        assertEquals(List.of("two", "one"), shown.read("$.data.photos[*].name"));
        assertEquals(List.of(second.read("$.data.url"), first.read("$.data.url")), shown.read("$.data.photos[*].url"));
    }

    @Test
    void siteRendersHomeArticleCategoryPageAndTemplates() throws Exception {
        // Category slug and name both get a nanoTime suffix so reruns against the same database
        // don't hit an existing slug.
        String cat = create("category", "name", "Site" + System.nanoTime(), "slug", "site-" + System.nanoTime());
        String slug = "article-" + cat;
        String article = create("article", "name", "Site article " + cat, "slug", slug, "categoryId", cat,
                "content", "<p>Body of " + cat + "</p>");
        String page = create("page", "name", "About " + cat, "content", "<p>About us</p>");

        // aid looks an article up by id or by slug, cid lists a category and pid shows a page;
        // each response must contain the matching text.
        assertTrue(get("/").contains("Site article " + cat));
        assertTrue(get("/?aid=" + article).contains("<p>Body of " + cat + "</p>"));
        // Looked up by slug, the article name is rendered inside an h1.
        assertTrue(get("/?aid=" + slug).contains("<h1>Site article " + cat + "</h1>"));
        assertTrue(get("/?cid=" + cat).contains("Site article " + cat));
        assertTrue(get("/?pid=" + page).contains("<p>About us</p>"));
        // An unknown article id still renders, but without an article element.
        assertFalse(get("/?aid=999999").contains("<article>"));

        // A template is served at its name without extension, and the output starts with a
        // newline; the .twig path itself answers the text 404 Not Found.
        Files.writeString(DIR.resolve("themes/classic/templates/hello-page.twig"), "Hello {{ 1 + 1 }}");
        assertEquals("\nHello 2", get("/hello-page"));
        assertEquals("404 Not Found", get("/hello-page.twig"));
        // A path with no template behind it answers HTTP status 404.
        assertEquals(404, request("GET", "/no-such-page", List.of()).statusCode());
    }

    @Test
    void templateFunctionsTagsAndFilter(CapturedOutput output) throws Exception {
        // site.name is saved so config() has a known value; two articles in a fresh category let
        // fetch with limit 1 yield two pages for pageLink.
        json("POST", "/api/option/save", root(), "site.name", "Function site");
        String cat = create("category", "name", "Fn" + System.nanoTime());
        String id = create("article", "name", "Fn article " + cat, "categoryId", cat);
        create("article", "name", "Fn other " + cat, "categoryId", cat);
        // One template line per helper, each with a label prefix so the assertions below can find
        // its output.
        Files.writeString(DIR.resolve("themes/classic/templates/functions.twig"), String.join("\n",
                "url:{{ url('/a', {'b': 'c d'}) }}",
                "asset:{{ asset('/x.css', {'v': 1}) }}",
                "fetch:{% for a in fetch('article', {'categoryId': " + cat + "}).list %}{{ a.name }};{% endfor %}",
                "query1:{% for r in query('SELECT name FROM document WHERE id = ?', " + id + ") %}{{ r.name }}{% endfor %}",
                "query2:{% for r in query('SELECT name FROM document WHERE id = :id', {'id': " + id + "}) %}{{ r.name }}{% endfor %}",
                "pages:{{ pageLink('/list', fetch('article', {'categoryId': " + cat + ", 'limit': 1}).pagination) }}",
                "config:{{ config().name }}",
                "csrf:{{ csrfToken() }}",
                "tag1:{% tag1 %}hi{% endtag1 %}",
                "redirect:{% redirect '/x' %}",
                "filter:{{ 'CPress'|awesome }}"));
        String base = "http://localhost:" + port;
        String html = get("/functions");
        // url() appends its map as a query string, encoding the space as +.
        assertTrue(html.contains("url:" + base + "/a?b=c+d"), html);
        // asset() resolves under themes/classic and adds a version parameter after the given ones;
        // the ampersand appears as &amp; in the output.
        assertTrue(html.contains("asset:" + base + "/themes/classic/x.css?v=1&amp;version="), html);
        // fetch lists the later-created article first.
        assertTrue(html.contains("fetch:Fn other " + cat + ";Fn article " + cat + ";"), html);
        // query() takes either positional ? arguments or a map of named parameters; both give the
        // same row.
        assertTrue(html.contains("query1:Fn article " + cat + "\n"), html);
        assertTrue(html.contains("query2:Fn article " + cat + "\n"), html);
        // With limit 1 over two articles, pageLink marks page 1 active and links page 2 as
        // /list?page=2 on the absolute base URL.
        assertTrue(html.contains("<li class=\"active page-item\"><span>1</span></li><li class=\"page-item\">"
                + "<a class=\"page-link\" href=\"" + base + "/list?page=2\">2</a></li>"), html);
        assertTrue(html.contains("config:Function site\n"), html);
        // csrfToken() yields 36 characters of hex digits and hyphens, the UUID text form.
        assertTrue(html.matches("(?s).*csrf:[0-9a-f-]{36}\n.*"), html);
        assertTrue(html.contains("tag1:[hi]\n"), html);
        // The redirect tag leaves no raw tag text in the page and prints its quoted argument to
        // standard output, which CapturedOutput checks.
        assertTrue(html.contains("redirect:") && !html.contains("{%"), html);
        assertTrue(output.getOut().contains("'/x'"));
        assertTrue(html.contains("filter:CPress is awesome"), html);
    }

    @Test
    void configReadsTheSiteOptionsWhenAModelIsNamedSite() throws Exception {
        // config() must still answer the site options after a model named site is created and read
        // once; the model is deleted at the end.
        json("POST", "/api/option/save", root(), "site.name", "Named site");
        assertEquals("SUCCESS", code(json("POST", "/api/option/model/create", root(), "json",
                "{\"name\":\"site\",\"table\":\"document\",\"props\":[{\"name\":\"name\"}]}")));
        json("GET", "/api/model/site", root());
        Files.writeString(DIR.resolve("themes/classic/templates/site-config.twig"), "config:{{ config().name }}");
        assertEquals("\nconfig:Named site", get("/site-config"));
        json("POST", "/api/option/model/delete", root(), "name", "site");
    }

    @Test
    void themesAreListedAndChanged() {
        // The classic theme's title is listed as CLASSIC; changing to it answers true and to an
        // unknown name answers the not-found message.
        assertEquals(List.of("CLASSIC"), json("GET", "/api/theme/list", root()).read("$.data.list[?(@.name == 'classic')].title"));
        assertEquals(true, json("POST", "/api/theme/change", root(), "name", "classic").read("$.data"));
        assertEquals("主题不存在", json("POST", "/api/theme/change", root(), "name", "nosuch").read("$.message"));
        // A freshly registered user without roles gets NO_ROLE on the theme API, while theme
        // static files are served without any token.
        assertEquals("NO_ROLE", code(json("GET", "/api/theme/list", register(newMobile(), "secret1"))));
        assertEquals(200, request("GET", "/themes/classic/screenshot.png", List.of()).statusCode());
    }
}

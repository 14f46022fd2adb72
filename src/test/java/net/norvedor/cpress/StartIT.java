/*
 * Runs the built jar as its own java process in a temporary working folder holding a copy of
 * themes, and checks it over HTTP and straight through JDBC. start() launches the server on a port
 * found free and polls the appended log for its start-up line; runToEnd() runs a one-shot command
 * with server.port=0 and returns its output; stop() ends the process. The SQLite test also builds
 * a plugin, restarts on an altered schema and runs command-line arguments against the same
 * database file; the MySQL test runs only when CPRESS_MYSQL_URL is set.
 */
package net.norvedor.cpress;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.util.FileSystemUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the packaged jar as a user does: java -jar target/cpress.jar in a working folder of its own.
 */
class StartIT {
    /**
     * Absolute, because every process runs in another working directory where the relative path
     * would not resolve.
     */
    private static final Path JAR = Paths.get("target/cpress.jar").toAbsolutePath();
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * A new temporary folder per test, with themes copied in since the server renders from themes
     * under its working folder.
     */
    private static Path workDir() throws IOException {
        Path dir = Files.createTempDirectory("cpress-it");
        FileSystemUtils.copyRecursively(Paths.get("themes"), dir.resolve("themes"));
        return dir;
    }

    private static Process run(Path dir, Path log, String... args) throws IOException {
        return run(dir, log, List.of(), args);
    }

    /**
     * Uses the java of the JVM running the tests; JVM options go before -jar, program arguments
     * after the jar path. Standard error is merged into the output and appended to the log, so a
     * restart sharing a log keeps the earlier run's lines.
     */
    private static Process run(Path dir, Path log, List<String> jvmOptions, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(jvmOptions);
        command.addAll(List.of("-jar", JAR.toString()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
    }

    /** Runs a command to its end, with the web server on a free port, and answers its output. */
    private static String runToEnd(Path dir, String... args) throws Exception {
        // The log sits inside the working folder; server.port=0 keeps the command's web server off
        // any fixed port. It waits up to 120 seconds and fails with the log text on a nonzero
        // exit.
        Path log = Files.createTempFile(dir, "run", ".log");
        Process process = run(dir, log, List.of("-Dserver.port=0"), args);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), Files.readString(log));
        return Files.readString(log);
    }

    /** Starts the server and waits for its start-up line. */
    private static Process start(Path dir, Path log, int port, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("--server.port=" + port));
        all.addAll(Arrays.asList(args));
        Process process = run(dir, log, all.toArray(new String[0]));
        // The line includes the port, so a restart appending to the same log on a new port waits
        // for its own line and not the previous run's.
        String line = "CPress Server http://localhost:" + port + " started";
        // Up to 600 checks 200 ms apart, about 120 seconds; each round asserts the process is
        // alive, so a crash fails at once with the log as message instead of waiting out the loop.
        for (int i = 0; i < 600 && !Files.readString(log).contains(line); i++) {
            assertTrue(process.isAlive(), Files.readString(log));
            Thread.sleep(200);
        }
        assertTrue(Files.readString(log).contains(line), Files.readString(log));
        return process;
    }

    private static void stop(Process process) throws InterruptedException {
        // destroy() asks the process to end; the wait is capped at 30 seconds and its result not
        // checked.
        process.destroy();
        process.waitFor(30, TimeUnit.SECONDS);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the operating system pick a free port; the socket closes before returning,
        // so the number is only free at that moment, not held for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String http(String method, String url, String token, String form) throws Exception {
        // The form content type is sent even when there is no body; the token header is added only
        // when a token is given.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            builder.header("token", token);
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Returns group 1 of the first match and fails with the whole text as message when nothing
     * matches.
     */
    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    /**
     * Gathers the first column of every row as strings, in result order.
     */
    private static List<String> column(Connection connection, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** plugins/hello/hello.jar with hello.Starter, whose start() prints whether its @Resource field was filled. */
    private static void helloPlugin(Path dir) throws Exception {
        // Compiles Starter.java against the test class path so OptionService resolves, packs the
        // class into plugins/hello/hello.jar, and adds a Groovy script plus a greet template that
        // calls it through plugin().
        Path src = dir.resolve("plugin-src/hello");
        Files.createDirectories(src);
        Files.writeString(src.resolve("Starter.java"), "package hello;\n"
                + "public class Starter {\n"
                + "  @javax.annotation.Resource net.norvedor.cpress.service.OptionService optionService;\n"
                + "  public void start() { System.out.println(\"hello plugin started, option service \" + (optionService != null)); }\n"
                + "}\n");
        // The compiler answers 0 on success; with -d at plugin-src the class lands beside its
        // source at plugin-src/hello/Starter.class, where it is read below.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                System.getProperty("java.class.path"), "-d", dir.resolve("plugin-src").toString(),
                src.resolve("Starter.java").toString()));
        Path plugin = Files.createDirectories(dir.resolve("plugins/hello"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugin.resolve("hello.jar")), manifest)) {
            jar.putNextEntry(new JarEntry("hello/Starter.class"));
            jar.write(Files.readAllBytes(src.resolve("Starter.class")));
        }
        Files.writeString(plugin.resolve("hello.groovy"), "def greet(args) { 'Hello ' + args[0] }\n");
        Files.writeString(dir.resolve("themes/classic/templates/greet.twig"), "{{ plugin('hello.greet', 'World') }}");
    }

    @Test
    void startsOnSqliteServesTheSiteAndRunsTheArguments() throws Exception {
        Path dir = workDir();
        helloPlugin(dir);
        Path log = dir.resolve("server.log");
        int port = freePort();
        String base = "http://localhost:" + port;
        Process server = start(dir, log, port);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cpress.db"))) {
            // A first start on an empty SQLite file leaves 16 model.* rows in the option table.
            assertEquals(16, column(db, "SELECT name FROM option WHERE name LIKE 'model.%'").size());
            assertEquals("v1.6.1", http("GET", base + "/version", null, null));
            // split with limit -1 keeps empty trailing pieces, so pieces minus one counts
            // occurrences; exactly one means the plugin started once with its @Resource field
            // filled.
            assertEquals(1, Files.readString(log).split("hello plugin started, option service true", -1).length - 1);
            assertEquals("\nHello World", http("GET", base + "/greet", null, null));

            String mobile = "13600000001";
            // The sleep gives the server time to write the code line to the log before the log is
            // read for the six-digit code.
            String key = find(http("POST", base + "/api/sms/send", null, "mobile=" + mobile), "\"verificationKey\":\"([^\"]+)\"");
            Thread.sleep(300);
            String code = find(Files.readString(log), "verification code: (\\d{6})");
            String token = find(http("POST", base + "/api/user/register", null, "mobile=" + mobile + "&password=secret1"
                    + "&verificationKey=" + key + "&verificationCode=" + code), "\"token\":\"([^\"]+)\"");
            String cat = find(http("POST", base + "/api/model/category", token, "name=News"), "\"id\":\"(\\d+)\"");
            // location=Paris is stored here for the migrateAttr check at the end of the test.
            String id = find(http("POST", base + "/api/model/article", token, "name=Cached+title&location=Paris&categoryId=" + cat),
                    "\"id\":\"(\\d+)\"");
            // The first render of the article fills the HTML cache; after the update the API shows
            // the new title while the page keeps the old one.
            assertTrue(http("GET", base + "/?aid=" + id, null, null).contains("Cached title"));
            http("PUT", base + "/api/model/article/" + id, token, "name=New+title&categoryId=" + cat);
            assertTrue(http("GET", base + "/api/model/article/" + id, token, null).contains("New title"));
            // outside dev the page comes from the HTML cache
            assertTrue(http("GET", base + "/?aid=" + id, null, null).contains("Cached title"));
        } finally {
            stop(server);
        }

        // an older schema without Flyway's history and with an empty option table is baselined, not created again
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cpress.db"))) {
            // Dropping Flyway's history and emptying option recreates that older state; the
            // restart only has to reach its start-up line.
            db.createStatement().executeUpdate("DROP TABLE flyway_schema_history");
            db.createStatement().executeUpdate("DELETE FROM option");
        }
        server = start(dir, log, freePort());
        stop(server);

        // The test argument runs to its end and prints test on a line of its own.
        assertTrue(runToEnd(dir, "test").contains("\ntest\n"));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cpress.db"))) {
            // makeModels must put back the deleted model.tag row.
            db.createStatement().executeUpdate("DELETE FROM option WHERE name = 'model.tag'");
            runToEnd(dir, "makeModels");
            assertEquals(List.of("model.tag"), column(db, "SELECT name FROM option WHERE name = 'model.tag'"));

            // svc takes a bean name, a method and its arguments; here it saves site.name.
            runToEnd(dir, "svc", "optionService", "save", "site.name", "Demo");
            assertEquals(List.of("Demo"), column(db, "SELECT value FROM option WHERE name = 'site.name'"));

            // The column is added first so migrateAttr can move the article's location value into
            // it and remove its document_attr row.
            db.createStatement().executeUpdate("ALTER TABLE document ADD COLUMN location VARCHAR(255)");
            runToEnd(dir, "svc", "documentService", "migrateAttr", "article", "location");
            assertEquals(List.of("Paris"), column(db, "SELECT location FROM document WHERE _model = 'article'"));
            assertEquals(List.of(), column(db, "SELECT value FROM document_attr WHERE name = 'location'"));
        }
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "CPRESS_MYSQL_URL", matches = ".+")
    void startsOnMysql() throws Exception {
        Path dir = workDir();
        Path log = dir.resolve("server.log");
        // Connection settings come from environment variables and are passed as program arguments.
        String[] args = {"--spring.datasource.url=" + System.getenv("CPRESS_MYSQL_URL"),
                "--spring.datasource.username=" + System.getenv("CPRESS_MYSQL_USER"),
                "--spring.datasource.password=" + System.getenv("CPRESS_MYSQL_PASSWORD")};
        int port = freePort();
        Process server = start(dir, log, port, args);
        try (Connection db = DriverManager.getConnection(System.getenv("CPRESS_MYSQL_URL"),
                System.getenv("CPRESS_MYSQL_USER"), System.getenv("CPRESS_MYSQL_PASSWORD"))) {
            // Flyway's log line naming this catalog shows the schema was migrated to version 1 on
            // this start.
            assertTrue(Files.readString(log).contains("Migrating schema `" + db.getCatalog() + "` to version \"1 - init\""));
            assertEquals(16, column(db, "SELECT name FROM `option` WHERE name LIKE 'model.%'").size());
            assertEquals("v1.6.1", http("GET", "http://localhost:" + port + "/version", null, null));
            // The model API refuses a request without token.
            assertTrue(http("GET", "http://localhost:" + port + "/api/model/article", null, null).contains("INVALID_TOKEN"));
            // a slug that starts with another page's id finds its own page
            db.createStatement().executeUpdate("INSERT INTO document (_model, name) VALUES ('page', 'About')");
            // The slug is the About page's id followed by -team, so a lookup that took the leading
            // number as an id would show About instead of Team.
            String about = column(db, "SELECT MAX(id) FROM document").get(0);
            db.createStatement().executeUpdate("INSERT INTO document (_model, name, slug) VALUES ('page', 'Team', '" + about + "-team')");
            assertTrue(http("GET", "http://localhost:" + port + "/?pid=" + about + "-team", null, null).contains("<h1>Team</h1>"));
        } finally {
            stop(server);
        }
        // A second start on the already migrated schema must also reach its start-up line.
        stop(start(dir, log, freePort(), args));
    }
}

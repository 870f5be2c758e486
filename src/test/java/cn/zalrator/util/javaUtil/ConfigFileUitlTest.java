/*
 * Checks how ConfigFileUitl reads properties and YAML and looks keys up. Lookups ignore case and
 * treat '*' as a run of any characters. Nested YAML is flattened into dotted keys whose leaves
 * keep their YAML types. getVal gives null where nothing matches, and getVals returns a map under
 * the keys as written in the file. A later loadPropertites call merges into the same instance and
 * overrides the keys it repeats.
 */
package cn.zalrator.util.javaUtil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileUitlTest {
    @TempDir
    Path dir;

    /**
     * Writes the text to a temporary file and picks the reader by extension. The stream closes
     * once the read returns, so the reader must take everything during that call.
     */
    ConfigFileUitl load(String name, String text) throws IOException {
        Path p = Files.write(dir.resolve(name), text.getBytes(UTF_8));
        try (InputStream in = Files.newInputStream(p)) {
            return name.endsWith(".yaml") ? ConfigFileUitl.readYaml(in) : ConfigFileUitl.readPropertites(in);
        }
    }

    /**
     * Arguments alternate key and value, so map("a", 1) is {a=1}; no arguments give an empty map.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void properties() throws IOException {
        // Spaces around '=' are dropped and the '#' line is skipped. "server*port" reaches
        // my.server.http.port even though the pattern does not cover the leading "my.", while "db"
        // alone finds nothing.
        ConfigFileUitl c = load("a.properties", "db.url=jdbc:x\nDb.User = root\n# c\nmy.server.http.port=80\n");
        assertEquals("jdbc:x", c.getVal("db.url"));
        assertEquals("root", c.getVal("DB.user"));
        assertEquals("80", c.getVal("server*port"));
        assertNull(c.getVal("db"));
        assertEquals(map("db.url", "jdbc:x", "Db.User", "root"), c.getVals("DB.*"));
    }

    @Test
    void nestedYaml() throws IOException {
        ConfigFileUitl c = load("a.yaml", "name: app\nserver:\n  http:\n    port: 8080\n  ssl: true\nlist: [1, 2]\n");
        assertEquals("app", c.getVal("NAME"));
        assertEquals(8080, c.getVal("server.http.port"));
        assertEquals(true, c.getVal("Server.SSL"));
        assertEquals(asList(1, 2), c.getVal("list"));
        // Only leaves are values: server.http names a nested map, so it gives null and getVals
        // omits it.
        assertNull(c.getVal("server.http"));
        assertEquals(map("server.http.port", 8080, "server.ssl", true), c.getVals("server.*"));
        c.loadPropertites(new ByteArrayInputStream("name=other\nx=1".getBytes(UTF_8)));
        assertEquals("other", c.getVal("name"));
        assertEquals(8080, c.getVal("server.http.port"));
        // Empty YAML yields an empty map, not null or an error.
        assertEquals(map(), load("e.yaml", "").getVals("*"));
    }

    @Test
    void matchingRules() throws IOException {
        ConfigFileUitl c = load("b.properties", "a.b=1\nA.B=2\nmy.server.port=3\n");
        // a.b and A.B stay two keys, and the case-blind pattern returns both. Order matters around
        // '*', so port*server finds nothing, and a bare "a" is not treated as a prefix.
        assertEquals(map("a.b", "1", "A.B", "2"), c.getVals("a.B"));
        assertEquals(map("my.server.port", "3"), c.getVals("*SERVER*port"));
        assertEquals(map(), c.getVals("port*server"));
        assertNull(c.getVal("port*server"));
        assertEquals(3, c.getVals("*").size());
        assertEquals(map(), c.getVals("a"));
    }

    @Test
    void malformedPropertiesThrow() {
        // Properties.load rejects a malformed unicode escape with IllegalArgumentException, which
        // reaches the caller wrapped in a RuntimeException.
        assertInstanceOf(IllegalArgumentException.class,
                assertThrows(RuntimeException.class, () -> load("c.properties", "a=\\uZZZZ")).getCause());
    }
}

/*
 * Stand-in entry point, not part of the module: it loads the one plain JSON seed file that holds the host
 * platform's data (entity records, models with their dimensions, member trees, views and datasets, and settings)
 * that the stand-ins in stubs/ serve. The example's main and the tests' setup call load(); each stand-in store
 * rebuilds itself from the seed when version() has changed since it last read it.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public final class Seed {
    private static volatile JSONObject root = new JSONObject();
    private static final AtomicInteger VERSION = new AtomicInteger();

    private Seed() {
    }

    /** Loads the seed from a file path, or from the class path when no such file exists. */
    public static void load(String path) {
        try {
            if (Files.exists(Paths.get(path))) {
                load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                return;
            }
            try (InputStream in = Seed.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null)
                    throw new IllegalArgumentException("seed not found: " + path);
                ByteArrayOutputStreamHolder holder = new ByteArrayOutputStreamHolder(in);
                load(holder.text());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void load(String json) {
        root = JSON.parseObject(json);
        VERSION.incrementAndGet();
    }

    /** Changes with every load: a store built from an older version rebuilds itself. */
    public static int version() {
        return VERSION.get();
    }

    /** The "entities" section: entity name to its list of records. */
    public static JSONObject entities() {
        return section("entities");
    }

    /** The "models" section: models with their dimensions, member trees, views and datasets. */
    public static JSONArray models() {
        JSONArray models = root.getJSONArray("models");
        return models == null ? new JSONArray() : models;
    }

    /** The "settings" section (startShrek, params, permissions, dataLocks, ...). */
    public static JSONObject settings() {
        return section("settings");
    }

    public static JSONObject section(String name) {
        JSONObject section = root.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    private static final class ByteArrayOutputStreamHolder {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        ByteArrayOutputStreamHolder(InputStream in) throws IOException {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }

        String text() {
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

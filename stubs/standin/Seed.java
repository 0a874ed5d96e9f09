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
import java.net.URISyntaxException;
import java.net.URL;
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
            byte[] bytes;
            if (Files.exists(Paths.get(path))) {
                bytes = Files.readAllBytes(Paths.get(path));
            } else {
                URL url = Seed.class.getClassLoader().getResource(path);
                if (url == null)
                    throw new IllegalArgumentException("seed not found: " + path);
                bytes = Files.readAllBytes(Paths.get(url.toURI()));
            }
            root = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
            VERSION.incrementAndGet();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("seed not readable: " + path, e);
        }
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
}

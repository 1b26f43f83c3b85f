package com.brasatra.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.launch.PreLaunch;

class ArtifactsFACompatTest {
    /**
     * A fresh directory per test, used both as the game directory passed to main and as the place
     * where test zips are written.
     */
    @TempDir Path temp;

    interface Job { void run() throws Exception; }

    /**
     * System.out is restored in finally so a failing job cannot leave later tests writing into
     * this buffer; the result is stripped so a trailing line break does not affect comparisons.
     */
    static String printed(Job job) throws Exception {
        PrintStream original = System.out; ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try { job.run(); } finally { System.setOut(original); }
        return out.toString(StandardCharsets.UTF_8).strip();
    }

    /**
     * Takes the first declared method with this name, so overloads are not told apart and the
     * arguments must fit that one method. The helper's own exception is unwrapped so assertThrows
     * sees, for example, its IOException.
     */
    static Object call(String name, Object... arguments) throws Exception {
        Method method = Arrays.stream(ArtifactsFACompat.class.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        try { return method.invoke(null, arguments); } catch (InvocationTargetException exception) { throw (Exception) exception.getCause(); }
    }

    /**
     * Entries are written in the map's iteration order, so a LinkedHashMap fixes the archive order
     * while Map.of leaves it unspecified.
     */
    Path zip(String name, Map<String, byte[]> entries) throws Exception {
        Path path = temp.resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) { for (Map.Entry<String, byte[]> entry : entries.entrySet()) call("add", zip, entry.getKey(), entry.getValue()); }
        return path;
    }

    /** A player.jem with a model without animations, a skipped cape.rx, the first `count` targets over PARTS, then `extra`. */
    Path pack(String name, int count, String extra) throws Exception {
        // cape.rx comes first and must be skipped by readAnimations. Target i is parts[i / 7] and
        // properties[i % 7]: i = 0 gives root.tx, i = 7 gives head.tx and i = 45 gives
        // left_leg.rx, so count can reach at most 49.
        StringBuilder animations = new StringBuilder("{\"cape.rx\":\"other.rx\"");
        String[] parts = {"root", "head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}, properties = {"tx", "ty", "tz", "rx", "ry", "rz", "visible"};
        for (int i = 0; i < count; i++) animations.append(",\"").append(parts[i / 7]).append('.').append(properties[i % 7]).append("\":\"var.a * head.rx + ").append(i).append('"');
        // extra is placed before the animations object closes, so it can add keys or close that
        // object and open another.
        String jem = "{\"models\":[{\"part\":\"cape\"},{\"animations\":[" + animations + extra + "}]}]}";
        return zip(name, Map.of("assets/minecraft/emf/cem/player.jem", jem.getBytes(StandardCharsets.UTF_8)));
    }

    @Test void commandLine() throws Exception {
        assertEquals("Usage: ArtifactsFACompat <game-directory>", assertThrows(IllegalArgumentException.class, () -> ArtifactsFACompat.main(new String[0])).getMessage());
        assertEquals("SKIPPED: resourcepacks directory is missing.", printed(() -> ArtifactsFACompat.main(new String[]{temp.toString()})));
        Path packs = Files.createDirectory(temp.resolve("resourcepacks"));
        Files.writeString(packs.resolve("FA+Player-v1.1.zip"), "not the official pack");
        assertEquals("SKIPPED: official FA Player 1.1 with the supported SHA256 was not found.", printed(() -> ArtifactsFACompat.main(new String[]{temp.toString()})));
        // A failed check must leave no output pack behind.
        assertFalse(Files.exists(packs.resolve(ArtifactsFACompat.OUTPUT)));
    }

    @Test void preLaunchThroughLauncher() throws Exception {
        assertEquals("[ArtifactsFACompat] SKIPPED: resourcepacks directory is missing.", printed(() -> PreLaunch.main(new String[]{temp.toString()})));
    }

    @Test void readAnimations() throws Exception {
        // The 46 generated targets, left_leg.ry from extra and a second object's head.tx give 47
        // keys. head.tx keeps position 7 but takes the later value "1".
        @SuppressWarnings("unchecked") Map<String, String> animations = (Map<String, String>) call("readAnimations", pack("good.zip", 46, ",\"left_leg.ry\":\"varb.b\"},{\"head.tx\":\"1\""));
        assertEquals(47, animations.size());
        List<String> targets = List.copyOf(animations.keySet());
        assertEquals(List.of("root.tx", "root.ty"), targets.subList(0, 2));
        assertEquals("head.tx", targets.get(7));
        assertEquals("1", animations.get("head.tx"));
        assertEquals("varb.b", animations.get("left_leg.ry"));
        assertFalse(animations.containsKey("cape.rx"));
        // A target referring to cape.rx, 45 targets with nothing added, and a zip with no
        // player.jem each end in IOException.
        assertThrows(IOException.class, () -> call("readAnimations", pack("reference.zip", 46, ",\"left_leg.ry\":\"cape.rx\"")));
        assertThrows(IOException.class, () -> call("readAnimations", pack("count.zip", 45, "")));
        assertThrows(IOException.class, () -> call("readAnimations", zip("empty.zip", Map.of("pack.mcmeta", new byte[0]))));
    }

    @Test void modelAndMatches() throws Exception {
        Map<String, String> animations = new LinkedHashMap<>(); animations.put("head.rx", "var.a"); animations.put("body.ry", "0");
        byte[] model = (byte[]) call("makeModel", animations);
        assertEquals("{\"credit\":\"Generated locally from FA Player 1.1 by PackMaker; keep the original pack enabled.\",\"models\":[{\"part\":\"root\",\"id\":\"root\",\"attach\":true,\"animations\":[{\"head.rx\":\"var.a\",\"body.ry\":\"0\"}]}]}", new String(model, StandardCharsets.UTF_8));
        String[] names = (String[]) call("modelNames");
        assertEquals(59, names.length);
        assertEquals("assets/artifacts/emf/cem/scarf_scarf.jem", names[7]);
        assertEquals("assets/artifacts/emf/cem/claws_left_wide_claws_left_wide.jem", names[31]);
        // Besides the 59 models, only these three names are present; their one-byte contents still
        // match.
        Map<String, byte[]> entries = new LinkedHashMap<>(Map.of("pack.mcmeta", new byte[1], "artifacts-fa-compat-generator.txt", new byte[1], "README.txt", new byte[1]));
        for (String name : names) entries.put(name, model);
        try (ZipFile zip = new ZipFile(zip("whole.zip", entries).toFile())) { assertTrue((boolean) call("matches", zip, model)); }
        // Changing the last model's bytes breaks the match.
        entries.put(names[58], new byte[1]);
        try (ZipFile zip = new ZipFile(zip("changed.zip", entries).toFile())) { assertFalse((boolean) call("matches", zip, model)); }
        // With every model restored, replacing README.txt by another name still fails, so the set
        // of entry names is checked too.
        entries.put(names[58], model); entries.remove("README.txt"); entries.put("other.txt", new byte[1]);
        try (ZipFile zip = new ZipFile(zip("missing.zip", entries).toFile())) { assertFalse((boolean) call("matches", zip, model)); }
    }
}

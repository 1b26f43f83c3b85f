/*
 * Generates a resource pack either at game prelaunch or from the command line. It finds the
 * supported player pack in resourcepacks by its SHA-256 digest and pulls out the player animation
 * expressions that touch only standard body parts. Those expressions go into one attachable root
 * model, and the same model bytes are written under 59 accessory model paths. generate drives the
 * flow: findSource and supported pick the input, readAnimations and makeModel build the bytes, and
 * matches decides whether the existing output already holds them. An existing output is replaced
 * only when its marker entry shows this generator wrote it, and the new pack is always written to
 * a temporary file in the same directory first.
 */
package com.brasatra.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class ArtifactsFACompat implements PreLaunchEntrypoint {
    public static final String OUTPUT = "Artifacts-FA-Player-Compat-generated.zip";
    /**
     * Lowercase hex digest that a source archive must match exactly; it is also part of OWNER, so
     * changing it makes earlier outputs count as not owned.
     */
    private static final String SOURCE_SHA256 = "9ee3ae5b2fe5cd980e4041429dc66d88243f5f2420e2814e5361c746ad937f33";
    private static final String PLAYER = "assets/minecraft/emf/cem/player.jem";
    private static final String MARKER = "artifacts-fa-compat-generator.txt";
    /**
     * Exact content of the marker entry; the ownership check compares the whole string, trailing
     * newline included.
     */
    private static final String OWNER = "Artifacts FA Player Compat Generator 1.0.0-beta.1\n" + SOURCE_SHA256 + "\n";
    private static final Set<String> PARTS = Set.of("root", "head", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    /**
     * Captures the identifier before a translation, rotation, scale or visible property, e.g. in
     * "head.rx * 0.5" it captures head.
     */
    private static final Pattern REFERENCES = Pattern.compile("\\b([a-z_][a-z0-9_]*)\\.(?:[trs][xyz]|visible\\w*)\\b");
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final String[] LAYERS = ("drinking_hat snorkel night_vision_goggles superstitious_hat brimmed_hat cowboy_hat "
            + "anglers_hat scarf cross_necklace panic_necklace pendant charm_of_sinking charm_of_shrinking cloud_in_a_bottle "
            + "obsidian_skull antidote_vessel universal_attractor crystal_heart helium_flamingo chorus_totem warp_drive "
            + "aqua_dashers_small aqua_dashers_large bunny_hoppers kitty_slippers boots_small boots_large snowshoes "
            + "steadfast_spikes flippers whoopee_cushion").split(" ");
    /**
     * Each arm accessory expands to four models (left/right by wide/slim), 28 in all, which with
     * the 31 LAYERS gives the 59 models counted in generate and matches.
     */
    private static final String[] ARMS = "claws glove golden_hook pocket_piston onion_ring pickaxe_heater withered_bracelet".split(" ");

    /**
     * Failures are only logged so launch continues, and because writes go through a temporary file
     * the previous output stays as it was.
     */
    @Override public void onPreLaunch() {
        try { System.out.println("[ArtifactsFACompat] " + generate(FabricLoader.getInstance().getGameDir())); }
        catch (IOException | RuntimeException exception) { System.err.println("[ArtifactsFACompat] Could not generate local compatibility; existing files preserved: " + exception); }
    }

    /**
     * Takes exactly one game directory; unlike onPreLaunch, errors propagate to the caller.
     */
    public static void main(String[] arguments) throws IOException {
        if (arguments.length != 1) throw new IllegalArgumentException("Usage: ArtifactsFACompat <game-directory>");
        System.out.println(generate(Path.of(arguments[0])));
    }

    public static String generate(Path game) throws IOException {
        Path packs = game.resolve("resourcepacks");
        if (!Files.isDirectory(packs)) return "SKIPPED: resourcepacks directory is missing.";
        Path source = findSource(packs);
        if (source == null) return "SKIPPED: official FA Player 1.1 with the supported SHA256 was not found.";
        // Source is parsed and the model built before the output is touched, so an unexpected
        // source throws with nothing written.
        Map<String, String> animations = readAnimations(source);
        Path output = packs.resolve(OUTPUT);
        byte[] model = makeModel(animations);
        // With NOFOLLOW_LINKS a symbolic link at the output path counts as existing but not
        // regular, so it is refused rather than followed.
        if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(output, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Output is not a regular file: " + OUTPUT);
            try (ZipFile existing = new ZipFile(output.toFile())) {
                ZipEntry marker = existing.getEntry(MARKER);
                if (marker == null || !OWNER.equals(new String(read(existing, marker), StandardCharsets.UTF_8))) throw new IOException("Refusing to replace a resource pack not owned by this generator: " + OUTPUT);
                // Identical content returns without writing, leaving the file untouched.
                if (matches(existing, model)) return "UNCHANGED: local compatibility already contains all 59 supported models.";
            }
        }
        // Creating the temporary file beside the output keeps the following move on one file
        // system.
        Path temporary = Files.createTempFile(packs, ".artifacts-fa-compat-", ".tmp");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
                add(zip, "pack.mcmeta", ("{\"pack\":{\"pack_format\":75,\"min_format\":75,\"max_format\":75,\"description\":\"Artifacts + FA Player: locally generated compatibility\"}}").getBytes(StandardCharsets.UTF_8));
                add(zip, MARKER, OWNER.getBytes(StandardCharsets.UTF_8));
                add(zip, "README.txt", ("Generated locally from the user's official FA Player 1.1 by PackMaker.\nOriginal pack must remain enabled below this pack. Do not redistribute generated animation files.\nPackMaker: https://packs.example/fa-player-extension\nArtifacts: ModMaker. EMF/ETF: RenderMaker. Generator: ToolMaker. No affiliation.\n").getBytes(StandardCharsets.UTF_8));
                for (String name : modelNames()) add(zip, name, model);
            }
            // Falls back to a non-atomic replace where atomic moves are unsupported; after a
            // successful move the finally finds nothing to delete, and on failure it removes the
            // partial temporary file.
            try { Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException exception) { Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temporary); }
        return "GENERATED: 59 accessory models from FA Player 1.1; 47 local animation expressions; " + OUTPUT;
    }

    /**
     * Returns the conventional file name if it matches, otherwise the first other .zip (extension
     * case-insensitive) in sorted path order whose digest matches, skipping the generator's own
     * output; null if none.
     */
    private static Path findSource(Path packs) throws IOException {
        Path preferred = packs.resolve("FA+Player-v1.1.zip");
        if (supported(preferred)) return preferred;
        try (Stream<Path> paths = Files.list(packs)) { for (Path path : paths.sorted().toList()) {
            if (!path.equals(preferred) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip") && !path.getFileName().toString().equals(OUTPUT) && supported(path)) return path;
        }}
        return null;
    }

    private static boolean supported(Path path) throws IOException {
        // Files over 64 MiB are rejected without hashing; isRegularFile follows links here, unlike
        // the output checks.
        if (!Files.isRegularFile(path) || Files.size(path) > 64L * 1024 * 1024) return false;
        try {
            // SHA-256 is required on every Java platform, so the catch only wraps a case that
            // should not arise.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(path)) { byte[] buffer = new byte[32768]; int count; while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count); }
            // HexFormat.of() produces lowercase hex, matching the case of SOURCE_SHA256.
            return SOURCE_SHA256.equals(HexFormat.of().formatHex(digest.digest()));
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    private static Map<String, String> readAnimations(Path source) throws IOException {
        JsonObject root;
        try (ZipFile zip = new ZipFile(source.toFile())) {
            ZipEntry entry = zip.getEntry(PLAYER);
            if (entry == null) throw new IOException("Player model is missing.");
            root = JsonParser.parseString(new String(read(zip, entry), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Map<String, String> output = new LinkedHashMap<>();
        for (JsonElement modelElement : root.getAsJsonArray("models")) {
            JsonArray animations = modelElement.getAsJsonObject().getAsJsonArray("animations");
            if (animations == null) continue;
            // Each animation object maps a target such as "head.rx" to an expression string.
            for (JsonElement animationElement : animations) for (Map.Entry<String, JsonElement> entry : animationElement.getAsJsonObject().entrySet()) {
                String target = entry.getKey();
                // Only the part before the first dot is checked: "right_arm.visible" is kept,
                // "cape.rx" is skipped.
                if (!PARTS.contains(target.split("\\.", 2)[0])) continue;
                String expression = entry.getValue().getAsString();
                Matcher matcher = REFERENCES.matcher(expression);
                // Any reference outside PARTS, var and varb aborts the whole read instead of
                // dropping just that expression.
                while (matcher.find()) { String part = matcher.group(1); if (!PARTS.contains(part) && !part.equals("var") && !part.equals("varb")) throw new IOException("Unsupported animation reference for " + target); }
                // A repeated target overwrites its expression but keeps its first position, so the
                // count below counts distinct targets.
                output.put(target, expression);
            }
        }
        // The exact count rejects a source whose model layout differs from the supported one.
        if (output.size() != 47) throw new IOException("Expected 47 supported animation targets, got " + output.size());
        return output;
    }

    private static byte[] makeModel(Map<String, String> animations) {
        Map<String, Object> model = new LinkedHashMap<>();
        // One root part that attaches to the entity and carries all kept expressions in a single
        // animations object.
        model.put("part", "root"); model.put("id", "root"); model.put("attach", true); model.put("animations", new Object[]{animations});
        Map<String, Object> pack = new LinkedHashMap<>(); pack.put("credit", "Generated locally from FA Player 1.1 by PackMaker; keep the original pack enabled."); pack.put("models", new Object[]{model});
        return JSON.toJson(pack).getBytes(StandardCharsets.UTF_8);
    }

    private static String[] modelNames() {
        ArrayList<String> names = new ArrayList<>();
        for (String name : LAYERS) names.add(modelName(name));
        // Per arm the order is left wide, left slim, right wide, right slim.
        for (String arm : ARMS) for (String side : new String[]{"left", "right"}) for (String model : new String[]{"wide", "slim"}) names.add(modelName(arm + "_" + side + "_" + model));
        return names.toArray(String[]::new);
    }

    /**
     * Repeats the name, e.g. "scarf" gives assets/artifacts/emf/cem/scarf_scarf.jem.
     */
    private static String modelName(String name) { return "assets/artifacts/emf/cem/" + name + "_" + name + ".jem"; }

    private static boolean matches(ZipFile zip, byte[] model) throws IOException {
        // 62 entries are the 59 models plus pack.mcmeta, the marker and README.txt.
        if (zip.size() != 62) return false;
        for (String name : modelNames()) { ZipEntry entry = zip.getEntry(name); if (entry == null || !Arrays.equals(model, read(zip, entry))) return false; }
        // Only the presence of pack.mcmeta and README.txt is checked, not their content; the
        // caller has already verified the marker.
        return zip.getEntry("pack.mcmeta") != null && zip.getEntry("README.txt") != null;
    }

    /**
     * Reading one byte past 8 MiB tells an entry of exactly 8 MiB apart from a larger one, which
     * is rejected.
     */
    private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException { try (InputStream input = zip.getInputStream(entry)) { byte[] output = input.readNBytes(8 * 1024 * 1024 + 1); if (output.length > 8 * 1024 * 1024) throw new IOException("ZIP entry exceeds supported size."); return output; } }
    // Fixed 1980-01-01 timestamp keeps the generated archive reproducible.
    private static void add(ZipOutputStream zip, String name, byte[] bytes) throws IOException { ZipEntry entry = new ZipEntry(name); entry.setTime(315532800000L); zip.putNextEntry(entry); zip.write(bytes); zip.closeEntry(); }
}

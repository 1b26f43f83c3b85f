/*
 * Stand-in launcher doing Fabric Loader's part before the game starts: main(<game-directory>) makes that
 * directory the game directory, reads fabric.mod.json from the classpath and, for each class named under
 * entrypoints.preLaunch, creates it by its no-argument constructor and calls onPreLaunch().
 */
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class PreLaunch implements FabricLoader {
    public static final PreLaunch INSTANCE = new PreLaunch();
    private Path gameDir;

    @Override public Path getGameDir() { return gameDir; }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 1) throw new IllegalArgumentException("Usage: PreLaunch <game-directory>");
        INSTANCE.gameDir = Path.of(arguments[0]);
        JsonObject mod;
        try (InputStream input = PreLaunch.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement name : mod.getAsJsonObject("entrypoints").getAsJsonArray("preLaunch")) ((PreLaunchEntrypoint) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onPreLaunch();
    }
}

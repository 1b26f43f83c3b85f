package com.brasatra.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.launch.PreLaunch;

class ArtifactsFACompatTest {
    @TempDir Path temp;

    interface Job { void run() throws Exception; }

    static String printed(Job job) throws Exception {
        PrintStream original = System.out; ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try { job.run(); } finally { System.setOut(original); }
        return out.toString(StandardCharsets.UTF_8).strip();
    }

    @Test void commandLine() throws Exception {
        assertEquals("Usage: ArtifactsFACompat <game-directory>", assertThrows(IllegalArgumentException.class, () -> ArtifactsFACompat.main(new String[0])).getMessage());
        assertEquals("SKIPPED: resourcepacks directory is missing.", printed(() -> ArtifactsFACompat.main(new String[]{temp.toString()})));
        Path packs = Files.createDirectory(temp.resolve("resourcepacks"));
        Files.writeString(packs.resolve("FA+Player-v1.1.zip"), "not the official pack");
        assertEquals("SKIPPED: official FA Player 1.1 with the supported SHA256 was not found.", printed(() -> ArtifactsFACompat.main(new String[]{temp.toString()})));
        assertFalse(Files.exists(packs.resolve(ArtifactsFACompat.OUTPUT)));
    }

    @Test void preLaunchThroughLauncher() throws Exception {
        assertEquals("[ArtifactsFACompat] SKIPPED: resourcepacks directory is missing.", printed(() -> PreLaunch.main(new String[]{temp.toString()})));
    }
}

/*
 * Stand-in for Fabric Loader's FabricLoader, which the game provides: only the members this mod calls. The
 * stand-in launcher PreLaunch is the instance and holds the game directory it was started with.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.launch.PreLaunch;

public interface FabricLoader {
    static FabricLoader getInstance() { return PreLaunch.INSTANCE; }
    Path getGameDir();
}

/*
 * Stand-in for Fabric Loader's PreLaunchEntrypoint, which the game provides: the loader calls onPreLaunch
 * on each class listed under entrypoints.preLaunch in fabric.mod.json before the game starts.
 */
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}

/*
 * Wires up the client side of the video addon at startup. It loads the config from Fabric's config
 * directory and builds the local and plugin screen data providers and a browser manager. All of
 * these go into one VideoScreenManager, which the renderer, the fullscreen controller and the
 * client commands share. Event handlers then tick the screen manager and the fullscreen controller
 * each client tick and notify the plugin provider on join. On disconnect or client stop,
 * fullscreen is cleared before the lifecycle manager runs its handling.
 */
package com.ixvelin.video;

import com.ixvelin.video.browser.BrowserManager;
import com.ixvelin.video.command.VideoClientCommands;
import com.ixvelin.video.config.VideoAddonConfig;
import com.ixvelin.video.config.VideoConfigManager;
import com.ixvelin.video.network.PaperPluginVideoScreenDataProvider;
import com.ixvelin.video.provider.LocalVideoScreenDataProvider;
import com.ixvelin.video.render.VideoWorldRenderer;
import com.ixvelin.video.runtime.VideoFullscreenViewController;
import com.ixvelin.video.runtime.VideoLifecycleManager;
import com.ixvelin.video.runtime.VideoScreenManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VideoAddonClient implements ClientModInitializer {
    public static final String MOD_ID = "lusomod_video";
    private static final Logger LOGGER = LoggerFactory.getLogger("LusoMod/Video");

    /**
     * Both fields are set only in onInitializeClient; the disconnect and stopping handlers read
     * lifecycleManager, so it is assigned before those handlers are registered.
     */
    private VideoScreenManager screenManager;
    private VideoLifecycleManager lifecycleManager;

    @Override
    public void onInitializeClient() {
        VideoConfigManager configManager = new VideoConfigManager(FabricLoader.getInstance().getConfigDir());
        VideoAddonConfig config = configManager.loadConfig();

        LocalVideoScreenDataProvider localProvider = new LocalVideoScreenDataProvider(configManager);
        BrowserManager browserManager = new BrowserManager();
        // The plugin provider receives both version strings and the configured browser cap, and
        // sends its protocol reports to debug logging; it is initialized before the screen manager
        // is built around it.
        PaperPluginVideoScreenDataProvider paperProvider = new PaperPluginVideoScreenDataProvider(
            addonVersion(),
            minecraftVersion(),
            config.getMaximumActiveBrowsers(),
            message -> LOGGER.debug("Video protocol report: {}", message)
        );
        paperProvider.initialize();

        screenManager = new VideoScreenManager(config, localProvider, paperProvider, browserManager);
        lifecycleManager = new VideoLifecycleManager(screenManager);

        // The fullscreen singleton, the world renderer and the commands all receive this same
        // screen manager, so they act on one shared set of screens.
        VideoFullscreenViewController.INSTANCE.initialize(screenManager);
        new VideoWorldRenderer(screenManager).initialize();
        new VideoClientCommands(screenManager, config, configManager, localProvider).initialize();

        // Both handlers hang off END_CLIENT_TICK, registered with the screen manager first and the
        // fullscreen controller second.
        ClientTickEvents.END_CLIENT_TICK.register(screenManager::tick);
        ClientTickEvents.END_CLIENT_TICK.register(VideoFullscreenViewController.INSTANCE::tick);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> paperProvider.onJoin());
        // Fullscreen is cleared before the lifecycle manager handles the event, and the same order
        // is used on client stop.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            VideoFullscreenViewController.INSTANCE.clear();
            lifecycleManager.onDisconnect();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            VideoFullscreenViewController.INSTANCE.clear();
            lifecycleManager.onStopping();
        });
    }

    /**
     * Reads the friendly version from this mod's Fabric metadata and returns "unknown" if the
     * container lookup is empty; minecraftVersion does the same for the "minecraft" container.
     */
    private static String addonVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
    }

    private static String minecraftVersion() {
        return FabricLoader.getInstance().getModContainer("minecraft")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
    }
}

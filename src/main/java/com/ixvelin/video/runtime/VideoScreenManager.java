/*
 * Decides each client tick which configured video screens exist around the player and which of
 * them get one of a few browser slots. It keeps one VideoScreenInstance per screen id. The tick
 * method builds a sorted list of candidates from the active data provider and hands out browser
 * slots in that order. It then drives volume and timeline sync for each candidate and closes
 * browsers and instances that are no longer wanted. Rendering and the look-at raycast read the
 * provider's current definitions, and they use instances only for browser textures and status.
 */
package com.ixvelin.video.runtime;

import com.ixvelin.video.audio.VideoDistanceAudioController;
import com.ixvelin.video.browser.BrowserManager;
import com.ixvelin.video.config.VideoAddonConfig;
import com.ixvelin.video.mixin.CameraAccessor;
import com.ixvelin.video.model.VideoScreenDefinition;
import com.ixvelin.video.network.PaperPluginVideoScreenDataProvider;
import com.ixvelin.video.provider.LocalVideoScreenDataProvider;
import com.ixvelin.video.provider.VideoScreenDataProvider;
import com.ixvelin.video.render.VideoRenderEntry;
import com.ixvelin.video.render.VideoScreenGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4184;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VideoScreenManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("LusoMod/Video");
    /**
     * These are grace periods. An instance that is no longer a candidate keeps its browser for up
     * to 10 s, and a browser that stops being wanted, for example after turning away, stays for up
     * to 3 s.
     */
    private static final long OUT_OF_RANGE_DESTROY_MS = 10_000L;
    private static final long OUT_OF_VIEW_DESTROY_MS = 3_000L;
    /**
     * This is the minimum value that camera.direction() dotted with the unit vector towards a
     * screen centre must reach for the screen to be browser eligible.
     */
    private static final double BROWSER_VIEW_CONE_DOT = 0.15D;
    private static final double LOOK_RAY_EPSILON = 1.0e-6D;
    private static final double SYNC_SEEK_THRESHOLD_SECONDS = 10.0D;

    private final VideoAddonConfig config;
    private final LocalVideoScreenDataProvider localProvider;
    private final PaperPluginVideoScreenDataProvider paperProvider;
    private final BrowserManager browserManager;
    private final Map<UUID, VideoScreenInstance> instances = new HashMap<>();

    public VideoScreenManager(VideoAddonConfig config, LocalVideoScreenDataProvider localProvider,
            PaperPluginVideoScreenDataProvider paperProvider, BrowserManager browserManager) {
        this.config = config;
        this.localProvider = localProvider;
        this.paperProvider = paperProvider;
        this.browserManager = browserManager;
    }

    /**
     * The server-side provider replaces local data entirely whenever it reports that it is server
     * managed.
     */
    public VideoScreenDataProvider activeProvider() {
        return paperProvider.isServerManaged() ? paperProvider : localProvider;
    }

    public boolean isAudioAuthorizedThisSession() {
        return true;
    }

    public void authorizeAudio(class_310 client) {
        for (VideoScreenInstance instance : instances.values()) {
            if (instance.hasBrowser()) {
                instance.browser().setMuted(false);
            }
        }
    }

    public boolean isBrowserAvailable() {
        return browserManager.isBrowserAvailable();
    }

    public void tick(class_310 client) {
        // The server provider is ticked before the early returns, so it keeps running even while
        // videos are disabled or no player exists.
        paperProvider.tick(client, browserManager.isBrowserAvailable());

        if (!config.isVideosEnabled() || client.field_1724 == null || client.field_1687 == null) {
            silenceAll();
            return;
        }

        Context context = Context.from(client);
        if (context == null) {
            silenceAll();
            return;
        }

        long now = System.currentTimeMillis();
        CameraView camera = CameraView.from(client);
        UUID fullscreenId = VideoFullscreenViewController.INSTANCE.fullscreenTargetId().orElse(null);
        List<Candidate> candidates = collectCandidates(context, camera, fullscreenId);
        // Fullscreen target first, then screens in view, then the rest; nearer first within each group
        candidates.sort(Comparator
                .comparingInt((Candidate c) -> c.fullscreenPriority() ? 0 : c.browserEligible() ? 1 : 2)
                .thenComparingDouble(Candidate::distanceSquared));

        // The configured limit is clamped to the range 1 to 4. For example, 0 gives 1 slot and 10
        // gives 4 slots.
        int maxBrowsers = Math.max(1, Math.min(4, config.getMaximumActiveBrowsers()));
        Set<UUID> liveIds = new HashSet<>();
        int browserCount = 0;
        for (Candidate candidate : candidates) {
            // An instance is created the first time a screen becomes a candidate. Each tick then
            // refreshes its definition and marks it in range, so it escapes the 10 s cleanup.
            VideoScreenInstance instance = instances.computeIfAbsent(
                    candidate.definition().id(), ignored -> new VideoScreenInstance(candidate.definition()));
            instance.updateDefinition(candidate.definition(), candidate.live());
            instance.markInRange(now);
            liveIds.add(candidate.definition().id());

            // Slots are consumed in sort order, so a fullscreen target, then the nearest screens
            // in view, claim browsers first. A non-eligible candidate never takes a slot.
            boolean shouldHaveBrowser = candidate.browserEligible() && browserCount < maxBrowsers;
            if (shouldHaveBrowser) {
                browserCount++;
                instance.markBrowserWanted(now);
            }
            // A failed creation leaves the instance without a browser, so creation is tried again
            // on later ticks while the screen keeps its slot.
            if (shouldHaveBrowser && !instance.hasBrowser()) {
                tryCreateBrowser(instance, candidate, client);
            }
            updateAudioAndSync(instance, candidate.distance(), client, now);
        }

        // This runs after the loop so that liveIds holds every candidate of this tick before any
        // instance is judged.
        closeRemovedAndFarInstances(liveIds, now);
    }

    public List<VideoRenderEntry> renderEntries(class_310 client) {
        Context context = Context.from(client);
        if (context == null || !config.isVideosEnabled()) {
            return List.of();
        }

        List<VideoRenderEntry> entries = new ArrayList<>();
        VideoScreenDataProvider provider = activeProvider();
        for (VideoScreenInstance instance : instances.values()) {
            // Drawn from the provider's current data, since the instance's copy is only refreshed
            // while the screen is enabled and in range.
            VideoScreenDefinition definition = provider.findById(instance.definition().id()).orElse(null);
            if (definition == null || !definition.enabled() || !matchesContext(definition, context)) {
                continue;
            }

            double distanceSq = definition.centerDistanceSquared(
                    context.playerPos().field_1352,
                    context.playerPos().field_1351,
                    context.playerPos().field_1350);
            // The distance is compared in squared form. For example, a renderDistance of 32 allows
            // a distanceSq of up to 1024.
            if (distanceSq > definition.renderDistance() * definition.renderDistance()) {
                continue;
            }

            // These defaults mean a screen without a browser is drawn as a loading placeholder
            // with no texture.
            class_2960 texture = null;
            boolean loading = true;
            boolean error = false;
            if (instance.hasBrowser()) {
                texture = instance.browser().textureAdapter().texture();
                loading = instance.browser().isLoading() || texture == null;
                error = instance.browser().hasError();
            }
            // A placeholder that the config turns off is not drawn at all.
            if (error ? !config.isShowErrorPlaceholder() : texture == null && !config.isShowLoadingPlaceholder()) {
                continue;
            }
            entries.add(new VideoRenderEntry(definition, texture, loading, error));
        }
        return entries;
    }

    /**
     * Every enabled, in-context, in-range screen is tested, not only those with instances, and the
     * hit with the smallest ray distance wins.
     */
    public Optional<VideoScreenDefinition> screenLookedAt(class_310 client) {
        Context context = Context.from(client);
        if (context == null || !config.isVideosEnabled()) {
            return Optional.empty();
        }

        class_4184 camera = client.field_1773.method_19418();
        class_243 eyePos = ((CameraAccessor) camera).lusomod$getPos();
        class_243 lookDir = class_243.method_1030(camera.method_19329(), camera.method_19330()).method_1029();

        RayHit best = null;
        for (VideoScreenDefinition definition : activeProvider().getScreens()) {
            if (!definition.enabled() || !matchesContext(definition, context)) {
                continue;
            }
            double distanceSq = definition.centerDistanceSquared(
                    context.playerPos().field_1352,
                    context.playerPos().field_1351,
                    context.playerPos().field_1350);
            if (distanceSq > definition.renderDistance() * definition.renderDistance()) {
                continue;
            }

            Optional<RayHit> hit = raycastScreen(definition, eyePos, lookDir);
            if (hit.isPresent() && (best == null || hit.get().distance() < best.distance())) {
                best = hit.get();
            }
        }
        return best == null ? Optional.empty() : Optional.of(best.definition());
    }

    private static final double LOOK_EDGE_PADDING = 0.08D;

    /**
     * Intersects the ray with the screen's plane and then checks the hit against the screen's
     * rectangle in the basis' right and up axes.
     */
    private static Optional<RayHit> raycastScreen(VideoScreenDefinition definition, class_243 origin, class_243 direction) {
        VideoScreenGeometry.Basis basis = VideoScreenGeometry.basis(definition);
        class_243 center = VideoScreenGeometry.center(definition);
        class_243 normal = toVec3d(basis.normal());

        double denominator = direction.method_1026(normal);
        // A denominator within LOOK_RAY_EPSILON of zero gives no hit, so the distance division
        // below never divides by a value that small.
        if (Math.abs(denominator) < LOOK_RAY_EPSILON) {
            return Optional.empty();
        }

        double distance = center.method_1020(origin).method_1026(normal) / denominator;
        // Hits whose distance is not above LOOK_RAY_EPSILON are rejected.
        if (distance <= LOOK_RAY_EPSILON) {
            return Optional.empty();
        }

        class_243 hitPoint = origin.method_1019(direction.method_1021(distance));
        class_243 relative = hitPoint.method_1020(center);
        double localX = relative.method_1026(toVec3d(basis.right()));
        double localY = relative.method_1026(toVec3d(basis.up()));
        // The padding widens the target slightly. For example, a 4 by 2 screen accepts localX up
        // to 2.08 and localY up to 1.08.
        double halfWidth = definition.width() / 2.0D + LOOK_EDGE_PADDING;
        double halfHeight = definition.height() / 2.0D + LOOK_EDGE_PADDING;
        if (Math.abs(localX) > halfWidth || Math.abs(localY) > halfHeight) {
            return Optional.empty();
        }
        return Optional.of(new RayHit(definition, distance));
    }

    private static class_243 toVec3d(Vector3f vector) {
        return new class_243(vector.x(), vector.y(), vector.z());
    }

    public void reloadLocal() {
        localProvider.reload();
        clearInstances();
    }

    public void clearSession() {
        paperProvider.onDisconnect();
        clearInstances();
    }

    public void clearInstances() {
        for (VideoScreenInstance instance : instances.values()) {
            instance.close();
        }
        instances.clear();
    }

    /**
     * Applies the same enabled, context and render-distance filters as rendering, and records per
     * screen its squared distance, whether it may hold a browser, fullscreen focus and live
     * status.
     */
    private List<Candidate> collectCandidates(Context context, CameraView camera, UUID fullscreenId) {
        List<Candidate> list = new ArrayList<>();
        VideoScreenDataProvider provider = activeProvider();

        for (VideoScreenDefinition definition : provider.getScreens()) {
            if (!definition.enabled() || !matchesContext(definition, context)) {
                continue;
            }
            double distanceSq = definition.centerDistanceSquared(
                    context.playerPos().field_1352,
                    context.playerPos().field_1351,
                    context.playerPos().field_1350);
            if (distanceSq > definition.renderDistance() * definition.renderDistance()) {
                continue;
            }
            // The fullscreen target is always browser eligible, even outside the view cone.
            boolean focused = definition.id().equals(fullscreenId);
            list.add(new Candidate(
                    definition,
                    distanceSq,
                    focused || isBrowserEligible(definition, camera),
                    focused,
                    definition.source().isLive() || (paperProvider.isServerManaged()
                            && paperProvider.isLive(definition.id()))));
        }
        return list;
    }

    /**
     * Returns false when no camera could be read. A centre whose lengthSquared is at most 1e-6,
     * that is a length of at most 0.001, counts as eligible because no direction can be taken from
     * it.
     */
    private static boolean isBrowserEligible(VideoScreenDefinition definition, CameraView camera) {
        if (camera == null) {
            return false;
        }
        class_243 center = VideoScreenGeometry.center(definition);
        class_243 fromCameraToCenter = center.method_1020(camera.position());
        double lengthSquared = fromCameraToCenter.method_1026(fromCameraToCenter);
        if (lengthSquared <= 1.0e-6D) {
            return true;
        }
        class_243 normalizedDirection = fromCameraToCenter.method_1021(1.0D / Math.sqrt(lengthSquared));
        return camera.direction().method_1026(normalizedDirection) >= BROWSER_VIEW_CONE_DOT;
    }

    private boolean matchesContext(VideoScreenDefinition definition, Context context) {
        if (!definition.dimension().equals(context.dimension())) {
            return false;
        }
        // Server-managed data skips the address comparison and only needs a matching dimension.
        if (paperProvider.isServerManaged()) {
            return true;
        }
        return normalizeServer(definition.serverAddress())
                .equals(normalizeServer(context.serverAddress()));
    }

    /**
     * Does nothing until browserManager reports a browser is available, so screens stay
     * placeholders until then.
     */
    private void tryCreateBrowser(VideoScreenInstance instance, Candidate candidate, class_310 client) {
        if (!browserManager.isBrowserAvailable()) {
            return;
        }
        try {
            // The starting volume is computed up front so the new browser starts at the
            // distance-based level instead of waiting for the next throttled push.
            double volume = calculateVolume(candidate.distance(), candidate.definition(), client);
            instance.attachBrowser(browserManager.create(candidate.definition()), candidate.live(), true, volume);
        } catch (Exception e) {
            if (config.isDebugLogging()) {
                // The log line is written only when debug logging is on, while the message to the
                // player is sent on every failure.
                LOGGER.warn("Falha a criar browser para {}: {}", candidate.definition().name(), e.getMessage(), e);
            }
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                        class_2561.method_43470("Não foi possível iniciar o vídeo desta tela."),
                        true);
            }
        }
    }

    private void updateAudioAndSync(
            VideoScreenInstance instance,
            double distance,
            class_310 client,
            long now) {
        if (!instance.hasBrowser()) {
            return;
        }

        double volume = calculateVolume(distance, instance.definition(), client);
        if (instance.shouldUpdateVolume(now, volume)) {
            instance.browser().setVolume(volume);
            // Muting goes with a zero volume, which also matches the zero crossing that
            // shouldUpdateVolume always lets through.
            instance.browser().setMuted(volume <= 0.0D);
            instance.markVolumeUpdated(now, volume);
        }

        // Live screens and sources without timeline sync only get volume handling.
        if (instance.isLive() || !instance.definition().source().supportsTimelineSync()) {
            return;
        }

        if (instance.shouldCheckSync(now)) {
            // The check is recorded before comparing, so checks stay 4 s apart whether or not a
            // seek follows.
            instance.markSyncChecked(now);
            double expected = instance.definition().estimatedPlaybackPosition(
                    instance.definition().synchronizationEpochMillis(), now);
            double actual = instance.browser().playbackState().estimatePosition(now,
                    instance.definition().playing());
            // A seek happens only while playing, with more than 10 s of drift and at least 8 s
            // since the last seek. For example, an expected 100 s against an actual 88 s seeks to
            // 100. markSeek runs only when seek returns true, so a refused seek is retried at the
            // next check.
            if (instance.definition().playing()
                    && Math.abs(actual - expected) > SYNC_SEEK_THRESHOLD_SECONDS
                    && instance.canSeek(now)
                    && instance.browser().seek(expected)) {
                instance.markSeek(now);
            }
        }
    }

    private double calculateVolume(double distance, VideoScreenDefinition definition, class_310 client) {
        // An unfocused window gives 0, so the mute-at-zero rule silences every browser.
        if (config.isMuteWhenUnfocused() && client != null && !client.method_1569()) {
            return 0.0D;
        }
        return VideoDistanceAudioController.calculateFinalVolume(
                definition.volume(),
                config.getMasterVideoVolume(),
                minecraftMasterVolume(client),
                distance,
                definition.audioDistance());
    }

    private static double minecraftMasterVolume(class_310 client) {
        if (client != null && client.field_1690 != null) {
            return client.field_1690.method_71978(class_3419.field_15250);
        }
        return 1.0D;
    }

    /**
     * Instances whose id the active provider no longer knows are closed and dropped. The rest keep
     * their instance and lose only their browser once a timeout passes. Removal is collected into
     * a list and applied after iteration so the map is not changed while it is being iterated.
     */
    private void closeRemovedAndFarInstances(Set<UUID> activeThisTick, long now) {
        List<UUID> remove = new ArrayList<>();
        VideoScreenDataProvider provider = activeProvider();

        for (Map.Entry<UUID, VideoScreenInstance> entry : instances.entrySet()) {
            VideoScreenInstance instance = entry.getValue();
            boolean removedFromData = provider.findById(entry.getKey()).isEmpty();
            if (removedFromData) {
                instance.close();
                remove.add(entry.getKey());
                continue;
            }
            if (!activeThisTick.contains(entry.getKey())
                    && now - instance.lastInRangeMillis() > OUT_OF_RANGE_DESTROY_MS) {
                instance.closeBrowserOnly();
            }
            // This also closes browsers of screens that are still in range but have not held a
            // slot for over 3 s.
            if (instance.hasBrowser()
                    && now - instance.lastBrowserWantedMillis() > OUT_OF_VIEW_DESTROY_MS) {
                instance.closeBrowserOnly();
            }
        }
        remove.forEach(instances::remove);
    }

    private void silenceAll() {
        for (VideoScreenInstance instance : instances.values()) {
            instance.silence();
        }
    }

    /**
     * A null or blank address becomes "". Otherwise, the result of class_639.method_2950 followed
     * by method_2952 is lowercased, and if parsing throws, the whole address is lowercased
     * instead, so both sides of matchesContext compare alike.
     */
    private static String normalizeServer(String address) {
        if (address == null || address.isBlank()) {
            return "";
        }
        try {
            class_639 parsed = class_639.method_2950(address);
            return parsed.method_2952().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return address.toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public void close() {
        clearInstances();
    }

    private record Context(String serverAddress, String dimension, class_243 playerPos) {
        /**
         * Returns null when field_1724 or field_1687 is null or when there is no server data with
         * a non-blank field_3761. In that case tick silences everything and rendering and the
         * look-at query return empty.
         */
        static Context from(class_310 client) {
            if (client == null || client.field_1724 == null || client.field_1687 == null) {
                return null;
            }
            class_642 data = client.method_1558();
            if (data == null || data.field_3761 == null || data.field_3761.isBlank()) {
                return null;
            }
            String dimension = client.field_1687.method_27983().method_29177().toString();
            return new Context(data.field_3761, dimension, client.field_1724.method_73189());
        }
    }

    private record Candidate(
            VideoScreenDefinition definition,
            double distanceSquared,
            boolean browserEligible,
            boolean fullscreenPriority,
            boolean live) {
        /**
         * Candidates keep the squared distance for filtering and sorting, and take the square root
         * only where the audio volume needs a real distance.
         */
        double distance() {
            return Math.sqrt(distanceSquared);
        }
    }

    private record RayHit(VideoScreenDefinition definition, double distance) {}

    /**
     * Returns null when field_1773 or its camera is missing. isBrowserEligible then treats every
     * screen as not eligible, so only a fullscreen target can get a browser.
     */
    private record CameraView(class_243 position, class_243 direction) {
        static CameraView from(class_310 client) {
            if (client == null || client.field_1773 == null) {
                return null;
            }
            class_4184 camera = client.field_1773.method_19418();
            if (camera == null) {
                return null;
            }
            return new CameraView(
                    ((CameraAccessor) camera).lusomod$getPos(),
                    class_243.method_1030(camera.method_19329(), camera.method_19330()).method_1029());
        }
    }
}

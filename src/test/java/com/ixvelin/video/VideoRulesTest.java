/*
 * Tests rules that need no running game. MediaSourceParser turns text into a source;
 * VideoConfigManager reads, clamps and writes its settings and screens files;
 * VideoDistanceAudioController computes volume from distance. Each file test builds its own
 * manager on a fresh @TempDir, so no files are shared between tests.
 */
package com.ixvelin.video;

import com.ixvelin.TestGame;
import com.ixvelin.video.audio.VideoDistanceAudioController;
import com.ixvelin.video.browser.MediaSourceParser;
import com.ixvelin.video.config.VideoAddonConfig;
import com.ixvelin.video.config.VideoConfigManager;
import com.ixvelin.video.model.MediaSource;
import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.model.VideoScreenDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Media links, the settings and screens files, and distance volume. */
class VideoRulesTest {
    /**
     * Reduces a parse result to one string: the cacheKey, in the form PROVIDER:TYPE:ID, or
     * "refused" when the Optional is empty.
     */
    private static String parsed(String input) {
        return MediaSourceParser.parse(input).map(MediaSource::cacheKey).orElse("refused");
    }

    @Test
    void mediaLinksOfEachProviderAreRecognised() {
        // A bare id is accepted once the surrounding spaces are trimmed.
        assertEquals("YOUTUBE:VIDEO:dQw4w9WgXcQ", parsed("  dQw4w9WgXcQ "));
        // The v parameter is found even when another parameter comes first.
        assertEquals("YOUTUBE:VIDEO:dQw4w9WgXcQ", parsed("youtube.com/watch?feature=x&v=dQw4w9WgXcQ"));
        // Repeated and trailing slashes around the shorts id are tolerated.
        assertEquals("YOUTUBE:VIDEO:dQw4w9WgXcQ", parsed("https://m.youtube.com/shorts//dQw4w9WgXcQ/"));
        assertEquals("YOUTUBE:VIDEO:dQw4w9WgXcQ", parsed("https://www.youtube.com/embed/dQw4w9WgXcQ"));
        assertEquals("TWITCH:LIVE:some_channel", parsed("https://twitch.tv/some_channel"));
        assertEquals("TWITCH:VIDEO:123456789", parsed("https://www.twitch.tv/videos/123456789"));
        assertEquals("TWITCH:CLIP:Funny-Slug", parsed("https://clips.twitch.tv/Funny-Slug"));
        assertEquals("TWITCH:CLIP:Funny-Slug", parsed("https://www.twitch.tv/someone/clip/Funny-Slug"));
        assertEquals("TIKTOK:POST:7212345678901234567", parsed("https://m.tiktok.com/player/v1/7212345678901234567"));
        // originalUrl keeps the link exactly as given, not a rebuilt form.
        assertEquals("https://youtu.be/dQw4w9WgXcQ", MediaSourceParser.parse("https://youtu.be/dQw4w9WgXcQ").orElseThrow().originalUrl());
    }

    @Test
    void otherLinksAreRefused() {
        // null is in the list, so parse must return empty for it rather than throw; String.valueOf
        // names the failing input in the assertion message.
        for (String input : new String[] { null, " ", "ftp://youtube.com/watch?v=dQw4w9WgXcQ", "https://youtube.com/watch/?v=dQw4w9WgXcQ",
                "https://music.youtube.com/watch?v=dQw4w9WgXcQ", "https://youtu.be/short", "https://twitch.tv/directory",
                "https://twitch.tv/ab", "https://clips.twitch.tv/a", "https://tiktok.com/@u/video/1234", "https://tiktok.com/video/7212345678901234567",
                "not a link at all" }) {
            assertEquals("refused", parsed(input), String.valueOf(input));
        }
    }

    @Test
    void settingsFileIsCreatedReadAndSanitized(@TempDir Path root) throws IOException {
        VideoConfigManager manager = new VideoConfigManager(root);
        // The first load on an empty folder writes a default file, which the next line reads back.
        VideoAddonConfig defaults = manager.loadConfig();
        assertTrue(Files.readString(manager.getConfigPath()).contains("\"browserResolution\": \"960x540\""));
        assertEquals(2, defaults.getMaximumActiveBrowsers());
        // Every value here is out of range. The next load clamps volume 7 to 1.0, browsers 0 to 1,
        // render distance 999 to 256 and audio distance -3 to 1.0.
        Files.writeString(manager.getConfigPath(), "{\"masterVideoVolume\": 7, \"maximumActiveBrowsers\": 0, \"defaultRenderDistance\": 999,"
            + " \"defaultAudioDistance\": -3, \"browserResolution\": \" 4000X300 \", \"muteWhenUnfocused\": false}");
        VideoAddonConfig config = manager.loadConfig();
        assertEquals(1.0D, config.getMasterVideoVolume());
        assertEquals(1, config.getMaximumActiveBrowsers());
        assertEquals(256.0D, config.getDefaultRenderDistance());
        assertEquals(1.0D, config.getDefaultAudioDistance());
        // " 4000X300 " is trimmed, its X lower-cased and its width capped at 1920; the height 300
        // is kept.
        assertEquals("1920x300", config.getBrowserResolution());
        assertEquals(false, config.isMuteWhenUnfocused());
        Files.writeString(manager.getConfigPath(), "{\"browserResolution\": \"wide\"}");
        // A resolution that does not parse falls back to 960 by 540.
        assertEquals(List.of(960, 540), List.of(manager.loadConfig().getBrowserWidth(), manager.loadConfig().getBrowserHeight()));
    }

    @Test
    void brokenFilesAreCopiedAsideAndGiveDefaults(@TempDir Path root) throws IOException {
        VideoConfigManager manager = new VideoConfigManager(root);
        Files.createDirectories(manager.getConfigDir());
        // Unparsable JSON still yields a default config, with videos enabled.
        Files.writeString(manager.getConfigPath(), "{ not json");
        assertTrue(manager.loadConfig().isVideosEnabled());
        VideoScreenDefinition good = TestGame.screen("good", ScreenFacing.SOUTH, 0, 0, 0, MediaSource.youtubeVideo("dQw4w9WgXcQ"));
        manager.saveScreens(List.of(good));
        // One screen without a source rejects the whole file.
        String text = Files.readString(manager.getScreensPath());
        // Puts an entry holding only a name in front of the saved screen.
        Files.writeString(manager.getScreensPath(), text.replace("\"screens\": [", "\"screens\": [{\"name\": \"bad\"},"));
        assertEquals(List.of(), manager.loadScreens());
        try (Stream<Path> files = Files.list(manager.getConfigDir())) {
            // Two set-aside copies: one from the broken settings file, one from the broken screens
            // file.
            assertEquals(2, files.filter(f -> f.getFileName().toString().contains(".invalid-")).count());
        }
        // An old file with only a YouTube id still loads.
        Files.writeString(manager.getScreensPath(), text.replaceFirst("\"source\": \\{[^}]*\\}", "\"youtubeVideoId\": \"dQw4w9WgXcQ\""));
        // The regex above swaps the first source object for a flat youtubeVideoId field; it
        // matches only while that object has no inner braces.
        assertEquals(MediaSource.youtubeVideo("dQw4w9WgXcQ"), manager.loadScreens().getFirst().source());
    }

    @Test
    void moreThan32ScreensAreCapped(@TempDir Path root) {
        VideoConfigManager manager = new VideoConfigManager(root);
        List<VideoScreenDefinition> screens = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            screens.add(TestGame.screen("s" + i, ScreenFacing.SOUTH, i, 0, 0, MediaSource.youtubeVideo("dQw4w9WgXcQ")));
        }
        manager.saveScreens(screens);
        List<VideoScreenDefinition> loaded = manager.loadScreens();
        // The round trip keeps the first 32 screens in saved order and drops the other 8.
        assertEquals(screens.subList(0, 32), loaded);
    }

    @Test
    void volumeFadesOverTheLastThirtyPercentOfTheAudioDistance() {
        // With an audio distance of 20, the fade covers the last 30%, from 14 to 20. At 14 the
        // volume is still the full product, 0.8 times 0.5.
        assertEquals(0.8D * 0.5D, VideoDistanceAudioController.calculateFinalVolume(0.8D, 0.5D, 14.0D, 20.0D), 1e-9);
        // 17 is halfway through the fade from 14 to 20, which gives 0.5.
        assertEquals(0.5D, VideoDistanceAudioController.calculateFinalVolume(1.0D, 1.0D, 17.0D, 20.0D), 1e-9);
        // The five-argument form multiplies in one more factor: 0.5 on top of the 0.5 fade gives
        // 0.25.
        assertEquals(0.25D, VideoDistanceAudioController.calculateFinalVolume(1.0D, 1.0D, 0.5D, 17.0D, 20.0D), 1e-9);
        assertEquals(0.0D, VideoDistanceAudioController.calculateFinalVolume(1.0D, 1.0D, 20.0D, 20.0D));
        // Bad input gives silence rather than an error: a NaN distance, a zero audio distance and
        // an infinite volume all return 0.
        assertEquals(0.0D, VideoDistanceAudioController.calculateFinalVolume(1.0D, 1.0D, Double.NaN, 20.0D));
        assertEquals(0.0D, VideoDistanceAudioController.calculateFinalVolume(1.0D, 1.0D, 1.0D, 0.0D));
        assertEquals(0.0D, VideoDistanceAudioController.calculateFinalVolume(Double.POSITIVE_INFINITY, 1.0D, 1.0D, 20.0D));
        // Factors above 1 still give at most 1.0.
        assertEquals(1.0D, VideoDistanceAudioController.calculateFinalVolume(3.0D, 2.0D, 1.0D, 20.0D));
    }
}

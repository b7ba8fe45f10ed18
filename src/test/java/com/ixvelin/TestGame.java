package com.ixvelin;

import com.ixvelin.video.model.MediaSource;
import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.model.VideoScreenDefinition;
import com.ixvelin.video.network.VideoProtocolCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The one stand-in game client of the test run, with the mod's entrypoints joined to it as the
 * loader joins them. Every test class drives it with the start's input lines.
 */
public final class TestGame {
    public static final Path GAME_DIR = Path.of(System.getProperty("stubs.gameDir"));
    public static final Path VIDEO_DIR = GAME_DIR.resolve("config/lusomod_video");
    private static Main host;

    private TestGame() {
    }

    /** Runs the lines and returns what they printed. */
    public static synchronized List<String> run(String... lines) {
        if (host == null) {
            deleteTree(GAME_DIR);
            host = new Main();
        }
        int start = Main.OUTPUT.size();
        for (String line : lines) {
            host.run(line);
        }
        synchronized (Main.OUTPUT) {
            return List.copyOf(Main.OUTPUT.subList(start, Main.OUTPUT.size()));
        }
    }

    /** Leaves the server, forgets the local screens, then joins with this line. */
    public static List<String> rejoin(String joinLine) {
        run("leave", "focus on", "hud show");
        deleteTree(VIDEO_DIR.resolve("video-screens.json"));
        return run(joinLine, "/lvideo reload");
    }

    /** The first printed line that starts with the prefix. */
    public static String line(List<String> output, String prefix) {
        return output.stream().filter(l -> l.startsWith(prefix)).findFirst()
            .orElseGet(() -> fail("No line starting with '" + prefix + "' in " + output));
    }

    /** The packets the mod sent back to the server. */
    public static List<VideoProtocolCodec.DecodedMessage> sent(List<String> output) {
        return output.stream().filter(l -> l.startsWith("[send] lusomod_video:video "))
            .map(l -> VideoProtocolCodec.decode(HexFormat.of().parseHex(l.substring(l.lastIndexOf(' ') + 1))))
            .toList();
    }

    /** The identifier of the browser MCEF created, as printed. */
    public static int createdBrowser(List<String> output) {
        String created = output.stream().filter(l -> l.startsWith("[mcef] browser ") && l.contains(" created "))
            .findFirst().orElseGet(() -> fail("No browser created in " + output));
        return Integer.parseInt(created.split(" ")[2]);
    }

    public static String packet(byte[] bytes) {
        return "packet " + HexFormat.of().formatHex(bytes);
    }

    public static VideoScreenDefinition screen(String name, ScreenFacing facing, double x, double y, double z, MediaSource source) {
        return new VideoScreenDefinition(UUID.randomUUID(), name, "localhost", "minecraft:overworld", x, y, z, facing,
            4.0D, 2.0D, source, true, true, false, 0.0D, System.currentTimeMillis(), 1.0D, 96.0D, 32.0D, 960, 540);
    }

    public static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}

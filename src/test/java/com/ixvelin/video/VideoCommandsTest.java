/*
 * Types /lvideo commands into the shared game and checks both the printed feedback and the JSON
 * files the commands write. Before each test, TestGame.rejoin deletes video-screens.json and
 * reloads, so every test starts with no screens. video-config.json is not deleted, so settings
 * carry over to later tests; the first test sets debug back to off and the volume back to 100
 * before it ends.
 */
package com.ixvelin.video;

import com.ixvelin.TestGame;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.ixvelin.TestGame.line;
import static com.ixvelin.TestGame.read;
import static com.ixvelin.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /lvideo commands as typed, and the files they keep. */
class VideoCommandsTest {
    @BeforeEach
    void join() {
        TestGame.rejoin("join localhost 25565 Steve");
    }

    private static String config() {
        // The settings file; screens() below reads the screens file from the same folder.
        return read(TestGame.VIDEO_DIR.resolve("video-config.json"));
    }

    private static String screens() {
        return read(TestGame.VIDEO_DIR.resolve("video-screens.json"));
    }

    @Test
    void settingsCommandsChangeAndSaveTheSettingsFile() {
        assertEquals(List.of("[feedback] Videos desativados.", "[feedback] LusoMod Video: desativado | modo LOCAL | browser pronto | telas 0"),
            run("/lvideo disable", "/lvideo status"));
        assertTrue(config().contains("\"videosEnabled\": false"));
        run("/lvideo enable", "/lvideo volume 50");
        // Volume 50 is saved as 0.5: the command takes a percent and the file keeps a fraction.
        assertTrue(config().contains("\"videosEnabled\": true") && config().contains("\"masterVideoVolume\": 0.5"));
        // Bounds are checked before the command runs, so the file keeps 0.5.
        assertTrue(line(run("/lvideo volume 150"), "[error] ").contains("must not be more than 100.0"));
        assertTrue(config().contains("\"masterVideoVolume\": 0.5"));
        assertEquals(List.of("[feedback] Debug video: ativado"), run("/lvideo debug"));
        assertTrue(config().contains("\"debugLogging\": true"));
        // debug flips on each call, and volume 100 puts back the value later tests expect.
        run("/lvideo debug", "/lvideo volume 100");
        assertTrue(config().contains("\"debugLogging\": false"));
    }

    @Test
    void createListRemoveAndReloadKeepTheScreensFile() {
        // Both screens are created after look 90 0, and the saved file shows facing WEST.
        run("look 90 0");
        assertEquals(List.of("[feedback] Tela criada: Cinema"), run("/lvideo create Cinema https://www.twitch.tv/somechannel"));
        run("pos 10 70 -4", "/lvideo create bar dQw4w9WgXcQ");
        // Cinema, made at the start position, lists 0 66 0; after pos 10 70 -4, bar lists 10 72
        // -4, two above the y given to pos.
        assertEquals(List.of("[feedback] Cinema -> twitch:somechannel @ minecraft:overworld 0 66 0",
            "[feedback] bar -> youtube:dQw4w9WgXcQ @ minecraft:overworld 10 72 -4"), run("/lvideo list"));
        assertTrue(screens().contains("\"facing\": \"WEST\"") && screens().contains("\"serverAddress\": \"localhost\""));
        // Names are unique regardless of case; media is checked first.
        assertEquals(List.of("[error] Ja existe uma tela com esse nome."), run("/lvideo create cinema dQw4w9WgXcQ"));
        // cinema is still taken here, yet the media error is printed, so the media is checked
        // before the name.
        assertEquals(List.of("[error] ID ou URL de media invalido. Usa YouTube, Twitch ou TikTok."), run("/lvideo create cinema not a video!"));
        // The match ignores case, and the feedback repeats the name as typed.
        assertEquals(List.of("[feedback] Tela removida: CINEMA"), run("/lvideo remove CINEMA"));
        assertEquals(List.of("[error] Tela nao encontrada."), run("/lvideo remove Cinema"));
        assertFalse(screens().contains("Cinema"));
        // Reload reads the file again: a file removed by hand leaves no screens.
        TestGame.deleteTree(TestGame.VIDEO_DIR.resolve("video-screens.json"));
        assertEquals(List.of("[feedback] Configuracao local de video recarregada.", "[feedback] Sem telas configuradas."),
            run("/lvideo reload", "/lvideo list"));
        // reload writes the screens file again even when there are no screens.
        assertTrue(Files.exists(TestGame.VIDEO_DIR.resolve("video-screens.json")));
    }

    @Test
    void editsChangeTheSavedScreen() {
        run("/lvideo create tela dQw4w9WgXcQ");
        // The lookup ignores case; the feedback shows the saved name.
        assertEquals(List.of("[feedback] Tela atualizada: tela"), run("/lvideo pause TELA"));
        assertTrue(screens().contains("\"playing\": false"));
        run("/lvideo seek tela 30.5", "/lvideo play tela", "/lvideo setpos tela 1 -2.5 3", "/lvideo size tela 4 3", "/lvideo facing tela north");
        String saved = screens();
        assertTrue(saved.contains("\"playing\": true") && saved.contains("\"playbackPositionSeconds\": 30.5"), saved);
        assertTrue(saved.contains("\"x\": 1.0") && saved.contains("\"y\": -2.5") && saved.contains("\"z\": 3.0"), saved);
        assertTrue(saved.contains("\"width\": 4.0") && saved.contains("\"height\": 3.0") && saved.contains("\"facing\": \"NORTH\""), saved);
        assertEquals(List.of("[error] Direcao invalida. Usa NORTH, SOUTH, EAST, WEST, UP ou DOWN."), run("/lvideo facing tela sideways"));
        // Width is limited to 64, again checked by the command parser.
        assertTrue(line(run("/lvideo size tela 100 1"), "[error] ").contains("must not be more than 64.0"));
        assertTrue(line(run("/lvideo seek tela -1"), "[error] ").contains("must not be less than 0.0"));
        assertEquals(List.of("[error] Tela nao encontrada."), run("/lvideo play outra"));
    }

    @Test
    void testAndStatusReportWithoutChangingAnything() {
        assertEquals(List.of("[feedback] Media valida: youtube:dQw4w9WgXcQ", "[feedback] Media valida: tiktok:7212345678901234567",
                "[error] ID ou URL de media invalido. Usa YouTube, Twitch ou TikTok."),
            run("/lvideo test https://youtu.be/dQw4w9WgXcQ", "/lvideo test https://www.tiktok.com/@user/video/7212345678901234567",
                "/lvideo test https://vimeo.com/1"));
        assertEquals(List.of("[feedback] LusoMod Video: ativo | modo LOCAL | browser pronto | telas 0"), run("/lvideo status"));
        // An unknown subcommand is rejected by the command parser, not by the mod's own messages.
        assertTrue(line(run("/lvideo nada"), "[error] ").startsWith("[error] Unknown or incomplete command"));
    }
}

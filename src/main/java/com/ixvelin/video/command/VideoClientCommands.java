/*
 * Registers the client-side "/lvideo" command tree and runs each subcommand against the shared
 * config, its saver, the local screen store and the screen manager. Config subcommands change a
 * setting, persist it with saveConfig and report the result. Screen subcommands look up a local
 * screen by name and write a new or changed definition back with upsert or remove. They then call
 * reloadLocal so the manager picks up the change. Each handler returns 1 on success and 0 after
 * sending an error, following Brigadier's command-result convention.
 */
package com.ixvelin.video.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.ixvelin.video.browser.MediaSourceParser;
import com.ixvelin.video.config.VideoAddonConfig;
import com.ixvelin.video.config.VideoConfigManager;
import com.ixvelin.video.model.MediaSource;
import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.model.VideoScreenDefinition;
import com.ixvelin.video.provider.LocalVideoScreenDataProvider;
import com.ixvelin.video.runtime.VideoScreenManager;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_642;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

/**
 * Holds no state of its own apart from the four collaborators, which are shared with the rest of
 * the client.
 */
public final class VideoClientCommands {
	private final VideoScreenManager manager;
	private final VideoAddonConfig config;
	private final VideoConfigManager configManager;
	private final LocalVideoScreenDataProvider localProvider;

	public VideoClientCommands(VideoScreenManager manager, VideoAddonConfig config, VideoConfigManager configManager, LocalVideoScreenDataProvider localProvider) {
		this.manager = manager;
		this.config = config;
		this.configManager = configManager;
		this.localProvider = localProvider;
	}

	/**
	 * Must be called once during client setup. Registration only attaches a callback, and the tree
	 * is built when the dispatcher fires the event. The argument types enforce input limits before
	 * any handler runs. Names are single words, so they contain no spaces. Media strings are
	 * greedy and take the rest of the line, including spaces. Volume is limited to 0 to 100, seek
	 * must be at least 0, and width and height are limited to the definition's MIN_SIZE and
	 * MAX_SIZE.
	 */
	public void initialize() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
				literal("lvideo")
				.then(literal("status").executes(ctx -> status(ctx.getSource())))
				.then(literal("list").executes(ctx -> list(ctx.getSource())))
				.then(literal("reload").executes(ctx -> reload(ctx.getSource())))
				.then(literal("enable").executes(ctx -> enable(ctx.getSource(), true)))
				.then(literal("disable").executes(ctx -> enable(ctx.getSource(), false)))
				.then(literal("volume").then(argument("percent", DoubleArgumentType.doubleArg(0.0D, 100.0D)).executes(ctx -> volume(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "percent")))))
				.then(literal("debug").executes(ctx -> debug(ctx.getSource())))
				.then(literal("create").then(argument("name", StringArgumentType.word()).then(argument("media", StringArgumentType.greedyString()).executes(ctx -> create(ctx.getSource(), StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "media"))))))
				.then(literal("remove").then(argument("name", StringArgumentType.word()).executes(ctx -> remove(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
				.then(literal("play").then(argument("name", StringArgumentType.word()).executes(ctx -> playback(ctx.getSource(), StringArgumentType.getString(ctx, "name"), true))))
				.then(literal("pause").then(argument("name", StringArgumentType.word()).executes(ctx -> playback(ctx.getSource(), StringArgumentType.getString(ctx, "name"), false))))
				.then(literal("seek").then(argument("name", StringArgumentType.word()).then(argument("seconds", DoubleArgumentType.doubleArg(0.0D)).executes(ctx -> seek(ctx.getSource(), StringArgumentType.getString(ctx, "name"), DoubleArgumentType.getDouble(ctx, "seconds"))))))
				.then(literal("setpos").then(argument("name", StringArgumentType.word()).then(argument("x", DoubleArgumentType.doubleArg()).then(argument("y", DoubleArgumentType.doubleArg()).then(argument("z", DoubleArgumentType.doubleArg()).executes(ctx -> setPos(ctx.getSource(), StringArgumentType.getString(ctx, "name"), DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"), DoubleArgumentType.getDouble(ctx, "z"))))))))
				.then(literal("size").then(argument("name", StringArgumentType.word()).then(argument("width", DoubleArgumentType.doubleArg(VideoScreenDefinition.MIN_SIZE, VideoScreenDefinition.MAX_SIZE)).then(argument("height", DoubleArgumentType.doubleArg(VideoScreenDefinition.MIN_SIZE, VideoScreenDefinition.MAX_SIZE)).executes(ctx -> size(ctx.getSource(), StringArgumentType.getString(ctx, "name"), DoubleArgumentType.getDouble(ctx, "width"), DoubleArgumentType.getDouble(ctx, "height")))))))
				.then(literal("facing").then(argument("name", StringArgumentType.word()).then(argument("direction", StringArgumentType.word()).executes(ctx -> facing(ctx.getSource(), StringArgumentType.getString(ctx, "name"), StringArgumentType.getString(ctx, "direction"))))))
				.then(literal("test").then(argument("media", StringArgumentType.greedyString()).executes(ctx -> test(ctx.getSource(), StringArgumentType.getString(ctx, "media")))))
		));
	}

	/**
	 * Reads the current config flag, provider mode, browser availability and screen count each
	 * time it runs, so the line always reflects the live state.
	 */
	private int status(FabricClientCommandSource source) {
		source.sendFeedback(class_2561.method_43470("LusoMod Video: " + (config.isVideosEnabled() ? "ativo" : "desativado") + " | modo " + manager.activeProvider().mode() + " | browser " + (manager.isBrowserAvailable() ? "pronto" : "indisponivel") + " | telas " + manager.activeProvider().getScreens().size()));
		return 1;
	}

	private int list(FabricClientCommandSource source) {
		if (manager.activeProvider().getScreens().isEmpty()) {
			source.sendFeedback(class_2561.method_43470("Sem telas configuradas."));
			return 1;
		}
		// Coordinates are rounded for display only. For example, x = 12.6 prints as 13, and the
		// stored screen is unchanged.
		manager.activeProvider().getScreens().forEach(screen -> source.sendFeedback(class_2561.method_43470(
				screen.name() + " -> " + screen.source().displayName() + " @ " + screen.dimension() + " " +
				Math.round(screen.x()) + " " + Math.round(screen.y()) + " " + Math.round(screen.z())
		)));
		return 1;
	}

	private int reload(FabricClientCommandSource source) {
		manager.reloadLocal();
		source.sendFeedback(class_2561.method_43470("Configuracao local de video recarregada."));
		return 1;
	}

	private int enable(FabricClientCommandSource source, boolean enabled) {
		// The setting is persisted at once, so it survives a restart without any other save step.
		config.setVideosEnabled(enabled);
		configManager.saveConfig(config);
		source.sendFeedback(class_2561.method_43470("Videos " + (enabled ? "ativados." : "desativados.")));
		return 1;
	}

	private int volume(FabricClientCommandSource source, double percent) {
		// Converts the percentage to a fraction for the config. For example, 50 becomes 0.5 and
		// 100 becomes 1.0.
		config.setMasterVideoVolume(percent / 100.0D);
		configManager.saveConfig(config);
		source.sendFeedback(class_2561.method_43470("Volume master das telas: " + Math.round(percent) + "%"));
		return 1;
	}

	private int debug(FabricClientCommandSource source) {
		// Toggles the flag, and the feedback below reads it back after the save, so it shows the
		// new value.
		config.setDebugLogging(!config.isDebugLogging());
		configManager.saveConfig(config);
		source.sendFeedback(class_2561.method_43470("Debug video: " + (config.isDebugLogging() ? "ativado" : "desativado")));
		return 1;
	}

	private int create(FabricClientCommandSource source, String name, String media) {
		// The media is checked before the name, so a bad URL is reported even when the name is
		// already taken.
		Optional<MediaSource> mediaSource = MediaSourceParser.parse(media);
		if (mediaSource.isEmpty()) {
			source.sendError(class_2561.method_43470("ID ou URL de media invalido. Usa YouTube, Twitch ou TikTok."));
			return 0;
		}
		if (localProvider.findByName(name).isPresent()) {
			source.sendError(class_2561.method_43470("Ja existe uma tela com esse nome."));
			return 0;
		}
		class_243 pos = source.getPosition();
		class_642 serverInfo = source.getClient().method_1558();
		// Without server info, the screen is tagged "singleplayer" instead of a server address.
		String serverAddress = serverInfo == null ? "singleplayer" : serverInfo.field_3761;
		String dimension = source.getWorld().method_27983().method_29177().toString();
		ScreenFacing facing = ScreenFacing.fromYaw(source.getPlayer().method_36454());
		// The screen is placed at the player's position, raised by 1.5 on y. It faces the
		// direction derived from the player's yaw, starts at 16 by 9, and takes its distances and
		// browser size from the config defaults. The id is random, so screens created with the
		// same name at different times never share an id.
		VideoScreenDefinition screen = new VideoScreenDefinition(
				UUID.randomUUID(), name, serverAddress, dimension, pos.field_1352, pos.field_1351 + 1.5D, pos.field_1350, facing,
				16.0D, 9.0D, mediaSource.get(), true, true, false, 0.0D, System.currentTimeMillis(), 1.0D,
				config.getDefaultRenderDistance(), config.getDefaultAudioDistance(), config.getBrowserWidth(), config.getBrowserHeight()
		);
		// The manager does not see the stored change until reloadLocal runs after it.
		localProvider.upsert(screen);
		manager.reloadLocal();
		source.sendFeedback(class_2561.method_43470("Tela criada: " + name));
		return 1;
	}

	private int remove(FabricClientCommandSource source, String name) {
		Optional<VideoScreenDefinition> screen = localProvider.findByName(name);
		if (screen.isEmpty()) {
			source.sendError(class_2561.method_43470("Tela nao encontrada."));
			return 0;
		}
		// Removal is by the id of the screen found under that name, not by the name itself.
		localProvider.remove(screen.get().id());
		manager.reloadLocal();
		source.sendFeedback(class_2561.method_43470("Tela removida: " + name));
		return 1;
	}

	private int playback(FabricClientCommandSource source, String name, boolean playing) {
		// Keeps the stored playback position and restamps the time, so pause and play resume from
		// the same point.
		return updateLocal(source, name, screen -> screen.withPlayback(playing, screen.playbackPositionSeconds(), System.currentTimeMillis()));
	}

	private int seek(FabricClientCommandSource source, String name, double seconds) {
		// Keeps the current playing state and only moves the position and its timestamp.
		return updateLocal(source, name, screen -> screen.withPlayback(screen.playing(), seconds, System.currentTimeMillis()));
	}

	private int setPos(FabricClientCommandSource source, String name, double x, double y, double z) {
		return updateLocal(source, name, screen -> screen.withPosition(x, y, z));
	}

	private int size(FabricClientCommandSource source, String name, double width, double height) {
		return updateLocal(source, name, screen -> screen.withSize(width, height));
	}

	private int facing(FabricClientCommandSource source, String name, String rawFacing) {
		// The direction is checked before the screen lookup, so an invalid direction is reported
		// even for a name that does not exist.
		Optional<ScreenFacing> facing = ScreenFacing.parse(rawFacing);
		if (facing.isEmpty()) {
			source.sendError(class_2561.method_43470("Direcao invalida. Usa NORTH, SOUTH, EAST, WEST, UP ou DOWN."));
			return 0;
		}
		return updateLocal(source, name, screen -> screen.withFacing(facing.get()));
	}

	private int test(FabricClientCommandSource source, String media) {
		Optional<MediaSource> mediaSource = MediaSourceParser.parse(media);
		if (mediaSource.isEmpty()) {
			source.sendError(class_2561.method_43470("ID ou URL de media invalido. Usa YouTube, Twitch ou TikTok."));
			return 0;
		}
		source.sendFeedback(class_2561.method_43470("Media valida: " + mediaSource.get().displayName()));
		return 1;
	}

	/**
	 * Shared lookup, modify and store path for all edit subcommands. If the name is not found, it
	 * sends an error and returns 0, and nothing is written.
	 */
	private int updateLocal(FabricClientCommandSource source, String name, Updater updater) {
		Optional<VideoScreenDefinition> screen = localProvider.findByName(name);
		if (screen.isEmpty()) {
			source.sendError(class_2561.method_43470("Tela nao encontrada."));
			return 0;
		}
		localProvider.upsert(updater.update(screen.get()));
		manager.reloadLocal();
		// The feedback echoes the name lower-cased with the ROOT locale, whatever case the user
		// typed.
		source.sendFeedback(class_2561.method_43470("Tela atualizada: " + name.toLowerCase(Locale.ROOT)));
		return 1;
	}

	/**
	 * Maps a found definition to the definition to store. The edit subcommands supply it as
	 * lambdas that call the matching with-method.
	 */
	@FunctionalInterface
	private interface Updater {
		VideoScreenDefinition update(VideoScreenDefinition screen);
	}
}

/*
 * Turns prefixed console messages from a browser page into JSON events and hands each event to one
 * of three callbacks set at construction. Ready types go to the ready callback, autoplay blocks
 * and error codes go to the error callback, and state reports become a VideoPlaybackState for the
 * state callback. If a message fails to parse, the error callback gets "bridge_parse_error".
 */
package com.ixvelin.video.browser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvelin.video.model.VideoPlaybackState;

import java.util.function.Consumer;

public final class YoutubeJavascriptBridge {
	public static final String CONSOLE_PREFIX = "LUSIADAS_VIDEO:";
	private final Consumer<VideoPlaybackState> stateConsumer;
	private final Consumer<String> errorConsumer;
	private final Consumer<String> readyConsumer;

	public YoutubeJavascriptBridge(Consumer<VideoPlaybackState> stateConsumer, Consumer<String> errorConsumer, Consumer<String> readyConsumer) {
		this.stateConsumer = stateConsumer;
		this.errorConsumer = errorConsumer;
		this.readyConsumer = readyConsumer;
	}

	public void acceptConsoleMessage(String message) {
		// Messages that are null or lack the prefix are dropped without a callback, so ordinary
		// page logging is ignored.
		if (message == null || !message.startsWith(CONSOLE_PREFIX)) return;
		try {
			// The prefix is cut off first. For example,
			// "LUSIADAS_VIDEO:{\"type\":\"error\",\"code\":\"x\"}" leaves a JSON object, and the
			// error callback receives "x". Text that is not a JSON object throws and ends in the
			// catch.
			JsonObject json = JsonParser.parseString(message.substring(CONSOLE_PREFIX.length())).getAsJsonObject();
			String type = getString(json, "type");
			// Both ready events run the same callback, given the type, so it can run more than once
			// per page.
			if ("bridge_ready".equals(type) || "player_ready".equals(type)) {
				readyConsumer.accept(type);
				return;
			}
			if ("autoplay_blocked".equals(type)) {
				errorConsumer.accept("autoplay_blocked");
				return;
			}
			if ("error".equals(type)) {
				errorConsumer.accept(getString(json, "code"));
				return;
			}
			// Any other type matches no branch and is dropped without a callback.
			if ("state".equals(type)) {
				// The fourth field is always an empty string, and the timestamp is the local clock
				// time when the message was received.
				stateConsumer.accept(new VideoPlaybackState(
						getDouble(json, "currentTime"),
						getDouble(json, "duration"),
						getString(json, "state"),
						"",
						getBoolean(json, "autoplayBlocked"),
						System.currentTimeMillis()
				));
			}
		} catch (Exception ex) {
			// The consumer calls sit inside the try block, so an exception thrown by a callback is
			// also reported here as a parse error.
			errorConsumer.accept("bridge_parse_error");
		}
	}

	private static String getString(JsonObject json, String name) {
		// A missing or JSON-null field gives "". An error event with no code therefore reports an
		// empty string.
		return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
	}

	private static double getDouble(JsonObject json, String name) {
		// A missing or JSON-null number becomes 0.0.
		if (!json.has(name) || json.get(name).isJsonNull()) return 0.0D;
		double value = json.get(name).getAsDouble();
		// A value that parses to NaN or infinity is also replaced by 0.0, so consumers only ever
		// see finite times.
		return Double.isFinite(value) ? value : 0.0D;
	}

	private static boolean getBoolean(JsonObject json, String name) {
		// A missing or null flag reads as false.
		return json.has(name) && !json.get(name).isJsonNull() && json.get(name).getAsBoolean();
	}
}

/*
 * When a game test server starts, it drops every test whose name does not contain one of the words
 * in the colossalquarry.gametest.only property, ignoring case. Words are split on commas, trimmed
 * and lowercased. The server's private testBatches field is replaced through reflection with
 * rebuilt batches. Batches left with no tests are dropped. An empty property, or a server that is
 * not a GameTestServer, leaves everything as it is, and a reflection failure is logged while every
 * test runs.
 */
package com.vallevan.colossalquarry.gametest;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTestBatch;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestServer;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

// Keeps only the tests whose names contain one of the given words, when the game test
// server starts.
//
//   -Dcolossalquarry.gametest.only=digs,swap
public final class GameTestFilter {
	private GameTestFilter() {}

	public static void onServerStarting(ServerStartingEvent event) {
		String only = System.getProperty("colossalquarry.gametest.only", "");
		if (only.isBlank()) return;
		if (!(event.getServer() instanceof GameTestServer server)) return;

		// " Digs, ,SWAP" gives [digs, swap]; empty pieces are dropped.
		List<String> words = Arrays.stream(only.toLowerCase(Locale.ROOT).split(",")).map(String::trim).filter(w -> !w.isEmpty()).toList();
		try {
			Field f = GameTestServer.class.getDeclaredField("testBatches");
			f.setAccessible(true);
			@SuppressWarnings("unchecked") List<GameTestBatch> batches = (List<GameTestBatch>) f.get(server);
			List<GameTestBatch> kept = new ArrayList<>();
			int before = 0, after = 0;
			for (GameTestBatch b : batches) {
				List<GameTestInfo> infos = new ArrayList<>();
				for (GameTestInfo i : b.gameTestInfos()) {
					before++;
					if (words.stream().anyMatch(w -> i.getTestName().toLowerCase(Locale.ROOT).contains(w))) infos.add(i);
				}
				after += infos.size();
				// The rebuilt batch keeps the original name and its before and after functions.
				if (!infos.isEmpty()) kept.add(new GameTestBatch(b.name(), infos, b.beforeBatchFunction(), b.afterBatchFunction()));
			}
			f.set(server, new ArrayList<>(kept));
			LogUtils.getLogger().info("GameTest filter {}: {} of {} tests", words, after, before);
		} catch (ReflectiveOperationException e) {
			LogUtils.getLogger().warn("GameTest filter didn't work, running every test", e);
		}
	}
}

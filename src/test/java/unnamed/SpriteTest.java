/*
 * Starts the game to the menu once for both tests, then calls EffectManager.updateEffects straight
 * from the test thread. The tests check when an effect slot's field 0 drops to 0: when its box
 * leaves its clip region, and when a one-pass animation wraps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites and clip regions as EffectManager.updateEffects relies on them. */
public class SpriteTest {

	static GameScreen2 game;

	@BeforeClass
	public static void begin() throws Exception {
		// Both tests share this one started game and its effect storage.
		game = GameRun.startToMenu(true);
	}

	@AfterClass
	public static void end() throws Exception {
		GameRun.stop();
	}

	/**
	 * Steps effects directly, with no frames drawn; each call is one update.
	 */
	private static void update(int times) {
		for (int i = 0; i < times; i++) {
			game.storage.updateEffects();
		}
	}

	@Test
	public void anEffectEndsWhenItsBoxLeavesItsClipRegion() {
		EffectManager effects = game.storage;
		// Emptying the table first lets activeCount be checked against this one effect.
		effects.clearEffects();
		// a stone moving 40 px right per step from the middle of region 0, the screen
		int slot = effects.addEffect(1, 4, 88, 100, 40, 0, 0, 7, 0, 0);
		// The first two updates keep the box inside; the third takes it out.
		update(2);
		assertEquals(1, effects.effects[slot][0]);
		update(1);
		assertEquals(0, effects.effects[slot][0]);
		assertEquals(0, effects.activeCount);
	}

	@Test
	public void aOnePassEffectEndsWhenItsAnimationWraps() {
		EffectManager effects = game.storage;
		effects.clearEffects();
		// frames is sprite 54's frame count, so the forward effect ends on exactly that update.
		int frames = game.sprites[54].getCount();
		int forward = effects.addEffect(1, 16, 88, 100, 0, 0, 0, 54, 0, 0);
		int reverse = effects.addEffect(1, 16 | 8, 88, 100, 0, 0, 0, 54, 0, 0);
		// After frames - 1 updates both still run; the reverse one, with flag 8 added, lasts one
		// update longer.
		update(frames - 1);
		assertNotEquals(0, effects.effects[forward][0]);
		update(1);
		assertEquals(0, effects.effects[forward][0]);
		assertNotEquals(0, effects.effects[reverse][0]);
		update(1);
		assertEquals(0, effects.effects[reverse][0]);
	}
}

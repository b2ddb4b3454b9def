/*
 * Runs up to 100 short-lived screen effects, each a sprite or text label moving along a straight,
 * wave, rotating, spiral or curved path, and also saves and restores player profiles and a paused
 * board in MIDP record stores. addEffect fills one row of the effects table and initEffect seeds
 * its random per-type values. On each tick updateEffects calls stepEffect, advances the animation
 * and ends effects that run out of time, finish their animation or path, or leave their clip area;
 * render then draws the effects that remain. The effect and profile code reads and writes the
 * single GameScreen2 instance fetched at construction. loadProfile and saveProfile must use the
 * same record order: a user store holds 42 records and a GAMESTATE_ store holds 39.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class EffectManager {

	/**
	 * Each row is one effect slot. Column 0 holds the type, with 0 marking the slot free; 1 holds
	 * the option bits; 2-3 the base position; 4-5 the drawn position; 6, 7 and 12 per-type values;
	 * 8 the clip index; 9 the sprite or label index; 10 the frame, or the font sprite for text; 11
	 * width<<16|height; 13 the delay and step budget.
	 */
	public int[][] effects = new int[100][14];

	/**
	 * Upper bound of the update and render loops, so slots above it are not visited. -1 means
	 * there is nothing to scan, and updateEffects lowers it to the last active slot it finds.
	 */
	public int highestActive = 0;

	/**
	 * Incremented by addEffect and decremented when updateEffects ends an effect. clearTextSlots
	 * resets it to 0, but clearEffects does not.
	 */
	public int activeCount = 0;

	private static EffectManager instance;

	private GameScreen2 g;

	/**
	 * The effect and profile code reads and writes this shared GameScreen2 through g, so
	 * GameScreen2 must already be available when the singleton is first built.
	 */
	private EffectManager() {
		g = GameScreen2.getInstance();
	}

	public static EffectManager getInstance() {
		if (instance == null) {
			instance = new EffectManager();
		}
		return instance;
	}

	/**
	 * Nulls label indices 104 to 113 in all six label sets. Because loadProfile makes
	 * currentLabels one of these rows, this also frees the slots that findFreeSlot checks.
	 */
	public void clearTextSlots() {
		for (int i = 104; i <= 113; i++) {
			for (int j = 0; j < 6; j++) {
				g.labelTable[j][i] = null;
			}
		}

		activeCount = 0;
	}

	/**
	 * Returns the first label index in 104..113 whose current label is null, or -1 when all ten
	 * are taken.
	 */
	public int findFreeSlot() {
		for (int i = 104; i <= 113; i++) {
			if (g.currentLabels[i] == null) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Stores the buffer itself in the free slot. The returned index is what addEffect expects as
	 * code when option bit 1 is set; -1 means nothing was stored.
	 */
	public int addText(StringBuffer str) {
		int slot = findFreeSlot();
		if (slot != -1) {
			g.currentLabels[slot] = str;
		}
		return slot;
	}

	/**
	 * Zeroing only column 0 is enough to free a slot, since addEffect rewrites the other columns.
	 * With highestActive at -1, update and render return or loop zero times until a new effect is
	 * added.
	 */
	public void clearEffects() {
		for (int i = 0; i < effects.length; i++) {
			effects[i][0] = 0;
		}
		highestActive = -1;
	}

	// Effect types:
	// 1, 5 -> straight movement by (startX, startY) each step
	// 2 -> vertical wave
	// 3 -> cross rotating effect
	// 4 -> spiral
	// 6 -> curved path

	// options bits:
	// 1 -> text label instead of sprite, 2 -> clear the label when done,
	// 4 -> no animation, 8 -> reverse animation, 16 -> end after one animation pass,
	// 32 -> end after 'steps' steps, 64 -> x, y are tile coordinates
	// delay : start delay in steps

	public int addEffect(int type, int options, int x, int y, int startX, int startY, int clip, int code,
			int steps, int delay) {
		// Takes the lowest free row; when all 100 rows are busy the effect is dropped and -1 is
		// returned.
		int slot = -1;
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] == 0) {
				slot = i;
				break;
			}
		}

		if (slot == -1) {
			return slot;
		}

		effects[slot][0] = type;
		effects[slot][1] = options;
		// Low 16 bits of effects[slot][13] hold the start delay; the high 16 bits are filled later
		// with the step budget when bit 32 is set, so delay is masked to keep it out of that half.
		effects[slot][13] = 0xFFFF & (delay);

		// Here x is a column and y a row of tileMap; the stored cell position is shifted by 16/2 -
		// 2/2 = 7 and 13/2 - 2/2 = 5.
		if ((effects[slot][1] & 64) != 0) {
			// tile coordinates to screen position
			int tileX = g.tileMap[y][x][0] + 16 / 2 - 2 / 2;
			int tileY = g.tileMap[y][x][1] + 13 / 2 - 2 / 2;
			x = tileX;
			y = tileY;
		}

		int w = 0, h = 0;
		int frame = 0;
		int offsetX = 0;
		int offsetY = 0;

		effects[slot][2] = x;
		effects[slot][3] = y;
		// For text, the low 16 bits of code index currentLabels and the high 16 bits, if set, pick
		// the font sprite. 0xFFFF, which is the low half of addText's -1, or an empty label frees
		// the row again and fails.
		if ((effects[slot][1] & 1) != 0) {
			if (((code & 0xFFFF) == 0xFFFF) || (g.currentLabels[code & 0xFFFF] == null)) {
				effects[slot][0] = 0;
				return -1;
			}

			if (((code & 0xFFFF0000) != 0)) {
				// Example: code 0x00030005 gives frame 3 and sprite or label index 5. Without a
				// high half, text uses font sprite 86 and sprites start at frame 0.
				frame = (code >> 16) & 0xFFFF;
				code = code & 0xFFFF;
			} else {
				frame = 86;
			}

			w = g.input.measureText(g.sprites[frame], g.currentLabels[code], -1, false, 0);
			h = g.input.measureText(g.sprites[frame], g.currentLabels[code]);

			// Text is not animated: bit 4 stops frame advances in updateEffects, and clearing bit
			// 8 keeps column 10 as the chosen font sprite.
			effects[slot][1] |= 4;
			effects[slot][1] &= ~8;
		} else {
			if ((code & 0xFFFF0000) != 0) {
				frame = (code >> 16) & 0xFFFF;
				code = code & 0xFFFF;
			} else {
				frame = 0;
			}

			w = g.sprites[code].width;
			h = g.sprites[code].height;

			// Subtracting half the size makes x, y the sprite's centre; text keeps x, y as its
			// top-left corner.
			effects[slot][2] -= w >> 1;
			effects[slot][3] -= h >> 1;
		}

		// Packs the size, so a 20x10 box gives 0x0014000A; updateEffects and initEffect case 3
		// unpack it with >>16 and &0xFFFF.
		effects[slot][11] = (w << 16) & 0xFFFF0000;
		effects[slot][11] |= h;

		effects[slot][8] = clip;
		effects[slot][6] = startX;
		effects[slot][7] = startY;
		effects[slot][9] = code;
		effects[slot][12] = 0;

		// initEffect runs after columns 2, 3 and 11 are set, because type 3 reads the size and
		// replaces the position. It runs before columns 4-5 are copied, so the replaced position
		// is also the first drawn one.
		initEffect(slot);

		if ((effects[slot][1] & 32) != 0) {
			// Packs the step budget into the high half of column 13; steps above 0xFFFF are cut
			// off, and updateEffects counts this down by one per step after the delay.
			effects[slot][13] |= (steps << 16) & 0xFFFF0000;
		}

		// Reverse animation starts at the sprite's frame count. Type 6 may have set bit 8 inside
		// initEffect just above, which is why this test comes after that call.
		if ((effects[slot][1] & 8) != 0) {
			effects[slot][10] = g.sprites[effects[slot][9]].getCount();
		} else {
			effects[slot][10] = frame;
		}

		offsetX = effects[slot][2];
		offsetY = effects[slot][3];

		effects[slot][4] = offsetX;
		effects[slot][5] = offsetY;

		if (slot > highestActive) {
			highestActive = slot;
		}

		activeCount++;

		return slot;
	}

	/**
	 * Replaces the startX/startY values in columns 6-7 with random values for types 3 to 6. Types
	 * 1 and 2 keep them: type 1 uses them as the speed per step, and type 2 uses them as the
	 * starting phase and the phase step.
	 */
	private void initEffect(int i) {
		switch (effects[i][0]) {
			case 3: {
				// Centres the box in a 9*16 by 9*13 area at panelX, panelY; for example, a 20x10
				// box lands at panelX + (144 - 20 + 8)/2 = panelX + 66 and panelY + (117 - 10)/2 =
				// panelY + 53.
				effects[i][2] = g.panelX + (9 * 16 - ((effects[i][11] >> 16) & 0xFFFF) + 16 / 2) / 2;
				effects[i][3] = g.panelY + (9 * 13 - (effects[i][11] & 0xFFFF)) / 2;

				int vX = (g.input.random(899) / 400) + 2, vY = (g.input.random(899) / 400) + 2, glblSpdX = g.input
						.random(999) / 500, glblSpdY = g.input.random(999) / 500;
				// Packs four values one byte each: vX in bits 0-7, vY in bits 8-15, the X sign in
				// bits 16-23 and the Y sign in bits 24-31. stepEffect reads them back the same
				// way, and a nonzero sign byte flips that axis.
				effects[i][6] = (glblSpdY << 24) & 0xFF000000;
				effects[i][6] |= (glblSpdX << 16) & 0x00FF0000;
				effects[i][6] |= (vY << 8) & 0x0000FF00;
				effects[i][6] |= vX & 0x000000FF;

				// The phase starts at 1 and grows by column 7 per step. Column 7 is not reset for
				// this type, so it is still the caller's startY.
				effects[i][12] = 1;
				break;
			}

			// Column 6 is the phase and column 7, at least 7, divides the table values. The high
			// half of column 12 is the phase speed; its low bits, from random(7), flip X (1), flip
			// Y (2) or swap the axes (4).
			case 4: {
				effects[i][6] = 0;
				effects[i][7] = (7 + g.input.random(30));
				effects[i][12] = 4 + g.input.random(5);
				effects[i][12] = (effects[i][12] << 16) & 0xFFFF0000;
				effects[i][12] |= (0 + g.input.random(7));// directions,
																// length..
				break;
			}

			case 5: {
				// Speed of 3 or more pixels per step on each axis, with the sign picked
				// independently for each axis.
				effects[i][6] = (3 + g.input.random(5)) * ((g.input.random(1000) > 500) ? 1 : -1);
				effects[i][7] = (3 + g.input.random(5)) * ((g.input.random(1000) > 500) ? 1 : -1);
				break;
			}

			case 6: {
				// Column 6 holds the angle in its high half and another index (elev) in its low
				// half; stepEffect adds the turn amount from the high half of column 12 to the
				// angle and that amount minus 4 to elev on each step.
				effects[i][6] = 5177344;
				effects[i][7] = (2 + g.input.random(3));
				int dir = (g.input.random(1000) > 500) ? 1 : 0;
				effects[i][12] = (7 + g.input.random(3)) << 16;
				effects[i][12] |= dir;

				// A sprite heading in the mirrored direction (dir 1, X flipped in stepEffect) also
				// plays its animation backwards.
				if ((dir == 1) && ((effects[i][1] & 1) == 0)) {
					effects[i][1] |= 8;
				}
				break;
			}
		}
	}

	/**
	 * Called once per tick before render. Each active slot first spends its delay, then moves,
	 * animates, spends its step budget and is checked against its clip area; any of these can end
	 * it by setting column 0 to 0.
	 */
	public void updateEffects() {
		if (highestActive < 0) {
			return;
		}

		int i = 0, cnt = 0;
		boolean anyActive = false;
		cnt = highestActive + 1;

		for (i = 0; i < cnt; i++) {
			if (effects[i][0] == 0) {
				continue;
			}

			anyActive = true;
			// Ends as the index of the last non-free slot seen, so the scan range shrinks. A slot
			// that ends during this pass still counts, and the range drops on the next pass.
			highestActive = i;
			int startDelay = effects[i][13] & 0xFFFF;
			// Delay example: with delay 2, two updates only count down to 0, and the third is the
			// first step. render skips the slot until the delay reaches 0.
			if (startDelay-- > 0) {
				effects[i][13] &= ~0xFFFF;
				effects[i][13] |= startDelay;
			} else {
				stepEffect(i);

				if ((effects[i][1] & 4) == 0) {
					effects[i][10] = g.sprites[effects[i][9]].advance(effects[i][10],
							((effects[i][1] & 8) != 0) ? -1 : 1);

					// With bit 16, the effect ends when advance returns 0 going forward or the
					// sprite's frame count going backward.
					if (((effects[i][1] & 16) != 0)
							&& (effects[i][10] == (((effects[i][1] & 8) == 0) ? 0 : g.sprites[effects[i][9]]
									.getCount()))) {
						effects[i][0] = 0;
					}
				}

				if ((effects[i][1] & 32) != 0) {
					// Budget example: with steps 3 the stored value goes 3, 2, 1, 0 over three
					// steps and the effect ends on the fourth, so it is drawn after three steps.
					// The -1 left behind is masked to 0xFFFF.
					int loops = (effects[i][13] >> 16) & 0xFFFF;
					if (loops-- == 0) {
						effects[i][0] = 0;
					}

					effects[i][13] &= 0xFFFF;
					effects[i][13] |= (loops << 16) & 0xFFFF0000;
				}

				// Text uses the measured box at the drawn position; for sprites it is replaced
				// below by the current frame's offsets and size from getMetric 3, 5, 6 and 7.
				int bTX = effects[i][4], bTR = effects[i][4]
						+ ((effects[i][11] >> 16) & 0xFFFF), bTY = effects[i][5], bTB = effects[i][5]
						+ (effects[i][11] & 0xFFFF);

				if ((effects[i][1] & 1) == 0) {
					Sprite item = g.sprites[effects[i][9]];
					bTX += item.getMetric(3, item.getFrame());
					bTY += item.getMetric(5, item.getFrame());
					bTR = bTX + item.getMetric(6, item.getFrame());
					bTB = bTY + item.getMetric(7, item.getFrame());
				}

				// The effect ends only when the box lies wholly outside the clip rectangle: left
				// of entry 0, right of entry 4, above entry 1 or below entry 5 of
				// Sprite.clipBounds for its clip.
				if (bTR < Sprite.clipBounds[effects[i][8]][0] || bTX > Sprite.clipBounds[effects[i][8]][4]
						|| bTB < Sprite.clipBounds[effects[i][8]][1] || bTY > Sprite.clipBounds[effects[i][8]][5]) {
					effects[i][0] = 0;
				}

				// This catches every way of ending in this pass, including type 3 and 6 ends
				// inside stepEffect, so activeCount drops once per effect. Bit 2 then nulls its
				// label index in all six label sets, which is also what frees it for findFreeSlot.
				if (effects[i][0] == 0) {
					if ((effects[i][1] & 2) != 0) {
						for (int j = 0; j < 6; j++) {
							g.labelTable[j][effects[i][9]] = null;
						}
					}
					activeCount--;
				}
			}
		}

		if (!anyActive) {
			highestActive = -1;// no actions
		}
	}

	/**
	 * Types 1 and 5 move the base position in columns 2-3. The other types leave the base where it
	 * is and compute an offset from it each step, and the drawn position is the base plus that
	 * offset.
	 */
	private void stepEffect(int i) {
		int stepX = 0, stepY = 0;

		switch (effects[i][0]) {

			case 1: {
				effects[i][2] += effects[i][6];
				effects[i][3] += effects[i][7];
			}
				break;

			case 2: {
				// Looks up the table value at the phase and advances the phase by column 7. The
				// drop is 104 pixels scaled by (100 - h)/100, so h = 100 gives 0 and h = 0 gives
				// -104.
				int h = (g.secondaryData[(effects[i][6] % 628)]);
				effects[i][6] += effects[i][7];
				stepY = -(13 * (9 - 1) - (h * (13 * (9 - 1))) / 100);
				break;
			}

			case 3: {
				int vX = (effects[i][6]) & 0x000000FF, vY = (effects[i][6] >> 8) & 0x000000FF;
				int gSX = (effects[i][6] >> 16) & 0x000000FF, gSY = (effects[i][6] >> 24) & 0x000000FF;

				// The offset on each axis is multiplied by the phase itself, so the offset grows
				// with the phase until the phase passes 628 and the effect ends.
				stepX = ((gSX == 0) ? 1 : -1)
						* vX
						* g.secondaryData[(effects[i][12] % 628)] * (effects[i][12] % 628) / 1000;
				stepY = ((gSY == 0) ? 1 : -1)
						* vY
						* g.primaryData[(effects[i][12] % 628)] * (effects[i][12] % 628) / 1000;

				effects[i][12] += effects[i][7];
				if (effects[i][12] > 628) {
					effects[i][0] = 0;
				}
				break;
			}

			case 4: {
				// Indexes the tables by phase % 629; the -10 shifts every X offset. The direction
				// bits are applied after both axes are computed, so the swap with bit 4 moves
				// already-flipped values.
				stepX = (g.secondaryData[((effects[i][6]) % 629)] / effects[i][7])
						+ ((g.primaryData[(effects[i][6] % 629)]) * (effects[i][6]) / (100 + effects[i][7]))
						- 10;
				stepY = (g.primaryData[(effects[i][6] % 629)] / effects[i][7])
						+ ((g.secondaryData[(effects[i][6] % 629)]) * (effects[i][6]) / (100 + effects[i][7]));

				int modSpeed = ((effects[i][12] >> 16) & 0xFFFF);
				int dirsLen = effects[i][12] & 0xFFFF;

				effects[i][6] += modSpeed;

				if ((dirsLen & 1) == 1) {
					stepX = -stepX;
				}

				if ((dirsLen & 2) == 2) {
					stepY = -stepY;
				}

				if ((dirsLen & 4) == 4) {
					int tempX = stepX;
					stepX = stepY;
					stepY = tempX;
				}

				break;
			}

			case 5:
				effects[i][2] += effects[i][6];
				effects[i][3] += effects[i][7];
				break;

			case 6:
				int angle = ((effects[i][6] >> 16) & 0xFFFF), elev = (effects[i][6] & 0xFFFF);

				// X scales with elev's table value and with column 7 minus 1. Y is zero when the
				// angle's table value equals entry 79, and it scales with column 7.
				stepX = ((g.primaryData[elev % 629] * 1000) * ((effects[i][7] - 1))) / 2400;
				stepY = -(((g.primaryData[angle % 629] - g.primaryData[80 - 1]) * 1000) / 1100)
						* effects[i][7];

				int dirChange = ((effects[i][12] >> 16) & 0xFFFF), change = effects[i][12] & 0xFFFF;

				int angPlus = angle + dirChange, elevPlus = elev + (dirChange - 4);

				// The path ends once the next angle would pass 628; the new angle and elev are
				// still stored, but the slot is already freed.
				if (angPlus > 628) {
					effects[i][0] = 0;
				}

				effects[i][6] = (angPlus << 16) & 0xFFFF0000;
				effects[i][6] |= elevPlus;

				if (change == 1) {
					stepX = -stepX;
				}
				break;
		}

		// Drawn position is always rebuilt from the base, so offsets of types 2, 3, 4 and 6 do not
		// add up across steps.
		effects[i][4] = effects[i][2] + stepX;
		effects[i][5] = effects[i][3] + stepY;
	}

	/**
	 * Draws in slot order, so a higher slot is drawn over a lower one. Slots that are free or
	 * still in their start delay are skipped.
	 */
	public void render(DrawBuffer b) {
		int i = 0, cnt = highestActive + 1;

		for (i = 0; i < cnt; i++) {
			if (effects[i][0] == 0) {
				continue;
			}

			if ((effects[i][13] & 0xFFFF) != 0) {
				continue;
			}

			if ((effects[i][1] & 1) == 0) {
				g.sprites[effects[i][9]].draw(b, effects[i][4], effects[i][5], effects[i][10], effects[i][8]);
			} else {
				// For text, column 10 picks the font sprite and column 9 the label, drawn in white
				// with flags 3 and clipped by column 8.
				g.input.drawText(b, g.sprites[effects[i][10]], effects[i][4], effects[i][5],
						g.currentLabels[effects[i][9]], effects[i][8], 0x00FFFFFF, (1 << 1) | (1 << 0), 0);
			}
		}
	}

	/**
	 * Removes 10% of the value per easiness point: with easiness 2, val 100 adds 100 - 2000/100 =
	 * 80. The total stops at 9999999.
	 */
	public void addGold(int val) {
		g.score += val - (val * g.easiness * 10) / 100;
		if (g.score > 9999999) {
			g.score = 9999999;
		}
	}

	/**
	 * Picks one of five label buffers by digit count, so 1234 uses label 26 with 4 digits. A
	 * negative val falls through to the one-digit label 69.
	 */
	public void drawNumber(int x, int y, int val, int font, int flags) {
		int count = 0;
		int label = 0;

		if (val >= 10000) {
			label = 27;
			count = 5;
		} else {
			if (val >= 1000) {
				label = 26;
				count = 4;
			} else {
				if (val >= 100) {
					label = 71;
					count = 3;
				} else {
					if (val >= 10) {
						label = 70;
						count = 2;
					} else {
						label = 69;
						count = 1;
					}
				}
			}
		}

		// The number is written into the shared label buffer and drawn straight into renderBuffer
		// with font index font, so it shows only until that label is next rewritten.
		g.input.appendNumber(g.currentLabels[label], val, 0, count, false);
		g.input.drawText(g.renderBuffer, g.fonts[font], x, y, g.currentLabels[label], 0, 0x00FFFFFF, flags, 0);
	}

	/**
	 * Returns true only when the PROFILES store had to be rebuilt with the default user. With a
	 * null lastName, the name stored in PROFILES record 1 is used. Any record-store exception is
	 * swallowed and the method returns what it had so far.
	 */
	public boolean loadProfile(String lastName) {
		String uName = "DEFAULTUSER";
		RecordStore pStore = null;
		RecordStore uStore = null;
		RecordStore stateStore = null;
		int i = 0, j = 0;

		boolean defaultProfile = false;

		try {
			pStore = RecordStore.openRecordStore("PROFILES", true);

			// PROFILES must hold exactly one record, the last user name. Any other count deletes
			// it and starts over with DEFAULTUSER, overriding the name passed in.
			if (pStore.getNumRecords() != 1) {
				pStore.closeRecordStore();

				RecordStore.deleteRecordStore("PROFILES");

				pStore = RecordStore.openRecordStore("PROFILES", true);
				pStore.addRecord(g.input.encodeString(uName), 0, uName.length());

				lastName = uName;
				defaultProfile = true;
			}

			if (lastName == null) {
				lastName = g.input.decodeString(pStore.getRecord(1));
			}
			pStore.closeRecordStore();

			uStore = RecordStore.openRecordStore(lastName, true);
			byte[] temp;

			// A user store that does not have exactly 42 records is rebuilt empty, and saveProfile
			// then fills it with the default layout. The round is marked not in progress and
			// nothing else is loaded.
			if (uStore.getNumRecords() != 42) {
				uStore.closeRecordStore();
				RecordStore.deleteRecordStore(lastName);

				uStore = RecordStore.openRecordStore(lastName, true);
				for (i = 1; i <= 42; i++) {
					uStore.addRecord(null, 0, 0);
				}

				uStore.closeRecordStore();

				saveProfile(lastName, true);
				g.profile.userName = lastName;
				g.roundInProgress = false;

				return defaultProfile;
			}

			// Record order must match saveProfile: name, password, levelIndex, lives, score,
			// resume flag, gameMode, one ignored value and labelSet, then the arrays, then
			// gameOver and scroll. The array lengths must bring the total to 42.
			j = 1;
			g.profile.userName = g.profile.decode(g.input.decodeString(uStore.getRecord(j++)));
			g.profile.password = g.profile.decode(g.input.decodeString(uStore.getRecord(j++)));

			g.levelIndex = g.input.readValue(uStore.getRecord(j++), 0, 4);
			g.lives = g.input.readValue(uStore.getRecord(j++), 0, 4);
			g.score = g.input.readValue(uStore.getRecord(j++), 0, 4);
			g.roundInProgress = g.input.readValue(uStore.getRecord(j++), 0, 4) == 1;
			g.gameMode = g.input.readValue(uStore.getRecord(j++), 0, 4);
			g.input.readValue(uStore.getRecord(j++), 0, 4);
			g.labelSet = g.input.readValue(uStore.getRecord(j++), 0, 4);
			// currentLabels becomes one row of labelTable, so the label methods above and the
			// table share the same buffers.
			g.currentLabels = g.labelTable[g.labelSet];

			for (i = 0; i < g.dropTable.length; i++) {
				g.dropTable[i][0] = g.input.readValue(uStore.getRecord(j++), 0, 4);
			}

			// Power-ups take their values from dropTable entries 6 onward, so dropTable must have
			// at least 6 + powerUps.length rows.
			for (i = 0; i < g.powerUps.length; i++) {
				g.powerUps[i][2] = g.dropTable[(6 + i)][0];
			}

			for (i = 0; i < g.levelUnlocks.length; i++) {
				g.levelUnlocks[i] = g.input.readValue(uStore.getRecord(j++), 0, 4);
			}

			g.unsentScores = g.input.readValue(uStore.getRecord(j++), 0, 4);
			g.flagsTable[8] = (g.unsentScores != 0) ? 1 : 0;

			for (i = 0; i < g.bestScores.length; i++) {
				g.bestScores[i] = g.input.readValue(uStore.getRecord(j++), 0, 4);
			}

			for (i = 0; i < g.onlineScores.length; i++) {
				g.onlineScores[i] = g.input.readValue(uStore.getRecord(j++), 0, 4);
			}

			for (i = 0; i < g.startLevels.length; i++) {
				g.startLevels[i] = g.input.readValue(uStore.getRecord(j++), 0, 4);
			}

			// With dropTable[15][0] at 0 the easiness is 2, which removes 20% in addGold.
			g.easiness = 2 - g.dropTable[15][0];
			g.gameOver = g.input.readValue(uStore.getRecord(j++), 0, 4) == 1;
			g.scrollX = g.input.readValue(uStore.getRecord(j++), 0, 4);
			g.scrollY = g.input.readValue(uStore.getRecord(j++), 0, 4);

			// A game in progress is resumed only if the profile says so, lastKey is positive and
			// levelIndex is below 50.
			if (!g.roundInProgress || (g.lives <= 0) || (g.levelIndex >= 50)) {
				// flagsTable[0] and savedRoundLoaded mirror whether the stored round can be
				// resumed.
				g.flagsTable[0] = 0;
				g.roundInProgress = false;
				g.savedRoundLoaded = false;

			} else {
				g.flagsTable[0] = 1;
				g.savedRoundLoaded = true;

				// gameOver read from the profile marks that a board was saved; if the state store
				// is missing, has the wrong count or fails to read, it is reset to false and only
				// the profile values stay loaded.
				if (g.gameOver) {
					try {
						int k = 1;
						stateStore = RecordStore.openRecordStore("GAMESTATE_" + lastName, true);
						if (stateStore.getNumRecords() != 1 + (39 - 1)) {
							g.gameOver = false;
							stateStore.closeRecordStore();
						} else {
							// Record 1 packs each row of 9 cells with 18 four-byte values per
							// cell; for example, row 1, column 2, value 3 sits at byte 648 + (36 +
							// 3) * 4 = 804.
							temp = stateStore.getRecord(k++);
							for (i = 0; i < 9; i++) {
								for (int col = 0; col < 9; col++) {
									for (int l = 0; l < g.tileMap[i][col].length; l++) {
										g.tileMap[i][col][l] = g.input.readValue(temp, (i * 9 * 18 * 4)
												+ (((col * 18) + l) * 4), 4);
									}
								}
							}

							g.movesLeft = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.maxTime = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.timeLeft = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.colorCursor = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.cellX = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.cellY = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.boardChanged = g.input.readValue(stateStore.getRecord(k++), 0, 4) == 1;
							g.checkMatches = g.input.readValue(stateStore.getRecord(k++), 0, 4) == 1;
							g.idleScan = g.input.readValue(stateStore.getRecord(k++), 0, 4) == 1;
							g.playerMoved = g.input.readValue(stateStore.getRecord(k++), 0, 4) == 1;
							g.pixelX = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.pixelY = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.facing = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.stepDir = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.selectedColor = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.bonusTimer = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.scoreSincePowerUp = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.scoreSinceStart = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.comboCount = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.comboTimer = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							// These three reads skip the placeholder records that saveProfile
							// writes, keeping k in step with the save order.
							g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.input.readValue(stateStore.getRecord(k++), 0, 4);
							g.input.readValue(stateStore.getRecord(k++), 0, 4);

							// random bit pattern, never zero
							g.effectMask = g.input.random(1499) / 500;
							g.effectMask |= (4 << (g.input.random(1999) / 500)) & 0x1F;

							if (g.effectMask == 0) {
								g.effectMask = 0x11;
							}

							// After the tile record, 20 values and 3 placeholders, records 25 to
							// 39 are left for pieceCounts.
							for (i = 0; i < g.pieceCounts.length; i++) {
								g.pieceCounts[i] = g.input.readValue(stateStore.getRecord(k++), 0, 4);
							}

							stateStore.closeRecordStore();
						}
					} catch (Exception ex) {
						g.gameOver = false;
					}
				}
			}

			uStore.closeRecordStore();

		} catch (Exception ex) {
			// recordstore error?
		}

		return defaultProfile;
	}

	/**
	 * Writes into a user store that must already hold its 42 records, since setRecord only
	 * replaces existing ones; loadProfile creates them. Errors are swallowed, so a failed save is
	 * silent and may stop partway.
	 */
	public void saveProfile(String lastName, boolean isDefault) {
		RecordStore pStore = null;
		RecordStore uStore = null;
		RecordStore stateStore = null;
		byte[] temp;
		int i = 0, j = 0;

		try {
			pStore = RecordStore.openRecordStore("PROFILES", true);

			// A null or empty name, or a profile that neither needs saving nor is a guest, is
			// saved as DEFAULTUSER, which also overwrites the in-memory userName and password.
			if (lastName == null || lastName.length() == 0
					|| (!g.profile.needsSave && !g.profile.guest)) {
				lastName = "DEFAULTUSER";
				g.profile.userName = lastName;
				g.profile.password = lastName;
			}

			temp = g.input.encodeString(lastName);
			// Keeps PROFILES at exactly one record, so the next loadProfile with a null name opens
			// this user.
			if (pStore.getNumRecords() != 1) {
				pStore.closeRecordStore();
				RecordStore.deleteRecordStore("PROFILES");

				pStore = RecordStore.openRecordStore("PROFILES", true);
				pStore.addRecord(temp, 0, temp.length);
			} else {
				pStore.setRecord(1, temp, 0, temp.length);
			}
			pStore.closeRecordStore();

			uStore = RecordStore.openRecordStore(lastName, true);
			byte[] value = new byte[4]; // all values are 4 bytes

			j = 1;

			temp = g.input.encodeString(g.profile.encode(g.profile.userName));
			uStore.setRecord(j++, temp, 0, temp.length);

			temp = g.input.encodeString(g.profile.encode(g.profile.password));
			uStore.setRecord(j++, temp, 0, temp.length);

			// Records 3 onward follow the same order that loadProfile reads.
			if (!isDefault) {
				g.input.writeValue(value, 0, g.levelIndex, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, g.lives, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, g.score, 4);
				uStore.setRecord(j++, value, 0, 4);
				// With sound off, the resume flag, level unlocks and start levels are written as fixed
				// values instead of current ones.
				g.input.writeValue(value, 0, g.soundOn ? (g.roundInProgress ? 1 : 0) : 0, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, g.gameMode, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, 0, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, g.labelSet, 4);
				uStore.setRecord(j++, value, 0, 4);

				for (i = 0; i < g.dropTable.length; i++) {
					g.input.writeValue(value, 0, g.dropTable[i][0], 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				for (i = 0; i < g.levelUnlocks.length; i++) {
					g.input.writeValue(value, 0, g.soundOn ? g.levelUnlocks[i] : 2, 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				g.input.writeValue(value, 0, g.unsentScores, 4);
				uStore.setRecord(j++, value, 0, 4);

				for (i = 0; i < g.bestScores.length; i++) {
					g.input.writeValue(value, 0, g.bestScores[i], 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				for (i = 0; i < g.onlineScores.length; i++) {
					g.input.writeValue(value, 0, g.onlineScores[i], 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				for (i = 0; i < g.startLevels.length; i++) {
					g.input.writeValue(value, 0, g.soundOn ? g.startLevels[i] : 0, 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				// A board is written only with sound on and when no saved board is already
				// flagged. It is saved when phase is 0 and the director is hidden or showing some
				// window other than 9; an existing flag is kept without rewriting the state store.
				if (!g.gameOver && g.soundOn) {
					g.gameOver = (g.phase == 0) && (!g.director.visible || (g.director.visible && (g.director.windowIndex != 9)));
					if (g.gameOver) {
						try {
							int k = 1;
							String saveName = "GAMESTATE_" + lastName;
							stateStore = RecordStore.openRecordStore(saveName, true);

							// A state store without exactly 39 records is rebuilt with 39 empty
							// ones so setRecord can replace them in order.
							if (stateStore.getNumRecords() != 1 + (39 - 1)) {
								stateStore.closeRecordStore();
								RecordStore.deleteRecordStore(saveName);

								stateStore = RecordStore.openRecordStore(saveName, true);
								for (i = 1; i <= 39; i++) {
									stateStore.addRecord(null, 0, 0);
								}
							}

							// One record of 9*9*18*4 = 5832 bytes, using the same offsets that
							// loadProfile reads.
							byte[] tileData = new byte[9 * 9 * 18 * 4];
							for (i = 0; i < 9; i++) {
								for (int col = 0; col < 9; col++) {
									for (int l = 0; l < g.tileMap[i][col].length; l++) {
										g.input.writeValue(tileData, (i * 9 * 18 * 4)
												+ (((col * 18) + l) * 4), g.tileMap[i][col][l], 4);
									}
								}
							}
							stateStore.setRecord(k++, tileData, 0, tileData.length);
							g.input.writeValue(value, 0, g.movesLeft, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.maxTime, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.timeLeft, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.colorCursor, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.cellX, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.cellY, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.boardChanged ? 1 : 0, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.checkMatches ? 1 : 0, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.idleScan ? 1 : 0, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.playerMoved ? 1 : 0, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.pixelX, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.pixelY, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.facing, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.stepDir, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.selectedColor, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.bonusTimer, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.scoreSincePowerUp, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.scoreSinceStart, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.comboCount, 4);
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, g.comboTimer, 4);
							stateStore.setRecord(k++, value, 0, 4);

							// These three placeholders keep the pieceCounts records at the
							// positions loadProfile expects.
							g.input.writeValue(value, 0, 0, 4);// not used
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, 0, 4);// not used
							stateStore.setRecord(k++, value, 0, 4);
							g.input.writeValue(value, 0, 0, 4);// not used
							stateStore.setRecord(k++, value, 0, 4);

							for (i = 0; i < g.pieceCounts.length; i++) {
								g.input.writeValue(value, 0, g.pieceCounts[i], 4);
								stateStore.setRecord(k++, value, 0, 4);
							}

							stateStore.closeRecordStore();
						} catch (Exception ex) {
							// A failed state save clears the flag, so the profile written next
							// does not point to an incomplete board.
							g.gameOver = false;
						}
					}
				}
				// Last three records; their position depends on every array above having the
				// length it had at load time.
				g.input.writeValue(value, 0, g.gameOver ? 1 : 0, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, g.scrollX, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, g.scrollY, 4);
				uStore.setRecord(j++, value, 0, 4);
			} else {
				// The default profile writes the same record layout with zero values, except drop
				// counts and onlineScores.
				for (i = 0; i < 7; i++) {
					g.input.writeValue(value, 0, 0, 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				// Default drop values come from dropCounts rather than dropTable, and the stored
				// online scores are kept as they are.
				for (i = 0; i < g.dropCounts.length; i++) {
					g.input.writeValue(value, 0, g.dropCounts[i][0], 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				for (i = 0; i < g.levelUnlocks.length; i++) {
					g.input.writeValue(value, 0, 0, 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				g.input.writeValue(value, 0, 0, 4);
				uStore.setRecord(j++, value, 0, 4);

				for (i = 0; i < g.bestScores.length; i++) {
					g.input.writeValue(value, 0, 0, 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				for (i = 0; i < g.onlineScores.length; i++) {
					g.input.writeValue(value, 0, g.onlineScores[i], 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				for (i = 0; i < g.startLevels.length; i++) {
					g.input.writeValue(value, 0, 0, 4);
					uStore.setRecord(j++, value, 0, 4);
				}

				// These are gameOver, scrollX and scrollY, so a default profile has no saved board
				// to resume.
				g.input.writeValue(value, 0, 0, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, 0, 4);
				uStore.setRecord(j++, value, 0, 4);
				g.input.writeValue(value, 0, 0, 4);
				uStore.setRecord(j++, value, 0, 4);
			}

			uStore.closeRecordStore();
		} catch (Exception ex) {
			// record store error?
		}
	}
}

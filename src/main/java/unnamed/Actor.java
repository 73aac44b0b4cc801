package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {
	public int anchorX;
	public int anchorY;
	public int repeats;
	public short defense;
	public short attack;
	public short state;
	public short timer;
	public byte solidity;
	public byte kind = -1;
	public short strategy;
	public short hp;
	public long lastActionTime;
	public SpriteLoader[] frames;
	private byte[] frameIndices;
	public short frameIndex;
	public short tileX;
	public short tileY;
	public short level;
	public int buff;
	public boolean alive;
	public int frameDuration;
	public byte renderType;
	public byte facing;
	public static GameScreen world;
	public long frameTimer;
	public static byte moveSpeed;
	public short pixelX;
	public short pixelY;
	public byte side;
	public short mp;
	public Actor target;
	public short expValue;
	public short agility;
	public short maxHp;
	public byte mode;
	public static final byte HEADING_DOWN = 0;
	public static final byte HEADING_UP = 2;
	public static final byte HEADING_LEFT = 4;
	public static final byte HEADING_RIGHT = 6;
	public static final byte MODE_MOVING = 0;
	public static final byte MODE_BUSY = 1;
	public byte offsetX;
	public byte offsetY;
	public String name;
	private static final byte SPRITE_TEXTING = 3;
	private static final byte SPRITE_PIXEL = 4;
	private static final byte SPRITE_ONCE = 0;
	private static final short STATE_ATTACKED = -9;
	private static final short DIR_LEFT = 4;
	private static final short DIR_DOWN = 2;
	private static final int ACTION_ATTACK = 5;
	private static final short DIR_UP = 1;
	private static final short DIR_RIGHT = 8;
	static {
		// 4 pixels per step means 4 steps per 16-pixel tile.
		moveSpeed = (byte) (1 * 4);
	}

	public void act(int i) {
		if (i == 9)
			return;
		// Actions are ignored while busy. updateBehavior returns to MODE_MOVING 300 ms after the
		// last action.
		if (mode != 0)
			return;
		lastActionTime = world.gameTime;
		if (i == 5) {
			SpriteLoader.playSound(2, 1);
			enqueueMove(world.pendingAttacks);
			mode = MODE_BUSY;
			int j = -2;
			int k = -5;
			int l = 0;
			int i1 = 0;
			byte[] abyte0 = null;
			switch (facing) {
			default:
				break;
			case HEADING_DOWN:
				abyte0 = (new byte[] { 0, 1 });
				frameIndex = 8;
				i1 = 1 * 2;
				break;
			case HEADING_UP:
				abyte0 = (new byte[] { 2, 3 });
				frameIndex = 9;
				i1 = -1 * 2;
				k -= 5 * 3;
				break;
			case HEADING_LEFT:
				abyte0 = (new byte[] { 6, 7 });
				frameIndex = 10;
				l = -1 * 2;
				j -= 2 * 3;
				k -= 14;
				break;
			case HEADING_RIGHT:
				abyte0 = (new byte[] { 4, 5 });
				frameIndex = 11;
				l = 1 * 2;
				j += 6 * 2;
				k -= 12;
				break;
			}
			// The weapon effect drifts 2 pixels per tick in the facing direction, plays its two
			// frames once at 150 ms each, then deactivates.
			Actor actor = createEffect(world.weaponSprite, l, i1, 1, 150,
					SPRITE_ONCE);
			actor.setFrameIndices(abyte0);
			actor.setPosition(pixelX + j, pixelY + k);
			world.effects.addElement(actor);
			return;
		}
		switch (i) {
		default:
			break;
		case DIR_UP:
			facing = HEADING_UP;
			// Two walking frames, each shown for 100 ms: at time 150, 150/50 = 3, 3 % 4 = 3, 3 / 2
			// = 1, so the frame is 1 + 2 = 3.
			frameIndex = (short) ((lastActionTime / 50L % 4L / 2L) + 2L);
			// Moving inside the current tile is free. Only at or past the tile origin must the
			// neighbour tile be free before stepping into it.
			if (pixelY - tileY * 16 <= 0) {
				if (world.getTileFlag(tileX, tileY - 1) == 1) {
					pixelY -= moveSpeed;
					alignX(tileY - 1);
				}
			} else {
				pixelY -= moveSpeed;
			}
			break;
		case DIR_DOWN:
			facing = HEADING_DOWN;
			frameIndex = (short) ((lastActionTime / 50L % 4L) / 2L);
			if (pixelY - tileY * 16 >= 0) {
				if (world.getTileFlag(tileX, tileY + 1) == 1) {
					pixelY += moveSpeed;
					alignX(tileY + 1);
				}
			} else {
				pixelY += moveSpeed;
			}
			break;
		case DIR_LEFT:
			facing = HEADING_LEFT;
			frameIndex = (short) ((lastActionTime / 50L % 4L) / 2L + 4L);
			if (pixelX - tileX * 16 <= 0) {
				if (world.getTileFlag(tileX - 1, tileY) == 1) {
					pixelX -= moveSpeed;
					alignY(tileX - 1);
				}
			} else {
				pixelX -= moveSpeed;
			}
			break;
		case DIR_RIGHT:
			facing = HEADING_RIGHT;
			frameIndex = (short) ((lastActionTime / 50L % 4L) / 2L + 6L);
			if (pixelX - tileX * 16 >= 0) {
				if (world.getTileFlag(tileX + 1, tileY) == 1) {
					pixelX += moveSpeed;
					alignY(tileX + 1);
				}
			} else {
				pixelX += moveSpeed;
			}
			break;
		}
		// The tile is the pixel position rounded to the nearest 16-pixel cell, so pixelX 23 is
		// tile 1 and 24 is tile 2. The actor changes tile halfway across and is then re-registered
		// in the world.
		short word0 = (short) ((pixelX + 16 / 2) / 16);
		short word1 = (short) ((pixelY + 16 / 2) / 16);
		if (tileX != word0 || tileY != word1) {
			world.moveActorInGrid(this, tileX, tileY, word0, word1);
			tileX = word0;
			tileY = word1;
		}
	}

	public void nextFrame() {
		frameIndex++;
		if (frameIndex >= frameIndices.length)
			frameIndex = 0;
	}

	private void loadSprites(SpriteLoader obj, String s) throws Exception {
		InputStream inputstream = GameScreen.openStream(GameScreen
				.loadResource((new StringBuffer()).append(s).append(".s")
						.toString()));
		byte byte0 = (byte) inputstream.read();
		byte byte1 = (byte) inputstream.read();
		byte byte2 = (byte) inputstream.read();
		// The sheet is cut row by row into cells of byte1 by byte2 pixels. The header gives the
		// frame count and then the cell size.
		int i = obj.width / byte1;
		int j = obj.height / byte2;
		SpriteLoader aobj[] = new SpriteLoader[(short) (i * j)];
		int k = 0;
		for (int l = 0; l < j; l++) {
			for (int i1 = 0; i1 < i; i1++) {
				aobj[k] = new SpriteLoader(obj, i1, l, byte1, byte2);
				k++;
			}

		}

		frames = new SpriteLoader[byte0];
		for (int j1 = 0; j1 < byte0; j1++) {
			// Each frame is a cell index plus a variant; 0 uses the cell as is.
			int k1 = inputstream.read();
			int l1 = inputstream.read();
			if (l1 == 0)
				frames[j1] = aobj[k1];
			else
				frames[j1] = new SpriteLoader(aobj[k1], l1);
		}

		inputstream.close();
		frameIndices = new byte[byte0];
		for (byte byte3 = 0; byte3 < byte0; byte3++)
			frameIndices[byte3] = byte3;

	}

	public Actor(int i, int j) {
		strategy = 0;
		state = 9;
		timer = 0;
		target = null;
		offsetX = 0;
		offsetY = 0;
		renderType = SPRITE_ONCE;
		frameTimer = 0L;
		frameIndex = 0;
		alive = true;
	}

	/**
	 * The copy shares the source's frame arrays. setFrameIndices replaces the reference and does
	 * not write into the array.
	 */
	public Actor(Actor actor) {
		strategy = 0;
		state = 9;
		timer = 0;
		target = null;
		offsetX = 0;
		offsetY = 0;
		renderType = SPRITE_ONCE;
		frameTimer = 0L;
		alive = true;
		frames = actor.frames;
		frameIndices = actor.frameIndices;
		frameIndex = actor.frameIndex;
		pixelX = actor.pixelX;
		pixelY = actor.pixelY;
	}

	public Actor(String s) throws Exception {
		strategy = 0;
		state = 9;
		timer = 0;
		target = null;
		offsetX = 0;
		offsetY = 0;
		renderType = SPRITE_ONCE;
		frameTimer = 0L;
		alive = true;
		loadSprites(new SpriteLoader((new StringBuffer()).append(s)
				.append(".p").toString()), s);
	}

	private void selectState(int i, short word0, short word1) {
		if (i <= 0)
			state = word0;
		else
			state = word1;
		act(state);
	}

	private void engage(byte byte0, byte byte1, Actor actor) {
		if (byte0 + byte1 <= 1 && actor.side != side) {
			// With byte0 = |dx| and byte1 = |dy| for an adjacent actor this faces it: below gives
			// 0 (down), above 2 (up), left 4, right 6. When both stand on the same tile it gives
			// 0.
			facing = (byte) (byte1 - actor.tileY + tileY + byte0
					+ actor.tileX - tileX + byte0 * 4);
			frameIndex = facing;
			timer = (short) (8 + GameScreen.rollDice(4, (byte) 2));
			state = STATE_ATTACKED;
			target = actor;
			return;
		}
		if (byte0 + byte1 <= 1 && actor.side == side) {
			// i becomes 2^(j-1), so j from 1 to 4 picks DIR_UP, DIR_DOWN, DIR_LEFT or DIR_RIGHT.
			// Same-faction neighbours step aside.
			int i = 1;
			int j = GameScreen.rollDice(4, (byte) 1);
			for (int k = 1; k < j; k++)
				i *= 2;

			act(i);
			state = (short) i;
			timer = 3;
			return;
		}
		target = null;
		timer = 3;
		short word0 = pixelX;
		short word1 = pixelY;
		short word2 = (short) (GameScreen.rollDice(2, (byte) 1) - 1);
		// Tries one axis first. If that move changed nothing because the way is blocked, it tries
		// the other axis. word2 adds random jitter to both the axis choice and the direction sign.
		if (byte0 < byte1 + word2) {
			selectState(actor.tileY - tileY + word2, DIR_UP, DIR_DOWN);
			if (word0 != pixelX || word1 != pixelY)
				return;
			selectState(actor.tileX - tileX + word2, DIR_LEFT, DIR_RIGHT);
		} else {
			selectState(actor.tileX - tileX + word2, DIR_LEFT, DIR_RIGHT);
			if (word0 != pixelX || word1 != pixelY)
				return;
			selectState(actor.tileY - tileY + word2, DIR_UP, DIR_DOWN);
		}
	}

	public Actor findTarget(int i) {
		// Searches rings of growing Manhattan distance, so the nearest enemy is found first.
		// Faction 9 is never treated as an enemy. When l is 0 the same tile is checked twice.
		for (int j = 1; j <= i; j++) {
			for (int k = -j; k <= j; k++) {
				int l = j - Math.abs(k);
				Actor actor = world.getActorAt(tileX + k, tileY + l);
				if (actor != null && actor.side != side
						&& actor.side != 9)
					return actor;
				actor = world.getActorAt(tileX + k, tileY + -l);
				if (actor != null && actor.side != side
						&& actor.side != 9)
					return actor;
			}

		}

		return null;
	}

	public static Actor create(byte byte0, byte byte1, int i, int j) {
		Actor actor = new Actor(world.actorTypes[byte0]);
		computeOffsets(actor);
		actor.setFrame(0);
		actor.kind = byte0;
		actor.solidity = 2;
		actor.mode = MODE_MOVING;
		actor.tileX = (short) i;
		actor.tileY = (short) j;
		actor.setPosition(i * 16, j * 16);
		// spawn and spawnCopy register the actor with the world; spawnAt does not.
		world.actors.addElement(actor);
		actor.kind = byte0;
		actor.side = byte1;
		actor.level = 1;
		actor.hp = 30;
		actor.maxHp = 30;
		actor.mp = 20;
		actor.attack = 25;
		actor.defense = 20;
		actor.agility = 25;
		return actor;
	}

	public static Actor createNpc(byte byte0, byte byte1, byte byte2, int i, int j) {
		Actor actor = new Actor(world.npcSprite);
		computeOffsets(actor);
		actor.kind = byte0;
		actor.side = byte1;
		actor.frameIndex = byte2;
		actor.tileX = (short) i;
		actor.tileY = (short) j;
		actor.setPosition(i * 16, j * 16);
		return actor;
	}

	public static Actor createSummon(Actor actor, byte byte0, int i, int j) {
		Actor actor1 = new Actor(actor);
		computeOffsets(actor1);
		actor1.setFrame(0);
		actor1.kind = 5;
		actor1.mode = MODE_MOVING;
		actor1.tileX = (short) i;
		actor1.tileY = (short) j;
		actor1.setPosition(i * 16, j * 16);
		world.actors.addElement(actor1);
		actor1.kind = 5;
		actor1.side = byte0;
		actor1.level = 1;
		actor1.hp = 30;
		actor1.maxHp = 30;
		actor1.mp = 20;
		actor1.attack = 25;
		actor1.defense = 20;
		actor1.agility = 25;
		return actor1;
	}

	public void update() {
		switch (mode) {
		default:
			break;
		case MODE_MOVING:
			// The player is never AI-driven. Other actors decide at most once per 150 ms.
			if (this != world.player && world.gameTime - lastActionTime >= 150L)
				decide();
			break;
		case MODE_BUSY:
			if (world.gameTime - lastActionTime >= 300L) {
				mode = MODE_MOVING;
				frameIndex = facing;
			}
			break;
		}
		// Pending magic effects are undone once the magic time has elapsed since the last cast.
		// Each one is applied only once.
		if (buff != 0
				&& world.gameTime - world.magicStartTime >= world.magicDuration) {
			switch (buff) {
			default:
				break;
			case 1:
				moveSpeed = (byte) (1 * 4);
				break;
			case 2:
				world.reserved = 2;
				break;
			case 3:
				world.damagePercent = 100;
				break;
			case 4:
				mode = MODE_MOVING;
				break;
			}
			buff = 0;
		}
	}

	public void decide() {
		if (timer <= 0) {
			// STATE_ATTACKED: the attack fires only after the wind-up timer runs out and only
			// while some actor still stands on the target's tile.
			if (state == -9) {
				state = 9;
				if (target != null
						&& world.getActorAt(target.tileX, target.tileY) != null)
					act(ACTION_ATTACK);
				target = null;
				return;
			}
			switch (strategy) {
			default:
				break;
			case 0:
				pursue();
				break;
			case 1:
				attackPlayer();
				break;
			}
		} else {
			timer--;
			if (state == -9) {
				// The wind-up is abandoned if the target is gone or no longer adjacent.
				if (target == null
						|| world.getActorAt(target.tileX, target.tileY) == null
						|| (Math.abs(target.tileX - tileX) + Math.abs(target.tileY
								- tileY)) > 1) {
					timer = 0;
					state = 9;
				}
				return;
			}
			short word0 = pixelX;
			short word1 = pixelY;
			act(state);
			// A blocked move ends the current state early so a new decision is made on the next
			// call. State 9 is idle, and performAction ignores it.
			if (word0 == pixelX && word1 == pixelY && state != 9)
				timer = 0;
		}
	}

	public void pursue() {
		Actor actor = findTarget(4);
		if (actor != null) {
			engage((byte) Math.abs(actor.tileX - tileX), (byte) Math
					.abs(actor.tileY - tileY), actor);
		} else if (GameScreen.rollDice(8, (byte) 1) == 8) {
			timer = 4;
			// state is the product of three rolls and becomes a move only if it equals 1, 2, 4 or
			// 8.
			state = (short) (GameScreen.rollDice(2, (byte) 1)
					* GameScreen.rollDice(2, (byte) 1) * GameScreen
					.rollDice(2, (byte) 1));
		}
	}

	public void attackPlayer() {
		Actor actor = findTarget(3);
		if (actor != null)
			engage((byte) Math.abs(actor.tileX - tileX), (byte) Math
					.abs(actor.tileY - tileY), actor);
		else
			engage((byte) Math.abs(world.player.tileX - tileX), (byte) Math
					.abs(world.player.tileY - tileY), world.player);
	}

	public void draw(Graphics g, int i, int j) {
		int displayX = i + offsetX;
		int displayY = j + offsetY;
		paint(g, displayX, displayY);
		if (kind != -1)
			drawStatus(g, displayX, displayY);
	}

	public void alignX(int i) {
		int j = sign(pixelX - tileX * 16);
		// Entering a new row while off-column towards a blocked column pushes the actor 4 pixels
		// back towards its own column.
		if (world.getTileFlag(tileX + j, i) != 1)
			pixelX += -4 * j;
	}

	public void alignY(int i) {
		int j = sign(pixelY - tileY * 16);
		if (world.getTileFlag(i, tileY + j) != 1)
			pixelY += -4 * j;
	}

	public short getFrameHeight() {
		if (frames != null)
			return frames[0].height;
		else
			return 0;
	}

	public short getFrameWidth() {
		if (frames != null)
			return frames[0].width;
		else
			return 0;
	}

	public void paint(Graphics g, int i, int j) {
		if (renderType == SPRITE_TEXTING)
			GameScreen.drawText(g, name, pixelX, pixelY, frameIndex);
		else if (renderType == SPRITE_PIXEL) {
			g.setColor(0xff0000);
			if (GameScreen.rollDice(2, (byte) 1) == 1)
				g.fillRect(pixelX, pixelY, 1, 1);
			else
				g.fillRect(pixelX, pixelY, 2, 2);
		} else {
			int k = pixelX + i;
			int l = pixelY + j;
			frames[frameIndices[frameIndex]].draw(g, k, l);
		}
	}

	public void enqueueMove(Vector vector) {
		byte abyte0[] = new byte[3];
		switch (facing) {
		default:
			break;
		case HEADING_DOWN:
			abyte0[0] = (byte) tileX;
			abyte0[1] = (byte) (tileY + 1);
			break;
		case HEADING_UP:
			abyte0[0] = (byte) tileX;
			abyte0[1] = (byte) (tileY - 1);
			break;
		case HEADING_LEFT:
			abyte0[0] = (byte) (tileX - 1);
			abyte0[1] = (byte) tileY;
			break;
		case HEADING_RIGHT:
			abyte0[0] = (byte) (tileX + 1);
			abyte0[1] = (byte) tileY;
			break;
		}
		abyte0[2] = 1;
		// Negative coordinates, including tiles past 127 that wrap when cast to byte, are clamped
		// to 0.
		for (int i = 0; i < abyte0.length; i++)
			if (abyte0[i] < 0)
				abyte0[i] = 0;

		// Entries are pushed as a pair, coordinates then actor, so readers must take them two at a
		// time.
		vector.addElement(abyte0);
		vector.addElement(this);
	}

	public static Actor createEffect(Actor actor, int i, int j, int k,
			int l, byte byte0) {
		Actor actor1 = null;
		if (actor != null)
			actor1 = new Actor(actor);
		else if (byte0 != 2)
			actor1 = new Actor(16, 16);
		if (actor1 != null) {
			actor1.renderType = byte0;
			actor1.repeats = k;
			actor1.frameDuration = l;
			actor1.anchorX = i;
			actor1.anchorY = j;
		}
		return actor1;
	}

	public static void computeOffsets(Actor actor) {
		// Centres the frame in a 21-pixel-wide cell: width 16 gives (21 - 16) / 2 = 2. offsetY
		// puts the frame's bottom 5 pixels below a 29-pixel line: height 24 gives 10.
		actor.offsetX = (byte) ((21 - actor
				.getFrameWidth()) / 2);
		actor.offsetY = (byte) ((29 - actor
				.getFrameHeight()) / 1 + 5);
	}

	public static void setScreen(GameScreen level) {
		world = level;
	}

	public static final int sign(int i) {
		return i >= 0 ? i <= 0 ? 0 : 1 : -1;
	}

	public void setFrameIndices(byte abyte0[]) {
		frameIndices = abyte0;
		frameIndex = 0;
	}

	public void setFrame(int i) {
		// Out-of-range frames are ignored.
		if (i < frameIndices.length)
			frameIndex = (byte) i;
	}

	public static Actor createText(String s, int i, int j, int k, int l,
			byte byte0, int i1) {
		int j1;
		if (i1 == 0)
			j1 = GameScreen.textWidth((byte) 0, s);
		else
			j1 = GameScreen.textWidth((byte) 1, s);
		Actor actor = new Actor(16, j1);
		actor.renderType = byte0;
		actor.repeats = k;
		actor.frameDuration = l;
		actor.anchorX = i;
		actor.anchorY = j;
		actor.name = s;
		actor.frameIndex = (short) i1;
		return actor;
	}

	public void setPosition(int i, int j) {
		pixelX = (short) i;
		pixelY = (short) j;
	}

	public void animate() {
		if (!alive)
			return;
		// Each call counts as one 50 ms tick.
		frameTimer += 50L;
		switch (renderType) {
		case SPRITE_PIXEL:
		case SPRITE_TEXTING:
			setPosition(pixelX + anchorX, pixelY + anchorY);
			if (frameTimer > frameDuration)
				alive = false;
			break;
		default:
			setPosition(pixelX + anchorX, pixelY + anchorY);
			if (frameTimer < frameDuration)
				break;
			nextFrame();
			// One repeat is used up each time the animation wraps back to frame 0. The effect ends
			// when none remain.
			if (renderType == SPRITE_ONCE && frameIndex == 0
					&& repeats > 0) {
				repeats--;
				if (repeats <= 0)
					alive = false;
			}
			frameTimer = 0L;
			break;
		}
	}

	public void drawStatus(Graphics g, int i, int j) {
		// Only faction 0 shows bars, unless freezeTicks is positive.
		if ((side != 0) && (world.enemyHpTicks <= 0))
			return;
		int k = pixelX + i;
		int l = pixelY + j;
		g.setColor(0xffffff);
		g.fillRect(k + 0, l - (8 - 2), 16 + 4, 2);
		g.setColor(0xff0000);
		// The bar fills 20 * health / maxHealth pixels, so 15 of 30 gives 10. maxHealth must be
		// nonzero.
		g.fillRect(k + 0, l - (8 - 2),
				((16 + 4) * hp) / maxHp, 2);
		if (this == world.player) {
			g.setColor(0xffffff);
			g.fillRect(k + 0, l - (8 - 5), 16 + 4, 2);
			g.setColor(255);
			int i1 = mp * (16 + 4);
			short[] as = world.stats;
			g.fillRect(k + 0, l - (8 - 5), i1
					/ as[2], 2);
		}
		if (mode == 2)
			GameScreen.drawText(g, "STOP", k, l - 9, 0);
	}
}

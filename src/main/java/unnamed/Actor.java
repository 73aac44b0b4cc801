/*
 * Models both map characters and short-lived effects such as weapon swings, floating text and red
 * sparks, told apart by renderType. The static world must be set through setScreen before any
 * factory, act or update call. update gates timing and lets non-player actors call decide, which
 * uses state and timer values set by pursue, attackPlayer and engage and replays them through act.
 * act moves in pixels on a 16-pixel tile grid, reports tile changes to world.moveActorInGrid, and
 * for attacks queues the tile in front on world.pendingAttacks and adds a weapon effect to
 * world.effects. moveSpeed is static, so every actor moves at the same speed.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {
	/**
	 * Pixels added to pixelX on each animate call; createEffect and createText store their step
	 * here.
	 */
	public int anchorX;
	public int anchorY;
	/**
	 * Number of full frame cycles a SPRITE_ONCE effect plays before animate clears alive.
	 */
	public int repeats;
	public short defense;
	public short attack;
	/**
	 * AI state: a direction code (1, 2, 4, 8) that decide replays through act, 9 for idle, or
	 * STATE_ATTACKED.
	 */
	public short state;
	/**
	 * Number of decide calls left before a new decision is made.
	 */
	public short timer;
	public byte solidity;
	/**
	 * -1 means draw shows no status bars.
	 */
	public byte kind = -1;
	/**
	 * 0 makes decide call pursue and 1 makes it call attackPlayer.
	 */
	public short strategy;
	public short hp;
	public long lastActionTime;
	public SpriteLoader[] frames;
	/**
	 * Maps frameIndex to a slot in frames. loadSprites builds it as the identity, and effects
	 * replace it with a short sequence.
	 */
	private byte[] frameIndices;
	public short frameIndex;
	public short tileX;
	public short tileY;
	public short level;
	/**
	 * Code 1 to 4 that update undoes once the world's magic duration has passed.
	 */
	public int buff;
	public boolean alive;
	/**
	 * For sprites, the milliseconds of frameTimer per frame. For text and pixel types, the total
	 * lifetime.
	 */
	public int frameDuration;
	public byte renderType;
	public byte facing;
	public static GameScreen world;
	public long frameTimer;
	public static byte moveSpeed;
	public short pixelX;
	public short pixelY;
	/**
	 * Actors with different sides attack each other. findTarget never returns side 9.
	 */
	public byte side;
	public short mp;
	public Actor target;
	public short expValue;
	public short agility;
	public short maxHp;
	public byte mode;
	/**
	 * Each heading is also the first frame of that heading's two-frame walk cycle (down 0–1, up
	 * 2–3, left 4–5, right 6–7).
	 */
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
	/**
	 * Single-bit direction codes accepted by act. engage builds one by doubling 1.
	 */
	private static final short DIR_LEFT = 4;
	private static final short DIR_DOWN = 2;
	private static final int ACTION_ATTACK = 5;
	private static final short DIR_UP = 1;
	private static final short DIR_RIGHT = 8;
	static {
		moveSpeed = 4;
	}

	/**
	 * Walk frames alternate every 100 ms: lastActionTime 1150 gives 23 % 4 = 3, /2 = 1, so facing
	 * up shows frame 3.
	 */
	public void act(int action) {
		if (action == 9)
			return;
		// Actions are ignored while busy. update returns to MODE_MOVING 300 ms after the
		// last action.
		if (mode != MODE_MOVING)
			return;
		// This time gates update: busy lasts 300 ms, and AI moves wait 150 ms.
		lastActionTime = world.gameTime;
		if (action == ACTION_ATTACK) {
			SpriteLoader.playSound(2, 1);
			enqueueMove(world.pendingAttacks);
			mode = MODE_BUSY;
			// j and k place the weapon effect relative to the actor, and l and i1 are its drift
			// per animate call. Facing right gives pixelX+10, pixelY-17, drifting 2 px right.
			int j = -2;
			int k = -5;
			int l = 0;
			int i1 = 0;
			byte[] weaponFrames = null;
			switch (facing) {
			default:
				break;
			case HEADING_DOWN:
				weaponFrames = new byte[] { 0, 1 };
				// Frames 8 to 11 are the attack poses for down, up, left and right.
				frameIndex = 8;
				i1 = 1 * 2;
				break;
			case HEADING_UP:
				weaponFrames = new byte[] { 2, 3 };
				frameIndex = 9;
				i1 = -1 * 2;
				k -= 5 * 3;
				break;
			case HEADING_LEFT:
				weaponFrames = new byte[] { 6, 7 };
				frameIndex = 10;
				l = -1 * 2;
				j -= 2 * 3;
				k -= 14;
				break;
			case HEADING_RIGHT:
				weaponFrames = new byte[] { 4, 5 };
				frameIndex = 11;
				l = 1 * 2;
				j += 6 * 2;
				k -= 12;
				break;
			}
			// With one repeat and 150 ms per frame, the two-frame swing advances every third
			// animate call and dies when it wraps to frame 0.
			Actor actor = createEffect(world.weaponSprite, l, i1, 1, 150,
					SPRITE_ONCE);
			actor.setFrameIndices(weaponFrames);
			actor.setPosition(pixelX + j, pixelY + k);
			world.effects.addElement(actor);
			return;
		}
		switch (action) {
		default:
			break;
		case DIR_UP:
			facing = HEADING_UP;
			frameIndex = (short) ((lastActionTime / 50L % 4L / 2L) + 2L);
			// At or past the tile origin, a step crosses into the next tile, so it is allowed only
			// if that tile's flag is 1. Inside the tile, the actor moves freely.
			if (pixelY - tileY * 16 <= 0) {
				if (world.getTileFlag(tileX, tileY - 1) == 1) {
					pixelY -= moveSpeed;
					// Pulls the actor back toward its column when it is offset sideways and the
					// diagonal tile in the new row is blocked.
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
		// Rounds to the nearest tile: pixelY 40 gives 48/16 = 3, pixelY 39 gives 47/16 = 2.
		short newTileX = (short) ((pixelX + 16 / 2) / 16);
		short newTileY = (short) ((pixelY + 16 / 2) / 16);
		if (tileX != newTileX || tileY != newTileY) {
			// Called before tileX and tileY change so the world receives both the old and the new
			// cell.
			world.moveActorInGrid(this, tileX, tileY, newTileX, newTileY);
			tileX = newTileX;
			tileY = newTileY;
		}
	}

	public void nextFrame() {
		frameIndex++;
		if (frameIndex >= frameIndices.length)
			frameIndex = 0;
	}

	/**
	 * Reads "<name>.s", a header of frame count, cell width and cell height, then the sheet image
	 * is cut into cells.
	 */
	private void loadSprites(SpriteLoader sheet, String name) throws Exception {
		InputStream inputstream = GameScreen.openStream(GameScreen
				.loadResource((new StringBuffer()).append(name).append(".s")
						.toString()));
		byte frameCount = (byte) inputstream.read();
		byte cellWidth = (byte) inputstream.read();
		byte cellHeight = (byte) inputstream.read();
		// The sheet is cut row by row into cells of cellWidth by cellHeight pixels. The header
		// gives the frame count and then the cell size.
		int columns = sheet.width / cellWidth;
		int rows = sheet.height / cellHeight;
		SpriteLoader cells[] = new SpriteLoader[columns * rows];
		int cell = 0;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				cells[cell] = new SpriteLoader(sheet, column, row, cellWidth, cellHeight);
				cell++;
			}

		}

		// Each frame is a cell index plus a variant byte. 0 reuses the cell as is; other values
		// build a new SpriteLoader from the cell and the variant.
		frames = new SpriteLoader[frameCount];
		for (int frame = 0; frame < frameCount; frame++) {
			int cellIndex = inputstream.read();
			int variant = inputstream.read();
			if (variant == 0)
				frames[frame] = cells[cellIndex];
			else
				frames[frame] = new SpriteLoader(cells[cellIndex], variant);
		}

		inputstream.close();
		frameIndices = new byte[frameCount];
		for (byte index = 0; index < frameCount; index++)
			frameIndices[index] = index;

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
	 * Shares, rather than copies, the source's frames and frameIndices arrays. setFrameIndices
	 * replaces the reference, so the source's sequence stays intact.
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

	/**
	 * Loads the image "<s>.p", then slices it using "<s>.s".
	 */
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

	/**
	 * delta 0 or below picks towardsLess: target row 3 against own row 5 gives -2, so DIR_UP. The
	 * state is stored so that decide can replay it.
	 */
	private void selectState(int delta, short towardsLess, short towardsMore) {
		if (delta <= 0)
			state = towardsLess;
		else
			state = towardsMore;
		act(state);
	}

	private void engage(byte distanceX, byte distanceY, Actor actor) {
		// A distance sum of 0 or 1 means the actor is adjacent or on the same tile. decide carries
		// out the attack once the random timer runs out.
		if (distanceX + distanceY <= 1 && actor.side != side) {
			// For an adjacent actor this faces it: below gives 0 (down), above 2 (up), left 4,
			// right 6. When both stand on the same tile it gives 0.
			facing = (byte) (distanceY - actor.tileY + tileY + distanceX
					+ actor.tileX - tileX + distanceX * 4);
			frameIndex = facing;
			timer = (short) (8 + GameScreen.rollDice(4, (byte) 2));
			state = STATE_ATTACKED;
			target = actor;
			return;
		}
		if (distanceX + distanceY <= 1 && actor.side == side) {
			// A friendly neighbour triggers a random sidestep: a roll of j gives 2^(j-1), so 3
			// gives 4 (DIR_LEFT).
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
		short startX = pixelX;
		short startY = pixelY;
		short jitter = (short) (GameScreen.rollDice(2, (byte) 1) - 1);
		// Tries one axis first. If that move changed nothing because the way is blocked, it tries
		// the other axis. jitter is added to both the axis choice and the direction sign.
		if (distanceX < distanceY + jitter) {
			selectState(actor.tileY - tileY + jitter, DIR_UP, DIR_DOWN);
			if (startX != pixelX || startY != pixelY)
				return;
			selectState(actor.tileX - tileX + jitter, DIR_LEFT, DIR_RIGHT);
		} else {
			selectState(actor.tileX - tileX + jitter, DIR_LEFT, DIR_RIGHT);
			if (startX != pixelX || startY != pixelY)
				return;
			selectState(actor.tileY - tileY + jitter, DIR_UP, DIR_DOWN);
		}
	}

	/**
	 * Searches rings of Manhattan distance 1 to i. For ring 1 the order is left, left again (l is
	 * 0), below, above, right. The first actor found on another side that is not side 9 is
	 * returned.
	 */
	public Actor findTarget(int i) {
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

	/**
	 * Shares the frames of the world.actorTypes template and sets fixed starting stats.
	 */
	public static Actor create(byte kind, byte side, int tileX, int tileY) {
		Actor actor = new Actor(world.actorTypes[kind]);
		computeOffsets(actor);
		actor.setFrame(0);
		actor.kind = kind;
		// solidity is 2 for created actors.
		actor.solidity = 2;
		actor.mode = MODE_MOVING;
		actor.tileX = (short) tileX;
		actor.tileY = (short) tileY;
		actor.setPosition(tileX * 16, tileY * 16);
		// create and createSummon register the actor with the world; createNpc does not.
		world.actors.addElement(actor);
		actor.kind = kind;
		actor.side = side;
		actor.level = 1;
		actor.hp = 30;
		actor.maxHp = 30;
		actor.mp = 20;
		actor.attack = 25;
		actor.defense = 20;
		actor.agility = 25;
		return actor;
	}

	/**
	 * Uses the shared NPC sheet with the given frame and sets no stats.
	 */
	public static Actor createNpc(byte kind, byte side, byte frame, int tileX, int tileY) {
		Actor actor = new Actor(world.npcSprite);
		computeOffsets(actor);
		actor.kind = kind;
		actor.side = side;
		actor.frameIndex = frame;
		actor.tileX = (short) tileX;
		actor.tileY = (short) tileY;
		actor.setPosition(tileX * 16, tileY * 16);
		return actor;
	}

	/**
	 * A copy of source registered as kind 5 with the same starting stats as create.
	 */
	public static Actor createSummon(Actor source, byte side, int tileX, int tileY) {
		Actor actor = new Actor(source);
		computeOffsets(actor);
		actor.setFrame(0);
		actor.kind = 5;
		actor.mode = MODE_MOVING;
		actor.tileX = (short) tileX;
		actor.tileY = (short) tileY;
		actor.setPosition(tileX * 16, tileY * 16);
		world.actors.addElement(actor);
		actor.kind = 5;
		actor.side = side;
		actor.level = 1;
		actor.hp = 30;
		actor.maxHp = 30;
		actor.mp = 20;
		actor.attack = 25;
		actor.defense = 20;
		actor.agility = 25;
		return actor;
	}

	public void update() {
		switch (mode) {
		default:
			break;
		case MODE_MOVING:
			if (this != world.player && world.gameTime - lastActionTime >= 150L)
				decide();
			break;
		case MODE_BUSY:
			if (world.gameTime - lastActionTime >= 300L) {
				mode = MODE_MOVING;
				// Restores the heading's first walk frame after the attack pose.
				frameIndex = facing;
			}
			break;
		}
		// Buffs end together when the world's shared magic timer runs out. Each code restores one
		// value it had changed.
		if (buff != 0
				&& world.gameTime - world.magicStartTime >= world.magicDuration) {
			switch (buff) {
			default:
				break;
			case 1:
				moveSpeed = 4;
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
			// At expiry, the attack goes ahead only if the target's tile still holds an actor.
			if (state == STATE_ATTACKED) {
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
			if (state == STATE_ATTACKED) {
				// The attack is abandoned once the target leaves its tile or is no longer
				// adjacent.
				if (target == null
						|| world.getActorAt(target.tileX, target.tileY) == null
						|| (Math.abs(target.tileX - tileX) + Math.abs(target.tileY
								- tileY)) > 1) {
					timer = 0;
					state = 9;
				}
				return;
			}
			short startX = pixelX;
			short startY = pixelY;
			act(state);
			// A blocked move ends the current state early so a new decision is made on the next
			// call. State 9 is idle, and act ignores it.
			if (startX == pixelX && startY == pixelY && state != 9)
				timer = 0;
		}
	}

	/**
	 * Engages an enemy within 4 tiles. Otherwise, on a roll of 8 it wanders for 4 decide calls,
	 * using the product of three rolls as its state.
	 */
	public void pursue() {
		Actor actor = findTarget(4);
		if (actor != null) {
			engage((byte) Math.abs(actor.tileX - tileX), (byte) Math
					.abs(actor.tileY - tileY), actor);
		} else if (GameScreen.rollDice(8, (byte) 1) == 8) {
			timer = 4;
			state = (short) (GameScreen.rollDice(2, (byte) 1)
					* GameScreen.rollDice(2, (byte) 1) * GameScreen
					.rollDice(2, (byte) 1));
		}
	}

	/**
	 * Looks only 3 tiles out, then heads for the player at any distance.
	 */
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

	/**
	 * Takes the sign of the actor's offset within its tile column. When that side's tile in row i
	 * is not passable, it moves 4 px back. A zero offset causes no shift.
	 */
	public void alignX(int i) {
		int j = sign(pixelX - tileX * 16);
		if (world.getTileFlag(tileX + j, i) != 1)
			pixelX += -4 * j;
	}

	public void alignY(int i) {
		int j = sign(pixelY - tileY * 16);
		if (world.getTileFlag(i, tileY + j) != 1)
			pixelY += -4 * j;
	}

	/**
	 * Frame 0's size stands for all frames.
	 */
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

	/**
	 * Text and pixel types draw at pixelX and pixelY alone, without i and j. For text, frameIndex
	 * chooses the font.
	 */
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

	/**
	 * Adds two elements: a {x, y, 1} tile array, then this actor, so readers consume pairs.
	 * Negative coordinates are clamped to 0, so facing left at tileX 0 targets column 0.
	 */
	public void enqueueMove(Vector vector) {
		byte targetTile[] = new byte[3];
		switch (facing) {
		default:
			break;
		case HEADING_DOWN:
			targetTile[0] = (byte) tileX;
			targetTile[1] = (byte) (tileY + 1);
			break;
		case HEADING_UP:
			targetTile[0] = (byte) tileX;
			targetTile[1] = (byte) (tileY - 1);
			break;
		case HEADING_LEFT:
			targetTile[0] = (byte) (tileX - 1);
			targetTile[1] = (byte) tileY;
			break;
		case HEADING_RIGHT:
			targetTile[0] = (byte) (tileX + 1);
			targetTile[1] = (byte) tileY;
			break;
		}
		targetTile[2] = 1;
		for (int i = 0; i < targetTile.length; i++)
			if (targetTile[i] < 0)
				targetTile[i] = 0;

		vector.addElement(targetTile);
		vector.addElement(this);
	}

	/**
	 * Returns null when source is null and renderType is 2.
	 */
	public static Actor createEffect(Actor source, int stepX, int stepY, int repeats,
			int frameDuration, byte renderType) {
		Actor actor = null;
		if (source != null)
			actor = new Actor(source);
		else if (renderType != 2)
			actor = new Actor(16, 16);
		if (actor != null) {
			actor.renderType = renderType;
			actor.repeats = repeats;
			actor.frameDuration = frameDuration;
			actor.anchorX = stepX;
			actor.anchorY = stepY;
		}
		return actor;
	}

	/**
	 * Centres the frame in a 21-px slot and sets the vertical offset to 34 minus height: a
	 * 16-wide, 24-high frame gives offsets 2 and 10.
	 */
	public static void computeOffsets(Actor actor) {
		actor.offsetX = (byte) ((21 - actor
				.getFrameWidth()) / 2);
		actor.offsetY = (byte) (29 - actor
				.getFrameHeight() + 5);
	}

	public static void setScreen(GameScreen screen) {
		world = screen;
	}

	/**
	 * Returns -1, 0 or 1.
	 */
	public static final int sign(int i) {
		return i >= 0 ? i <= 0 ? 0 : 1 : -1;
	}

	public void setFrameIndices(byte indices[]) {
		frameIndices = indices;
		frameIndex = 0;
	}

	/**
	 * Out-of-range indices are ignored.
	 */
	public void setFrame(int i) {
		if (i < frameIndices.length)
			frameIndex = (byte) i;
	}

	/**
	 * i and j are the per-call step, k the repeats, l the lifetime and byte0 the render type. i1
	 * selects font 0 or 1 and is kept in frameIndex for paint.
	 */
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

	/**
	 * Each call counts as 50 ms. A text effect with a 500 ms lifetime moves on every call and dies
	 * on the 11th, when frameTimer reaches 550.
	 */
	public void animate() {
		if (!alive)
			return;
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
			// Only SPRITE_ONCE counts wraps back to frame 0. Other sprite types loop forever.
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
		// Only side 0 shows bars, unless enemyHpTicks is positive.
		if ((side != 0) && (world.enemyHpTicks <= 0))
			return;
		int x = pixelX + i;
		int y = pixelY + j;
		g.setColor(0xffffff);
		g.fillRect(x, y - 6, 20, 2);
		g.setColor(0xff0000);
		// The bar fills 20 * hp / maxHp pixels, so 15 of 30 gives 10. maxHp must be
		// nonzero.
		g.fillRect(x, y - 6,
				(20 * hp) / maxHp, 2);
		// The player also gets an mp bar, scaled against world.stats[2], drawn in blue (255).
		if (this == world.player) {
			g.setColor(0xffffff);
			g.fillRect(x, y - 3, 20, 2);
			g.setColor(255);
			g.fillRect(x, y - 3, mp * 20
					/ world.stats[2], 2);
		}
		// Mode 2 is shown as "STOP" above the bars; buff 4's expiry returns the actor to
		// MODE_MOVING.
		if (mode == 2)
			GameScreen.drawText(g, "STOP", x, y - 9, 0);
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * A level actor (spawn and active lists) or a pooled shot or effect. familyID names its page 0
 * sprite: 10 plane, 11 tank, 12 enemy shell, 13 target, 16 the last level's ending, 20 fuel, 21
 * repair, 23 explosion, 25 shell, 26 bomb, 27 super bomb, 28 missile, 29 guided missile. state 0
 * is live, 1 taken (listed but inert and invisible), 2 free. Speeds are pixels per second in
 * 16.16.
 */
public class Actor {

	private static final int PLANE_SPEED = 60 << 16;
	private static final int PLANE_CLIMB = 40 << 16;
	private static final int SHELL_SPEED = 90 << 16;
	private static final int END_CLIMB = 120 << 16;
	/**
	 * Speed a bomb gains per frame: 240 pixels per second squared at 30 frames a second.
	 */
	private static final int BOMB_GRAVITY = 8 << 16;

	public int state, familyID, mode;
	public FixedPoint position = new FixedPoint(), velocity = new FixedPoint();
	public Sprite sprite;
	private int frame, hits, timer;
	/**
	 * A target counted in GameController.targetsLeft.
	 */
	private boolean counted;

	public Actor(int family) {
		setAnim(family);
	}

	/**
	 * Makes this actor family id, at rest, on its first frame and with its hit points (target 3,
	 * tank 2, else 1). Before page 0 is loaded the sprite is looked up in step.
	 */
	public void setAnim(int id) {
		familyID = id;
		Sprite[][] s = GameController.spriteSets;
		sprite = s == null || s[0] == null ? null : s[0][id];
		frame = 0;
		timer = 0;
		velocity.set(0, 0);
		hits = id == 13 ? 3 : id == 11 ? 2 : 1;
	}

	/**
	 * A pooled actor's frame: player's shots (shot true) move, hit through notifyActorHits and the
	 * bomb bursts on solid ground; effects (false) move and the enemy shell hits the player. Off
	 * screen or below the level frees either.
	 */
	public void tick(boolean shot) {
		if (familyID == 27) {
			// the super bomb takes everything live on screen at once
			for (int i = 0; i < GameController.activeCount; i++) {
				Actor a = GameController.activeObjects[i];
				int ax = (a.position.x - GameController.cameraX >> 16) + a.sprite.offsetX;
				if (a.state == 0 && ax < Screen.width && ax + a.sprite.width > 0) a.collide(this);
			}
			state = 2;
			return;
		}
		if (familyID == 29) {
			Actor t = null;
			int best = Integer.MAX_VALUE;
			for (int i = 0; i < GameController.activeCount; i++) {
				Actor a = GameController.activeObjects[i];
				int d = Math.abs(a.position.x - position.x) + Math.abs(a.position.y - position.y);
				if (a.state == 0 && a.familyID < 16 && d < best) {
					best = d;
					t = a;
				}
			}
			if (t != null) velocity.y = Math.max(-velocity.x, Math.min(velocity.x, t.centreY() - centreY() << 1));
		}
		if (familyID == 26) velocity.y += BOMB_GRAVITY;
		move();
		int sx = (position.x - GameController.cameraX >> 16) + sprite.offsetX;
		if (sx + sprite.width < 0 || sx > Screen.width || (position.y >> 16) > GameController.levelHeight * 24) {
			state = 2;
			return;
		}
		if (!shot) {
			if (familyID == 12 && hurts()) {
				state = 2;
				hurtPlayer(1);
			}
			return;
		}
		int x = position.x + (sprite.offsetX << 16);
		int y = position.y + (sprite.offsetY << 16);
		if (familyID != 26) {
			GameController.notifyActorHits(x, y, sprite.width, sprite.height, false, familyID, this);
			return;
		}
		// on the ground the blast is wide at once; in the air a hit widens it
		boolean ground = solid((x >> 16) + (sprite.width >> 1), (y >> 16) + sprite.height);
		GameController.notifyActorHits(x, y, sprite.width, sprite.height, ground, 26, this);
		if (ground || state == 2) {
			state = 2;
			explode();
			if (GameController.soundPlayer.play(GameController.SND_BOOM, 1) == -1)
				GameController.soundPlayer.play(GameController.SND_BOMB, 1);
		}
	}

	/**
	 * A level actor's frame. Behind the view's left edge frees it; planes fly left and steer to
	 * the player's height, tanks on screen shoot at the player every two seconds, targets count in
	 * targetsLeft, pickups are taken on contact and 16 runs the ending with endingPhase (1 forces
	 * the player down, 2 the player landed, 3 it leaves upward). A plane touching the player
	 * crashes (2 armor points, no score); tanks and targets cost a point a frame of contact.
	 */
	public void step() {
		if (sprite == null) sprite = GameController.spriteSets[0][familyID];
		if ((position.x >> 16) + sprite.offsetX + sprite.width < GameController.cameraX >> 16) state = 2;
		if (state != 0) return;
		move();
		switch (familyID) {
			case 10: {
				// climbs or dives until level with the player, then holds its line
				int top = (position.y >> 16) + sprite.offsetY;
				int playerTop = (GameController.cameraPos.y >> 16) + GameController.playerSprite.offsetY;
				velocity.x = -PLANE_SPEED;
				velocity.y = top + sprite.height <= playerTop ? PLANE_CLIMB : top >= playerTop + GameController.playerSprite.height ? -PLANE_CLIMB : 0;
			}
			break;
			case 11: {
				int sx = (position.x - GameController.cameraX >> 16) + sprite.offsetX;
				if (++timer >= 60 && sx >= 0 && sx + sprite.width <= Screen.width) {
					timer = 0;
					shoot();
				}
			}
			break;
			case 13:
				if (!counted) GameController.targetsLeft++;
				counted = true;
				break;
			case 16:
				if (GameController.endingPhase == 2) {
					GameController.endingPhase = 3;
					velocity.y = -END_CLIMB;
				} else if (GameController.endingPhase == 0 && GameController.playMode == 0 && GameController.targetsLeft == 0
						&& (GameController.cameraX >> 16) + Screen.width >= GameController.levelPixelWidth - 2) {
					GameController.endingPhase = 1;
				}
				return;
			case 20:
			case 21:
				if (GameController.playMode == 0 && touchesPlayer()) {
					// fuel: 30 more seconds (GameController then shows a full bar); repair: full armor
					if (familyID == 20) GameController.fuelTimer += 900;
					else GameController.armorShown = GameController.armor = GameController.weaponOwned[7] ? 14 : GameController.weaponOwned[6] ? 12 : 8;
					state = 1;
				}
				return;
		}
		if (hurts()) {
			// a plane crashes into the player; the others cost a point a frame, as solid ground does
			if (familyID == 10) {
				state = 2;
				explode();
			}
			hurtPlayer(familyID == 10 ? 2 : 1);
		}
	}

	public void draw(Graphics g, int viewX, int viewY) {
		if (state != 0) return;
		frame = sprite.drawFrame(g, (position.x - GameController.cameraX >> 16) + viewX, (position.y >> 16) + viewY, frame);
		// an explosion plays once
		if (frame == 0 && familyID == 23) state = 2;
	}

	/**
	 * Hit by other (null: the level's end or the player's explosion). A shot is spent; an enemy
	 * loses a point, or all of them to a bomb, super bomb, missile or null, and at none scores
	 * (plane 100, tank 200, target 500) and explodes. 16 and pickups ignore hits.
	 */
	public void collide(Actor other) {
		if (familyID >= 25) {
			state = 2;
			return;
		}
		if (familyID == 16 || familyID >= 20) return;
		hits = other == null || other.familyID >= 26 ? 0 : hits - 1;
		if (hits > 0) return;
		state = 2;
		if (counted) GameController.targetsLeft--;
		GameController.score += familyID == 13 ? 500 : familyID == 11 ? 200 : 100;
		explode();
	}

	private void move() {
		position.x += FixedMath.multiply(velocity.x, GameController.FRAME_TIME);
		position.y += FixedMath.multiply(velocity.y, GameController.FRAME_TIME);
	}

	private int centreY() {
		return position.y + (sprite.offsetY + (sprite.height >> 1) << 16);
	}

	private static int playerY() {
		Sprite p = GameController.playerSprite;
		return GameController.cameraPos.y + (p.offsetY + (p.height >> 1) << 16);
	}

	private boolean touchesPlayer() {
		Sprite p = GameController.playerSprite;
		FixedPoint c = GameController.cameraPos;
		return GameController.rectsOverlap((position.x >> 16) + sprite.offsetX, (position.y >> 16) + sprite.offsetY,
				(c.x >> 16) + p.offsetX, (c.y >> 16) + p.offsetY, sprite.width, sprite.height, p.width, p.height);
	}

	/**
	 * Touching the player while it flies and the ending has not begun.
	 */
	private boolean hurts() {
		return GameController.playMode == 0 && GameController.endingPhase == 0 && touchesPlayer();
	}

	/**
	 * As the tile check in updateGameplay: armorShown keeps the old value for the blinking bar.
	 */
	private static void hurtPlayer(int points) {
		GameController.armorShown = GameController.armor;
		GameController.armor -= points;
		if (GameController.armor <= 0) GameController.setPlayMode(1);
	}

	/**
	 * The level cell at pixel x, y is solid; tileFlags is null between levels.
	 */
	private static boolean solid(int x, int y) {
		short[] t = GameController.tileFlags;
		int w = GameController.levelWidth;
		return t != null && x >= 0 && y >= 0 && x / 24 < w && y / 24 < GameController.levelHeight && (t[y / 24 * w + x / 24] & 0x4000) != 0;
	}

	/**
	 * An explosion effect at the bottom centre of this actor's box (the player's explosion sprite
	 * is placed the same way).
	 */
	private void explode() {
		Actor e = GameController.spawnActor(false, 23);
		if (e != null) e.position.set(position.x + (sprite.offsetX + (sprite.width >> 1) << 16), position.y + (sprite.offsetY + sprite.height << 16));
	}

	/**
	 * A tank's shell from its muzzle (anchor) toward the player's centre.
	 */
	private void shoot() {
		Actor s = GameController.spawnActor(false, 12);
		if (s == null) return;
		Sprite p = GameController.playerSprite;
		s.position.set(position.x + (sprite.anchorX << 16), position.y + (sprite.anchorY << 16));
		int dx = GameController.cameraPos.x + (p.offsetX + (p.width >> 1) << 16) - s.position.x;
		int dy = playerY() - s.position.y;
		int m = Math.max(Math.abs(dx), Math.abs(dy));
		if (m >= 0x10000) {
			int k = FixedMath.divide(SHELL_SPEED, m);
			s.velocity.set(FixedMath.multiply(dx, k), FixedMath.multiply(dy, k));
		}
		GameController.soundPlayer.play(GameController.SND_TANK, 1);
	}
}

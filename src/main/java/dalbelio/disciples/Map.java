package dalbelio.disciples;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The adventure map: level data, its drawing with the camera, the minimap and the cell queries.
 * tiles[x][y]: bits 0-5 terrain (0..7 ground: 0/1 grass, 3 road, 4 sand, tilesImg cell; 8..15 water, waterImg cell t-8;
 * 16..23 forest/mountain, natureImg[t-13] over grass), bit 0x40 revealed. TERRAIN_COLOR: the minimap's colours.
 * Level file (DataInputStream): width, height, tiles[x][y], layer3Count + rows of 6, mapItemsCount + rows of 5,
 * triggersCount + 7 bytes each, armies count + per army: x, y, owner, heroName, leadership, movePoints, vision
 * (0 / -1 = keep addArmy's), 6 unit types (-1 empty), item count + artefact ids.
 * A trigger: [0] the action that follows its own after OK (-1 none), [1] type: 0 on day [4], 1 / 2 when side 0 / 1
 * takes town [4], 3 when a player's army steps on the cell [5], [6]; [2] its action (the string id of its text, the
 * level's victory and defeat end the level), [3] active (cleared when it fires), and the byte that the type leaves free
 * ([5] for types 0-2, [4] for type 3): the ticks that the follow-up waits in state 51 (0: it shows at once).
 */
public class Map
{
	public static Map instance;
	public int width, height;
	public byte[][] tiles;
	public byte layer3Count;
	public byte[][] layer3;
	public byte mapItemsCount;
	public byte[][] mapItems;
	public byte triggersCount;
	public byte[] triggers;
	public int cameraX, cameraY, cameraFloatX, cameraFloatY;
	public int pixelWidth, pixelHeight;
	public int screenWidth = 240, screenHeight;
	public boolean shaking;
	public int shakeX, shakeY;
	public Image tilesImg, waterImg, pathFlags;
	public Image[] natureImg;

	private DisCanvas canvas;
	private int bufX = -1, bufY, bufKey;
	private Image minimap;
	private int miniScale;

	// ground 0..7, water, forest, pine forest, mountain, rocks
	private static final int[] TERRAIN_COLOR = {0x4A8A3A, 0x52923E, 0x3F7F33, 0x8A7A4A, 0xC8B878, 0x4A8A3A, 0x4A8A3A, 0x4A8A3A,
		0x2850A0, 0x1E5A1E, 0x285028, 0x807060, 0x6A6A6A};
	// sides 0 player, 1 enemy, 2 neutral, then nobody
	private static final int[] SIDE_COLOR = {0x3060E0, 0xD03030, 0xB0B0B0, 0xF0F0F0};
	// layer3 types 53..58: gold mine, death mana, life mana, market, other building, training camp
	private static final int[] OBJECT_COLOR = {0xE0C020, 0x8040A0, 0x40C0E0, 0xA06030, 0x806040, 0xC08040};

	public Map(DisCanvas canvas)
	{
		this.canvas = canvas;
		instance = this;
	}

	public void init()
	{
		// The viewport starts at y 17 (see getScreenY) and gets what the user bar leaves of 289
		// pixels.
		screenHeight = 289 - canvas.userBarHeight;
		cameraX = cameraY = cameraFloatX = cameraFloatY = 0;
	}

	public void read(String fileName)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(fileName));
			// The sizes are signed bytes, so a value over 127 reads negative and the allocation
			// below throws into the catch.
			width = in.readByte();
			height = in.readByte();
			tiles = new byte[width][height];
			for (int i = 0; i < width; i++)
				in.readFully(tiles[i]);
			layer3Count = in.readByte();
			layer3 = new byte[layer3Count][6];
			for (int i = 0; i < layer3Count; i++)
				in.readFully(layer3[i]);
			mapItemsCount = in.readByte();
			mapItems = new byte[mapItemsCount][5];
			for (int i = 0; i < mapItemsCount; i++)
				in.readFully(mapItems[i]);
			triggersCount = in.readByte();
			// Triggers are kept flat: trigger i occupies bytes i * 7 to i * 7 + 6.
			triggers = new byte[triggersCount * 7];
			in.readFully(triggers);
			ArmyController army = canvas.army = new ArmyController();
			int n = in.readByte();
			// One army record is 13 bytes: x, y, owner, heroName, leadership, movePoints, vision,
			// then 6 unit types.
			byte[] a = new byte[13];
			for (int i = 0; i < n; i++)
			{
				in.readFully(a);
				army.addArmy(a[0], a[1], (byte) 1, a[2], a[3], a[7], a[8], a[9], a[10], a[11], a[12], a[2] == 0);
				ArmyCharacter ac = (ArmyCharacter) army.armyVector.lastElement();
				// A leadership of 0 or less keeps addArmy's value, while movePoints and vision
				// keep it only when negative.
				if (a[4] > 0)
					ac.leadership = a[4];
				if (a[5] >= 0)
					ac.movePoints = a[5];
				if (a[6] >= 0)
					ac.vision = a[6];
				// Each artefact takes the next slot with a count of 1.
				for (int k = in.readByte(); k > 0; k--)
				{
					ac.slot[ac.slotcount] = in.readByte();
					ac.counts[ac.slotcount++] = 1;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			// A failed read is only logged, and the steps below still run on whatever fields were
			// set.
			System.out.println("Map.read " + fileName + ": " + e);
		}
		pixelWidth = width * 16;
		pixelHeight = height * 16;
		canvas.townsCount = 0;
		for (int t = 0; t < layer3Count; t++)
			if (isTown(t))
			{
				// Each town's capitals row is picked by layer3[t][5], and its [1] is reset before
				// findTownArmies fills [0] and [2].
				canvas.capitals[layer3[t][5]][1] = -1;
				canvas.townsCount++;
			}
		findTownArmies();
		// Only null entries are loaded, so images from an earlier level are reused.
		for (int k = 0; k < natureImg.length; k++)
			if (natureImg[k] == null)
				natureImg[k] = Globals.loadImage(DisCanvas.imgNames[k]);
	}

	private boolean isTown(int t)
	{
		return layer3[t][2] >= 50 && layer3[t][2] <= 52;
	}

	/** garrison (owner >= 3) standing on each town's entrance -> capitals[row][0], layer3 index -> [row][2] */
	public void findTownArmies()
	{
		for (int t = 0; t < layer3Count; t++)
			if (isTown(t))
			{
				byte[] c = canvas.capitals[layer3[t][5]];
				c[2] = (byte) t;
				for (int i = 0; i < canvas.army.armyVector.size(); i++)
				{
					ArmyCharacter ac = (ArmyCharacter) canvas.army.armyVector.elementAt(i);
					// When several garrisons match, the one with the highest index wins.
					if (ac.owner >= 3 && town(ac.x, ac.y, false, true) == t)
						c[0] = (byte) i;
				}
			}
		// Forces draw(Graphics) to rebuild the buffer.
		bufX = -1;
	}

	// ---------------------------------------------------------------- queries

	/** layer3 index of the town whose body (and/or entrance) covers the cell, or -1 */
	private byte town(int x, int y, boolean body, boolean entrance)
	{
		for (int t = 0; t < layer3Count; t++)
			if (isTown(t))
			{
				// The body is 3 cells wide and h rows tall, and the entrance is the cell below its
				// middle column. A town at (10,5) with h 3 has body x 10..12, y 5..7 and entrance
				// (11,8).
				int dx = x - layer3[t][0], dy = y - layer3[t][1], h = layer3[t][5] >= 2 ? 2 : 3;
				if (body && dx >= 0 && dx < 3 && dy >= 0 && dy < h || entrance && dx == 1 && dy == h)
					return (byte) t;
			}
		return -1;
	}

	/** bodyOnly: only the town's body cells (its entrance is isTownOnCell); false: body or entrance */
	public byte isTownBodyOnCell(byte x, byte y, boolean bodyOnly)
	{
		return town(x, y, true, !bodyOnly);
	}

	public byte isTownOnCell(byte x, byte y)
	{
		return town(x, y, false, true);
	}

	byte object(int x, int y, int from, int to)
	{
		for (int i = 0; i < layer3Count; i++)
			if (layer3[i][0] == x && layer3[i][1] == y && layer3[i][2] >= from && layer3[i][2] <= to)
				return (byte) i;
		return -1;
	}

	public byte isBuildingOnCell(byte x, byte y)
	{
		return object(x, y, 56, 58);
	}

	public byte isMineOnCell(byte x, byte y)
	{
		return object(x, y, 53, 55);
	}

	public byte isItemOnCell(byte x, byte y)
	{
		for (int i = 0; i < mapItemsCount; i++)
			if (mapItems[i][0] == x && mapItems[i][1] == y)
				return (byte) i;
		return -1;
	}

	/** field army on the cell (garrisons and armies off the map skipped), or -1 */
	public byte isUnitOnCell(int x, int y)
	{
		for (int i = 0; i < canvas.army.armyVector.size(); i++)
		{
			ArmyCharacter ac = (ArmyCharacter) canvas.army.armyVector.elementAt(i);
			if (ac.x == x && ac.y == y && ac.x >= 0 && ac.owner < 3)
				return (byte) i;
		}
		return -1;
	}

	/** out of the map, water, forest, mountain or a town's body */
	public boolean isBlocked(int x, int y)
	{
		return x < 0 || y < 0 || x >= width || y >= height || (tiles[x][y] & 0x3F) >= 8 || town(x, y, true, false) != -1;
	}

	/** daily income: +50 per mine of the side (gold -> res[0], life mana 55 -> res[1], death mana 54 -> res[2]) */
	public void restoreRes(byte side)
	{
		for (int i = 0; i < layer3Count; i++)
			if (layer3[i][4] == side && layer3[i][2] >= 53 && layer3[i][2] <= 55)
				canvas.res[side * 3 + (layer3[i][2] == 53 ? 0 : 56 - layer3[i][2])] += 50;
	}

	// ---------------------------------------------------------------- camera

	public int getScreenX(byte x)
	{
		return x * 16 - cameraX;
	}

	public int getScreenY(byte y)
	{
		return 17 + y * 16 - cameraY;
	}

	public int getScreenXFloat(int x)
	{
		// Float coordinates are cells * 10000, so x 25000 is 2.5 cells, or 40 pixels.
		return x * 16 / 10000 - cameraX;
	}

	public int getScreenYFloat(int y)
	{
		return 17 + y * 16 / 10000 - cameraY;
	}

	private void setCamera(int fx, int fy)
	{
		// The camera floats hold pixels * 10000, unlike the cursor floats, which hold cells *
		// 10000.
		cameraFloatX = Globals.clip(fx, 0, (pixelWidth - screenWidth) * 10000);
		cameraFloatY = Globals.clip(fy, 0, (pixelHeight - screenHeight) * 10000);
		cameraX = cameraFloatX / 10000;
		cameraY = cameraFloatY / 10000;
	}

	/** each tick: keep the walking army, else the cursor, a margin inside the viewport */
	public void moveCamera()
	{
		int x = canvas.cursorFloatX * 16 / 10000, y = canvas.cursorFloatY * 16 / 10000, m = 32;
		if (canvas.onTourney && canvas.army.currId >= 0)
		{
			ArmyCharacter ac = (ArmyCharacter) canvas.army.armyVector.elementAt(canvas.army.currId);
			// globalX is the army's centre, so minus 8 gives the top-left of its 16-pixel box,
			// which is what follow expects.
			x = ac.globalX - 8;
			y = ac.globalY - 8;
			m = 64;
		}
		setCamera(cameraFloatX + follow(cameraX, x, m, screenWidth), cameraFloatY + follow(cameraY, y, m, screenHeight));
	}

	private static int follow(int camera, int p, int margin, int size)
	{
		int d = 0;
		if (p - margin < camera)
			d = p - margin - camera;
		else if (p + 16 + margin > camera + size)
			d = p + 16 + margin - camera - size;
		// The camera moves a quarter of the overshoot each tick. With p 10, margin 32 and camera
		// 0, d is -22 and the step is -55000, which setCamera then clips to 0.
		return d * 10000 / 4;
	}

	/** one step toward the screen point (a tile's top-left) in the viewport's centre; fast: half the way */
	public void moveCamera(int screenX, int screenY, boolean fast)
	{
		int div = fast ? 2 : 8;
		// +8 centres the tile horizontally, and -9 removes the 17-pixel top offset while adding
		// half a tile (8).
		setCamera((cameraX + step(screenX + 8 - screenWidth / 2, div)) * 10000, (cameraY + step(screenY - 9 - screenHeight / 2, div)) * 10000);
	}

	/** d / div pixels, at least one */
	private static int step(int d, int div)
	{
		// Without the minimum of one pixel, a gap smaller than div would never close. With d 5 and
		// div 8 the step is 1.
		return d / div != 0 ? d / div : d > 0 ? 1 : d < 0 ? -1 : 0;
	}

	// ---------------------------------------------------------------- drawing

	/** image cell idx (16x16 cells, rows as wide as the image) at px, py; nothing if the image is missing */
	private static void cell(Graphics g, Image img, int idx, int px, int py)
	{
		if (img == null)
			return;
		// Treats the image as at least 1 column wide, so a narrow image never causes a divide by
		// zero.
		int cols = Math.max(1, img.getWidth() / 16);
		// The clip stays set afterwards, so callers restore their own clip.
		g.setClip(px, py, 16, 16);
		g.drawImage(img, px - idx % cols * 16, py - idx / cols * 16, 0);
	}

	/** the image bottom-centred on a w x h pixel box at px, py */
	private static void sprite(Graphics g, Image img, int px, int py, int w, int h)
	{
		if (img != null)
			g.drawImage(img, px + (w - img.getWidth()) / 2, py + h - img.getHeight(), 0);
	}

	private int sideColor(int side)
	{
		return SIDE_COLOR[side < 0 || side > 2 ? 3 : side];
	}

	private int key()
	{
		// The key covers the item count, the owners of layer3 objects in base 7, and the revealed
		// cells in the buffer window, and any change to it triggers a redraw.
		int k = mapItemsCount;
		for (int i = 0; i < layer3Count; i++)
			k = k * 7 + layer3[i][4];
		for (int x = Math.max(bufX, 0); x < Math.min(bufX + 16, width); x++)
			for (int y = Math.max(bufY, 0); y < Math.min(bufY + 21, height); y++)
				if ((tiles[x][y] & 0x40) != 0)
					k += x * 64 + y + 1;
		return k;
	}

	/** the static map around the camera into canvas.bufferImg: 16x21 cells from the camera's cell */
	public void draw()
	{
		Graphics g = canvas.bufferGraphics;
		bufX = cameraX / 16;
		bufY = cameraY / 16;
		int x, y, t, px, py;
		// The buffer is 16 x 21 cells. Its 16 columns cover the 240-pixel viewport at any offset
		// within a cell.
		g.setClip(0, 0, 256, 336);
		g.setColor(0);
		g.fillRect(0, 0, 256, 336);
		for (x = bufX; x < Math.min(bufX + 16, width); x++)
			for (y = bufY; y < Math.min(bufY + 21, height); y++)
			{
				t = tiles[x][y] & 0x3F;
				px = (x - bufX) * 16;
				py = (y - bufY) * 16;
				// Tiles below 16 use cell t & 7 (water cell t - 8). Higher tiles draw grass cell
				// 0, then natureImg[t - 13], so tile 16 uses index 3.
				cell(g, t >= 8 && t < 16 ? waterImg : tilesImg, t < 16 ? t & 7 : 0, px, py);
				g.setClip(0, 0, 256, 336);
				if (t >= 16)
					sprite(g, natureImg[t - 13], px, py, 16, 16);
			}
		for (int i = 0; i < layer3Count; i++)
		{
			byte[] o = layer3[i];
			px = (o[0] - bufX) * 16;
			py = (o[1] - bufY) * 16;
			if (o[2] <= 52)
			{
				// 32 or 48 pixels, matching town()'s 2 or 3 rows.
				int h = o[5] >= 2 ? 32 : 48;
				g.setColor(0x909090);
				g.fillRect(px + 2, py + 8, 44, h - 8);
				g.setColor(sideColor(o[4]));
				g.fillRect(px, py, 48, 10);
				g.fillRect(px + 20, py - 6, 8, 6);
				g.setColor(0x303030);
				g.drawRect(px + 2, py + 8, 43, h - 9);
				g.fillRect(px + 19, py + h - 14, 10, 14);
				g.fillRect(px + 20, py + h, 8, 6);
				sprite(g, natureImg[o[2] == 52 ? 1 : 0], px, py, 48, h);
			}
			else
			{
				g.setColor(OBJECT_COLOR[o[2] - 53]);
				g.fillRect(px + 2, py + 3, 12, 11);
				g.setColor(0x202020);
				g.drawRect(px + 2, py + 3, 11, 10);
				// Only mines show an owner flag.
				if (o[2] <= 55)
				{
					g.setColor(sideColor(o[4]));
					g.fillRect(px + 11, py, 4, 4);
				}
				// Maps types 53..58 to natureImg 11..16.
				sprite(g, natureImg[o[2] - 42], px, py, 16, 16);
			}
		}
		for (int i = 0; i < mapItemsCount; i++)
		{
			px = (mapItems[i][0] - bufX) * 16;
			py = (mapItems[i][1] - bufY) * 16;
			g.setColor(mapItems[i][2] == 101 ? 0xFFE040 : 0x60FFFF);
			g.fillRect(px + 5, py + 6, 6, 6);
			g.setColor(0x402000);
			g.drawRect(px + 4, py + 5, 7, 7);
			sprite(g, natureImg[17], px, py, 16, 16);
		}
		g.setColor(0);
		// Fog is drawn last, so unrevealed cells hide the objects and items under them.
		for (x = bufX; x < Math.min(bufX + 16, width); x++)
			for (y = bufY; y < Math.min(bufY + 21, height); y++)
				if ((tiles[x][y] & 0x40) == 0)
					g.fillRect((x - bufX) * 16, (y - bufY) * 16, 16, 16);
		bufKey = key();
	}

	/** the map with the camera: the buffer (re-drawn when the camera leaves its cell or the map changed), armies, path */
	public void draw(Graphics g)
	{
		shakeX = shaking ? Globals.rand(7) - 3 : 0;
		shakeY = shaking ? Globals.rand(7) - 3 : 0;
		if (bufX != cameraX / 16 || bufY != cameraY / 16 || bufKey != key())
			draw();
		int ox = shakeX - cameraX, oy = 17 + shakeY - cameraY;
		g.setClip(0, 17, screenWidth, screenHeight);
		if (shaking)
		{
			g.setColor(0);
			// The shake offset would otherwise expose stale pixels at the edges.
			g.fillRect(0, 17, screenWidth, screenHeight);
		}
		g.drawImage(canvas.bufferImg, bufX * 16 + ox, bufY * 16 + oy, 0);
		ArmyController army = canvas.army;
		for (int i = 0; i < army.pathLength && army.currId >= 0; i++)
		{
			cell(g, pathFlags, i == army.pathLength - 1 ? 1 : 0, army.pathX[i] * 16 + ox, army.pathY[i] * 16 + oy);
			g.setClip(0, 17, screenWidth, screenHeight);
		}
		for (int i = 0; i < army.sequenceCount; i++)
		{
			ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(army.sequence[i]);
			// Garrisons and armies off the map are not drawn.
			if (ac.x < 0 || ac.owner >= 3)
				continue;
			int px = ac.globalX + ox, py = ac.globalY + oy - (ac.anim & 1);
			g.setColor(army.sequence[i] == army.currId ? 0xFFFFFF : 0);
			g.fillRect(px - 5, py - 8, 11, 15);
			g.setColor(sideColor(ac.owner));
			g.fillRect(px - 4, py - 7, 9, 13);
			g.setColor(0xF0D0A0);
			g.fillRect(px - 2, py - 6, 5, 4);
		}
	}

	// ---------------------------------------------------------------- minimap

	private int tileColor(int x, int y)
	{
		int t = tiles[x][y] & 0x3F;
		if ((tiles[x][y] & 0x40) == 0)
			return 0;
		int o = town(x, y, true, true);
		if (o != -1)
			return sideColor(layer3[o][4]);
		o = object(x, y, 53, 58);
		if (o != -1)
			return OBJECT_COLOR[layer3[o][2] - 53];
		// Water maps to colour 8. Tile 16 and up maps to t - 7, capped at 12, so tile 16 gives 9
		// and tile 19 gives 12.
		return TERRAIN_COLOR[t < 8 ? t : t < 16 ? 8 : Math.min(t - 7, 12)];
	}

	public void initMinimap()
	{
		// The scale is 1..4 and sized to fit 224 by screenHeight - 16. A 32 x 40 map with
		// screenHeight 272 gets min(7, 6), then the cap of 4.
		miniScale = Math.max(1, Math.min(4, Math.min(224 / width, (screenHeight - 16) / height)));
		// This is a snapshot, so later reveals show only after destroyMinimap makes the next draw
		// rebuild it.
		minimap = Image.createImage(width * miniScale, height * miniScale);
		Graphics g = minimap.getGraphics();
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
			{
				g.setColor(tileColor(x, y));
				g.fillRect(x * miniScale, y * miniScale, miniScale, miniScale);
			}
	}

	public void drawMinimap(Graphics g)
	{
		if (minimap == null)
			initMinimap();
		int s = miniScale, w = width * s, h = height * s, x0 = (screenWidth - w) / 2, y0 = 17 + (screenHeight - h) / 2;
		g.setClip(0, 17, screenWidth, screenHeight);
		g.setColor(0x101010);
		g.fillRect(0, 17, screenWidth, screenHeight);
		g.setColor(0xC0A060);
		g.drawRect(x0 - 2, y0 - 2, w + 3, h + 3);
		g.drawImage(minimap, x0, y0, 0);
		for (int i = 0; i < canvas.army.armyVector.size(); i++)
		{
			ArmyCharacter ac = (ArmyCharacter) canvas.army.armyVector.elementAt(i);
			if (ac.visible && ac.x >= 0 && ac.owner < 3)
			{
				// The player's armies use a lighter blue than the player's side colour so they
				// stand out.
				g.setColor(ac.owner == 0 ? 0x80C0FF : sideColor(ac.owner));
				g.fillRect(x0 + ac.x * s, y0 + ac.y * s, s, s);
			}
		}
		g.setColor(0xFFFFFF);
		g.drawRect(x0 + cameraX * s / 16, y0 + cameraY * s / 16, screenWidth * s / 16 - 1, screenHeight * s / 16 - 1);
		// The cursor blinks, visible for 4 ticks of every 8.
		if (canvas.gameStateTicks / 4 % 2 == 0)
			g.fillRect(x0 + canvas.cursorX * s - 1, y0 + canvas.cursorY * s - 1, s + 2, s + 2);
	}

	public void destroyMinimap()
	{
		minimap = null;
	}
}

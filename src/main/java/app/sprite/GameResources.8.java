package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.anim.Role;
import elrofen.DrawUtil;
import elrofen.ElrofenCanvas;

public class GameResources {

	private static byte mapRows;
	private static byte mapColumns;
	final byte[] classTable;
	short[] bonusBits; //
	short[] ageTable; //
	short[][] charStats; //

	short[][] equipTable; //
	short[][] skillData; //
	short[][] animFrames2; //
	private short[][] layerTiles; // 布阵人物数据
	short[][] comboTable; //
	short[][] pairTable;
	private int[][] cachedStats;
	int[] battleCounters;
	byte[][] layerOverlay; // 敌人配置及出现权重
	byte[][] enemyRowOffsets; // 敌人布阵位置

	private static String[] elementNames;
	private int[][] actionTable;

	private AnimPlayer[] actorPool;
	private SpriteSlice[] mapObjects;
	private Role[] partyMembers;

	byte[] flagBits;
	private byte[] animFlags;
	private byte[] equipCounts;
	String[] equipNames;
	String[] descriptionList;
	String[] itemNames2;
	String[] actionNames3;
	private String[] actionNames2;
	private String[][] links;
	public static Image[] battleImages;
	final String[] mapNames;
	private int gold; //
	int cursor;

	private byte[] aliveFlags; // 角色存活标记
	ElrofenCanvas canvas;
	private RecordStore recordStore;
	private String tag = "t0";

	int gridTop; // 布阵区域顶部坐标
	int battleBgId;
	int cursorBlink;
	private boolean[] slotDone; //
	private boolean hasEncounter; //
	private byte sceneState; //
	byte bufferState; //
	private boolean canEscape; //
	private int actionIndex; //
	private int activeIndex; //
	private final byte elementCount; //
	short[][] charStats3; //
	private int lastSlot2; //
	private final byte blockSize; //
	private final byte cellBorder;//
	private final byte frameCount;
	private final int viewWidth;
	private final int viewHeight;
	private byte linkCount;
	private byte actionType;
	private byte actorIndex;
	private byte actionNameCount;
	private Role[] units; //
	public Role[] buttons; //
	int chosenIndex; //
	public Role player;
	private Role[] units2; //
	private byte[][] charLayer;
	private byte[][] caseLayer;
	private byte[][] spriteLayer;
	private byte[][] baseLayer;
	public static int[] expTable; //
	int doOpFlag; //
	private long lastTick;
	Image iconImage; //
	private Image backgroundImage; //
	private Image battleImage; //
	private Image backImage; //
	private byte elementType; //
	private byte statusType; //
	Image[] cornerImages; //
	private byte rewardType; //
	private boolean actionDone;
	private boolean isReady;

	int currentStage; // 当前地图编号
	private byte tileWidth;
	private byte tileHeight;
	Random random; // 随机数

	private int intFlag;
	int delayTime;
	int stepCounter;

	/*
	 * 跟随角色同步到主角坐标
	 */

	public void update() {
		if (aliveFlags[1] == 1) {
			units2[1].setPixelX(buttons[0].getPixelX()); //
			units2[1].setPixelY(buttons[0].getPixelY());
		}
		if (aliveFlags[2] == 1) {
			// When expTable[0] is 11 to 13, the third follower is buttons[2] rather than
			// units2[2].
			if (!(expTable[0] >= 11 && expTable[0] <= 13)) {
				units2[2].setPixelX(buttons[0].getPixelX());
				units2[2].setPixelY(buttons[0].getPixelY());
			} else {
				buttons[2].setPixelX(buttons[0].getPixelX());
				buttons[2].setPixelY(buttons[0].getPixelY());
			}
		}

		// Only active members get their cell marked and their stats cached.
		for (int j = 0; j < this.aliveFlags.length; j++) {
			if (this.aliveFlags[j] == 1) {
				markOccupied(j);
			} else {
				continue;
			}
			cacheUnitStats(j);
		}
		cachedStats[0][0] = cachedStats[1][0]; //
		cachedStats[0][1] = cachedStats[1][1];
		if (aliveFlags[1] == 1) {
			cachedStats[2][0] = cachedStats[3][0]; //
			cachedStats[2][1] = cachedStats[3][1];
		} else {
			cachedStats[2][0] = cachedStats[3][0]; //
			cachedStats[2][1] = cachedStats[3][1];
		} //
		buttons[1].setMoveSpeed(4);
		buttons[2].setMoveSpeed(4);
	}

	/*
	 * 重置状态并加载界面图片
	 */
	public void resetState() {
		this.isReady = false;
		this.sceneState = 0;
		// The corner images and goods icon are loaded only once. The first null entry serves as
		// the check.
		if (this.cornerImages[0] == null) {
			this.cornerImages[0] = DrawUtil.loadImage("k");
			this.cornerImages[1] = DrawUtil.loadImage("k2");
			this.iconImage = DrawUtil.loadImage("goods");
		}
		DrawUtil.paddingBase = 2;
	}

	/**
	 * 加载物品与 fb 图片
	 */
	private void loadGoodsImages() { //
		iconImage = DrawUtil.loadImage("goods");
		battleImage = DrawUtil.loadImage("fb");
		DrawUtil.paddingBase = 5;
	}

	/**
	 * 按指定的角色与位置布置战场
	 * 
	 * @param unit0
	 * @param unit1
	 * @param unit2
	 * @param pos0
	 * @param pos1
	 * @param pos2
	 */
	public void setupSlots(int unit0, int unit1, int unit2, int pos0, int pos1,
			int pos2) { //
		this.actionDone = false; //
		this.hasEncounter = true;
		iconImage = DrawUtil
				.loadImage("goods");
		battleImage = DrawUtil.loadImage("fb");
		backImage = DrawUtil.loadImage("mf" + classTable[this.currentStage]);
		backgroundImage = DrawUtil
				.loadImage("face");
		DrawUtil.paddingBase = 1;
		int[] unitIds = { unit0, unit1, unit2 }; //
		int[] positions = { pos0, pos1, pos2 };
		// Reallocated on every call, so an empty slot has all fields zero except field 22.
		layerTiles = new short[3][27]; //
		for (int j = 0; j < unitIds.length; j++) {
			// Only ids above lineLimit are placed. The role is copied from partyMembers[id - 1], u
			// picks the charStats3 row, and u is kept in field 22. Lower ids leave the slot marked
			// -1 in field 22.
			int u = unitIds[j] - DrawUtil.lineLimit - 1;
			if (u >= 0) {
				this.units[j] = new Role();
				cursor++;
				this.units[j].copyFrom(partyMembers[unitIds[j] - 1], 0,
						0); //
				for (int k = 0; k < this.charStats3[j].length; k++) {
					layerTiles[j][k] = this.charStats3[u][k];
				}
				layerTiles[j][22] = (short) u;
				// Positions run row by row over a grid 5 cells wide. Position 7 is column 2, row
				// 1, so the unit lands at cursorBlink + 2 * battleBgId and gridTop + battleBgId.
				units[j].setPixelX(cursorBlink + positions[j]
						% 5 * battleBgId);
				units[j].setPixelY(gridTop + positions[j]
						/ 5 * battleBgId);
				// Spreads the nine low bits of field 6 into three 3-bit groups, 5 bits apart, to
				// match the 5-column grid. Bits 0-2 stay, bits 3-5 move to 5-7 and bits 6-8 move
				// to 10-12, so 0x1FF becomes 0x1CE7 (7399).
				int temp = (7 & layerTiles[j][6])
						+ ((0x38 & layerTiles[j][6]) << 2)
						+ ((0x1c0 & layerTiles[j][6]) << 4);
				// Position 10 needs no shift. Position 7 shifts the pattern right by 3 and
				// position 12 shifts it left by 2. Bits shifted below bit 0 are dropped, and the
				// result is cut to a short.
				if (positions[j] <= 10) { //
					layerTiles[j][23] = (short) (temp >> (10 - positions[j]));
				} else { //
					layerTiles[j][23] = (short) (temp << (positions[j] - 10));
				} //
			} else {
				layerTiles[j][22] = -1; //
			}
		}
		this.canEscape = false;
	}

	/**
	 * 按权重随机抽取一组敌人配置并布置战场
	 */
	public void pickRewardSlots() { //
		canvas.handleKeyRelease();
		battleCounters[0] = 1;
		battleCounters[1] = 2;
		battleCounters[2] = 3;
		battleCounters[3] = 6;
		battleCounters[4] = 7; //
		int eventIndex = 0; //

		System.gc();
		iconImage = DrawUtil
				.loadImage("goods");
		battleImage = DrawUtil.loadImage("fb");
		backImage = DrawUtil.loadImage("mf" + classTable[this.currentStage]);
		backgroundImage = DrawUtil
				.loadImage("face");
		DrawUtil.paddingBase = 1;
		int roll = (int) (Math.abs(random.nextInt()) % 100); //
		layerTiles = new short[3][27]; //
		for (int i = 0; i < layerOverlay.length; i++) {
			// Weighted pick: the last column of each layerOverlay row is its weight, and the first
			// row whose running total exceeds the roll wins. With weights 30, 50 and 20, a roll of
			// 45 picks row 1, because 30 <= 45 < 80. If the weights add up to no more than the
			// roll, no row is picked. chosenIndex then keeps its old value and every unit field
			// stays zero.
			eventIndex += layerOverlay[i][DrawUtil.cacheSize - 1]; // 最后一列为权重
			if (eventIndex > roll) {
				for (int j = 0; j < layerOverlay[i].length - 1; j++) { //
					int u = layerOverlay[i][j] - DrawUtil.lineLimit - 1;
					if (u >= 0) { //
						this.units[j] = new Role();
						cursor++;
						this.units[j].copyFrom(partyMembers[layerOverlay[i][j]
								- 1], 0, 0); //
						for (int k = 0; k < this.charStats3[j].length; k++) {
							layerTiles[j][k] = this.charStats3[u][k];//
						}
						layerTiles[j][22] = (short) u;
						units[j].setPixelX(cursorBlink
								+ enemyRowOffsets[i][j] % 5
								* battleBgId);
						units[j].setPixelY(gridTop + enemyRowOffsets[i][j]
								/ 5 * battleBgId);
						int temp = (7 & layerTiles[j][6])
								+ ((0x38 & layerTiles[j][6]) << 2)
								+ ((0x1c0 & layerTiles[j][6]) << 4);
						if (enemyRowOffsets[i][j] <= 10) {
							layerTiles[j][23] = (short) (temp >> (10 - enemyRowOffsets[i][j]));
						} else {
							layerTiles[j][23] = (short) (temp << (enemyRowOffsets[i][j] - 10));
						}
					} else {
						layerTiles[j][22] = -1; //
					}
				} // 记住选中的配置
				chosenIndex = i; //
				break;
			}
		}
	}

	/**
	 * 转换当前模式场景
	 */
	public void setMode(int mode) {
		bufferState = (byte) mode;
		this.actionDone = false;
		if (this.cornerImages[0] == null) { //
			this.cornerImages[0] = DrawUtil.loadImage("k");
			this.cornerImages[1] = DrawUtil.loadImage("k2");
			this.iconImage = DrawUtil.loadImage("goods");
		}
		DrawUtil.paddingBase = 4; //
	}

	// 判断两个矩形是否相交

	public static final boolean rectsOverlap(int rect1x, int rect1y,
			int rect1w, int rect1h, int rect2x, int rect2y, int rect2w,
			int rect2h) {
		// Returns false if any size is zero or negative. Touching edges count as overlap:
		// (0,0,10,10) and (10,0,5,5) overlap.
		if (rect1w > 0 && rect1h > 0 && rect2w > 0 && rect2h > 0) {
			if (rect2y + rect2h >= rect1y && rect1y + rect1h >= rect2y
					&& rect2x + rect2w >= rect1x && rect1x + rect1w >= rect2x) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// 将单位向目标格移动一步，到达目标时返回 true
	public boolean moveSprite(int index, int targetTileX, int targetTileY) {
		Role sprite = this.units2[index];
		this.caseLayer[sprite.getPixelY() / 16][sprite
				.getPixelX() / 16] = 0;
		int pixelX = targetTileX * 16;
		int pixelY = targetTileY * 16;
		// A target of 0 on an axis means that axis is ignored, so tile 0 is never targeted. X is
		// fully resolved before Y, one step per call, and the position snaps to the target instead
		// of overshooting.
		if (pixelX != 0 && pixelX > sprite.getPixelX()) {
			sprite.move(3);
			if (sprite.getPixelX() >= pixelX) {
				sprite.setPixelX(pixelX);
			}
		} else if (pixelX != 0 && pixelX < sprite.getPixelX()) {
			sprite.move(2);
			if (sprite.getPixelX() < pixelX) {
				sprite.setPixelX(pixelX);
			}
		} else if (pixelY != 0 && pixelY > sprite.getPixelY()) {
			sprite.move(0);
			if (sprite.getPixelY() >= pixelY) {
				sprite.setPixelY(pixelY);
			}
		} else if (pixelY != 0 && pixelY < sprite.getPixelY()) {
			sprite.move(1);
			if (sprite.getPixelY() < pixelY) {
				sprite.setPixelY(pixelY);
			}
		} //
		// Marks the cell with index + 1, since 0 means empty. The old cell is cleared first.
		this.caseLayer[sprite.getPixelY() / 16][sprite
				.getPixelX() / 16] = (byte) (index + 1);
		if ((pixelY == 0 || pixelY == sprite.getPixelY())
				&& (pixelX == 0 || pixelX == sprite.getPixelX())) {
			return true;
		}
		return false;
	}

	public void onIdle() {

	}

	/**
	 * 从存档中读取数据，返回存档所在地图名
	 */
	private String readSaveRecord() {
		DataInputStream dataIn = null;
		try {
			this.recordStore = RecordStore.openRecordStore(tag, false);
		} catch (RecordStoreFullException e1) {
			e1.printStackTrace();
			return null;
		} catch (RecordStoreNotFoundException e1) {
			e1.printStackTrace();
			return null;
		} catch (RecordStoreException e1) {
			e1.printStackTrace();
			return null;
		}
		byte[] data;
		try {
			data = this.recordStore.getRecord(2 + DrawUtil.flag);
			this.recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			return null; //
		}
		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		dataIn = new DataInputStream(byteIn);
		try {
			// Fields are read in a fixed order, and this order must match the record's writer. A
			// short record stops reading at the failing field, and later fields keep their earlier
			// values.
			this.currentStage = dataIn.readInt(); //
			for (int i = 0; i < this.aliveFlags.length; i++) { //
				for (int j = 0; j < this.charStats[i].length; j++) {
					this.charStats[i][j] = dataIn.readShort();
				}
				this.pairTable[i][0] = dataIn.readShort();
				this.pairTable[i][1] = dataIn.readShort(); //
			}
			for (int i = 0; i < this.animFlags.length; i++) {
				this.animFlags[i] = dataIn.readByte(); //
			}
			for (int i = 0; i < this.equipCounts.length; i++) { //
				this.equipCounts[i] = dataIn.readByte(); //
			}
			for (int i = 0; i < this.expTable.length; i++) {
				this.expTable[i] = dataIn.readInt();
			}
			for (int i = 0; i < this.ageTable.length; i++) {
				this.ageTable[i] = dataIn.readShort();
			} //
			for (int i = 0; i < this.bonusBits.length; i++) {
				this.bonusBits[i] = dataIn.readShort();
			}
			for (int i = 0; i < this.flagBits.length; i++) {
				this.flagBits[i] = dataIn.readByte();
			} //
			// Only rows 0 and 2 are restored. update() overwrites them from rows 1 and 3.
			this.cachedStats[0][0] = dataIn.readInt();
			this.cachedStats[0][1] = dataIn.readInt();
			this.cachedStats[2][0] = dataIn.readInt();
			this.cachedStats[2][1] = dataIn.readInt();
			this.gold = dataIn.readInt();
			for (int i = 0; i < this.aliveFlags.length; i++) {
				this.aliveFlags[i] = dataIn.readByte();
			}
		} catch (IOException e) {
		}
		this.lastSlot2 = 0; //
		DrawUtil.paddingBase = 0;
		this.sceneState = 0;
		// 地图编号对应当前地图名称
		return this.mapNames[this.currentStage];
	} //

	/**
	 * 读取技能、物品、装备等数据表
	 */
	private void loadMapData(String resourcePath) {
		InputStream is = this.getClass().getResourceAsStream(resourcePath);
		DataInputStream dataIn = new DataInputStream(is);
		try {
			// Each header count is a signed byte, so a table holds at most 127 rows. After the
			// counts, each table's names come first, then its rows, in this fixed order.
			byte skillCount = dataIn.readByte();
			this.skillData = new short[skillCount][11];
			byte animCount = dataIn.readByte();
			this.animFrames2 = new short[animCount][9];
			byte comboCount = dataIn.readByte();
			this.comboTable = new short[comboCount][5]; //
			byte equipCount = dataIn.readByte(); //
			this.equipTable = new short[equipCount][10];
			byte layerCount = dataIn.readByte(); //
			this.charStats3 = new short[layerCount][22]; //

			this.equipCounts = new byte[equipCount];
			this.animFlags = new byte[animCount];
			this.actionNames3 = new String[skillCount]; //
			for (int i = 0; i < skillCount; i++) {
				this.actionNames3[i] = dataIn.readUTF();
			}

			for (int i = 0; i < skillCount; i++) {
				for (int j = 0; j < this.skillData[i].length; j++) {
					this.skillData[i][j] = dataIn.readShort();
				}
			}
			this.itemNames2 = new String[animCount];
			for (int i = 0; i < animCount; i++) {
				this.itemNames2[i] = dataIn.readUTF();
			}
			for (int i = 0; i < animCount; i++) {
				for (int j = 0; j < this.animFrames2[i].length; j++) {
					this.animFrames2[i][j] = dataIn.readShort();
				}
			}
			this.equipNames = new String[equipCount]; //
			for (int i = 0; i < equipCount; i++) {
				this.equipNames[i] = dataIn.readUTF();
				// Every equipment entry starts with a count of 2.
				this.equipCounts[i] = 2;
			}
			for (int i = 0; i < equipCount; i++) { //
				for (int j = 0; j < this.equipTable[i].length; j++) {
					this.equipTable[i][j] = dataIn.readShort(); //
				}
			}
			this.descriptionList = new String[layerCount];
			for (int i = 0; i < layerCount; i++) {
				this.descriptionList[i] = dataIn.readUTF();
			}
			for (int i = 0; i < layerCount; i++) {
				for (int j = 0; j < this.charStats3[i].length; j++) {
					this.charStats3[i][j] = dataIn.readShort(); //
				}
			}
			for (int i = 0; i < comboCount; i++) {
				for (int j = 0; j < this.comboTable[i].length; j++) {
					this.comboTable[i][j] = dataIn.readShort(); //
				}
			}
			dataIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载地图文件，mode 为 1 时先从存档读取地图名
	public boolean loadMap(String mapName, int mode) {
		System.gc(); // GC
		int lastStage = this.currentStage;
		if (mode == 1) {
			mapName = this.readSaveRecord();
			if (mapName == null) {
				return false;
			}
		}
		this.intFlag = 0;
		InputStream is = this.getClass().getResourceAsStream(
				"/res/" + mapName + ".map");
		DataInputStream dataIn = new DataInputStream(is);
		try {
			this.loadRoles("/res/npc.bin", dataIn.readLong());
			// Layers are indexed [row][column]. Each cell reads four bytes in turn: base, case,
			// char and sprite.
			mapColumns = dataIn.readByte();
			mapRows = dataIn.readByte();
			this.tileWidth = dataIn.readByte();
			this.tileHeight = dataIn.readByte();
			this.spriteLayer = new byte[mapRows][mapColumns];
			this.charLayer = new byte[mapRows][mapColumns]; //
			this.caseLayer = new byte[mapRows][mapColumns];
			this.baseLayer = new byte[mapRows][mapColumns]; //
			Role unit3 = null;
			if (this.units2 != null && this.units2[2] != null) { //
				unit3 = this.units2[2];
			}
			this.actionType = dataIn.readByte();
			this.actorIndex = dataIn.readByte();
			this.rewardType = dataIn.readByte();
			this.units2 = new Role[rewardType + this.buttons.length];
			this.slotDone = new boolean[rewardType + this.buttons.length]; //
			// The first buttons.length slots of units2 are kept for the party, so map units start
			// right after them.
			this.intFlag += this.buttons.length;
			elementNames = new String[this.actionType];
			battleImages = new Image[this.actionType];
			for (int i = 0; i < this.actionType; i++) {
				elementNames[i] = dataIn.readUTF();
			}
			this.actorPool = new AnimPlayer[this.actorIndex];
			for (int i = 0; i < this.actorIndex; i++) {
				this.actorPool[i] = new AnimPlayer(); //
				this.actorPool[i].load(dataIn);
			}
			this.elementType = dataIn.readByte();
			this.mapObjects = new SpriteSlice[this.elementType];
			for (int i = 0; i < this.elementType; i++) {
				this.mapObjects[i] = new SpriteSlice(); //
				this.mapObjects[i].load(dataIn);
			}
			// 用于预绘制的临时画布
			Graphics graphics = Image.createImage(1, 1).getGraphics();
			for (int i = 0; i < mapRows; i++) { // 行
				for (int j = 0; j < mapColumns; j++) { // 列
					this.baseLayer[i][j] = dataIn.readByte(); //
					this.caseLayer[i][j] = dataIn.readByte();
					// Values 1 to 3 stay in the cell as they are. A larger value n copies
					// partyMembers[n - 1] into the next free slot, sets its team to n - 1, and
					// rewrites the cell to slot + 1. After this, caseLayer cells hold unit slots +
					// 1.
					if (this.caseLayer[i][j] > 3) { // 大于 3 的是地图上的 NPC
						try {
							this.units2[this.intFlag] = new Role(); //
							this.units2[this.intFlag].copyFrom(
									partyMembers[this.caseLayer[i][j] - 1], i,
									j);
						} catch (Exception e) {

						}
						this.units2[this.intFlag].setTeam( //
								(byte) (this.caseLayer[i][j] - 1));
						this.units2[this.intFlag].setFrameSelect(3); //
						this.caseLayer[i][j] = (byte) (this.intFlag + 1);
						this.intFlag++; //
					}
					// 角色层
					this.charLayer[i][j] = dataIn.readByte(); //
					// 精灵层
					this.spriteLayer[i][j] = dataIn.readByte(); //
					if (this.spriteLayer[i][j] != 0) {
						// Non-zero sprite and char values are 1-based indexes into mapObjects and
						// actorPool.
						this.mapObjects[this.spriteLayer[i][j] - 1].draw(graphics, 0,
								0);
					}
					if (this.charLayer[i][j] != 0) {
						this.actorPool[this.charLayer[i][j] - 1].drawAll(graphics);
					}
				}
			}
			DrawUtil.dirty = false;
			this.releaseImages();
			this.actionNameCount = dataIn.readByte();
			actionNames2 = new String[this.actionNameCount];
			this.actionTable = new int[this.actionNameCount][2]; //
			for (int i = 0; i < this.actionNameCount; i++) {
				actionNames2[i] = dataIn
						.readUTF(); //
				// Names starting with "b" pass at most their first 15 characters to
				// parseCoordPair.
				if (actionNames2[i].substring(0, 1).equals("b")) {
					if (actionNames2[i].length() > 15) {
						this.parseCoordPair(i, actionNames2[i].substring(0, 15));
					} else {
						this.parseCoordPair(
								i,
								(actionNames2[i]));
					}
				}
			}
			this.statusType = dataIn.readByte();
			for (int i = 0; i < this.statusType; i++) { // 提示字符串
				byte tileX = dataIn.readByte(); //
				byte tileY = dataIn.readByte(); //
				byte stringIndex = dataIn.readByte();
				// The first byte indexes the row and the second the column. That cell must hold a
				// unit slot (non-zero), because its value minus 1 picks the unit.
				this.units2[this.caseLayer[tileX][tileY] - 1]
						.setMaxStrings(stringIndex);
				for (int j = 0; j < stringIndex; j++) { //
					this.units2[this.caseLayer[tileX][tileY] - 1].addText(dataIn
							.readUTF());
				}
			}
			this.linkCount = dataIn.readByte();
			this.links = new String[this.linkCount][5];
			for (int i = 0; i < this.linkCount; i++) {
				for (int j = 0; j < this.links[i].length; j++) {
					this.links[i][j] = dataIn.readUTF();
				}
			}
			short maxIntegralNeeded = dataIn.readShort();
			String stage = mapName;
			for (int i = 0; i < this.mapNames.length; i++) {
				if (!this.mapNames[i].equals(stage)) {
					continue;
				}
				this.currentStage = i; //
				if (this.ageTable[this.currentStage] == 0) { //
					this.ageTable[this.currentStage] = maxIntegralNeeded; //
				}
				// The map's starting value is used only while the entry is still zero. The stored
				// bonus is then XORed in once and cleared, so it is not applied again on the next
				// entry. For example, 0 with a file value of 0x30 and a bonus of 0x05 becomes
				// 0x35. If mapName is not in mapNames, currentStage is left unchanged.
				this.ageTable[this.currentStage] = (short) (this.ageTable[this.currentStage] ^ this.bonusBits[this.currentStage]); //
				this.bonusBits[this.currentStage] = 0;
				break;
			}
			this.actionDone = false;
			this.activeIndex = 0; //
			this.actionIndex = 0; //
			// units2 was just reallocated and map units fill it from index buttons.length. So
			// whenever buttons is non-empty, slot 0 is empty here.
			if (this.units2[0] == null || mode == 2) {
				for (int i = 0; i < buttons.length; i++) {
					// Existing party roles are reused only outside mode 2 and once expTable[0] is
					// at least 8. Below 11, slot 2 keeps the unit that was in units2[2] before the
					// reload.
					if (buttons[i] != null && mode != 2
							&& expTable[0] >= 8) {
						if (i == 2 && unit3 != null && expTable[0] < 11) { //
							this.units2[i] = unit3;
						} else {
							this.units2[i] = buttons[i];
						}
					} else {
						this.units2[i] = new Role();
						this.units2[i].copyFrom(partyMembers[i], 0, 0);
						buttons[i] = this.units2[i]; // 初始角色
						this.units2[i].setActionIndex(0);
						this.units2[i].setMoveSpeed(DrawUtil.bufferSize); //
						this.units2[i].setFrameSelect(3);
					}
				}
				this.player = this.buttons[0]; // 标识当前角色
			}

			byte size = dataIn.readByte();
			// Each row holds cacheSize - 1 unit ids followed by a weight. The matching
			// enemyRowOffsets row gives each unit's grid position.
			this.layerOverlay = new byte[size][DrawUtil.cacheSize]; //
			for (int i = 0; i < size; i++) { //
				for (int j = 0; j < DrawUtil.cacheSize; j++) { //
					this.layerOverlay[i][j] = dataIn.readByte();
				}
			}
			size = dataIn.readByte();
			this.enemyRowOffsets = new byte[size][DrawUtil.cacheSize - 1]; //
			for (int i = 0; i < size; i++) { //
				for (int j = 0; j < DrawUtil.cacheSize - 1; j++) { //
					this.enemyRowOffsets[i][j] = dataIn.readByte();
				}
			}
			// Must run after the party slots above are filled. Positions come from pairTable as
			// read by readSaveRecord.
			if (mode == 1) { // 从存档恢复角色坐标
				for (int i = 0; i < this.aliveFlags.length; i++) {
					this.units2[i].setPixelX(this.pairTable[i][0]);
					this.units2[i].setPixelY(this.pairTable[i][1]); //
					this.markOccupied(i);
				}
			}
			// Templates below lineLimit are dropped after loading. setupSlots and pickRewardSlots
			// only read partyMembers at indexes of lineLimit or more.
			for (int i = 0; i < DrawUtil.lineLimit; i++) {
				if (partyMembers[i] != null) {
					partyMembers[i] = null;
				}
			}
			System.gc();
			dataIn.close();
			if (this.currentStage < 0) { //
				this.currentStage = 0;
			}
			// A new game (no previous stage, mode 0) starts with members 0 and 1 active. It also
			// sets the low three bits of this stage's ageTable entry to 3.
			if (lastStage < 0 && mode == 0) { //
				this.aliveFlags[0] = 1; //
				this.aliveFlags[1] = 1; //
				this.aliveFlags[2] = 0;
				this.ageTable[this.currentStage] &= ~7; //
				this.ageTable[this.currentStage] |= 2; //
				this.ageTable[this.currentStage] |= 1; //
				return true; //
			} else if (lastStage != this.currentStage
					&& (mode == 0 || mode == 2)) {
				// Otherwise, when the stage changes, the low three bits carry over from the
				// previous stage's entry.
				this.ageTable[this.currentStage] &= ~7; //
				this.ageTable[this.currentStage] |= (short) (this.ageTable[lastStage] & 7); //
			} //
		} catch (IOException e) {
			e.printStackTrace();
			DrawUtil.dirty = false;
			System.out.println("error in loadMap"); //
		}
		// Returns true even after a read error. Only a missing save in mode 1 returns false.
		DrawUtil.dirty = false; //
		return true;
	}

}

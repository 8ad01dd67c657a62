import java.io.DataInputStream;
import java.io.IOException;

public final class BattleState {

    /**
     * Indexed by unit id 0–3. Unit 3 has an all-zero growth row and is given level 99 and no
     * equipment in setupUnits.
     */
    public static final String[] characterNames = {"孙悟空", "猪八戒", "沙和尚", "唐三妹"};

    public static byte[] unitLevels = new byte[4];
    /**
     * Holds experience toward the next level, not a running total: applyExperience subtracts each
     * level's cost as the unit levels up.
     */
    public static int[] unitExperience = new int[4];
    /**
     * Only addMoney changes this by a relative amount, and it refuses a negative amount that would
     * take the total below zero.
     */
    private static int money = 0;
    private static int coins = 0;

    /**
     * baseStats holds stats without equipment and is grown by addLevelGrowth. recalcStats rebuilds
     * maxStats from baseStats plus bonuses. currentStats holds the live values; columns 2 and 3
     * are kept at or below their max.
     */
    public static short[][] baseStats;
    public static short[][] currentStats;
    public static short[][] maxStats;

    /**
     * Set by initStatTables to the row length, 9. recalcStats loops over it, so initStatTables
     * must run before any recalculation.
     */
    public static int statCount;

    //每升一级各属性的成长值
    public static final byte[][] levelGrowth = {{9, 2, 7}, {7, 2, 9}, {8, 2, 8}, {0, 0, 0}};
    /**
     * Equals 3, so only stat columns 0–2 grow with level.
     */
    private static final byte growingStatCount = (byte) levelGrowth[0].length;

    /**
     * equipment[unit][slot] is an item index into itemStats[slot] and inventory[slot], or -1 for
     * an empty slot. Only slots 0–5 exist, so only those statSlotIndices rows are read.
     */
    public static byte[][] equipment = new byte[4][6];

    //从装备中提取的数值加成数据
    public static final byte statSlotIndices[][] = {{0, 6}, {3, 6}, {1, 2}, {1, 3}, {2, 5}, {7, 8}, {9, 10}, {-1, -1}};

    //各类持有物品表，每项为 {编号, 数量}
    public static short inventory[][][] = new short[8][][];

    /**
     * Each row holds two unsigned-byte values read by loadShopItems; recipes rows hold five signed
     * bytes.
     */
    public static short[][][] shopItems = new short[8][][];
    public static short[][][] recipes = new short[8][][];
    /**
     * drawLineup places the party here on its first draw and sets the tile map origin 160 pixels
     * left of and 120 pixels above this point.
     */
    public static int entryX = -1;
    public static int entryY = -1;
    public static byte entryAnim = 1;

    /**
     * Unit ids in marching order, with slot 0 as the leader. Slots after lastLineupIndex hold -1,
     * except that resetLineup fills all four slots.
     */
    public static byte[] lineup = new byte[4];
    public static byte lastLineupIndex = 0;

    /**
     * updateLineupPositions indexes this by unit id, not by lineup slot, so each unit keeps its
     * own offset from soloActor wherever it marches.
     */
    private static final byte[][] formationOffsets =
    {{-15, -17}, {0, -19}, {15, -17}, {-6, -14}};

    /**
     * For each follower depth 0–2 this holds the last five {x, y, anim, frame} records of the
     * member ahead. Entry 0 is the newest and entry 4 the oldest.
     */
    private static short[][][] positionHistory = new short[5][3][4];

    /**
     * itemStats[table][item] is a row whose column 0 is an owning unit id or -1, as
     * getEquipCandidates reads it. recalcStats and applyItemEffect add columns 2 and 3. The field
     * stays null until loadItemStats runs and again after clearLoadedData.
     */
    public static short[][][] itemStats = null;
    public static String[][] itemNames = null;

    /**
     * One row per hero unit 0–2. The values index skillTable, skillNames and skillDescriptions,
     * which run in parallel with 27 rows each; ultimateSkills lists the remaining index for each
     * hero.
     */
    public static final byte[][] heroSkills = {
        {1, 2, 3, 4, 5, 6, 7, 8},
        {10, 11, 12, 13, 14, 15, 16, 17},
        {19, 20, 21, 22, 23, 24, 25, 26}
    };
    public static final byte[] ultimateSkills = {0, 9, 18};

    public static final byte[][] skillTable = {
        {2, -1, 50, 106, -1, 0, -1, 0, 0},
        {1, 21, 22, -1, 1, 5, -1, 0, 0},
        {2, 23, 12, 109, 2, 6, -1, 0, 3},
        {1, 25, -1, -1, 1, 4, 40, 0, 6},
        {1, 27, 28, -1, 1, 5, -1, 0, 9},
        {2, 29, 15, 109, 2, 6, -1, 0, 12},
        {2, 31, -1, 110, 2, 7, 30, 5, 15},
        {1, 33, 34, -1, 1, 5, -1, 0, 18},
        {2, 35, 18, 109, 2, 6, -1, 0, 21},
        {2, -1, 50, 107, -1, 0, -1, 0, 0},
        {1, 23, 22, -1, 1, 4, -1, 0, 0},
        {2, 25, 12, 112, 2, 6, -1, 0, 4},
        {-1, 27, -1, 111, 0, 0, 30, 3, 7},
        {1, 29, 28, -1, 1, 4, -1, 0, 10},
        {2, 31, 15, 112, 2, 6, -1, 0, 13},
        {1, 33, -1, -1, 1, 5, 40, 3, 16},
        {1, 35, 34, -1, 1, 4, -1, 0, 19},
        {2, 37, 18, 112, 2, 6, -1, 0, 22},
        {2, -1, 50, 108, -1, 0, -1, 0, 0},
        {1, 22, 22, -1, 1, 4, -1, 0, 0},
        {2, 24, 12, 114, 2, 5, -1, 0, 5},
        {-1, 26, -1, 115, 0, 0, 100, 3, 8},
        {1, 28, 28, -1, 1, 4, -1, 0, 11},
        {2, 30, 15, 114, 2, 5, -1, 0, 14},
        {-2, 32, -1, 113, 0, 0, 30, 3, 17},
        {1, 34, 34, -1, 1, 4, -1, 0, 20},
        {2, 36, 18, 114, 2, 5, -1, 0, 23}
    };

    public static final String[] skillNames = {
        "一柱擎天", "风火轮", "群猴闹天宫",
        "猴子偷桃", "疯火轮", "毛猴闹天宫",
        "火眼金睛", "无敌疯火轮", "神猴闹天宫",
        "御剑飞肠",
        "八戒吃西瓜", "霹雳臭蛋", "开水烫",
        "八戒啃西瓜", "霹雳铁蛋", "八戒照镜子",
        "八戒吞西瓜", "霹雳金钢蛋", "一闪", "剑气波", "冰锥", "反击", "剑气斩", "突刺冰锥",
        "水晶墙", "剑气绝", "爆裂冰锥"
    };

    /**
     * Each entry holds two or three display lines for the skill with the same index.
     */
    public static final String[][] skillDescriptions = {
        {"孙悟空必杀", "敌全体5倍伤害", "消耗怒气：100"},
        {"金箍棒旋转攻击", "敌单体2.2倍伤害"},
        {"拔猴毛召唤群猴", "敌全体1.2倍伤害"},
        {"偷取怪物物品", "敌单体40%几率"},
        {"金箍棒疯转攻击", "敌单体2.8倍伤害"},
        {"拔猴毛召唤毛猴", "敌全体1.5倍伤害"},
        {"金眼破甲5回合", "敌全体防御-30%"},
        {"金箍棒无敌攻击", "敌单体3.4倍伤害"},
        {"拔猴毛召唤神猴", "敌全体1.8倍伤害"},
        {"猪八戒必杀", "敌全体5倍伤害", "消耗怒气：100"},
        {"狂吐西瓜子", "敌单体2.2倍伤害"},
        {"投掷秘制臭鸡蛋", "敌全体1.2倍伤害"},
        {"狂暴3回合", "我单体1.3倍伤害"},
        {"狂喷西瓜子", "敌单体2.8倍伤害"},
        {"投掷秘制铁蛋", "敌全体1.5倍伤害"},
        {"停止行动2回合", "敌单体40%几率"},
        {"狂射西瓜子", "敌单体3.4倍伤害"},
        {"投掷秘制金钢蛋", "敌全体1.8倍伤害"},
        {"沙和尚必杀", "敌全体5倍伤害", "怒气：100"},
        {"剑气波攻击", "敌单体2.2倍伤害"},
        {"召唤冰锥", "敌全体1.2倍伤害"},
        {"反击攻击5回合", "敌单体普通伤害"},
        {"剑气斩击", "敌单体2.8倍伤害"},
        {"召唤突刺冰锥", "敌全体1.5倍伤害"},
        {"水晶护体3回合", "我全体防御+30%"},
        {"剑气绝杀", "敌单体3.4倍伤害"},
        {"召唤爆裂冰锥", "敌全体1.8倍伤害"}
    };

    public static byte selectedIndex = 0;

    public static byte[] saveBuffer;

    /** The current scene's random-encounter kinds (rows of /d/f.hy), and their count. */
    public static byte[] encounterKinds;
    public static int encounterKindCount;

    /**
     * Resource tables must be loaded first, since unit setup and stat recalculation read
     * itemStats.
     */
    public static void initBattle() {

        // The loaders run before any unit setup because recalcStats indexes itemStats.
        loadItemStats("i");
        loadShopItems("s");
        loadRecipes("c");
        BattleScreen.loadEnemyTable("f");
        BattleScreen.loadBossTable("fb");

        // setupUnits(true) is reached through resetLineup, and that branch reads baseStats without
        // creating it, so initStatTables must already have run. Unit 3's experience becomes
        // expForLevel(99) = 99*100*6 = 59400.
        if (GameCanvas.startNewGame) {
            resetLineup();
            initInventory();
            unitExperience[3] = expForLevel(unitLevels[3]);
            setMoney(500);
            return;
        }

        // Assumes baseStats still holds the level-1 rows and rebuilds the level growth from the
        // loaded levels. For example, hero 0 at level 10 gets 9*9=81, 2*9=18 and 7*9=63 added to
        // columns 0–2. recalcStats then keeps the loaded current values, capped.
        if (GameCanvas.loadGameRequest) {
            for (byte i = 0; i < 3; i++) {
                addLevelGrowth(i, unitLevels[i] - 1);
                recalcStats(i);
            }
            return;
        }
    }

    /**
     * Called when the ending story is dismissed and play returns to the field.
     */
    public static void afterEnding() {
    }

    /**
     * Builds three separate arrays with the same numbers, so writing to one never changes another.
     * Rows are unit ids 0–3.
     */
    public static void initStatTables() {
        baseStats = new short[][] {
            {27, 6, 21, 46, 100, 18, 8, 17, 15},
            {21, 6, 27, 50, 100, 12, 12, 17, 15},
            {24, 6, 24, 48, 100, 15, 10, 17, 15},
            {0, 0, 1, 999, 0, 99, 99, 99, 99}
        };
        currentStats = new short[][] {
            {27, 6, 21, 46, 100, 18, 8, 17, 15},
            {21, 6, 27, 50, 100, 12, 12, 17, 15},
            {24, 6, 24, 48, 100, 15, 10, 17, 15},
            {0, 0, 1, 999, 0, 99, 99, 99, 99}
        };
        maxStats = new short[][] {
            {27, 6, 21, 46, 100, 18, 8, 17, 15},
            {21, 6, 27, 50, 100, 12, 12, 17, 15},
            {24, 6, 24, 48, 100, 15, 10, 17, 15},
            {0, 0, 1, 999, 0, 99, 99, 99, 99}
        };

        statCount = baseStats[0].length;
    }

    /**
     * Puts all four units into the lineup in id order and then builds them with setupUnits(true).
     */
    private static void resetLineup() {
        lineup[0] = 0;
        lineup[1] = 1;
        lineup[2] = 2;
        lineup[3] = 3;
        lastLineupIndex = 3;
        setupUnits(true);
    }

    /**
     * With true, every hero gets level 99, items 44-i in slot 0 and 18-i in the other slots.
     * Growth for 98 levels is added, so hero 0's column 0 becomes 27+9*98=909. With false, the
     * stat tables are rebuilt and heroes start at level 1, where growth adds nothing. Equipment is
     * written directly here and inventory is not changed. Both branches fill columns 2 and 3
     * through recalcStatsAndCap.
     */
    public static void setupUnits(boolean cheat) {
        if (cheat == true) {
            for (byte i = 0; i < 3; i++) {
                unitLevels[i] = 99;
                equipment[i][0] = (byte) (44 - i);
                equipment[i][1] = (byte) (18 - i);
                equipment[i][2] = (byte) (18 - i);
                equipment[i][3] = (byte) (18 - i);
                equipment[i][4] = (byte) (18 - i);
                equipment[i][5] = (byte) (18 - i);
                unitExperience[i] = 0;
                addLevelGrowth(i, unitLevels[i] - 1);
                recalcStatsAndCap(i);
            }
        } else {
            equipment[0][0] = 28;
            equipment[1][0] = 14;
            equipment[2][0] = 0;
            initStatTables();
            for (byte i = 0; i < 3; i++) {
                unitLevels[i] = 1;
                equipment[i][1] = -1;
                equipment[i][2] = 0;
                equipment[i][3] = -1;
                equipment[i][4] = -1;
                equipment[i][5] = -1;
                unitExperience[i] = 0;
                addLevelGrowth(i, unitLevels[i] - 1);
                recalcStatsAndCap(i);
            }
        }
        unitLevels[3] = 99;
        equipment[3][0] = -1;
        equipment[3][1] = -1;
        equipment[3][2] = -1;
        equipment[3][3] = -1;
        equipment[3][4] = -1;
        equipment[3][5] = -1;

        // The pending-event flag is set to the value of the parameter.
        GameCanvas.hasPendingEvent = cheat;
    }

    /**
     * In cloud mode only soloActor is placed, and the members are arranged around it. Otherwise
     * each member is activated. On the first draw they are all stacked on the entry point and the
     * trail history is filled, so followers begin from that same spot.
     */
    public static void drawLineup(boolean firstTime) {

        if (GameCanvas.cloudMode) {

            if (firstTime) {
                BattleField.soloActor.setPosition(entryX, entryY, (byte) 0);
                fillPositionHistory();
                TileMap.setPosition(entryX - 160, entryY - 120);
            }

            BattleField.soloActor.setActive(true);
            updateLineupPositions((byte) 1);

            return;
        }

        for (byte i = 0; i <= lastLineupIndex; i++) {
            if (firstTime) {
                BattleField.actors[lineup[i]].setPosition(entryX, entryY, entryAnim);
            }
            BattleField.actors[lineup[i]].setActive(true);
        }

        if (firstTime) {
            fillPositionHistory();
            TileMap.setPosition(entryX - 160, entryY - 120);
        }
    }

    /**
     * Puts the unit in the first -1 slot after the leader. Nothing happens if all slots are full.
     * This relies on empty slots coming after lastLineupIndex and does not check whether the unit
     * is already present.
     */
    public static void addToLineup(byte index) {
        for (byte i = 1; i < 4; i++) {
            if (lineup[i] == -1) {
                lineup[i] = index;
                BattleField.actors[index].setActive(true);
                lastLineupIndex++;
                return;
            }
        }
    }

    /**
     * Searches from the back. When the unit is found, its slot is cleared and later members move
     * forward so the list stays packed. The leader in slot 0 can be removed too. An absent unit
     * changes nothing.
     */
    public static void removeFromLineup(byte index, boolean isActive) {
        for (byte i = lastLineupIndex; i >= 0; i--) {
            if (lineup[i] == index) {
                lineup[i] = -1;
                BattleField.actors[index].setActive(isActive);
                shiftLineupFrom(i);
                lastLineupIndex--;
                return;
            }
        }
    }

    /**
     * Sends the leader to the back and moves each member into the place of the one ahead. For
     * example, {0,1,2} becomes {1,2,0}: actor 2 takes actor 1's spot, actor 1 takes actor 0's, and
     * actor 0 takes actor 2's old spot, saved beforehand.
     */
    public static void rotateLineup() {
        short toTopX = BattleField.actors[lineup[lastLineupIndex]].posX;
        short toTopY = BattleField.actors[lineup[lastLineupIndex]].posY;
        byte toTopDir = BattleField.actors[lineup[lastLineupIndex]].animIndex;

        byte i = lastLineupIndex;
        // The loop goes from back to front so each copy reads a predecessor that has not moved
        // yet.
        for (i = lastLineupIndex; i > 0; i--) {
            BattleField.actors[lineup[i]].setPosition(
                BattleField.actors[lineup[i - 1]].posX,
                BattleField.actors[lineup[i - 1]].posY,
                BattleField.actors[lineup[i - 1]].animIndex);
        }
        BattleField.actors[lineup[0]].setPosition(toTopX, toTopY, toTopDir);

        byte temp = lineup[0];
        for (i = 0; i < lastLineupIndex; i++) {
            lineup[i] = lineup[i + 1];
        }
        lineup[lastLineupIndex] = temp;
    }

    /**
     * For example, {0,-1,2,3} shifted from slot 1 becomes {0,2,3,-1}. Each step blanks the slot
     * behind it, so the last slot always ends as -1.
     */
    private static void shiftLineupFrom(byte pos) {
        for (byte i = pos; i < 3; i++) {
            lineup[i] = lineup[i + 1];
            lineup[i + 1] = -1;
        }
    }

    public static boolean isInLineup(byte index) {
        for (byte i = lastLineupIndex; i >= 0; i--) {
            if (lineup[i] == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every member is placed at soloActor's position plus its own offset, facing dir, and is
     * activated.
     */
    public static void updateLineupPositions(byte dir) {
        for (byte i = 0; i <= lastLineupIndex; i++) {
            BattleField.actors[lineup[i]].setPosition(BattleField.soloActor.posX + formationOffsets[lineup[i]][0],
                    BattleField.soloActor.posY + formationOffsets[lineup[i]][1], dir);
            BattleField.actors[lineup[i]].setActive(true);
        }
    }

    /**
     * Switches to cloud travel: soloActor takes over movement and the party follows it in
     * formation.
     */
    public static void useCloud() {
        GameCanvas.cloudMode = true;
        // Snaps soloActor to the centre of the leader's 16-pixel tile, 4 pixels lower; e.g. posX
        // 37 gives tile 2 and x 40.
        int tileX = BattleField.actors[lineup[0]].posX >> 4;
        int tileY = BattleField.actors[lineup[0]].posY >> 4;
        BattleField.soloActor.setPosition((tileX << 4) + 8,
                (tileY << 4) + 8 + 4, (byte) 0);
        DrawUtil.initParticles();
        updateLineupPositions((byte) 1);
        GameCanvas.lastDirection = -1;
        BattleField.soloActor.setActive(true);
    }

    /**
     * Actors 0–3 are the party units, so only actors from index 4 on are pushed against soloActor.
     * After that, the tile under soloActor decides whether the party lands.
     */
    public static void endMove() {
        for (int i = 4; i < BattleField.actorCount; i++) {
            BattleField.soloActor.avoid(BattleField.actors[i]);
        }
        updateLineupPositions((byte) 1);
        int tileX = BattleField.soloActor.posX >> 4;
        int tileY = BattleField.soloActor.posY >> 4;
        // Tile values 0 and -2 keep the party on the cloud; any other tile places every member on
        // that tile's centre.
        if (TileMap.getTile(tileX, tileY) == 0
                || TileMap.getTile(tileX, tileY) == -2) {
            GameCanvas.cloudMode = true;
            return;
        }
        GameCanvas.cloudMode = false;
        for (byte i = 0; i <= lastLineupIndex; i++) {
            if (lineup[i] != -1) {
                BattleField.actors[lineup[i]].setPosition(
                        (tileX << 4) + 8, (tileY << 4) + 8 + 4, (byte) 1);
                    BattleField.actors[lineup[i]].setActive(true);
            }
        }
        // Every history entry is reset to the landing spot, so followers do not trail back toward
        // the old path.
        fillPositionHistory();
        GameCanvas.lastDirection = -1;
        BattleField.soloActor.setActive(false);
    }

    /**
     * Leaves cloud mode wherever soloActor is, without the tile check that endMove makes, and
     * stacks every member on that point.
     */
    public static void cancelMove() {
        GameCanvas.cloudMode = false;
        BattleField.soloActor.setActive(false);
        for (byte i = 0; i <= lastLineupIndex; i++) {
            BattleField.actors[lineup[i]].setPosition(BattleField.soloActor.posX,BattleField.soloActor.posY, (byte) 1);
            BattleField.actors[lineup[i]].setActive(true);
        }
        fillPositionHistory();
        GameCanvas.lastDirection = -1;
    }

    /**
     * The fall-through pushes the deepest follower first (depth 2, then 1, then 0). Each member's
     * position is therefore recorded before the push for a shallower depth moves it. With only the
     * leader in the lineup, nothing happens.
     */
    public static void restorePositions() {
        switch (lastLineupIndex) {
            case 3:
                pushPositionHistory(2);
                // fall through
            case 2:
                pushPositionHistory(1);
                // fall through
            case 1:
                pushPositionHistory(0);
                // fall through
            default:
                return;
        }
    }

    /**
     * After the shift, entry 0 holds the current position of the member at lineup[depth] and entry
     * 4 holds its position from four pushes earlier. The member behind is moved to that older
     * position, so each follower trails four steps behind the one ahead. Needs lineup[depth + 1]
     * to hold a unit.
     */
    private static void pushPositionHistory(int depth) {
        for (byte i = 4; i > 0; i--) {
            positionHistory[i][depth][0] = positionHistory[i-1][depth][0];
            positionHistory[i][depth][1] = positionHistory[i-1][depth][1];
            positionHistory[i][depth][2] = positionHistory[i-1][depth][2];
            positionHistory[i][depth][3] = positionHistory[i-1][depth][3];
        }

        positionHistory[0][depth][0] = (short) BattleField.actors[lineup[depth]].posX;
        positionHistory[0][depth][1] = (short) BattleField.actors[lineup[depth]].posY;
        positionHistory[0][depth][2] = (short) BattleField.actors[lineup[depth]].animIndex;
        positionHistory[0][depth][3] = (short) BattleField.actors[lineup[depth]].frameIndex;
        BattleField.actors[lineup[depth + 1]].setPosition(
                positionHistory[4][depth][0], positionHistory[4][depth][1], (byte) positionHistory[4][depth][2]);
        BattleField.actors[lineup[depth + 1]].frameIndex = (byte) positionHistory[4][depth][3];
    }

    /**
     * Writes the leader's current state into every depth and age. Followers moved by later pushes
     * therefore stay on the leader's spot until a real trail builds up.
     */
    public static void fillPositionHistory() {
        for (byte i = 0; i < 5; i++) {
            for (byte j = 0; j < 3; j++) {
                positionHistory[i][j][0] = (short) BattleField.actors[lineup[0]].posX;
                positionHistory[i][j][1] = (short) BattleField.actors[lineup[0]].posY;
                positionHistory[i][j][2] = (short) BattleField.actors[lineup[0]].animIndex;
                positionHistory[i][j][3] = (short) BattleField.actors[lineup[0]].frameIndex;
            }
        }
    }

    public static void clearSelection() {
        if (GameCanvas.lastDirection != -1) {
            GameCanvas.lastDirection = -1;
        }
    }

    /**
     * maxStats is rebuilt from baseStats. When smsEnabled, it also gets
     * getItemValue(14+unitId)*250 on column 2 and getItemValue(17+unitId)*50 on column 0. For each
     * occupied slot f, the item's columns 2 and 3 are added to the stats named in
     * statSlotIndices[f], and only when they are positive. For example, slot 0 sends column 2 to
     * stat 0 and column 3 to stat 6.
     */
    public static void recalcStats(byte unitId) {
        for (int s = 0; s < statCount; s++) {
            maxStats[unitId][s] = baseStats[unitId][s];
        }

        if (GameCanvas.smsEnabled) {
            maxStats[unitId][2] += GameCanvas.getItemValue(14 + unitId) * 250;
            maxStats[unitId][0] += GameCanvas.getItemValue(17 + unitId) * 50;
        }

        for (int f = 0; f < 6; f++) {
            if (equipment[unitId][f] <= -1) continue;
            if (statSlotIndices[f][0] > -1 && itemStats[f][equipment[unitId][f]][2] > 0) {
                maxStats[unitId][statSlotIndices[f][0]] += itemStats[f][equipment[unitId][f]][2];
            }
            if (statSlotIndices[f][1] > -1 && itemStats[f][equipment[unitId][f]][3] > 0) {
                maxStats[unitId][statSlotIndices[f][1]] += itemStats[f][equipment[unitId][f]][3];
            }
        }

        // Columns 2 and 3 are only lowered to fit the new max, column 4 is left as it is, and
        // every other column is copied from max.
        for (int s = 0; s < statCount; s++) {
            if (s == 2 || s == 3) {
                if (currentStats[unitId][s] > maxStats[unitId][s]) {
                    currentStats[unitId][s] = maxStats[unitId][s];
                }
            } else if (s != 4) {
                currentStats[unitId][s] = maxStats[unitId][s];
            }
        }
    }

    /**
     * Besides recalculating, refills columns 2 and 3 to their max. Level-ups and setup use this.
     */
    private static void recalcStatsAndCap(byte unitId) {
        recalcStats(unitId);
        currentStats[unitId][2] = maxStats[unitId][2];
        currentStats[unitId][3] = maxStats[unitId][3];
    }

    /**
     * Adds growth times levelsGained to columns 0–2. Zero levels changes nothing.
     */
    private static void addLevelGrowth(byte unitId, int levelsGained) {
        for (int s = 0; s < growingStatCount; s++) {
            baseStats[unitId][s] += levelGrowth[unitId][s] * levelsGained;
        }
    }

    /**
     * Spends experience level by level and returns the number of levels gained. For example, level
     * 1 with 30 experience pays expForLevel(1)=12 and reaches level 2 with 18 left; level 2 costs
     * 36, so it stops. A unit at level 99 or above is set to exactly 99 with its experience fixed
     * at 59400.
     */
    private static int applyExperience(byte unitId) {
        if (unitLevels[unitId] >= 99) {
            unitLevels[unitId] = 99;
            unitExperience[unitId] = expForLevel(unitLevels[unitId]);
            return 0;
        }

        byte oldLevel = unitLevels[unitId];
        while (getExperience(unitId) >= expForLevel(unitLevels[unitId])) {
            unitExperience[unitId] -= expForLevel(unitLevels[unitId]);
            unitLevels[unitId]++;
        }
        if (oldLevel < unitLevels[unitId]) {
            addLevelGrowth(unitId, unitLevels[unitId] - oldLevel);
            recalcStatsAndCap(unitId);
            return unitLevels[unitId] - oldLevel;
        }
        return 0;
    }

    /**
     * The level count returned by applyExperience is not used here; previewLevelGain gives that
     * figure before the experience is applied.
     */
    public static void gainExperience(byte unitId, int expGained) {
        unitExperience[unitId] += expGained;
        applyExperience(unitId);
    }

    /**
     * Runs the same loop as applyExperience on local copies, so no state changes.
     */
    public static int previewLevelGain(int unitId, int expGained) {
        if (unitLevels[unitId] >= 99) return 0;
        byte level = unitLevels[unitId];
        int exp = unitExperience[unitId] + expGained;
        while (exp >= expForLevel(level)) {
            exp -= expForLevel(level);
            level++;
        }
        if (level > unitLevels[unitId]) {
            return level - unitLevels[unitId];
        }
        return 0;
    }

    /**
     * The cost to leave a level, for example 2*3*6=36 for level 2 and 1*2*6=12 for level 1.
     */
    public static int expForLevel(int level) {
        return level * (level + 1) * 6;
    }

    public static int getExperience(int unitId) {
        return unitExperience[unitId];
    }

    public static byte getLevel(int unitId) {
        return unitLevels[unitId];
    }

    /**
     * Raises the level directly without touching experience or capping at 99, then applies growth
     * and refills columns 2 and 3.
     */
    public static void addLevels(int unitId, int levels) {
        unitLevels[unitId] += levels;
        addLevelGrowth((byte) unitId, levels);
        recalcStatsAndCap((byte) unitId);
    }

    /**
     * Only table 6 starts with items: item 0 and item 5, five of each.
     */
    private static void initInventory() {
        inventory[0] = new short[][] {};
        inventory[1] = new short[][] {};
        inventory[2] = new short[][] {};
        inventory[3] = new short[][] { };
        inventory[4] = new short[][] { };
        inventory[5] = new short[][] { };
        inventory[6] = new short[][] {{0, 5}, {5, 5}};
        inventory[7] = new short[][] { };
    }

    /**
     * The code packs the table into its hundreds, so 612 means table 6, item 12.
     */
    public static void addItemByCode(int itemCode, int magnitude) {
        addItem((byte)(itemCode / 100), (byte)(itemCode % 100), magnitude);
    }

    public static void equipItem(byte unitId, byte tableIndex, byte newItemIndex) {
        // The item being replaced goes back into the held-item table and the new one is taken out;
        // negative indices are ignored by addItem, so an empty slot on either side is allowed.
        addItem(tableIndex, equipment[unitId][tableIndex], 1);
        equipment[unitId][tableIndex] = newItemIndex;
        addItem(tableIndex, newItemIndex, -1);
        // Bonuses change, and current values in columns 2 and 3 drop to the new max if they are
        // over it; they are never raised here.
        recalcStats(unitId);
    }

    /**
     * One of the item is taken from table 6 first. Item 13 refills columns 2 and 3, and item 12
     * sets column 4 to 100. Then the item's positive columns 2 and 3 are added to current values,
     * each capped at its max.
     */
    public static void applyItemEffect(byte unitId, byte itemId) {
        addItem((byte) 6, itemId, -1);

        if (itemId == 13) {
            currentStats[unitId][2] = maxStats[unitId][2];
            currentStats[unitId][3] = maxStats[unitId][3];
        } else if (itemId == 12) {
            currentStats[unitId][4] = 100;
        }

        if (itemStats[6][itemId][2] > 0) {
            currentStats[unitId][2] += itemStats[6][itemId][2];
            if (currentStats[unitId][2] > maxStats[unitId][2]) {
                currentStats[unitId][2] = maxStats[unitId][2];
            }
        }
        if (itemStats[6][itemId][3] > 0) {
            currentStats[unitId][3] += itemStats[6][itemId][3];
            if (currentStats[unitId][3] > maxStats[unitId][3]) {
                currentStats[unitId][3] = maxStats[unitId][3];
            }
        }
    }

    /**
     * Rows are found by item index. An existing row has delta added and is removed once its count
     * reaches zero or less. A missing item is appended as a new row when delta is positive, and
     * ignored when delta is negative. Each insertion or removal replaces the table's array with
     * one of the new length.
     */
    public static void addItem(byte tableIndex, byte itemIndex, int delta) {
        if (itemIndex < 0 || tableIndex < 0 || delta == 0) return;
        short oldEntries[][];
        int size = inventory[tableIndex].length;
        for (int u = 0; u < size; u++) {
            if (itemIndex == inventory[tableIndex][u][0]) {
                inventory[tableIndex][u][1] += delta;
                if (inventory[tableIndex][u][1] <= 0) {
                    removeItem(tableIndex, u, size);
                }
                return;
            }
        }
        if (delta < 0) return;
        oldEntries = inventory[tableIndex];
        inventory[tableIndex] = new short[size + 1][2];
        // Copies the row references into the larger array and then fills the new last row.
        System.arraycopy(oldEntries, 0, inventory[tableIndex], 0, size);
        inventory[tableIndex][size][0] = itemIndex;
        inventory[tableIndex][size][1] = (short) delta;
    }

    /**
     * count is the old length. For example, count 3 with removeAt 1 keeps rows 0 and 2 in a new
     * two-row array.
     */
    private static void removeItem(byte table, int removeAt, int count) {
        short[][] current = inventory[table];
        inventory[table] = new short[count - 1][2];
        System.arraycopy(current, 0, inventory[table], 0, removeAt);
        System.arraycopy(current, removeAt + 1, inventory[table], removeAt, count - removeAt - 1);
    }

    /**
     * When the slot is occupied, a {-2, -1} row is put first; held entries are kept only if their
     * item belongs to this unit or to any unit (-1 in column 0). The returned rows are the same
     * arrays as in inventory, so writes through them change the held counts.
     */
    public static short[][] getEquipCandidates(byte slot, byte unitId) {
        short[][] result;
        short[][] entries = new short[0][];
        int offset = 0;

        if (equipment[unitId][slot] > -1) {
            // The {-2,-1} row is a fresh array and is not linked to any held count.
            entries = new short[][]{{-2, -1}};
            offset = 1;
        }

        if (inventory[slot] == null) {
            return entries;
        }
        int total = inventory[slot].length;
        // Holds the positions of matching rows in inventory order; only the first count entries
        // are used.
        int[] validIndices = new int[total];
        for (int i = 0; i < total; i++) {
            validIndices[i] = -1;
        }

        int count = 0;
        for (int s = 0; s < total; s++) {
            if (itemStats[slot][inventory[slot][s][0]][0] == unitId
                || itemStats[slot][inventory[slot][s][0]][0] == -1) {
                validIndices[count++] = s;
            }
        }

        if (count == 0) {
            return entries;
        }

        result = new short[count + offset][2];
        if (offset == 1) {
            result[0] = new short[]{-2, -1};
        }

        for (int i = 0; i < count; i++) {
            result[i + offset] = inventory[slot][validIndices[i]];
        }

        return result;
    }

    /**
     * A positive amount always succeeds; a negative one that would make money go below zero is
     * undone and returns false.
     */
    public static boolean addMoney(int amount) {
        money += amount;
        // For example, money 30 with amount -50 drops to -20, is put back to 30, and false is
        // returned.
        if (amount < 0 && money < 0) {
            money -= amount;
            return false;
        }
        return true;
    }

    public static int getMoney() {
        return money;
    }

    public static void setMoney(int value) {
        money = value;
    }

    public static int getCoins() {
        return coins;
    }

    public static void setCoins(int value) {
        coins = value;
    }

    /**
     * For each of 8 tables, the file gives a row count byte followed by two unsigned bytes per
     * row. Since the path starts with '/', the resource is looked up from the classpath root.
     */
    private static void loadShopItems(String resourceName) {
        try {
            DataInputStream input = new DataInputStream(
                resourceName.getClass().getResourceAsStream("/d/" + resourceName + ".hy"));
            int c;
            shopItems = new short[8][][];
            for (int t = 0; t < 8; t++) {
                c = input.readUnsignedByte();
                shopItems[t] = new short[c][2];
                for (int e = 0; e < c; e++) {
                    for (int s = 0; s < 2; s++) {
                        shopItems[t][e][s] = (short) input.readUnsignedByte();
                    }
                }
            }
            input.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Same layout as the shop file but with five signed bytes per row, so values run from -128 to
     * 127.
     */
    private static void loadRecipes(String resourceName) {
        try {
            DataInputStream input = new DataInputStream(
                resourceName.getClass().getResourceAsStream("/d/" + resourceName + ".hy"));
            int c;
            recipes = new short[8][][];
            for (int t = 0; t < 8; t++) {
                c = input.readUnsignedByte();
                recipes[t] = new short[c][5];
                for (int r = 0; r < c; r++) {
                    for (int e = 0; e < 5; e++) {
                        recipes[t][r][e] = (short) input.readByte();
                    }
                }
            }
            input.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * For each of 8 tables, the file gives an item count, that many UTF names, a column count n,
     * and then count×n shorts. The number of columns can differ from table to table.
     */
    private static void loadItemStats(String resourceName) {
        try {
            DataInputStream input = new DataInputStream(
                resourceName.getClass().getResourceAsStream("/d/" + resourceName + ".hy"));
            int n;
            int c;
            itemStats = new short[8][][];
            itemNames = new String[8][];
            for (int t = 0; t < 8; t++) {
                c = input.readUnsignedByte();
                itemNames[t] = new String[c];
                for (int s = 0; s < c; s++) {
                    itemNames[t][s] = input.readUTF();
                }
                n = input.readUnsignedByte();
                itemStats[t] = new short[c][n];
                for (int s = 0; s < c; s++) {
                    for (int j = 0; j < n; j++) {
                        itemStats[t][s][j] = input.readShort();
                    }
                }
            }
            input.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * After this, recalcStats, getEquipCandidates and applyItemEffect need initBattle to load
     * itemStats again; inventory itself is kept.
     */
    public static void clearLoadedData() {
        itemStats = null;
        itemNames = null;
        shopItems = null;
        recipes = null;
    }

}

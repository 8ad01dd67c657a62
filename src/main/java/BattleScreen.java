/*
 * Runs one turn-based battle between three heroes and one to three enemies: reset() builds the
 * units and rewards, update() is called each frame and advances a state machine, and render()
 * draws the field, the panels and whichever menu the current state shows. Every change of state
 * goes through setState, whose entry actions clear per-action fields, set the status line and, for
 * state 7, compute the pending amounts via prepareTurn. An action moves from a menu state to a
 * target state to state 7, where the animation runs, a ten-frame pause shows the numbers, and an
 * apply method writes the result before returning to state -1 to pick the next actor. Hero stats
 * live in BattleState.currentStats while enemy stats live in unitStats; cursorIndex indexes the
 * hero side, targetIndex the enemy side, and the value 100 in either means the whole side. The
 * static tables filled by loadEnemyTable and loadBossTable, plus baseLevel or bossKinds and
 * bossCount, must be set before reset() runs.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold one battle and are rebuilt by reset(); static fields hold loaded tables and
 * values that other screens read or set between battles, such as actionType and pendingItemId.
 */
public final class BattleScreen {
  /**
   * Current phase; update and render both switch on it. Assign it only through setState so the
   * entry actions for the new phase run.
   */
  private int state;
  /**
   * Kind of action in progress, read by prepareTurn, updateAction and drawDamageNumbers: -100
   * while picking the acting hero, -2 and -1 a hero-side item or skill on all heroes or one hero,
   * 0 a normal hero attack, 1 and 2 a hero skill on one or all enemies, 8 and 9 an enemy healing
   * all or one enemy, 10 a normal enemy attack, 11 and 12 an enemy skill on one or all heroes.
   */
  public static int actionType;
  /**
   * Hero-side index: the hero being picked or hit. 100 selects all heroes, so comparisons against
   * heroCount tell a single hero from the whole side.
   */
  private int cursorIndex = -1;
  /**
   * Hero who owns the current action; action points, morale gains and skill costs are charged to
   * this slot. It also indexes layoutSpacing and Theme.zoneGradients for the ultimate effect.
   */
  private int activeIndex = -1;
  /**
   * Enemy-side index being picked or hit; 100 selects all enemies.
   */
  private int targetIndex = -1;
  /**
   * Enemy index saved when a menu opens so cancelling restores the previous target; during an
   * enemy turn it holds the acting enemy, whose cooldown heal and applyEnemyDamage consume and
   * whose animation updateSkillDone waits on.
   */
  private int lastTargetIndex = -1;
  /**
   * Cycles 0 to 15 in update; frameCounter >> 3 << 2 turns it into a 0 or 4 pixel bob for the
   * target markers.
   */
  private int frameCounter = 0;
  private String statusText = "";
  /**
   * The skill-slot count is fixed from the first hero's row, so every hero's row in heroSkills must
   * have the same length.
   */
  private final byte skillSlotCount = (byte) BattleState.heroSkills[0].length;
  /**
   * Number of leading skill slots the hero may use, set by calcSkillLevel on entering state 3;
   * higher slots are drawn greyed and cannot be confirmed.
   */
  private byte learnedCount;
  /**
   * First of the three visible rows of the skill list.
   */
  private byte pageTop;
  /**
   * Highlighted skill slot, 0 to skillSlotCount - 1, wrapping at both ends.
   */
  private byte cursorSlot;
  /**
   * Turns on the scrolling flash images that drawFlash shows during state 7; set when a boss with
   * an image number uses a skill and cleared by updateSkillDone.
   */
  private boolean flashActive = false;
  /**
   * True while an ultimate plays: render swaps the background for the moving bars and
   * drawParticles shakes the camera until setMenuMode(false) restores it.
   */
  private boolean showOverlay = false;
  /**
   * Set by prepareTurn when a hit is doubled; drawDamageNumbers uses it to pick the number style.
   */
  private boolean critical = false;
  /**
   * Two-phase timer for state 7: -1 while the action animation runs, then 0 once it ends, after
   * which updateAction counts it up and applies the result at 10. drawDamageNumbers draws only
   * while it is 0 or more, so numbers show for those ten frames.
   */
  private int phaseTimer = -1;
  /**
   * Frames since the action started, reset by prepareTurn; hit effects are spawned at fixed counts
   * and the ultimate bars stop once it passes layoutSpacing[activeIndex].
   */
  private int turnTimer = 0;
  /**
   * Item code being used, or -1; the code splits as row = id / 100 and column = id % 100 into
   * BattleState.itemStats, so 305 is row 3, column 5. Entering states -1, 1 and 11 clears it.
   */
  public static int pendingItemId = -1;
  /**
   * Row of BattleState.skillTable for the current skill, or -1; resetSkillState switches on it to
   * apply status skills.
   */
  public int selectedSkillId = -1;
  /**
   * Creature id for the action effect from skillTable column 3: values above 105 spawn a skill
   * effect, 105 spawns the item effect, lower values spawn nothing.
   */
  public int effectId = -1;
  /**
   * How the caster moves during the effect (skillTable column 4, with effectParam from column 5 as
   * the animation): -1 hides it, 0 plays the animation in place, 1 moves it onto the target, 2
   * moves it to the first slot of the three-enemy layout.
   */
  public int effectMode = -1;
  public int effectParam = -1;
  /**
   * The four particle arrays are shared: initParticles fills them for the ultimate bars, using the
   * speed array as bar width, and initFlashParticles reuses X, Y and step for the flash images, so
   * the two effects must not run together.
   */
  private int[] particleX = new int[6];
  private int[] particleY = new int[6];
  private int[] particleSpeed = new int[6];
  private int[] particleStep = new int[6];
  /**
   * Counter-attack flags per hero: applyEnemyDamage sets one when a hero carrying status bit 0x20
   * survives a hit, and findPendingHero consumes it so advanceTurn gives that hero a free normal
   * attack before the enemies act.
   */
  private int[] learnedFlags = new int[4];
  /**
   * Name of the skill learned at the level being shown, from getRewardName.
   */
  private String rewardText = "";
  /**
   * Skill-learned step of the reward sequence: -1 none, 0 pending while the level text is still on
   * screen, 1 showing the skill; the next confirm after 1 clears it.
   */
  private byte learnedSkillFlag = -1;
  /**
   * Level-up step: -1 none, 0 levels pending but not yet shown, above 0 showing the level held in
   * rewardLevels.
   */
  private byte levelUpFlag = -1;
  /**
   * Makes endBattle open page -2 only once per defeat; setState(12) and reviveParty clear it.
   */
  public static boolean actionDone = false;
  /**
   * Holds the cost of the highlighted skill, computed by drawSkillMenu while drawing;
   * updateSkillMenu checks and prepareTurn deducts the value from the last drawn frame, so the
   * cost drawn is the cost paid.
   */
  private int menuIndex = 0;
  /**
   * Index into menuOrder and menuSprites of the highlighted command, 0 to 5, wrapping.
   */
  private int menuPage = 0;
  /**
   * Command highlighted when a choice was last confirmed, restored by resetMenu(false) when
   * returning from a sub-menu or a cancel.
   */
  private int savedMenuPage = 0;
  /**
   * Command code of each of the six menu icons, also used as each icon's idle animation; the
   * highlighted icon plays code + 1, except the attack icon, which uses the per-hero pair 10 + 2 *
   * hero and the one after. updateHeroMenu and refreshMenu switch on these codes.
   */
  private final byte[] menuOrder = new byte[] { 10, 8, 2, 4, 0, 6 };
  /**
   * Horizontal offsets of the six icons from centerX, 28 pixels apart: icon 5 sits at the far left
   * and icons 0 to 4 follow it to the right, so stepping menuPage from 0 down to 5 moves to the
   * icon on the left.
   */
  private int[] menuOffsets = new int[] { -42, -14, 14, 42, 70, -70 };
  /**
   * Centre level for random enemies, which get baseLevel - 1 to baseLevel + 1, never below 1.
   */
  public static byte baseLevel;
  /**
   * World position of the screen centre at battle start, the camera plus (160, 120); layout
   * offsets and menu positions are relative to it and setMenuMode restores the camera from it.
   */
  private int centerX;
  private int centerY;
  /**
   * Two encounter kinds rolled per random battle; randomizeEnemy picks one of them for each enemy,
   * so a random battle mixes at most two kinds.
   */
  private byte enemyTypeA;
  private byte enemyTypeB;
  private byte enemyCount;
  private byte heroCount;
  private Image background;
  private Image[] heroIcons = new Image[3];
  private Image frameImage;
  private Image flashImage;
  private Image targetMark;
  private Image statusIcons;
  private Image levelIcon;
  /**
   * Kind per enemy, compared by hasSameKind so enemies of one kind share a copied creature.
   */
  private byte[] enemyKinds = new byte[3];
  /**
   * Sprite number per enemy: spawnCreature(sprite + 116) builds it, sprite % 3 picks the base stat
   * row, and it indexes unitBaseHp.
   */
  private byte[] enemySprites = new byte[3];
  /**
   * Shown in the target status line and used for experience, money, drops and skill 3.
   */
  private byte[] enemyLevels = new byte[3];
  /**
   * Pending action per enemy, refilled to 1 each round; advanceTurn lets an enemy act while its
   * value is positive. The refill loops run over heroCount, which initBattle fixes at 3, so all
   * three slots are refilled.
   */
  private int[] enemyCooldown = new int[3];
  /**
   * Actions left per hero this round; 1 at round start and decremented when the hero's action
   * resolves or an escape fails.
   */
  private int[] actionPoints = new int[3];
  /**
   * Vertical lift for an enemy's bar, markers and numbers, taken from unitBaseHp by sprite number.
   */
  private byte[] enemyOffsets = new byte[3];
  /**
   * Amount per slot computed by prepareTurn, indexed by hero for hero-side targets and by enemy
   * for enemy-side targets; drawDamageNumbers shows it and the apply methods use it, and on hits a
   * 0 is drawn as the miss image.
   */
  private int[] damageValues = new int[3];
  /**
   * Flash image number per boss from boss column 12; -1 disables the flash. Read only in scripted
   * battles.
   */
  private byte[] enemyItemIds = new byte[3];
  /**
   * Heroes occupy slots 0 to heroCount - 1 and enemy i sits at heroCount + i.
   */
  private Creature[] units;
  /**
   * Draw order of units, sorted by posY so lower sprites are drawn over higher ones; re-sort after
   * any position change.
   */
  private byte[] turnOrder;
  /**
   * Next effectSprites slot to reuse, wrapping at 6 so the oldest effect is overwritten.
   */
  private byte spriteCursor = 0;
  private Creature[] effectSprites = new Creature[6];
  /**
   * Status per row: column 0 is a bit mask and bit 1 << n set means column n holds the turns left.
   * Enemy rows use bits 2 and 8, hero rows bits 4, 0x10 and 0x20; the same three rows serve both
   * sides, indexed by hero or enemy slot depending on the bit.
   */
  private byte[][] statusFlags = new byte[3][6];
  /**
   * Effect creature of the current skill or item, alive from setMenuMode(true) to
   * setMenuMode(false).
   */
  private Creature effectSprite;
  /**
   * Six command icons, built once in setupUnits and re-animated by refreshMenu.
   */
  private Creature[] menuSprites = new Creature[6];
  private String[] unitNames = new String[3];
  /**
   * Enemy stat rows: random enemies get 7 columns, bosses bossStatCount. Columns read are 0 attack
   * against heroes, 1 defence, 2 hit points, 5 evade and 6 critical chance in percent; columns 9
   * to 11 (skill chance, skill action type, percent scale) are read only in scripted battles.
   */
  private int[][] unitStats = new int[3][];
  /**
   * Hit points each enemy started with; caps healing and scales the health bar.
   */
  private int[] maxHp = new int[3];
  /**
   * Base animation number for each enemy's creature: +0 idle, +1 attack, +4 skill; nonzero only
   * for some boss kinds.
   */
  private int[] spriteOffset = new int[3];
  /**
   * Sums of hero levels, and of hero plus enemy levels, built in setupUnits; setupBossRewards
   * overwrites them.
   */
  private short totalPower = 0;
  private short totalPowerCopy = 0;
  /**
   * Reward list: slots 0 to heroCount - 1 hold each hero's experience, slot heroCount the money,
   * and any further slots item codes appended when a drop roll succeeds.
   */
  private int[] rewards;
  /**
   * Levels each hero will gain from its experience, from BattleState.previewLevelGain; counted
   * down as updateReward shows each level.
   */
  private byte[] rewardCounts;
  /**
   * Length of rewards once setup ends; the reward sequence stops after the last slot.
   */
  private byte rewardCount;
  /**
   * Reward step on screen: -1 is the victory banner, then each hero, the money slot, then items.
   */
  private byte rewardIndex;
  /**
   * Experience per hero after the multipliers in setupUnits, so loadUnit can restore it after a
   * knockout zeroed it.
   */
  private int[] baseRewards = new int[3];
  /**
   * Level shown during level-up steps, starting from the hero's current level.
   */
  private byte[] rewardLevels;
  /**
   * Percent chance for an item drop, compared as randomRange(0, 100) <= dropChance; 110 always
   * passes.
   */
  private byte dropChance = 0;
  /**
   * Number of rows in unitNameTable and unitKindTable; random enemy kinds are clamped below it.
   * Starts as 26, the length of unitBaseHp, and loadEnemyTable replaces it.
   */
  private static byte unitCount = 26;
  /**
   * Base stats for random enemies, one row per sprite % 3 with seven columns; the first three grow
   * by unitGrowth per level above 1. For row 0 at level 5: 18 + 4 * 6 = 42, 12 + 4 * 4 = 28, and
   * 66 + 4 * 22 = 154 hit points.
   */
  private static final byte[][] unitBaseStats = new byte[][] {
    new byte[] { 18, 12, 66, 0, 0, 10, 8 },
    new byte[] { 21, 9, 66, 0, 0, 8, 6 },
    new byte[] { 15, 15, 66, 0, 0, 12, 10 }
  };
  public static final byte[][] unitGrowth = new byte[][] {
    new byte[] { 6, 4, 22 },
    new byte[] { 7, 3, 22 },
    new byte[] { 5, 5, 22 }
  };
  /**
   * Columns per row of levelItemTable, read from the enemy table file.
   */
  private static byte growthCols = 1;
  /**
   * Item codes by enemy level band: row = level / 15 and a random column, so a level 31 enemy
   * draws from row 2.
   */
  private static short[][] levelItemTable;
  private static String[] unitNameTable;
  private static byte[] unitKindTable;
  private static String[] bossNames;
  private static short[][] bossStats;
  private static byte bossStatCount;
  private static byte bossTableCount;
  /**
   * Boss kinds for a scripted battle, indexing bossNames and bossStats; bossCount of them are
   * used, and both must be set before reset().
   */
  public static byte[] bossKinds = new byte[3];
  public static byte bossCount = -1;
  /**
   * Positions by side size: layout[count - 1][slot] is an {x, y} offset from the centre. Heroes
   * stand at centre + x and enemies mirror to centre - x, so in a two-enemy battle slot 1 stands
   * at centerX - 75, centerY - 10.
   */
  private final byte[][][] layout = new byte[][][] {
    new byte[][] { new byte[]{ 55, 15 } },
    new byte[][] { new byte[]{ 65, 40 }, new byte[]{ 75, -10 } },
    new byte[][] { new byte[]{ 55, 15 }, new byte[]{ 40, -20 }, new byte[]{ 70, 50 } }
  };
  /**
   * Frames of the ultimate bar effect for each hero, indexed by activeIndex and compared with
   * turnTimer.
   */
  private final byte[] layoutSpacing = new byte[] { 100, 30, 20 };
  /**
   * Indexed by enemy sprite number; setupUnits copies the entry into enemyOffsets as that enemy's
   * vertical lift, so it needs an entry for every sprite number in use.
   */
  private static final byte[] unitBaseHp = new byte[] {
    58, 53, 54, 54, 48, 55, 55, 70, 56, 42, 60, 56, 57, 57, 64, 69, 69, 92, 92, 76,
    72, 92, 95, 78, 104, 100
  };

  /**
   * Starts a new battle: builds units and rewards, then enters state -1 so the first update picks
   * who acts. Must follow the table loads and, for scripted battles, the setting of bossKinds and
   * bossCount.
   */
  public final void reset() {
    EquipmentScreen.showMessage = false;
    initBattle();
    setState(-1);
    targetIndex = 0;
    cursorIndex = 0;
  }

  /**
   * Draws back to front: background or ultimate bars, the status line, units and hero panels, the
   * overlay for the current state, damage numbers, and any pending message last so it stays on
   * top.
   */
  public final void render(Graphics graphics) {
    DrawUtil.fillScreen(graphics, Theme.colorMain);
    if (!showOverlay) {
      // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the field image ends at y 195 where the
      // hero panels begin.
      graphics.drawImage(background, 0, 195, 36);
    } else {
      drawParticles(graphics);
    }
    DrawUtil.drawCornerBox(graphics, 0, 0, 320, 30, 0);
    DrawUtil.drawText(graphics, statusText, 6, 16 - Theme.halfHeight, 0, 16777159);
    drawUnits(graphics);
    switch (state) {
      case 0:
        drawTargetMarkers(graphics, true, false);
        break;
      case 1:
        DrawUtil.drawCornerBox(graphics, 72, 165, 176, 25, 0);
        for (int i = 0; i < menuSprites.length; i++) {
          menuSprites[i].draw(graphics);
        }
        break;
      case 2:
        drawTargetMarkers(graphics, false, true);
        break;
      case 3:
        drawSkillMenu(graphics, cursorIndex);
        break;
      case 4:
        drawInfoPanel(graphics, cursorIndex);
        break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      default:
        break;
      case 11:
        drawReward(graphics);
        break;
    }
    drawDamageNumbers(graphics);
    EquipmentScreen.paintMessage(graphics);
  }

  /**
   * Spreads the six bars off screen to the left (x -120 to -60) with random widths of 60 to 120
   * and speeds of 40 to 80 pixels a frame.
   */
  private void initParticles() {
    for (int i = 0; i < 6; i++) {
      particleX[i] = MathUtil.randomRange(-120, -60);
      particleY[i] = MathUtil.randomRange(30, 189);
      particleSpeed[i] = MathUtil.randomRange(60, 120);
      particleStep[i] = MathUtil.randomRange(40, 80);
    }
  }

  private void drawParticles(Graphics graphics) {
    // The bars stop once turnTimer exceeds this hero's limit, leaving the plain fill behind the
    // units.
    if (turnTimer > layoutSpacing[activeIndex]) {
      return;
    }
    // Shakes the camera by up to 2 pixels each frame around its home position; setMenuMode(false)
    // puts it back.
    TileMap.setPosition(centerX - 160 + MathUtil.randomRange(-2, 2), centerY - 120 + MathUtil.randomRange(-2, 2));
    for (int i = 0; i < 6; i++) {
      drawBar(graphics, particleX[i], particleY[i], particleSpeed[i], 6);
      particleX[i] += particleStep[i];
      // A bar that has left the right edge is respawned at the left with new values, so six bars
      // stream across for as long as drawing continues.
      if (particleX[i] > 320) {
        particleX[i] = MathUtil.randomRange(-120, -60);
        particleY[i] = MathUtil.randomRange(30, 189);
        particleSpeed[i] = MathUtil.randomRange(60, 120);
        particleStep[i] = MathUtil.randomRange(40, 80);
      }
    }
  }

  /**
   * Draws a horizontal streak as five nested bands, each narrower than the last, with the outer
   * band trimmed at its corners so the ends look rounded. For width 80 the innermost band spans x
   * + 20 to x + 60.
   */
  private void drawBar(Graphics graphics, int x, int y, int width, int height) {
    // activeIndex starts at -1 before any hero has acted; clamping keeps the gradient row index
    // valid.
    if (activeIndex < 0) {
      activeIndex = 0;
    }
    graphics.setColor(Theme.zoneGradients[activeIndex][0]);
    graphics.fillRect(x, y + 2, width, height - 4);
    graphics.fillRect(x + 3, y + 1, width - 6, height - 2);
    graphics.fillRect(x + 7, y, width - 14, height);
    graphics.setColor(Theme.zoneGradients[activeIndex][1]);
    graphics.fillRect(x + 7, y + 2, width - 14, height - 4);
    graphics.fillRect(x + 10, y + 1, width - 20, height - 2);
    graphics.setColor(Theme.zoneGradients[activeIndex][2]);
    graphics.fillRect(x + 12, y + 2, width - 24, height - 4);
    graphics.setColor(Theme.zoneGradients[activeIndex][3]);
    graphics.fillRect(x + 17, y + 2, width - 34, height - 4);
    graphics.setColor(Theme.zoneGradients[activeIndex][4]);
    graphics.fillRect(x + 20, y + 2, width - 40, height - 4);
  }

  /**
   * Flash images start at the left edge and move 10 to 25 pixels a frame.
   */
  private void initFlashParticles() {
    for (int i = 0; i < 6; i++) {
      particleX[i] = 0;
      particleY[i] = MathUtil.randomRange(30, 189);
      particleStep[i] = MathUtil.randomRange(10, 25);
    }
  }

  private void drawFlash(Graphics graphics) {
    if (flashActive) {
      DrawUtil.resetClip(graphics);
      for (int i = 0; i < 6; i++) {
        graphics.drawImage(flashImage, particleX[i], particleY[i], 0);
        particleX[i] += particleStep[i];
        // Images wrap after x 380, past the 320-pixel screen, so each leaves fully before
        // reappearing.
        if (particleX[i] > 380) {
          particleX[i] = 0;
          particleY[i] = MathUtil.randomRange(30, 189);
          particleStep[i] = MathUtil.randomRange(10, 25);
        }
      }
      return;
    }
  }

  /**
   * Per-frame driver: paused while a message is shown, otherwise dispatches on state. State 12
   * falls through to endBattle.
   */
  public final void update() {
    if (EquipmentScreen.showMessage) {
      return;
    }
    frameCounter++;
    if (frameCounter > 15) {
      frameCounter = 0;
    }
    switch (state) {
      case -1:
        advanceTurn();
        return;
      case 0:
        selectUnit();
        return;
      case 1:
        updateHeroMenu();
        return;
      case 2:
        updateTargetSelect();
        return;
      case 3:
        updateSkillMenu();
        return;
      case 4:
        updateMorale();
        return;
      case 5:
        // Returning from the item screen: actionType -1 starts hero target selection on the
        // current hero with the item effect 105; any other value drops the item choice and reopens
        // the command menu.
        if (actionType == -1) {
          activeIndex = cursorIndex;
          selectedSkillId = -1;
          effectId = 105;
          effectMode = 0;
          effectParam = 0;
          setState(0);
          return;
        }
        pendingItemId = -1;
        resetMenu(false);
        setState(1);
        return;
      // Returning from the screen opened by command 0 always goes back to the command menu.
      case 6:
        resetMenu(false);
        setState(1);
        return;
      case 7:
        updateAction();
        return;
      case 11:
        updateReward();
        return;
      default:
        return;
      case 10:
        // Scripted battles cannot be fled; the message is posted and the turn continues.
        if (GameCanvas.scriptedBattle) {
          EquipmentScreen.postMessage("\u65e0\u6cd5\u9003\u8dd1", 16777159);
          setState(-1);
          return;
        }
        // Rolls 0 to 100 and succeeds above 50; when GameCanvas.isItemLocked(12) is true the roll
        // is forced to 110, so escape always succeeds.
        int i = MathUtil.randomRange(0, 100);
        if (GameCanvas.isItemLocked(12)) {
          i = 110;
        }
        if (i > 50) {
          EquipmentScreen.postMessage("\u6210\u529f\u9003\u8dd1", 16777159);
          GameCanvas.setState(14);
          return;
        }
        EquipmentScreen.postMessage("\u9003\u8dd1\u5931\u8d25", 16777159);
        setState(-1);
        // A failed escape costs the active hero's action.
        actionPoints[activeIndex]--;
        return;
      case 12:
        break;
    }
    endBattle();
  }

  /**
   * Draws the numbers of the pending action only during the ten-frame pause, placing each next to
   * its unit using layout and enemyOffsets; on hits a value of 0 is drawn as the miss image
   * instead of a number.
   */
  private void drawDamageNumbers(Graphics graphics) {
    if (phaseTimer < 0) {
      return;
    }
    switch (actionType) {
      case -2:
      case -1:
        for (int i1 = 0; i1 < heroCount; i1++) {
          if ((cursorIndex == 100 || cursorIndex == i1) && BattleState.currentStats[i1][2] > 0) {
            // Hero-side restores draw a small sign image followed by the amount, for each targeted
            // hero still standing.
            DrawUtil.drawImageRegion(graphics, BattleField.sharedImages[1], 90, 0, 10, 15, 0, layout[heroCount - 1][i1][0] + 160, layout[heroCount - 1][i1][1] + 120 - 65);
            DrawUtil.drawNumber(graphics, damageValues[i1], layout[heroCount - 1][i1][0] + 160 + 10, layout[heroCount - 1][i1][1] + 120 - 50, 1, 36);
          }
        }
        return;
      case 0:
        // Normal hero attack: only the single target's value is shown, and the random y jitter of
        // up to 2 pixels makes the number shake.
        if (damageValues[targetIndex] == 0) {
          DrawUtil.drawImageRegion(graphics, BattleField.sharedImages[1], 110, 0, 38, 15, 0, 160 - layout[enemyCount - 1][targetIndex][0] - 28, layout[enemyCount - 1][targetIndex][1] + 120 - enemyOffsets[targetIndex]);
          return;
        }
        DrawUtil.drawNumber(graphics, damageValues[targetIndex], 160 - layout[enemyCount - 1][targetIndex][0] - 10, layout[enemyCount - 1][targetIndex][1] + 120 - enemyOffsets[targetIndex] + MathUtil.randomRange(-2, 2), critical ? 0 : 1, 33);
        return;
      case 1:
      case 2:
        for (int i1 = 0; i1 < enemyCount; i1++) {
          if (targetIndex == 100 || targetIndex == i1) {
            if (damageValues[i1] == 0) {
              DrawUtil.drawImageRegion(graphics, BattleField.sharedImages[1], 110, 0, 38, 15, 0, 160 - layout[enemyCount - 1][i1][0] - 28, layout[enemyCount - 1][i1][1] + 120 - enemyOffsets[i1]);
            } else if (unitStats[i1][2] > 0) {
              DrawUtil.drawNumber(graphics, damageValues[i1], 160 - layout[enemyCount - 1][i1][0] - 10, layout[enemyCount - 1][i1][1] + 120 - enemyOffsets[i1] + MathUtil.randomRange(-2, 2), 0, 33);
            }
          }
        }
        return;
      // Enemy heals use the sign image like hero restores, drawn on the enemy side.
      case 8:
      case 9:
        for (int i1 = 0; i1 < enemyCount; i1++) {
          if ((targetIndex == 100 || targetIndex == i1) && unitStats[i1][2] > 0) {
            DrawUtil.drawImageRegion(graphics, BattleField.sharedImages[1], 90, 0, 10, 15, 0, 160 - layout[enemyCount - 1][i1][0] - 30, layout[enemyCount - 1][i1][1] + 120 - enemyOffsets[i1]);
            DrawUtil.drawNumber(graphics, damageValues[i1], 160 - layout[enemyCount - 1][i1][0] - 20, layout[enemyCount - 1][i1][1] + 120 - enemyOffsets[i1], 1, 20);
          }
        }
        break;
      case 10:
        if (damageValues[cursorIndex] == 0) {
          DrawUtil.drawImageRegion(graphics, BattleField.sharedImages[1], 110, 0, 38, 15, 0, layout[heroCount - 1][cursorIndex][0] + 160, layout[heroCount - 1][cursorIndex][1] + 120 - 40);
          return;
        }
        DrawUtil.drawNumber(graphics, damageValues[cursorIndex], layout[heroCount - 1][cursorIndex][0] + 160 + 10, layout[heroCount - 1][cursorIndex][1] + 120 - 40 + MathUtil.randomRange(-2, 2), critical ? 0 : 1, 33);
        return;
      // Enemy skills show a number for every targeted hero still standing, with no miss image.
      case 11:
      case 12:
        for (int i1 = 0; i1 < heroCount; i1++) {
          if ((cursorIndex == 100 || cursorIndex == i1) && BattleState.currentStats[i1][2] > 0) {
            DrawUtil.drawNumber(graphics, damageValues[i1], layout[heroCount - 1][i1][0] + 160 + 10, layout[heroCount - 1][i1][1] + 120 - 40 + MathUtil.randomRange(-2, 2), 0, 33);
          }
        }
        return;
    }
  }

  /**
   * Nothing is drawn while GameCanvas.checkKeyA() is true. Otherwise units are drawn in turnOrder,
   * then enemy status or the flash, effects, and the three hero panels along the bottom.
   */
  private void drawUnits(Graphics graphics) {
    Object object = null;
    if (GameCanvas.checkKeyA()) {
      return;
    }
    for (int i = 0; i < heroCount + enemyCount; i++) {
      units[turnOrder[i]].draw(graphics);
    }
    if (state != 7) {
      drawEnemyStatus(graphics);
    } else {
      drawFlash(graphics);
    }
    for (int i = 0; i < 6; i++) {
      effectSprites[i].draw(graphics);
      // Each effect sprite hides itself once its animation timer finishes.
      if (effectSprites[i].tickTimer(1)) {
        effectSprites[i].setActive(false);
      }
    }
    if (effectSprite != null) {
      effectSprite.draw(graphics);
    }
    for (int i = 0; i < heroCount; i++) {
      // Each hero panel is 106 pixels wide; its style switches when the hero is knocked out.
      DrawUtil.drawButton(graphics, 106 * i, 195, 106, 45, BattleState.currentStats[i][2] > 0 ? 2 : 4);
      graphics.drawImage(heroIcons[i], 1 + 106 * i, 215, 36);
      DrawUtil.drawStatRows(graphics, frameImage, 1 + 106 * i, 215, i, 89);
      DrawUtil.drawVerticalGauge(graphics, levelIcon, 106 * i + 35, 189, i, frameCounter);
      if (state != 7) {
        drawUnitStatus(graphics, i);
      }
    }
  }

  /**
   * Exchange sort of turnOrder by ascending posY over all heroCount + enemyCount units; with at
   * most six units the quadratic cost is small.
   */
  private void sortTurnOrder() {
    for (int i = 0; i < heroCount + enemyCount - 1; i++) {
      for (int j = i + 1; j < heroCount + enemyCount; j++) {
        if (units[turnOrder[j]].posY < units[turnOrder[i]].posY) {
          byte num = turnOrder[j];
          turnOrder[j] = turnOrder[i];
          turnOrder[i] = num;
        }
      }
    }
  }

  /**
   * Places a hit effect near a sprite with random offsets. With friendly false the sprite also
   * plays animation 2, the offset is mirrored to its other side and effect 4 is used; with
   * showImpact effect 5 marks a knockout; otherwise the effect is picked by randomRange(0, 3).
   */
  private void spawnEffect(Creature sprite, boolean friendly, boolean showImpact) {
    int x = sprite.posX + MathUtil.randomRange(-30, -10);
    int y = sprite.posY + MathUtil.randomRange(-40, -15);
    byte anim = (byte) MathUtil.randomRange(0, 3);
    if (!friendly) {
      sprite.resetAnimation((byte) 2);
      x = sprite.posX - MathUtil.randomRange(-30, -10);
      y = sprite.posY + MathUtil.randomRange(-40, -15);
      anim = 4;
    } else if (showImpact) {
      anim = 5;
    }
    // Overwrites the slot at spriteCursor, so more than six effects in quick succession replace
    // the oldest.
    effectSprites[spriteCursor].setPosition(x, y, anim);
    effectSprites[spriteCursor].setActive(true);
    spriteCursor++;
    if (spriteCursor >= 6) {
      spriteCursor = 0;
    }
  }

  /**
   * Draws up to three 9-pixel status icons above a hero, each followed by its turns left, laid out
   * 12 pixels apart in bit order 4, 0x10, 0x20 and skipping any that are not set. Only heroes
   * whose maximum column 2 is above 0 get icons.
   */
  private void drawUnitStatus(Graphics graphics, int heroIndex) {
    if (BattleState.maxStats[heroIndex][2] > 0) {
      int offset = 0;
      if ((statusFlags[heroIndex][0] & 4) != 0) {
        DrawUtil.drawImageRegion(graphics, statusIcons, 9, 0, 9, 9, 0, 160 + layout[heroCount - 1][heroIndex][0] + 6 + 0, 120 + layout[heroCount - 1][heroIndex][1] - 57);
        DrawUtil.drawNumber(graphics, statusFlags[heroIndex][2], 160 + layout[heroCount - 1][heroIndex][0] + 6 + 0 + 7, 120 + layout[heroCount - 1][heroIndex][1] - 57 + 3, 2, 0);
        offset++;
      }
      if ((statusFlags[heroIndex][0] & 0x10) != 0) {
        DrawUtil.drawImageRegion(graphics, statusIcons, 27, 0, 9, 9, 0, 160 + layout[heroCount - 1][heroIndex][0] + 6 + offset * 12, 120 + layout[heroCount - 1][heroIndex][1] - 57);
        DrawUtil.drawNumber(graphics, statusFlags[heroIndex][4], 160 + layout[heroCount - 1][heroIndex][0] + 6 + offset * 12 + 7, 120 + layout[heroCount - 1][heroIndex][1] - 57 + 3, 2, 0);
        offset++;
      }
      if ((statusFlags[heroIndex][0] & 0x20) != 0) {
        DrawUtil.drawImageRegion(graphics, statusIcons, 36, 0, 9, 9, 0, 160 + layout[heroCount - 1][heroIndex][0] + 6 + offset * 12, 120 + layout[heroCount - 1][heroIndex][1] - 57);
        DrawUtil.drawNumber(graphics, statusFlags[heroIndex][5], 160 + layout[heroCount - 1][heroIndex][0] + 6 + offset * 12 + 7, 120 + layout[heroCount - 1][heroIndex][1] - 57 + 3, 2, 0);
      }
    }
  }

  /**
   * For each living enemy draws a 30-pixel health bar filled 30 * hp / maxHp pixels (77 of 154
   * gives 15), then icons for status bits 2 and 8 with their turns left.
   */
  private void drawEnemyStatus(Graphics graphics) {
    for (int i = 0; i < enemyCount; i++) {
      if (unitStats[i][2] > 0) {
        DrawUtil.drawFrame(graphics, 160 - layout[enemyCount - 1][i][0] - 38, 120 + layout[enemyCount - 1][i][1] - enemyOffsets[i] - 5, 5, Theme.accentColors[0], Theme.accentColors[1], 30 * unitStats[i][2] / maxHp[i], 30);
        int offset = 0;
        if ((statusFlags[i][0] & 2) != 0) {
          DrawUtil.drawImageRegion(graphics, statusIcons, 0, 0, 9, 9, 0, 160 - layout[enemyCount - 1][i][0] - 7 + 0, 120 + layout[enemyCount - 1][i][1] - enemyOffsets[i] - 5);
          DrawUtil.drawNumber(graphics, statusFlags[i][1], 160 - layout[enemyCount - 1][i][0] - 7 + 0 + 7, 120 + layout[enemyCount - 1][i][1] - enemyOffsets[i] - 5 + 3, 2, 0);
          offset++;
        }
        if ((statusFlags[i][0] & 8) != 0) {
          DrawUtil.drawImageRegion(graphics, statusIcons, 18, 0, 9, 9, 0, 160 - layout[enemyCount - 1][i][0] - 7 + offset * 12, 120 + layout[enemyCount - 1][i][1] - enemyOffsets[i] - 5);
          DrawUtil.drawNumber(graphics, statusFlags[i][3], 160 - layout[enemyCount - 1][i][0] - 7 + offset * 12 + 7, 120 + layout[enemyCount - 1][i][1] - enemyOffsets[i] - 5 + 3, 2, 0);
        }
      }
    }
  }

  /**
   * Marks targets with a bobbing arrow. An index at or above the side's count means the whole
   * side, so every living unit on that side is marked.
   */
  private void drawTargetMarkers(Graphics graphics, boolean showHero, boolean showEnemy) {
    DrawUtil.resetClip(graphics);
    if (showEnemy) {
      if (targetIndex >= enemyCount) {
        for (int i = 0; i < enemyCount; i++) {
          if (unitStats[i][2] > 0) {
            DrawUtil.drawImageTransformed(graphics, targetMark, 0, 160 - layout[enemyCount - 1][i][0] + 5 - (frameCounter >> 3 << 2), 120 + layout[enemyCount - 1][i][1] - 13, 36);
          }
        }
      } else {
        DrawUtil.drawImageTransformed(graphics, targetMark, 0, 160 - layout[enemyCount - 1][targetIndex][0] + 5 - (frameCounter >> 3 << 2), 120 + layout[enemyCount - 1][targetIndex][1] - 13, 36);
      }
    }
    if (showHero) {
      if (cursorIndex < heroCount) {
        DrawUtil.drawImageTransformed(graphics, targetMark, 8192, 160 + layout[heroCount - 1][cursorIndex][0] - 5 + (frameCounter >> 3 << 2), 120 + layout[heroCount - 1][cursorIndex][1] - 13, 40);
        return;
      }
      for (int i = 0; i < heroCount; i++) {
        if (BattleState.currentStats[i][2] > 0) {
          DrawUtil.drawImageTransformed(graphics, targetMark, 8192, 160 + layout[heroCount - 1][i][0] - 5 + (frameCounter >> 3 << 2), 120 + layout[heroCount - 1][i][1] - 13, 40);
        }
      }
      return;
    }
  }

  /**
   * Chooses the next actor while in state -1, by priority: a living hero with an action left goes
   * to hero selection; a pending counter attack runs at once; else the first living enemy with
   * cooldown left acts; when none remain a new round refills actions, adds morale and ticks
   * statuses down. Does nothing while checkKeyA() is true or phaseTimer is positive.
   */
  private void advanceTurn() {
    Object object = null;
    if (GameCanvas.checkKeyA()) {
      return;
    }
    if (phaseTimer > 0) {
      return;
    }
    // actionType -100 puts selectUnit into picking which hero acts.
    if (findIdleHero()) {
      setState(0);
      actionType = -100;
      return;
    }
    if (findPendingHero()) {
      // The counter uses the current targetIndex; if that enemy is already down the flag has been
      // consumed and the counter is skipped.
      if (unitStats[targetIndex][2] > 0) {
        actionType = 0;
        units[cursorIndex].setPosition(units[heroCount + targetIndex].posX, units[heroCount + targetIndex].posY + 1, (byte) 1);
        sortTurnOrder();
        setState(7);
      }
      return;
    }
    for (byte enemy = 0; enemy < enemyCount; enemy++) {
      // Enemies act in slot order, one per call; the cooldown is consumed before the status check,
      // so an enemy under bit 8 loses its action.
      if (unitStats[enemy][2] > 0 && enemyCooldown[enemy] > 0) {
        enemyCooldown[enemy]--;
        if ((statusFlags[enemy][0] & 8) != 0) {
          return;
        }
        targetIndex = enemy;
        lastTargetIndex = targetIndex;
        // Picks a random hero and walks forward to a living one; it becomes the victim in
        // cursorIndex.
        findAliveUnit((byte) MathUtil.randomRange(0, heroCount - 1), 1);
        activeIndex = cursorIndex;
        if (GameCanvas.scriptedBattle) {
          // Only scripted battles can use skills: column 9 is the percent chance, and the skill's
          // action type comes from column 10.
          if (MathUtil.randomRange(0, 100) < unitStats[targetIndex][9]) {
            units[targetIndex + heroCount].resetAnimation((byte) (spriteOffset[targetIndex] + 4));
            actionType = unitStats[enemy][10];
            // an index of 100 selects every unit on that side
            switch (actionType) {
              case 8:
                targetIndex = 100;
                break;
              case 12:
                cursorIndex = 100;
                break;
            }
            // The flash image is loaded per skill from /f/s plus the boss's image number, and
            // cleared first so bosses without one show none.
            flashImage = null;
            if (enemyItemIds[enemy] > -1) {
              flashImage = BattleField.loadImage(new StringBuffer().append("/f/s").append(enemyItemIds[enemy]).toString());
              flashActive = true;
              initFlashParticles();
            }
          } else {
            // Normal attack: the enemy moves onto the hero's position one pixel lower, so
            // sortTurnOrder draws it in front, and plays its attack animation.
            units[targetIndex + heroCount].setPosition(units[cursorIndex].posX, units[cursorIndex].posY + 1, (byte) (spriteOffset[targetIndex] + 1));
            actionType = 10;
          }
        } else {
          units[targetIndex + heroCount].setPosition(units[cursorIndex].posX, units[cursorIndex].posY + 1, (byte) (spriteOffset[targetIndex] + 1));
          actionType = 10;
        }
        sortTurnOrder();
        setState(7);
        return;
      }
    }
    // End of round: nobody could act, so every hero and enemy slot is refilled, each living hero
    // gains morale and each status counts down one turn; the next call starts the new round.
    for (byte hero = 0; hero < heroCount; hero++) {
      actionPoints[hero] = 1;
      enemyCooldown[hero] = 1;
      gainMorale(hero, true);
      if (statusFlags[hero][0] != 0) {
        for (int i = 1; i <= 5; i++) {
          decayStatus(hero, i);
        }
      }
    }
  }

  /**
   * Decrements the turns left for one status bit and clears the bit at zero; with bit 4 set and
   * column 2 at 3, the bit clears after three rounds.
   */
  private void decayStatus(int hero, int statusIndex) {
    if ((statusFlags[hero][0] & 1 << statusIndex) != 0) {
      statusFlags[hero][statusIndex]--;
      if (statusFlags[hero][statusIndex] <= 0) {
        statusFlags[hero][0] &= ~(1 << statusIndex);
      }
    }
  }

  /**
   * Runs state 7. While phaseTimer is -1 it advances the action animation by actionType; once the
   * animation sets phaseTimer to 0, the timer counts to 10 and the matching apply method writes
   * the result and leaves the state.
   */
  private void updateAction() {
    if (phaseTimer > -1) {
      phaseTimer++;
      switch (actionType) {
        case -2:
        case -1:
          if (phaseTimer >= 10) {
            applyItemEffectHero(cursorIndex);
            return;
          }
          break;
        case 0:
        case 1:
        case 2:
          if (phaseTimer >= 10) {
            applyDamage(targetIndex);
            return;
          }
          break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        default:
          break;
        case 8:
        case 9:
          if (phaseTimer >= 10) {
            // This branch does not return, so heal runs again on every frame while the state stays
            // 7; heal does nothing while GameCanvas.checkKeyB() is true.
            heal(targetIndex);
          }
          break;
        case 10:
        case 11:
        case 12:
          if (phaseTimer >= 10) {
            applyEnemyDamage(cursorIndex);
            return;
          }
          break;
      }
      return;
    }
    turnTimer++;
    switch (actionType) {
      case -2:
      case -1:
      case 1:
      case 2:
        updateAttackPlayer();
        return;
      default:
        // Normal hero attack: the hit effect appears on frame 5, and when the attacker's animation
        // ends it gains morale, walks back to its slot and the pause begins.
        if (turnTimer == 5) {
          spawnEffect(units[heroCount + targetIndex], true, false);
        }
        if (units[cursorIndex].tickTimer(1)) {
          gainMorale(cursorIndex, true);
          phaseTimer = 0;
          units[cursorIndex].setPosition(layout[heroCount - 1][cursorIndex][0] + centerX, layout[heroCount - 1][cursorIndex][1] + centerY, (byte) 0);
          sortTurnOrder();
          return;
        }
        return;
      case 8:
      case 9:
        break;
      case 10:
        // Normal enemy attack: the hit effect appears on the hero on frame 2; the hero, not the
        // enemy, gains morale when the animation ends.
        if (turnTimer == 2) {
          spawnEffect(units[cursorIndex], false, false);
        }
        if (units[heroCount + targetIndex].tickTimer(1)) {
          gainMorale(cursorIndex, false);
          phaseTimer = 0;
          units[heroCount + targetIndex].setPosition(centerX - layout[enemyCount - 1][targetIndex][0], centerY + layout[enemyCount - 1][targetIndex][1], (byte) (spriteOffset[targetIndex] + 0));
          sortTurnOrder();
          return;
        }
        return;
      case 11:
      case 12:
        break;
    }
    // Enemy skills and heals wait for the acting enemy's animation in updateSkillDone.
    updateSkillDone();
  }

  /**
   * Adds column 8 to a living hero's column 4, capped at 100; boost divides the gain by 3, so with
   * column 8 at 30 a hero gains 10 on its own action and 30 when struck. Knocked-out heroes gain
   * nothing.
   */
  private static void gainMorale(int heroIndex, boolean boost) {
    if (BattleState.currentStats[heroIndex][2] > 0) {
      int i = 1;
      if (boost) {
        i = 3;
      }
      BattleState.currentStats[heroIndex][4] += BattleState.currentStats[heroIndex][8] / i;
      if (BattleState.currentStats[heroIndex][4] > 100) {
        BattleState.currentStats[heroIndex][4] = 100;
      }
    }
  }

  /**
   * Heals the targeted living enemies by damageValues, capped at maxHp, then ends the enemy action
   * by consuming the acting enemy's cooldown.
   */
  private void heal(int targetIndex) {
    Object object = null;
    if (GameCanvas.checkKeyB()) {
      return;
    }
    for (byte enemy = 0; enemy < enemyCount; enemy++) {
      if ((targetIndex == 100 || targetIndex == enemy) && unitStats[enemy][2] > 0) {
        unitStats[enemy][2] += damageValues[enemy];
        if (unitStats[enemy][2] > maxHp[enemy]) {
          unitStats[enemy][2] = maxHp[enemy];
        }
      }
    }
    setState(-1);
    enemyCooldown[lastTargetIndex]--;
  }

  /**
   * Subtracts damageValues from each targeted living enemy. A knocked-out enemy is hidden and
   * marked with an impact effect; if it was the last, state 11 starts at once without spending the
   * hero's action point, otherwise targetIndex moves to the next living enemy.
   */
  private void applyDamage(int targetIndex) {
    for (byte enemy = 0; enemy < enemyCount; enemy++) {
      if ((targetIndex == 100 || targetIndex == enemy) && unitStats[enemy][2] > 0) {
        unitStats[enemy][2] -= damageValues[enemy];
        if (unitStats[enemy][2] <= 0) {
          unitStats[enemy][2] = 0;
          units[heroCount + enemy].setActive(false);
          spawnEffect(units[heroCount + enemy], true, true);
          if (allEnemiesDown()) {
            setState(11);
            return;
          }
          // Moving the target keeps the next pick off the fallen enemy; advanceHeroTarget needs a
          // living enemy, which the check above guarantees.
          advanceHeroTarget(enemy, 1);
        } else {
          units[heroCount + enemy].resetAnimation((byte) (spriteOffset[enemy] + 0));
        }
      }
    }
    setState(-1);
    actionPoints[activeIndex]--;
  }

  /**
   * Applies the hero-side item or skill to the targeted heroes: item 613 fills columns 2 and 3 to
   * their maximum, 612 sets column 4 to 100, other items add damageValues to column 2 or, if the
   * item has no column 2 value, to column 3, capped at the maximum. There is no living check, so a
   * knocked-out hero can be raised.
   */
  private void applyItemEffectHero(int targetIndex) {
    for (byte hero = 0; hero < heroCount; hero++) {
      if (targetIndex == 100 || targetIndex == hero) {
        if (pendingItemId == 613) {
          BattleState.currentStats[hero][2] = BattleState.maxStats[hero][2];
          BattleState.currentStats[hero][3] = BattleState.maxStats[hero][3];
        } else if (pendingItemId == 612) {
          BattleState.currentStats[hero][4] = 100;
        } else if (BattleState.itemStats[pendingItemId / 100][pendingItemId % 100][2] > 0) {
          BattleState.currentStats[hero][2] += damageValues[hero];
          if (BattleState.currentStats[hero][2] > BattleState.maxStats[hero][2]) {
            BattleState.currentStats[hero][2] = BattleState.maxStats[hero][2];
          }
        } else if (BattleState.itemStats[pendingItemId / 100][pendingItemId % 100][3] > 0) {
          BattleState.currentStats[hero][3] += damageValues[hero];
          if (BattleState.currentStats[hero][3] > BattleState.maxStats[hero][3]) {
            BattleState.currentStats[hero][3] = BattleState.maxStats[hero][3];
          }
        }
      }
    }
    setState(-1);
    actionPoints[activeIndex]--;
  }

  /**
   * Subtracts damageValues from each targeted living hero. A knocked-out hero loses its experience
   * and level gains for this battle and plays animation 3; the last one starts state 12, otherwise
   * cursorIndex moves to a living hero. A survivor under status bit 0x20 is flagged for a counter
   * attack.
   */
  private void applyEnemyDamage(int targetIndex) {
    for (byte hero = 0; hero < heroCount; hero++) {
      if ((targetIndex == 100 || targetIndex == hero) && BattleState.currentStats[hero][2] > 0) {
        BattleState.currentStats[hero][2] -= damageValues[hero];
        if (BattleState.currentStats[hero][2] <= 0) {
          BattleState.currentStats[hero][2] = 0;
          rewards[hero] = 0;
          rewardCounts[hero] = 0;
          units[hero].resetAnimation((byte) 3);
          if (allHeroesDown()) {
            setState(12);
            return;
          }
          findAliveUnit(hero, 1);
        } else {
          if ((statusFlags[hero][0] & 0x20) != 0) {
            learnedFlags[hero] = 1;
          }
          units[hero].resetAnimation((byte) 0);
        }
      }
    }
    setState(-1);
    enemyCooldown[lastTargetIndex]--;
  }

  /**
   * Waits for the skill effect, or the caster's own animation when no effect spawned, then ends
   * the effect via setMenuMode(false) and credits the caster morale. Used for hero items and
   * skills.
   */
  private void updateAttackPlayer() {
    if (effectSprite != null) {
      if (effectSprite.tickTimer(1)) {
        setMenuMode(false);
        gainMorale(activeIndex, true);
        return;
      }
    } else if (units[activeIndex].tickTimer(1)) {
      setMenuMode(false);
      gainMorale(activeIndex, true);
    }
  }

  /**
   * Returns the acting enemy to idle when its skill animation ends, starts the pause and stops the
   * flash.
   */
  private void updateSkillDone() {
    if (units[heroCount + lastTargetIndex].tickTimer(1)) {
      units[heroCount + lastTargetIndex].resetAnimation((byte) (spriteOffset[lastTargetIndex] + 0));
      gainMorale(activeIndex, true);
      phaseTimer = 0;
      flashActive = false;
    }
  }

  /**
   * Two modes. With actionType -100 it picks which hero acts, stepping only over living heroes
   * with an action left, and confirm opens the command menu on its first icon. Otherwise it picks
   * the hero target of an item or skill: a group target (cursorIndex 100) cannot be moved, confirm
   * starts the action in state 7 and cancel returns to the menu with the previous picks restored.
   */
  private void selectUnit() {
    if (actionType == -100) {
      if (GameCanvas.wasKeyPressed(20500)) {
        cursorIndex++;
        if (cursorIndex > heroCount - 1) {
          cursorIndex = 0;
        }
        findAliveHero(cursorIndex, 1);
        activeIndex = cursorIndex;
        // Re-entering the same state refreshes the status line for the newly selected hero.
        setState(state);
        return;
      }
      if (GameCanvas.wasKeyPressed(41280)) {
        cursorIndex--;
        if (cursorIndex < 0) {
          cursorIndex = (byte) (heroCount - 1);
        }
        findAliveHero(cursorIndex, -1);
        activeIndex = cursorIndex;
        setState(state);
        return;
      }
      if (GameCanvas.wasKeyPressed(196640)) {
        resetMenu(true);
        setState(1);
        return;
      }
    } else {
      if (GameCanvas.wasKeyPressed(41280)) {
        if (cursorIndex > heroCount) {
          return;
        }
        cursorIndex--;
        if (cursorIndex < 0) {
          cursorIndex = (byte) (heroCount - 1);
        }
        findAliveUnit(cursorIndex, -1);
        setState(state);
        return;
      }
      if (GameCanvas.wasKeyPressed(20500)) {
        if (cursorIndex > heroCount) {
          return;
        }
        cursorIndex++;
        if (cursorIndex > heroCount - 1) {
          cursorIndex = 0;
        }
        findAliveUnit(cursorIndex, 1);
        setState(state);
        return;
      }
      if (GameCanvas.wasKeyPressed(196640)) {
        setMenuMode(true);
        setState(7);
        return;
      }
      if (GameCanvas.wasKeyPressed(262144)) {
        cursorIndex = activeIndex;
        targetIndex = lastTargetIndex;
        resetMenu(false);
        setState(1);
      }
    }
  }

  /**
   * Picks the enemy target, skipping knocked-out enemies; a group target (targetIndex 100) cannot
   * be moved. On confirm a normal attack moves the hero onto the enemy, skills start their effect,
   * and state 7 begins; cancel restores the earlier picks and reopens the menu.
   */
  private void updateTargetSelect() {
    if (GameCanvas.wasKeyPressed(37136)) {
      if (targetIndex > enemyCount) {
        return;
      }
      targetIndex--;
      if (targetIndex < 0) {
        targetIndex = (byte) (enemyCount - 1);
      }
      advanceHeroTarget(targetIndex, -1);
      setState(state);
      return;
    }
    if (GameCanvas.wasKeyPressed(24644)) {
      if (targetIndex > enemyCount) {
        return;
      }
      targetIndex++;
      if (targetIndex > enemyCount - 1) {
        targetIndex = 0;
      }
      advanceHeroTarget(targetIndex, 1);
      setState(state);
      return;
    }
    if (GameCanvas.wasKeyPressed(196640)) {
      switch (actionType) {
        case 0:
          // One pixel lower than the enemy so the hero sorts in front of it.
          units[activeIndex].setPosition(units[heroCount + targetIndex].posX, units[heroCount + targetIndex].posY + 1, (byte) 1);
          sortTurnOrder();
          break;
        case 1:
        case 2:
          setMenuMode(true);
          break;
        default:
          break;
      }
      setState(7);
      return;
    }
    if (GameCanvas.wasKeyPressed(262144)) {
      cursorIndex = activeIndex;
      targetIndex = lastTargetIndex;
      resetMenu(false);
      setState(1);
    }
  }

  /**
   * Draws the current reward step, chosen in order: a learned skill, a new level, the victory
   * banner, a hero's experience, the money, then an item. Nothing is drawn while a message is up
   * or after the last step.
   */
  private void drawReward(Graphics graphics) {
    if (phaseTimer > 0) {
      return;
    }
    if (EquipmentScreen.showMessage) {
      return;
    }
    if (rewardIndex >= rewardCount) {
      return;
    }
    DrawUtil.drawCornerBox(graphics, 80, 120 - Theme.lineSpacing - 6, 160, Theme.lineSpacing + 6 << 1, 1);
    if (learnedSkillFlag > 0) {
      // rewardIndex doubles as the hero index, which holds during the hero steps where skills and
      // levels occur.
      DrawUtil.drawText(graphics, new StringBuffer().append(BattleState.characterNames[rewardIndex]).append("\u4e60\u5f97\u6280\u80fd").toString(), 160, 119, 33, 16777159);
      DrawUtil.drawText(graphics, rewardText, 160, 121, 17, 16711680);
      return;
    }
    if (levelUpFlag > 0) {
      DrawUtil.drawText(graphics, BattleState.characterNames[rewardIndex], 160, 119, 33, 16777159);
      DrawUtil.drawText(graphics, new StringBuffer().append("\u7b49\u7ea7\u63d0\u5347\u81f3 ").append(rewardLevels[rewardIndex]).append(" \u7ea7").toString(), 160, 121, 17, 16777159);
      return;
    }
    if (rewardIndex == -1) {
      DrawUtil.drawText(graphics, "\u6218\u6597\u80dc\u5229", 160, 120 + Theme.halfHeight, 33, 16777159);
      return;
    }
    if (rewardIndex < heroCount) {
      String string = "";
      // GameCanvas.isItemLocked(1) and (2) match the experience and money multipliers applied in
      // setupUnits and add a suffix to the amount.
      if (GameCanvas.isItemLocked(1)) {
        string = "(2\u500d\u7ecf\u9a8c)";
      }
      DrawUtil.drawText(graphics, new StringBuffer().append(BattleState.characterNames[rewardIndex]).append("\u83b7\u5f97\u7ecf\u9a8c").append(":").toString(), 160, 119, 33, 16777159);
      DrawUtil.drawText(graphics, new StringBuffer().append(rewards[rewardIndex]).append(string).toString(), 160, 121, 17, 16777159);
      return;
    }
    if (rewardIndex == heroCount) {
      String string = "";
      if (GameCanvas.isItemLocked(2)) {
        string = "(8\u500d\u91d1\u94b1)";
      }
      DrawUtil.drawText(graphics, "\u83b7\u5f97\u91d1\u94b1:", 160, 119, 33, 16777159);
      DrawUtil.drawText(graphics, new StringBuffer().append(rewards[rewardIndex]).append(string).toString(), 160, 121, 17, 16777159);
      return;
    }
    if (rewardIndex < rewardCount) {
      DrawUtil.drawText(graphics, "\u83b7\u5f97\u7269\u54c1:", 160, 119, 33, 16777159);
      // Item rewards are codes split into row = code / 100 and column = code % 100 of itemNames.
      DrawUtil.drawText(graphics, new StringBuffer().append(BattleState.itemNames[rewards[rewardIndex] / 100][rewards[rewardIndex] % 100]).append("x1").toString(), 160, 121, 17, 16777159);
    }
  }

  /**
   * Advances the reward sequence on each confirm. Rewards are granted on entering a step, so a
   * hero's experience is added before its amount is shown, and one confirm is spent per gained
   * level and per learned skill. After the last item GameCanvas moves to state 14 and every
   * knocked-out hero is left with 1 hit point.
   */
  private void updateReward() {
    if (phaseTimer > 0) {
      return;
    }
    if (GameCanvas.wasKeyPressed(196640)) {
      // A learned-skill step takes two confirms: 0 to 1 shows the skill, the next clears it and
      // falls through to the level check.
      if (learnedSkillFlag > -1) {
        learnedSkillFlag++;
        if (learnedSkillFlag == 1) {
          return;
        }
        learnedSkillFlag = -1;
      }
      if (levelUpFlag > -1) {
        // Shows one level at a time: bump the shown level, spend one gain and look up a skill
        // learned at exactly that level. A hero at level 4 with two gains shows level 5, then 6,
        // each possibly followed by a skill.
        if (rewardCounts[rewardIndex] > 0) {
          rewardLevels[rewardIndex]++;
          rewardCounts[rewardIndex]--;
          levelUpFlag++;
          rewardText = getRewardName(rewardIndex, rewardLevels[rewardIndex]);
          if (!rewardText.equals("null")) {
            learnedSkillFlag = 0;
            return;
          }
          learnedSkillFlag = -1;
          return;
        }
        levelUpFlag = -1;
      }
      // Moves to the next step; the first confirm leaves the banner (rewardIndex -1) for hero 0.
      rewardIndex++;
      if (rewardIndex < heroCount) {
        BattleState.gainExperience(rewardIndex, rewards[rewardIndex]);
        if (rewardCounts[rewardIndex] > 0) {
          levelUpFlag = 0;
          return;
        }
        levelUpFlag = -1;
        return;
      }
      if (rewardIndex == heroCount) {
        BattleState.addMoney(rewards[rewardIndex]);
        return;
      }
      if (rewardIndex < rewardCount) {
        BattleState.addItemByCode(rewards[rewardIndex], 1);
        return;
      }
      GameCanvas.setState(14);
      for (byte hero = 0; hero < heroCount; hero++) {
        if (BattleState.currentStats[hero][2] <= 0) {
          BattleState.currentStats[hero][2] = 1;
        }
      }
      return;
    }
  }

  /**
   * Finds the skill whose learn level (skillTable column 8) equals the given level, searching
   * from the last slot back.
   */
  private String getRewardName(byte heroIndex, byte level) {
    for (byte slot = (byte) (skillSlotCount - 1); slot >= 0; slot--) {
      if (level == BattleState.skillTable[BattleState.heroSkills[heroIndex][slot]][8]) {
        return BattleState.skillNames[BattleState.heroSkills[heroIndex][slot]];
      }
    }
    // A string sentinel rather than null; updateReward compares it with equals.
    return "null";
  }

  /**
   * With GameCanvas.smsEnabled the first call opens page -2 and records it in actionDone; a later
   * call, or any call without the flag, moves GameCanvas to state 13.
   */
  private static void endBattle() {
    if (GameCanvas.smsEnabled && !actionDone) {
      actionDone = true;
      GameCanvas.enterPage(-2, true);
      return;
    }
    GameCanvas.setState(13);
  }

  /**
   * Clears actionDone, returns to state -1 and restores every hero. Heroes under level 95 get
   * three levels through BattleState.addLevels and their rewards recomputed; others keep their
   * level and refill columns 2 and 3. All get an action, a full column 4 and the idle animation.
   */
  public final void reviveParty() {
    actionDone = false;
    setState(-1);
    for (int i = 0; i < heroCount; i++) {
      if (BattleState.getLevel(i) < 95) {
        BattleState.addLevels(i, 3);
        loadUnit(i);
      } else {
        rewards[i] = baseRewards[i];
        BattleState.currentStats[i][2] = BattleState.maxStats[i][2];
        BattleState.currentStats[i][3] = BattleState.maxStats[i][3];
      }
      units[i].resetAnimation((byte) 0);
      actionPoints[i] = 1;
      enemyCooldown[i] = 1;
      BattleState.currentStats[i][4] = 100;
    }
  }

  /**
   * Knocks out every living enemy with an impact effect and jumps to the victory rewards.
   */
  public final void defeatAllEnemies() {
    for (int i = 0; i < enemyCount; i++) {
      if (unitStats[i][2] > 0) {
        unitStats[i][2] = 0;
        units[heroCount + i].setActive(false);
        spawnEffect(units[heroCount + i], true, true);
      }
    }
    setState(11);
  }

  /**
   * The escape roll happens on the next update in state 10.
   */
  public final void attemptEscape() {
    setState(10);
  }

  /**
   * Resets a hero's experience to its post-multiplier value, precomputes how many levels it brings
   * and records the current level as the start of the level-up display; call again after the
   * hero's level changes.
   */
  public final void loadUnit(int heroIndex) {
    rewards[heroIndex] = baseRewards[heroIndex];
    rewardCounts[heroIndex] = (byte) BattleState.previewLevelGain(heroIndex, rewards[heroIndex]);
    rewardLevels[heroIndex] = BattleState.getLevel(heroIndex);
    units[heroIndex].resetAnimation((byte) 0);
  }

  /**
   * Shows the hero's ultimate skill name and three description lines; static because it reads only
   * BattleState.
   */
  private static void drawInfoPanel(Graphics graphics, int selectedIndex) {
    DrawUtil.drawCornerBox(graphics, 80, 60, 160, 120, 0);
    DrawUtil.drawButton(graphics, 85, 92, 150, 84, 0);
    DrawUtil.drawButton(graphics, 85, 65, 150, 26, 1);
    DrawUtil.drawText(graphics, BattleState.skillNames[BattleState.ultimateSkills[selectedIndex]], 160, 78 - Theme.halfHeight, 17, 16777159);
    for (int i = 0; i < 3; i++) {
      DrawUtil.drawText(graphics, BattleState.skillDescriptions[BattleState.ultimateSkills[selectedIndex]][i], 160, 107 - Theme.halfHeight + i * 27, 17, 16777159);
    }
  }

  /**
   * Ultimate confirm: fires only once column 4 has reached 100, otherwise posts a message and
   * stays; cancel returns to the menu.
   */
  private void updateMorale() {
    if (GameCanvas.wasKeyPressed(196640)) {
      if (BattleState.currentStats[cursorIndex][4] < 100) {
        EquipmentScreen.postMessage("\u6012\u6c14\u4e0d\u8db3", 16777159);
        return;
      }
      startSkill(true);
      return;
    }
    if (GameCanvas.wasKeyPressed(262144)) {
      cursorIndex = activeIndex;
      targetIndex = lastTargetIndex;
      resetMenu(false);
      setState(1);
    }
  }

  /**
   * Returns one past the highest slot whose learn level (column 8) the hero has reached, or 0.
   * With learn levels 1, 5, 10 and the hero at 7, slot 1 matches and 2 slots are usable; every
   * slot below the result is treated as usable, so slots must be in ascending learn level.
   */
  private byte calcSkillLevel(int heroIndex) {
    for (byte slot = (byte) (skillSlotCount - 1); slot >= 0; slot--) {
      if (BattleState.getLevel(heroIndex) >= BattleState.skillTable[BattleState.heroSkills[heroIndex][slot]][8]) {
        return (byte) (slot + 1);
      }
    }
    return 0;
  }

  /**
   * Draws three rows of the skill list from pageTop with a scroll meter, greying slots past
   * learnedCount. For a learned slot under the cursor it shows two description lines and stores
   * the cost in menuIndex; for an unlearned slot it shows the learn level instead.
   */
  private void drawSkillMenu(Graphics graphics, int i) {
    DrawUtil.drawCornerBox(graphics, 80, 33, 160, 174, 0);
    DrawUtil.drawButton(graphics, 85, 119, 150, 84, 0);
    DrawUtil.drawMeter(graphics, 225, 38, 8, 73, skillSlotCount, cursorSlot);
    for (int i1 = pageTop; i1 < pageTop + 3; i1++) {
      DrawUtil.drawButton(graphics, 85, 38 + (i1 - pageTop) * 27, 136, 26, cursorSlot == i1 ? 1 : 0);
      if (i1 >= learnedCount) {
        DrawUtil.drawText(graphics, "[\u672a\u77e5]", 153, 51 - Theme.halfHeight + (i1 - pageTop) * 27, 17, 11184810);
      } else {
        DrawUtil.drawText(graphics, BattleState.skillNames[BattleState.heroSkills[i][i1]], 153, 51 - Theme.halfHeight + (i1 - pageTop) * 27, 17, 16777159);
      }
    }
    if (cursorSlot >= learnedCount) {
      DrawUtil.drawText(graphics, new StringBuffer().append("\u4e60\u5f97\u7b49\u7ea7:").append(BattleState.skillTable[BattleState.heroSkills[i][cursorSlot]][8]).append("\u7ea7").toString(), 160, 136 - Theme.halfHeight + 27, 17, 16777159);
      return;
    }
    for (int i1 = 0; i1 < 2; i1++) {
      DrawUtil.drawText(graphics, BattleState.skillDescriptions[BattleState.heroSkills[i][cursorSlot]][i1], 160, 136 - Theme.halfHeight + i1 * 27, 17, 16777159);
    }
    // Cost is skillTable column 1, halved by a shift when smsEnabled and isItemLocked(20 + hero)
    // are both true, so 25 becomes 12.
    menuIndex = BattleState.skillTable[BattleState.heroSkills[cursorIndex][cursorSlot]][1];
    if (GameCanvas.smsEnabled && GameCanvas.isItemLocked(20 + cursorIndex)) {
      menuIndex >>= 1;
    }
    DrawUtil.drawText(graphics, new StringBuffer().append("\u6d88\u8017\u6cd5\u529b\uff1a").append(menuIndex).toString(), 160, 136 - Theme.halfHeight + 54, 17, 16777159);
  }

  /**
   * Scrolls the skill list, keeping the cursor off the top and bottom visible rows where possible,
   * and checks column 3 against the cost before starting a skill.
   */
  private void updateSkillMenu() {
    if (GameCanvas.wasKeyPressed(16388)) {
      cursorSlot--;
      // Scrolls up when the cursor would reach the top row: with pageTop 2 and the cursor moving
      // from 3 to 2, pageTop becomes 1.
      if (pageTop > 0 && cursorSlot - pageTop < 1) {
        pageTop--;
      }
      // Wrapping up from slot 0 jumps to the last slot with the last page shown; with fewer than
      // three slots pageTop stays 0.
      if (cursorSlot < 0) {
        cursorSlot = (byte) (skillSlotCount - 1);
        pageTop = (byte) (skillSlotCount - 3);
        if (pageTop < 0) {
          pageTop = 0;
          return;
        }
        return;
      }
      return;
    }
    if (GameCanvas.wasKeyPressed(33024)) {
      cursorSlot++;
      // Scrolls down when the cursor reaches the bottom row: with 6 slots, pageTop 0 and the
      // cursor moving to 2, pageTop becomes 1.
      if (pageTop + 3 < skillSlotCount && cursorSlot - pageTop >= 2) {
        pageTop++;
      }
      if (cursorSlot > skillSlotCount - 1) {
        cursorSlot = 0;
        pageTop = 0;
        return;
      }
      return;
    }
    if (GameCanvas.wasKeyPressed(196640)) {
      // A slot not yet learned shows its level instead of a cost, and cannot be cast.
      if (cursorSlot >= learnedCount) {
        return;
      }
      if (BattleState.currentStats[cursorIndex][3] < menuIndex) {
        EquipmentScreen.postMessage("\u6cd5\u529b\u4e0d\u8db3", 16777159);
        return;
      }
      startSkill(false);
      return;
    }
    if (GameCanvas.wasKeyPressed(262144)) {
      cursorIndex = activeIndex;
      targetIndex = lastTargetIndex;
      resetMenu(false);
      setState(1);
    }
  }

  /**
   * Loads the skill's action type and effect fields from skillTable columns 0, 3, 4 and 5 and
   * routes to a target state: -2 targets all heroes, -1 one hero starting at the caster, 1 one
   * enemy starting at the last target, 2 all enemies. Other types leave the state unchanged.
   */
  private void startSkill(boolean ultimate) {
    if (ultimate) {
      selectedSkillId = BattleState.ultimateSkills[cursorIndex];
    } else {
      selectedSkillId = BattleState.heroSkills[cursorIndex][cursorSlot];
    }
    effectId = BattleState.skillTable[selectedSkillId][3];
    effectMode = BattleState.skillTable[selectedSkillId][4];
    effectParam = BattleState.skillTable[selectedSkillId][5];
    actionType = BattleState.skillTable[selectedSkillId][0];
    activeIndex = cursorIndex;
    // Saved so cancelling out of the target picker restores the earlier enemy.
    lastTargetIndex = targetIndex;
    switch (actionType) {
      case -2:
        cursorIndex = 100;
        setState(0);
        break;
      case -1:
        cursorIndex = activeIndex;
        setState(0);
        return;
      default:
        return;
      case 1:
        targetIndex = lastTargetIndex;
        setState(2);
        return;
      case 2:
        targetIndex = 100;
        setState(2);
        return;
    }
  }

  /**
   * Runs on entering state 7: computes damageValues for the action, rolls evade and critical hits,
   * and pays the cost. Group cases zero the slots not targeted so the apply and draw loops can
   * walk every slot alike.
   */
  private void prepareTurn() {
    critical = false;
    turnTimer = 0;
    switch (actionType) {
      case -2:
      case -1:
        for (int i = 0; i < heroCount; i++) {
          if (i != cursorIndex && cursorIndex != 100) {
            damageValues[i] = 0;
          } else if (pendingItemId > -1) {
            if (pendingItemId == 612) {
              damageValues[i] = 100;
            } else {
              damageValues[i] = BattleState.itemStats[pendingItemId / 100][pendingItemId % 100][2];
              if (damageValues[i] < 1) {
                damageValues[i] = BattleState.itemStats[pendingItemId / 100][pendingItemId % 100][3];
              }
            }
          } else {
            damageValues[i] = 0;
          }
        }
        // Items are consumed one at a time; skills without an item pay menuIndex from column 3.
        if (pendingItemId > -1) {
          BattleState.addItemByCode(pendingItemId, -1);
          return;
        }
        BattleState.currentStats[activeIndex][3] -= menuIndex;
        return;
      case 0:
        // Enemy column 5 is its evade chance in percent; a miss leaves 0, drawn as the miss image.
        if (MathUtil.randomRange(0, 100) < unitStats[targetIndex][5]) {
          damageValues[targetIndex] = 0;
          return;
        }
        damageValues[targetIndex] = calcDamage(cursorIndex, targetIndex);
        // Hero column 6 is the critical chance; a critical doubles the hit, so 28 becomes 56.
        if (MathUtil.randomRange(0, 100) < BattleState.currentStats[cursorIndex][6]) {
          damageValues[targetIndex] *= 2;
          critical = true;
          return;
        }
        return;
      case 1:
      case 2:
        for (int i = 0; i < enemyCount; i++) {
          if (i != targetIndex && targetIndex != 100) {
            // These skills deal no damage; resetSkillState applies their effect instead.
            damageValues[i] = 0;
          } else if (selectedSkillId != 3 && selectedSkillId != 6 && selectedSkillId != 12 && selectedSkillId != 15 && selectedSkillId != 24 && selectedSkillId != 21) {
            // skillTable column 2 scales damage in tenths, for example a base of 40 with a
            // multiplier of 15 gives 60.
            damageValues[i] = calcDamage(activeIndex, i) * BattleState.skillTable[selectedSkillId][2] / 10;
          } else {
            damageValues[i] = 0;
          }
        }
        if (pendingItemId > -1) {
          BattleState.addItemByCode(pendingItemId, -1);
          return;
        }
        // An ultimate spends all of column 4 instead of column 3.
        if (selectedSkillId == BattleState.ultimateSkills[activeIndex]) {
          BattleState.currentStats[activeIndex][4] = 0;
          return;
        }
        BattleState.currentStats[activeIndex][3] -= menuIndex;
        return;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      default:
        return;
      case 8:
      case 9:
        for (int i = 0; i < enemyCount; i++) {
          if (i == targetIndex || targetIndex == 100) {
            if (unitStats[i][2] > 0) {
              // Enemy heal: column 11 of the acting enemy is a percent of each target's maxHp,
              // plus 1, so 20 on a 500-point enemy heals 101.
              damageValues[i] = maxHp[i] * unitStats[lastTargetIndex][11] / 100 + 1;
            } else {
              damageValues[i] = 0;
            }
          }
        }
        return;
      case 10:
        // Hero column 5 is its evade chance against a normal enemy attack; the enemy's column 6 is
        // its critical chance.
        if (MathUtil.randomRange(0, 100) < BattleState.currentStats[cursorIndex][5]) {
          damageValues[cursorIndex] = 0;
          return;
        }
        damageValues[cursorIndex] = calcHeal(cursorIndex, targetIndex);
        if (MathUtil.randomRange(0, 100) < unitStats[targetIndex][6]) {
          damageValues[cursorIndex] *= 2;
          critical = true;
          return;
        }
        return;
      case 11:
      case 12:
        break;
    }
    // Enemy skill: the normal hit scaled by the acting enemy's column 11 percent, so 27 at 150
    // becomes 40.
    for (int i = 0; i < heroCount; i++) {
      if (i != cursorIndex && cursorIndex != 100) {
        damageValues[i] = 0;
      } else {
        damageValues[i] = calcHeal(i, targetIndex) * unitStats[targetIndex][11] / 100;
      }
    }
  }

  /**
   * Hero attack against an enemy: attack minus defence times a random 90 to 100 percent, at least
   * 1. Enemy status bit 2 cuts defence to 4/5 and hero status bit 4 raises attack by half. With
   * attack 60, defence 30 and a roll of 95 the hit is 28; with bit 2 defence is 24 and the hit 34.
   */
  private int calcDamage(int attackerIndex, int defenderIndex) {
    int attack = BattleState.currentStats[attackerIndex][0];
    int defense = unitStats[defenderIndex][1];
    if ((statusFlags[defenderIndex][0] & 2) != 0) {
      defense = (defense << 2) / 5;
    }
    if ((statusFlags[attackerIndex][0] & 4) != 0) {
      attack = attack * 3 >> 1;
    }
    int damage = (attack - defense) * MathUtil.randomRange(90, 100) / 100;
    if (damage < 1) {
      damage = 1;
    }
    return damage;
  }

  /**
   * Computes an enemy's hit on a hero: enemy column 0 minus hero column 1 times a random 90 to 100
   * percent, at least 1; hero status bit 0x10 raises column 1 by 6/5. Attack 50 against 20 with a
   * roll of 90 gives 27.
   */
  private int calcHeal(int heroIndex, int targetIndex) {
    int power = unitStats[targetIndex][0];
    int stat = BattleState.currentStats[heroIndex][1];
    if ((statusFlags[heroIndex][0] & 0x10) != 0) {
      stat = stat * 6 / 5;
    }
    int heal;
    if ((heal = (power - stat) * MathUtil.randomRange(90, 100) / 100) < 1) {
      heal = 1;
    }
    return heal;
  }

  private boolean allEnemiesDown() {
    for (int i = 0; i < enemyCount; i++) {
      if (unitStats[i][2] > 0) {
        return false;
      }
    }
    return true;
  }

  private boolean allHeroesDown() {
    for (int i = 0; i < heroCount; i++) {
      if (BattleState.currentStats[i][2] > 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sets targetIndex to the first living enemy from startIndex in the given direction, wrapping at
   * both ends; at least one enemy must be alive, as the loop ends only when it finds one.
   */
  private void advanceHeroTarget(int startIndex, int direction) {
    while (unitStats[startIndex][2] <= 0) {
      if ((startIndex += direction) < 0) {
        startIndex = (byte) (enemyCount - 1);
        continue;
      }
      if (startIndex > enemyCount - 1) {
        startIndex = 0;
      }
    }
    this.targetIndex = startIndex;
  }

  /**
   * Sets cursorIndex to the first living hero from startIndex in the given direction, wrapping; at
   * least one hero must be alive.
   */
  private void findAliveUnit(int startIndex, int direction) {
    while (BattleState.currentStats[startIndex][2] <= 0) {
      if ((startIndex += direction) < 0) {
        startIndex = (byte) (heroCount - 1);
        continue;
      }
      if (startIndex > heroCount - 1) {
        startIndex = 0;
      }
    }
    this.cursorIndex = startIndex;
  }

  /**
   * Picks the first living hero with an action left as both cursor and actor, and aims at the
   * first living enemy.
   */
  private boolean findIdleHero() {
    for (byte unit = 0; unit < heroCount; unit++) {
      if (BattleState.currentStats[unit][2] > 0 && actionPoints[unit] > 0) {
        cursorIndex = unit;
        activeIndex = cursorIndex;
        advanceHeroTarget(0, 1);
        return true;
      }
    }
    return false;
  }

  /**
   * Consumes the first counter flag, putting that hero in cursorIndex.
   */
  private boolean findPendingHero() {
    for (byte hero = 0; hero < heroCount; hero++) {
      if (learnedFlags[hero] > 0) {
        learnedFlags[hero] = 0;
        cursorIndex = hero;
        return true;
      }
    }
    return false;
  }

  /**
   * Like findAliveUnit but also skips heroes without an action left, so at least one living hero
   * with an action must exist.
   */
  private void findAliveHero(int startIndex, int direction) {
    while (BattleState.currentStats[startIndex][2] <= 0 || actionPoints[startIndex] <= 0) {
      if ((startIndex += direction) < 0) {
        startIndex = (byte) (heroCount - 1);
        continue;
      }
      if (startIndex > heroCount - 1) {
        startIndex = 0;
      }
    }
    this.cursorIndex = startIndex;
  }

  /**
   * Resets all six icons to their normal animations, then gives the highlighted one its highlight
   * animation and puts its command name in the status line. Icon 0's animation depends on the
   * acting hero, and icon 5 shows animation 16 instead of 6 once that hero's column 4 reaches 100.
   */
  private void refreshMenu() {
    menuSprites[0].resetAnimation((byte) (10 + (activeIndex << 1)));
    menuSprites[1].resetAnimation((byte) 8);
    menuSprites[2].resetAnimation((byte) 2);
    menuSprites[3].resetAnimation((byte) 4);
    menuSprites[4].resetAnimation((byte) 0);
    if (BattleState.currentStats[activeIndex][4] >= 100) {
      menuSprites[5].resetAnimation((byte) 16);
    } else {
      menuSprites[5].resetAnimation((byte) 6);
    }
    switch (menuOrder[menuPage]) {
      case 0:
        statusText = "\u5510\u4e09\u59b9";
        menuSprites[menuPage].resetAnimation((byte) 1);
        return;
      case 1:
      case 3:
      case 5:
      case 7:
      case 9:
      default:
        return;
      case 2:
        statusText = "\u80cc\u5305";
        menuSprites[menuPage].resetAnimation((byte) 3);
        return;
      case 4:
        statusText = "\u6843\u5b9d\u7f51";
        menuSprites[menuPage].resetAnimation((byte) 5);
        return;
      case 6:
        statusText = "\u5fc5\u6740";
        menuSprites[menuPage].resetAnimation((byte) 7);
        return;
      case 8:
        statusText = "\u6280\u80fd";
        menuSprites[menuPage].resetAnimation((byte) 9);
        return;
      case 10:
        break;
    }
    statusText = "\u653b\u51fb";
    menuSprites[menuPage].resetAnimation((byte) (10 + (activeIndex << 1) + 1));
  }

  /**
   * true starts on the first icon and refreshes the animations; false restores the icon saved when
   * a command was last confirmed, without refreshing them.
   */
  private void resetMenu(boolean toFirstPage) {
    if (toFirstPage) {
      menuPage = 0;
      savedMenuPage = 0;
      refreshMenu();
      return;
    }
    menuPage = savedMenuPage;
  }

  /**
   * Command menu: two key groups step the highlight through six icons with wrap-around; confirm
   * records the actor, target and icon and opens the command's state; cancel returns to picking
   * the hero.
   */
  private void updateHeroMenu() {
    if (GameCanvas.wasKeyPressed(4112)) {
      menuPage--;
      if (menuPage < 0) {
        menuPage = 5;
      }
      refreshMenu();
      return;
    }
    if (GameCanvas.wasKeyPressed(8256)) {
      menuPage++;
      if (menuPage > 5) {
        menuPage = 0;
      }
      refreshMenu();
      return;
    }
    if (GameCanvas.wasKeyPressed(196640)) {
      activeIndex = cursorIndex;
      lastTargetIndex = targetIndex;
      savedMenuPage = menuPage;
      // Codes 0 and 2 hand control to another GameCanvas screen and park this one in state 6 or 5
      // to resume; code 4 opens page 2 and stays in the menu; code 8 opens the skill list, 6 the
      // ultimate confirm, and 10 a normal attack on one enemy.
      switch (menuOrder[menuPage]) {
        case 0:
        case 2:
        case 4:
        case 8:
          actionType = -100;
          switch (menuOrder[menuPage]) {
            case 0: 
              EquipmentScreen.menuType = 2;
              GameCanvas.setState(11);
              setState(6);
              return;
            case 2: 
              EquipmentScreen.menuType = 3;
              GameCanvas.setState(11);
              setState(5);
              return;
            case 4: 
              GameCanvas.enterPage(2, true);
            case 6:
            default:
              return;
            case 8: 
              setState(3);
              return;
            case 10: 
              break;
          }
          break;
        case 6: 
          actionType = 2;
          setState(4);
          return;
        case 10:
          actionType = 0;
          setState(2);
          return;
      }
      return;
    }
    if (GameCanvas.wasKeyPressed(262144)) {
      actionType = -100;
      setState(0);
    }
  }

  /**
   * Sets the phase and runs its entry actions; status line, skill fields and timers are reset only
   * here, so a new state must be entered through this method.
   */
  private void setState(int newState) {
    state = newState;
    switch (state) {
      case -1:
        phaseTimer = -1;
        pendingItemId = -1;
        selectedSkillId = -1;
        showOverlay = false;
        statusText = "\u7b49\u5f85\u5e94\u6218";
        return;
      case 0:
        // cursorIndex 100 means all heroes, shown with a group label instead of a name.
        if (cursorIndex > heroCount) {
          statusText = "\u7fa4\u4f53\u6280\u80fd";
          return;
        }
        statusText = new StringBuffer().append(BattleState.characterNames[cursorIndex]).append("[\u7b49\u7ea7: ").append(BattleState.getLevel(cursorIndex)).append("]").toString();
        return;
      case 1:
        pendingItemId = -1;
        selectedSkillId = -1;
        showOverlay = false;
        return;
      case 2:
        if (targetIndex > enemyCount) {
          statusText = "\u7fa4\u4f53\u6280\u80fd";
          return;
        }
        statusText = new StringBuffer().append(unitNames[targetIndex]).append("[\u7b49\u7ea7:").append(enemyLevels[targetIndex]).append("][\u751f\u547d:").append(unitStats[targetIndex][2]).append("]").toString();
        break;
      case 3:
        pageTop = 0;
        cursorSlot = 0;
        learnedCount = calcSkillLevel(cursorIndex);
        statusText = "\u6280\u80fd\u653b\u51fb";
        return;
      case 4:
        statusText = "\u5fc5\u6740\u4e00\u51fb";
        return;
      case 5:
        statusText = "\u80cc\u5305";
        return;
      case 6:
        statusText = "\u5510\u4e09\u59b9";
        return;
      case 7:
        // Damage and costs are fixed once on entry, before any animation plays.
        prepareTurn();
        statusText = "\u6218\u6597\u4e2d";
        return;
      case 11:
        phaseTimer = -1;
        levelUpFlag = -1;
        pendingItemId = -1;
        selectedSkillId = -1;
        showOverlay = false;
        statusText = "\u6218\u6597\u80dc\u5229";
        return;
      case 12:
        phaseTimer = -1;
        // Clearing actionDone lets endBattle offer page -2 once for this defeat.
        actionDone = false;
        pendingItemId = -1;
        selectedSkillId = -1;
        showOverlay = false;
        statusText = "\u6218\u6597\u5931\u8d25";
        EquipmentScreen.postMessage("\u5168\u519b\u9635\u4ea1", 16777159);
        return;
      default:
        return;
    }
  }

  /**
   * Sets up a battle: centre from the camera, statuses cleared, three heroes, and either bossCount
   * bosses or one to three random enemies of two rolled kinds. The drop chance must be known and
   * the reward arrays created before setupUnits, which adds each enemy's rewards into them.
   */
  private void initBattle() {
    centerX = 160 + TileMap.getCameraX();
    centerY = 120 + TileMap.getCameraY();
    for (int i = 0; i < 3; i++) {
      for (int i1 = 0; i1 < 6; i1++) {
        statusFlags[i][i1] = 0;
      }
    }
    heroCount = 3;
    if (GameCanvas.scriptedBattle) {
      enemyCount = bossCount;
    } else {
      computeDropChance();
      enemyCount = (byte) MathUtil.randomRange(1, 3);
      enemyTypeA = (byte) MathUtil.randomRange(0, BattleState.encounterKindCount - 1);
      enemyTypeB = (byte) MathUtil.randomRange(0, BattleState.encounterKindCount - 1);
    }
    rewards = new int[heroCount + 1];
    rewardCounts = new byte[heroCount];
    rewardLevels = new byte[heroCount];
    loadImages();
    setupUnits();
  }

  private void loadImages() {
    // Field background named after TileMap.layerOneName.
    background = BattleField.loadImage(new StringBuffer().append("/f/").append(TileMap.layerOneName).toString());
    frameImage = BattleField.loadImage("/u/jqs");
    BattleField.sharedImages[0] = BattleField.loadImage("/u/n0");
    BattleField.sharedImages[1] = BattleField.loadImage("/u/n1");
    BattleField.sharedImages[2] = BattleField.loadImage("/u/n2");
    targetMark = BattleField.loadImage("/f/ar");
    statusIcons = BattleField.loadImage("/f/b");
    levelIcon = BattleField.loadImage("/f/p");
    for (int i = 0; i < heroCount; i++) {
      heroIcons[i] = BattleField.loadImage(new StringBuffer().append("/f/h").append(i).toString());
    }
  }

  /**
   * Drops references to sprites and images so the garbage collector can reclaim them; the battle
   * must be reset before it is drawn or updated again.
   */
  public final void releaseResources() {
    for (int i = 0; i < heroCount + enemyCount; i++) {
      units[i] = null;
    }
    for (byte effect = 0; effect < 6; effect++) {
      effectSprites[effect] = null;
    }
    for (byte menu = 0; menu < menuSprites.length; menu++) {
      menuSprites[menu] = null;
    }
    effectSprite = null;
    for (int img = 0; img < BattleField.sharedImages.length; img++) {
      BattleField.sharedImages[img] = null;
    }
    for (int i = 0; i < heroCount; i++) {
      heroIcons[i] = null;
    }
    background = null;
    frameImage = null;
    targetMark = null;
    statusIcons = null;
    flashImage = null;
    System.gc();
  }

  /**
   * Builds the sprites for a battle. The six menu icons and six effect slots are copies of one
   * spawned creature each; heroes are creatures 101 to 103 at their layout slots; each enemy gets
   * stats, a vertical lift and a creature, shared by copy with an earlier enemy of the same kind.
   * Reward multipliers are applied last, after which each hero's base reward and level gains are
   * recorded.
   */
  private void setupUnits() {
    for (byte i = 0; i < menuSprites.length; i++) {
      if (i == 0) {
        menuSprites[i] = BattleField.spawnCreature(100);
      } else {
        menuSprites[i] = Creature.copy(menuSprites[0]);
      }
      // Icons sit in a row 60 pixels below the centre, each starting on its command's idle
      // animation.
      menuSprites[i].loadState(new short[] { (short) (centerX + menuOffsets[i]), (short) (centerY + 120 - 45 - 15) }, new byte[] { menuOrder[i], 0 });
      menuSprites[i].setActive(true);
    }
    spriteCursor = 0;
    for (byte effect = 0; effect < 6; effect++) {
      if (effect == 0) {
        effectSprites[effect] = BattleField.spawnCreature(104);
      } else {
        effectSprites[effect] = Creature.copy(effectSprites[0]);
      }
      effectSprites[effect].setActive(false);
    }
    units = new Creature[heroCount + enemyCount];
    turnOrder = new byte[heroCount + enemyCount];
    totalPower = 0;
    totalPowerCopy = 0;
    for (byte hero = 0; hero < heroCount; hero++) {
      actionPoints[hero] = 1;
      units[hero] = BattleField.spawnCreature((byte) (100 + hero + 1));
      units[hero].setPosition(layout[heroCount - 1][hero][0] + centerX, layout[heroCount - 1][hero][1] + centerY, (byte) 0);
      units[hero].setActive(true);
      turnOrder[hero] = hero;
      totalPower += BattleState.getLevel(hero);
      totalPowerCopy += BattleState.getLevel(hero);
    }
    for (byte enemy = heroCount; enemy < heroCount + enemyCount; enemy++) {
      enemyCooldown[enemy - heroCount] = 1;
      if (GameCanvas.scriptedBattle) {
        loadBossStats(enemy - heroCount);
      } else {
        randomizeEnemy(enemy - heroCount);
      }
      enemyOffsets[enemy - heroCount] = unitBaseHp[enemySprites[enemy - heroCount]];
      // Spawns a new creature only for the first enemy of its kind; hasSameKind fills the slot
      // otherwise.
      if (!hasSameKind(enemy)) {
        units[enemy] = BattleField.spawnCreature(enemySprites[enemy - heroCount] + 116);
      }
      units[enemy].setPosition(centerX - layout[enemyCount - 1][enemy - heroCount][0], centerY + layout[enemyCount - 1][enemy - heroCount][1], (byte) (spriteOffset[enemy - heroCount] + 0));
      turnOrder[enemy] = enemy;
      totalPowerCopy += enemyLevels[enemy - heroCount];
    }
    if (GameCanvas.scriptedBattle) {
      setupBossRewards();
    }
    // With smsEnabled money is cut to an eighth unless isItemLocked(2), so 240 becomes 30.
    if (GameCanvas.smsEnabled && !GameCanvas.isItemLocked(2)) {
      rewards[heroCount] = rewards[heroCount] >> 3;
    }
    // Experience is halved with smsEnabled unless isItemLocked(1), and doubled without smsEnabled:
    // 40 becomes 20 or 80.
    for (int i = 0; i < heroCount; i++) {
      if (GameCanvas.smsEnabled) {
        if (!GameCanvas.isItemLocked(1)) {
          rewards[i] = rewards[i] >> 1;
        }
      } else {
        rewards[i] = rewards[i] << 1;
      }
      baseRewards[i] = rewards[i];
      loadUnit(i);
    }
    // rewards may have grown by appended items, so the count is taken now.
    rewardCount = (byte) rewards.length;
    rewardIndex = -1;
    sortTurnOrder();
  }

  /**
   * Looks back over earlier enemies for the same kind and, on a match, fills this slot with a copy
   * of that creature.
   */
  private boolean hasSameKind(int enemyIndex) {
    for (int i = enemyIndex - 1; i >= heroCount; i--) {
      if (enemyKinds[enemyIndex - heroCount] == enemyKinds[i - heroCount]) {
        units[enemyIndex] = Creature.copy(units[i]);
        return true;
      }
    }
    return false;
  }

  /**
   * Rolls a random enemy: level, kind, base stats grown by level, then its experience, money and
   * possible item are added into rewards.
   */
  private void randomizeEnemy(int enemyIndex) {
    enemyLevels[enemyIndex] = (byte) (baseLevel + MathUtil.randomRange(-1, 1));
    if (enemyLevels[enemyIndex] < 1) {
      enemyLevels[enemyIndex] = 1;
    }
    // The kind is clamped to unitCount-1 because encounterKinds values may go past the enemy table
    // loaded by loadEnemyTable.
    enemyKinds[enemyIndex] = BattleState.encounterKinds[MathUtil.randomRange(0, 1) == 0 ? enemyTypeA : enemyTypeB];
    if (enemyKinds[enemyIndex] > unitCount - 1) {
      enemyKinds[enemyIndex] = (byte) (unitCount - 1);
    }
    enemySprites[enemyIndex] = unitKindTable[enemyKinds[enemyIndex]];
    unitNames[enemyIndex] = unitNameTable[enemyKinds[enemyIndex]];
    unitStats[enemyIndex] = new int[7];
    int kind = enemySprites[enemyIndex] % 3;
    for (int col = 0; col < 7; col++) {
      unitStats[enemyIndex][col] = unitBaseStats[kind][col];
      if (col < 3) {
        unitStats[enemyIndex][col] += (enemyLevels[enemyIndex] - 1) * unitGrowth[kind][col];
      }
    }
    maxHp[enemyIndex] = unitStats[enemyIndex][2];
    spriteOffset[enemyIndex] = 0;
    // Experience per hero: with levelBonus = 7 * (level - 1) + 3 and diff = hero level - enemy
    // level, a hero more than 14 levels above gets 1, otherwise 1 + levelBonus * (100 - diff * 20
    // / 3) / 100. A level 5 enemy gives bonus 31; a level 8 hero (diff 3) gets 1 + 31 * 80 / 100 =
    // 25, a level 2 hero (diff -3) gets 1 + 31 * 120 / 100 = 38.
    int levelBonus = 7 * (enemyLevels[enemyIndex] - 1) + 3;
    int count = 0;
    for (int hero = 0; hero < heroCount; hero++) {
      int lvlDiff;
      if ((lvlDiff = BattleState.getLevel(hero) - enemyLevels[enemyIndex]) > 14) {
        this.rewards[hero]++;
      } else {
        this.rewards[hero] += 1 + levelBonus * (100 - lvlDiff * 20 / 3) / 100;
      }
    }
    // Money grows by 10 per enemy level.
    this.rewards[heroCount] += 10 * enemyLevels[enemyIndex];
    // A drop appends one item from the level's row of levelItemTable, so a random battle can give
    // one item per enemy.
    if (MathUtil.randomRange(0, 100) <= dropChance) {
      int[] oldRewards;
      int length = (oldRewards = this.rewards).length;
      this.rewards = new int[this.rewards.length + 1];
      System.arraycopy(oldRewards, 0, this.rewards, 0, length);
      this.rewards[length] = levelItemTable[enemyLevels[enemyIndex] / 15][MathUtil.randomRange(0, growthCols - 1)];
    }
  }

  /**
   * Copies a boss row into unitStats and derives the rest from it: column 2 is multiplied by 10
   * for hit points, column 7 gives the level, 8 the sprite and 12 the flash image number.
   */
  private void loadBossStats(int enemyIndex) {
    enemyKinds[enemyIndex] = bossKinds[enemyIndex];
    unitNames[enemyIndex] = bossNames[bossKinds[enemyIndex]];
    unitStats[enemyIndex] = new int[bossStatCount];
    for (int col = 0; col < bossStatCount; col++) {
      unitStats[enemyIndex][col] = bossStats[bossKinds[enemyIndex]][col];
      if (col == 2) {
        unitStats[enemyIndex][col] *= 10;
      }
    }
    maxHp[enemyIndex] = unitStats[enemyIndex][2];
    // Kinds 1 and 12 use animation base 5, kinds 2 and 13 base 10, others 0.
    if (bossKinds[enemyIndex] != 1 && bossKinds[enemyIndex] != 12) {
      if (bossKinds[enemyIndex] != 2 && bossKinds[enemyIndex] != 13) {
        spriteOffset[enemyIndex] = 0;
      } else {
        spriteOffset[enemyIndex] = 10;
      }
    } else {
      spriteOffset[enemyIndex] = 5;
    }
    enemyLevels[enemyIndex] = (byte) unitStats[enemyIndex][7];
    enemySprites[enemyIndex] = (byte) unitStats[enemyIndex][8];
    enemyItemIds[enemyIndex] = (byte) unitStats[enemyIndex][12];
  }

  /**
   * Boss rewards come from the first boss's row only: column 13 experience for each hero, column
   * 14 times 10 money, column 15 drop chance (110 when smsEnabled and isItemLocked(8)), and a
   * successful drop appends the three item codes in columns 16 to 18 when column 16 is positive.
   */
  private void setupBossRewards() {
    for (int hero = 0; hero < heroCount; hero++) {
      rewards[hero] = unitStats[0][13];
    }
    rewards[heroCount] = unitStats[0][14] * 10;
    if (GameCanvas.smsEnabled) {
      if (GameCanvas.isItemLocked(8)) {
        dropChance = 110;
      } else {
        dropChance = (byte) unitStats[0][15];
      }
    } else {
      dropChance = (byte) unitStats[0][15];
    }
    if (MathUtil.randomRange(0, 100) <= dropChance && unitStats[0][16] > 0) {
      int[] oldRewards;
      int length = (oldRewards = rewards).length;
      rewards = new int[rewards.length + 3];
      System.arraycopy(oldRewards, 0, rewards, 0, length);
      rewards[length] = unitStats[0][16];
      rewards[length + 1] = unitStats[0][17];
      rewards[length + 2] = unitStats[0][18];
    }
    totalPowerCopy = 0;
    totalPower = -1;
  }

  /**
   * Random battles: 110 when smsEnabled and isItemLocked(8), else 2 plus the three heroes' maximum
   * column 7, divided by 3; values 10, 12 and 14 give 12. The running sum is held in a byte, so it
   * must stay within 127.
   */
  private void computeDropChance() {
    if (GameCanvas.smsEnabled && GameCanvas.isItemLocked(8)) {
      dropChance = 110;
      return;
    }
    dropChance = 2;
    for (int i = 0; i < 3; i++) {
      dropChance += BattleState.maxStats[i][7];
    }
    dropChance /= 3;
  }

  /**
   * Reads /d/name.hy: a byte count, then per row a UTF name and a sprite byte, then a byte row
   * count and byte column count followed by that many shorts of item codes. An IOException ends
   * reading quietly, leaving the tables as far as they got.
   */
  public static void loadEnemyTable(String name) {
    try {
      DataInputStream stream;
      // The path starts with a slash, so the resource is looked up from the archive root.
      unitCount = (stream = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()))).readByte();
      unitNameTable = new String[unitCount];
      unitKindTable = new byte[unitCount];
      for (int i = 0; i < unitCount; i++) {
        unitNameTable[i] = stream.readUTF();
        unitKindTable[i] = stream.readByte();
      }
      byte levels = stream.readByte();
      growthCols = stream.readByte();
      levelItemTable = new short[levels][growthCols];
      for (int row = 0; row < levels; row++) {
        for (int col = 0; col < growthCols; col++) {
          levelItemTable[row][col] = stream.readShort();
        }
      }
      stream.close();
      System.gc();
      return;
    } catch (IOException ex) {
      return;
    }
  }

  /**
   * Reads /d/name.hy as a byte count of UTF boss names, a byte column count, then count rows of
   * that many shorts; an IOException ends reading quietly.
   */
  public static void loadBossTable(String name) {
    try {
      DataInputStream stream;
      // Each boss row holds bossStatCount shorts; loadBossStats reads columns 2, 7-8 and 12-18, so
      // the file must supply at least 19.
      bossTableCount = (stream = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()))).readByte();
      bossNames = new String[bossTableCount];
      for (int i = 0; i < bossTableCount; i++) {
        bossNames[i] = stream.readUTF();
      }
      bossStatCount = stream.readByte();
      bossStats = new short[bossTableCount][bossStatCount];
      for (int i = 0; i < bossTableCount; i++) {
        for (int j = 0; j < bossStatCount; j++) {
          bossStats[i][j] = stream.readShort();
        }
      }
      stream.close();
      System.gc();
      return;
    } catch (IOException ex) {
      return;
    }
  }

  /**
   * Frees the loaded name and stat tables; they must be loaded again before the next battle reads
   * them.
   */
  public static void releaseTables() {
    unitNameTable = null;
    levelItemTable = null;
    bossNames = null;
    bossStats = null;
    System.gc();
  }

  /**
   * false ends a hero action: drops the effect, applies or finishes the skill through
   * resetSkillState, restores the camera and returns every hero to its slot, with animation 3 if
   * knocked out. true starts one: spawns the skill or item effect, moves or animates the caster
   * per effectMode, and for an ultimate hides all heroes behind the moving bars.
   */
  private void setMenuMode(boolean active) {
    if (!active) {
      if (effectSprite != null) {
        effectSprite.setActive(false);
        effectSprite = null;
        System.gc();
      }
      resetSkillState();
      if (showOverlay) {
        TileMap.setPosition(centerX - 160, centerY - 120);
        showOverlay = false;
      }
      for (byte hero = 0; hero < heroCount; hero++) {
        units[hero].setPosition(layout[heroCount - 1][hero][0] + centerX, layout[heroCount - 1][hero][1] + centerY, BattleState.currentStats[hero][2] > 0 ? (byte) 0 : (byte) 3);
        units[hero].setActive(true);
      }
    } else {
      if (effectId > 105) {
        effectSprite = BattleField.spawnCreature(effectId);
        switch (actionType) {
          case -2:
            // Group effects centre on the first slot of the three-unit layout of the targeted
            // side; single-target effects sit on the target.
            effectSprite.setPosition(centerX + layout[2][0][0], centerY + layout[2][0][1], (byte) 0);
            break;
          case -1:
            effectSprite.setPosition(units[cursorIndex].posX, units[cursorIndex].posY, (byte) 0);
            break;
          case 1:
            effectSprite.setPosition(units[heroCount + lastTargetIndex].posX, units[heroCount + lastTargetIndex].posY, (byte) 0);
            break;
          case 2:
            effectSprite.setPosition(centerX - layout[2][0][0], centerY + layout[2][0][1], (byte) 0);
            break;
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          default:
            break;
        }
        effectSprite.setActive(true);
      } else if (effectId == 105) {
        effectSprite = BattleField.spawnCreature(effectId);
        // Item effect mode: 0 for an item with a column 2 value, 1 for one with a column 3 value,
        // else 2.
        int row = pendingItemId / 100;
        int col = pendingItemId % 100;
        int mode = 2;
        if (BattleState.itemStats[row][col][2] > 0) {
          mode = 0;
        } else if (BattleState.itemStats[row][col][3] > 0) {
          mode = 1;
        }
        effectSprite.setPosition(units[cursorIndex].posX + 18, units[cursorIndex].posY, (byte) mode);
        effectSprite.setActive(true);
      }
      switch (effectMode) {
        case -1:
          units[activeIndex].setActive(false);
          break;
        case 0:
          units[activeIndex].resetAnimation((byte) effectParam);
          break;
        case 1:
          units[activeIndex].setPosition(units[heroCount + targetIndex].posX, units[heroCount + targetIndex].posY + 1, (byte) effectParam);
          break;
        case 2:
          units[activeIndex].setPosition(centerX - layout[2][0][0], centerY + layout[2][0][1] + 1, (byte) effectParam);
          break;
      }
      // For an ultimate effectSprite must exist here, so its effectId must be at least 105.
      if (selectedSkillId == BattleState.ultimateSkills[activeIndex]) {
        initParticles();
        showOverlay = true;
        // The ultimate effect is centred at centerY - 47, above the unit rows.
        effectSprite.setPosition(centerX, centerY + layout[2][0][1] + 10 - 72, (byte) 0);
        // Units 0 to 2 are the heroes, as heroCount is fixed at 3.
        units[0].setActive(false);
        units[1].setActive(false);
        units[2].setActive(false);
      }
    }
    sortTurnOrder();
  }

  /**
   * Finishes a hero action. Status skills apply their effect, spend the action and return to state
   * -1 directly, skipping the damage pause; any other action sets phaseTimer 0 so updateAction
   * applies damageValues after ten frames.
   */
  private void resetSkillState() {
    phaseTimer = -1;
    switch (selectedSkillId) {
      case 3:
        // Skill 3 outside scripted battles: column 6 is the percent chance to show an item from
        // the target's level row, else a gold amount between the target's level and ten times it.
        if (!GameCanvas.scriptedBattle && MathUtil.randomRange(0, 100) <= BattleState.skillTable[selectedSkillId][6]) {
          short s;
          GameCanvas.showItemOverlay((byte) ((s = levelItemTable[enemyLevels[targetIndex] / 15][MathUtil.randomRange(0, growthCols - 1)]) / 100), (byte) (s % 100), (byte) 1);
        } else {
          GameCanvas.showGoldOverlay(MathUtil.randomRange(enemyLevels[targetIndex], enemyLevels[targetIndex] * 10));
        }
        setState(-1);
        actionPoints[activeIndex]--;
        return;
      case 6:
        for (int i = 0; i < enemyCount; i++) {
          if (unitStats[i][2] > 0) {
            // Every living enemy gets bit 2 for column 7 turns.
            statusFlags[i][0] |= 2;
            statusFlags[i][1] = BattleState.skillTable[selectedSkillId][7];
          }
        }
        setState(-1);
        actionPoints[activeIndex]--;
        return;
      case 12:
        // Row cursorIndex gets bit 4 for column 7 turns.
        statusFlags[cursorIndex][0] |= 4;
        statusFlags[cursorIndex][2] = BattleState.skillTable[selectedSkillId][7];
        setState(-1);
        actionPoints[activeIndex]--;
        return;
      case 15:
        // On a failed roll phaseTimer 0 lets the zero damage play out as a miss through
        // applyDamage.
        if (MathUtil.randomRange(0, 100) <= BattleState.skillTable[selectedSkillId][6]) {
          statusFlags[targetIndex][0] |= 8;
          statusFlags[targetIndex][3] = BattleState.skillTable[selectedSkillId][7];
          setState(-1);
        } else {
          phaseTimer = 0;
        }
        actionPoints[activeIndex]--;
        return;
      case 21:
        statusFlags[cursorIndex][0] |= 0x20;
        statusFlags[cursorIndex][5] = BattleState.skillTable[selectedSkillId][7];
        setState(-1);
        actionPoints[activeIndex]--;
        return;
      case 24:
        // Every living hero gets bit 0x10 for column 7 turns.
        for (int i = 0; i < heroCount; i++) {
          if (BattleState.currentStats[i][2] > 0) {
            statusFlags[i][0] |= 0x10;
            statusFlags[i][4] = BattleState.skillTable[selectedSkillId][7];
          }
        }
        setState(-1);
        actionPoints[activeIndex]--;
        return;
      default:
        phaseTimer = 0;
        return;
    }
  }
}

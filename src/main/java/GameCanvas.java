/*
 * Runs the whole game on one canvas and one thread: each frame it samples the key bits, repaints,
 * then dispatches on the static `state` number to a matching update method, while paint dispatches
 * to the matching draw method. Before the game proper, a startup phase (startupPhase below 1)
 * decrypts a bundled resource into a splash image and a string table, shows the splash for a fixed
 * frame budget, then hands over to the MIDlet. Most state is static and shared with BattleField,
 * BattleState, ScriptRunner, EquipmentScreen and TileMap; script-driven moves and effects call
 * ScriptRunner.advance when they finish. A purchase and reward page (state -2) works on the
 * playerStats bytes, and record stores hold those bytes, a two-slot summary and full game states.
 * Fades started by beginFade or beginFadeIn are drawn over every state, and a fade-out switches
 * state once the screen is covered.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that the same thread drives first the startup splash loop and then the
 * game loop; both loops live in run and are told apart by startupPhase.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Current screen id that setState, updateState and paint all switch on; it starts at 1, the
     * splash, and -2 is the purchase page, 8 the battle scene, 9 a scripted scene and 10 free
     * movement.
     */
    public static int state = 1;
    /**
     * Written by setState before each change; enterEquipment reads it to know which scene to draw
     * behind the equipment menu.
     */
    public static int previousState = -1;
    private static boolean running = true;
    private static boolean paused = false;
    /**
     * Reset to 0 by setState and raised once per game-loop frame, so per-state timers such as the
     * splash delay, the frame-numbered loading steps in updateIntro and the story scroll offset
     * all count from entry into the current state.
     */
    private static int frameCounter = 0;
    /**
     * Target milliseconds per game-loop frame; updateMainMenu raises it to 300 when validated is
     * false, which slows every later frame.
     */
    private static int frameDelay = 50;
    /**
     * Computed once at class load from the initial frameDelay of 50, so it is 1000 / 50 = 20 and
     * does not follow later changes to frameDelay; frameMs << 1 = 40 frames is the delay used by
     * the logo and loading screens.
     */
    private static final int frameMs = 1000 / frameDelay;
    /**
     * Bit set of keys currently held, written by keyPressed and keyReleased on the event thread
     * with bits from mapKey.
     */
    private static int keysHeld = 0;
    /**
     * Held bits as they were at the previous updateKeyState, used to find keys that went down this
     * frame.
     */
    private static int keysPrevious = 0;
    /**
     * Keys that went down since the last frame; wasKeyPressed and hasKeyPressed test it and clear
     * it on a hit.
     */
    private static int keysPressed = 0;
    private static int pageResult;
    /**
     * Purchase and reward bytes, saved whole as the single record of the "xxII_s" store; indexes 0
     * to 26 follow shop item ids, 27 is set by item 5, 35 is a coin count mirrored into
     * BattleState.setCoins and 36 is raised with it on each paid message. A value of -100 or below
     * marks an item as owned, see isItemLocked.
     */
    private static byte[] playerStats = new byte[37];
    /**
     * Number of messages each item id 0 to 12 needs; getPaidCount takes the item's message counter
     * modulo this, and buildPrompt shows twice this number on its first line.
     */
    public static final byte[] smsPrices = {
        2, 0, 0, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1
    };
    /**
     * Text lines of the price prompt built by buildPrompt and drawn six at a time in
     * drawPageOptions.
     */
    private static String[] promptLines;
    /**
     * Line count of promptLines, set in buildPrompt.
     */
    private static byte optionTotal;
    /**
     * Index of the first prompt line shown; moves between 0 and maxOptionScroll.
     */
    private static byte optionScroll = 0;
    /**
     * Largest value optionScroll may take, or -1 when every prompt line fits in the six-line
     * window.
     */
    private static byte maxOptionScroll = -1;
    /**
     * Taken from optionTotal, which is still 0 when this initialiser runs; buildPrompt sets the
     * real count.
     */
    private static byte visibleOptions = optionTotal;
    /**
     * Pieces joined in drawPageOptions: entry 0, the paid count and entry 2 form one line, entry
     * 1, the remaining count and entry 2 a second line, and entry 3 stands alone on a third.
     */
    private static final String[] smsStatusTexts = {
        "\u5df2\u6210\u529f\u53d1\u9001", "\u8fd8\u9700\u53d1\u9001", "\u6761\u77ed\u4fe1", "2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)"
    };
    /**
     * When false, buildSmsCommand leaves smsCode and smsCommand as they were.
     */
    private static boolean sendEnabled = true;
    /**
     * Result of the SMS capability checks in run; when false the main menu slows the frame rate,
     * save slots can only be deleted and the key sequence in handleSecretInput is active.
     */
    public static boolean validated = true;
    /**
     * Read from the "wireless.messaging.sms.smsc" system property in run; buildSmsCommand picks
     * the destination and prefix by substrings of it.
     */
    public static String smscAddress;
    private static String smsCode;
    private static String smsCommand;
    /**
     * Titles indexed by item id, the same id held in pageItems and used as an index into
     * playerStats; list pages draw the title for each visible id.
     */
    private static final String[] shopTitles = {
        "\u6b63\u7248\u6fc0\u6d3b",
        "2\u500d\u7ecf\u9a8c",
        "8\u500d\u91d1\u94b1",
        "\u7b4b\u6597\u4e91",
        "\u5f00\u7bb1\u672f",
        "*\u8fde\u53473\u7ea7",
        "*\u81ea\u52a8\u53d6\u6b3e\u673a",
        "\u5373\u65f6\u4fdd\u5b58",
        "\u7edd\u5bf9\u6389\u5b9d",
        "*\u65e0\u654c\u5957\u88c5",
        "*\u5982\u6765\u6536\u5996",
        "\u65e0\u654c\u590d\u6d3b",
        "\u5343\u91cc\u9a6c",
        "\u6253\u6298\u5361",
        "*\u5b59\u5927\u58ee",
        "*\u732a\u5927\u58ee",
        "*\u6c99\u5927\u58ee",
        "*\u5b59\u5927\u529b",
        "*\u732a\u5927\u529b",
        "*\u6c99\u5927\u529b",
        "\u5b59\u5927\u80fd",
        "\u732a\u5927\u80fd",
        "\u6c99\u5927\u80fd",
        "*\u539f\u5473\u5510",
        "*\u9ebb\u8fa3\u5510",
        "*\u5496\u55b1\u5510",
        "*\u53d8\u6001\u5510"
    };
    /**
     * Lines shown on the redemption page for an item not yet owned when playerStats[35] is above
     * 1.
     */
    private static final String[] shopHints = {
        "\u53ea\u9700\u6843\u5b502\u4e2a", "\u5373\u53ef\u83b7\u5f97", "\u7acb\u5373\u6362\u8d2d?"
    };
    /**
     * Lines shown instead of shopHints when playerStats[35] is 1 or less.
     */
    private static final String[] shopErrors = {
        "\u6843\u5b50\u4e0d\u8db3\uff01\u65e0\u6cd5\u6362", "\u8d2d\uff01\u77ed\u4fe1\u6d88\u8d39\u540e\u5373", "\u53ef\u514d\u8d39\u83b7\u5f97\u6843\u5b50"
    };
    /**
     * Item ids listed on page type 1; the -1 entry is drawn with its own label and, when selected,
     * opens page type 0.
     */
    private static final byte[] rewardSetA = {
        -1, 0, 5, 6, 9, 3, 8
    };
    /**
     * Item ids 12 to 26 listed on page type 0, the page that spends two coins per item in
     * confirmPurchase.
     */
    private static final byte[] rewardSetB = {
        12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23,
        24, 25, 26
    };
    /**
     * Item ids for page type 2; the -2 entry is drawn as its own label and, when selected, leaves
     * the page and calls gameScene.attemptEscape.
     */
    private static final byte[] rewardSetC = {
        5, 10, -2
    };
    /**
     * playerStats indexes shown as banner icons in drawBanner, one per row; 27 is the slot item 5
     * sets to -1 when it is bought.
     */
    private static final byte[] rewardOrder = {
        2, 7, 4, 0, 3, 1, 8, 27
    };
    /**
     * Number of banner rows, 8; drawBannerItem also uses it to find the shared icon row at y = 18
     * * 8 = 144 in the icon sheet.
     */
    private static final byte rewardOrderCount = (byte) rewardOrder.length;
    /**
     * True while the purchase page shows a scrolling item list, false while it shows one item's
     * detail and result screens.
     */
    private static boolean listMode = false;
    /**
     * Kind of purchase page: -6 to -1 open one fixed item's detail directly, 0, 1 and 2 show the
     * lists rewardSetB, rewardSetA and rewardSetC.
     */
    private static int pageType;
    /**
     * Index into pageItems of the highlighted item; the detail page also reads the item at this
     * index.
     */
    private static int cursorIndex = 0;
    /**
     * Item ids of the current purchase page, replaced by enterPage.
     */
    private static byte pageItems[] = {
        0
    };
    /**
     * Length of pageItems, set in enterPage.
     */
    private static int itemCount;
    /**
     * Rows drawn at once, pageItems.length capped at 6.
     */
    private static int visibleCount;
    /**
     * Index of the first visible list row, kept so the cursor stays inside the visibleCount
     * window.
     */
    private static int scrollOffset;
    /**
     * Description lines of the selected item, set in setupPage.
     */
    private static String pageText[];
    /**
     * When true the list page draws the help box and the next key press only closes it; enterPage
     * sets it for page type 0.
     */
    private static boolean showHelp = false;
    private static String helpText[] = {
        "\u77ed\u4fe1\u6d88\u8d39\u540e\uff0c\u53ef\u83b7", "\u5f97\u82e5\u5e72\u6843\u5b50\u3002\u4f7f\u7528", "\u6843\u5b50\u53ef\u4ee5\u5728\u672c\u5956\u54c1", "\u533a\u514d\u8d39\u5151\u6362\u3002", "\u5f00\u59cb\u5151\u6362\u5427\uff01"
    };
    /**
     * State to go back to when the purchase page closes; enterPage only records it when not
     * already in state -2, so moving between list pages keeps the state the page was first opened
     * from.
     */
    private static int returnState;
    /**
     * Set by sendSms and checked by confirmPurchase right after the call to tell a completed send
     * from a failed one.
     */
    public boolean smsReplyPending;
    /**
     * Together with extraSms this chooses which main menu entries buildMenuOptions offers.
     */
    private static boolean hasSms;
    private static String websiteUrl = "";
    private static boolean extraSms;
    private static String feedbackUrl = "";
    public static boolean smsEnabled = true;
    /**
     * Shared by the intro page and the main menu: on the intro page true means theme or music
     * setup instead of the volume screen, on the main menu true means the title screen instead of
     * the menu list.
     */
    private static boolean inSubScreen = true;
    /**
     * On the intro page, true for the theme choice step and false for the music question that
     * follows it.
     */
    private static boolean firstStage = true;
    /**
     * 0 draws the logo and 1 draws loading text for one frame before updateSplashStage loads the
     * menu.
     */
    private static int splashStage = 0;
    /**
     * Digits collected by handleSecretInput.
     */
    private String inputDigits;
    /**
     * Main menu entries in display order; each id picks a 13-pixel row of the label strip in
     * EquipmentScreen.images[0] and the action in updateMainMenu.
     */
    public static byte menuIds[];
    private static byte menuCount = 0;
    private static byte menuCursor = 0;
    /**
     * Width of the menu label strip, read in loadMenuAssets and used to centre labels at 160 -
     * width / 2.
     */
    private short bannerWidth;
    private static Image menuImages[] = new Image[3];
    /**
     * Save slot under the cursor, 0 or 1; updateIntro uses it to pick which game-state record to
     * load.
     */
    public static int selectedSlot = 0;
    /**
     * Step of the save slot dialog: 0 choose a slot, 1 confirm a new game in an empty slot, 2
     * continue or delete, 3 confirm deletion.
     */
    private static int slotPhase = 0;
    /**
     * Button chosen in step 2: 0 continues the saved game, 1 asks to delete the slot.
     */
    private static int slotChoice = 0;
    /**
     * Lines of the help or credits screen chosen by initCredits.
     */
    private static String helpLines[];
    /**
     * First help line shown.
     */
    private static int helpScroll = 0;
    /**
     * Number of allowed values of helpScroll; the scroll bar also takes it as its total.
     */
    private static int helpMaxScroll = 0;
    /**
     * Help lines drawn at once, at most 6.
     */
    private static int helpVisible = 0;
    private static int helpMaxStart = 0;
    /**
     * Id of the current scene: it indexes ScriptRunner.labels for the title panel and is matched
     * against map cells to place the player marker; it is saved with the game state.
     */
    public static byte sceneId = 0;
    /**
     * Consumed by updateIntro at frame 10 to reset all progress for a new game.
     */
    public static boolean startNewGame = false;
    /**
     * Consumed by updateIntro at frame 12 to load the game-state record of selectedSlot.
     */
    public static boolean loadGameRequest = false;
    private static boolean redrawPending = false;
    /**
     * Set when a battle is started by the script; leaveBattle then returns to state 9 and advances
     * the script.
     */
    public static boolean scriptedBattle = false;
    /**
     * Set by checkCollisions when the leader meets a roaming actor; leaveBattle then deactivates
     * that actor and returns to state 10.
     */
    public static boolean fromBattle = false;
    /**
     * Story progress flag: 0 makes updateIntro play the opening story, storyLoad sets -1,
     * storyUnload sets -100, and openDialogue only places its sprite at -100.
     */
    public static byte introState = -1;
    /**
     * Side of one fade square: beginFade and beginFadeIn make it 240 / 8 + 1 = 31, so 9 rows reach
     * past the 240-pixel height.
     */
    private static int fadeCell;
    private static int fadeRows;
    private static int fadeSize;
    private static int fadeStep;
    private static int fadeTarget;
    /**
     * While true the game loop skips all updates and only repaints every 10 ms, and drawFade
     * advances the fade inside paint.
     */
    private static boolean transitionActive = false;
    public static String mainText = null;
    public static char textChars[] = null;
    /**
     * State that drawFade switches to once a fade-out has covered the screen.
     */
    private static byte transitionType;
    public BattleScreen gameScene;
    /**
     * Screen centres of the 18 lottery wheel cells, indexed in step with lotteryOrder and
     * lotteryHighlight.
     */
    private static final int mapPositions[][] = {
        {183, 44}, {204, 56}, {220, 74}, {228, 97}, {228, 121}, {220, 144}, {204, 162}, {183, 174},
        {160, 179}, {137, 174}, {116, 162}, {100, 144}, {92, 121}, {92, 97}, {100, 74}, {116, 56}, {137, 44},
        {160, 39}
    };
    /**
     * 50 sparkle particles of 7 ints each: remaining life, x, y, two indexes into
     * Theme.zoneGradients for the colour, and x and y speed.
     */
    private static int sparkles[][] = new int[50][7];
    /**
     * Prize pools per mapLevel, six lists each: lists 0 to 2 give prizeA, prizeB and prizeC on the
     * common roll, lists 3 to 5 on the rare roll. Each value is category * 100 + item slot, so 403
     * becomes category 4, slot 3 in showItemOverlay.
     */
    private static final short mapTiles[][][] = {
        {
            {3, 4, 17, 18, 31, 32, 103, 104, 403, 404, 503, 504}, {600, 601, 603, 604}, {700},
            {6, 7, 20, 21, 34, 35, 106, 107, 406, 407, 506, 507}, {610, 611}, {701}
        }, {
            {6, 7, 20, 21, 34, 35, 106, 107, 406, 407, 506, 507}, {601, 602, 604, 605}, {700, 701},
            {9, 10, 23, 24, 37, 38, 109, 110, 409, 410, 509, 510}, {610, 611, 612}, {702}
        }, {
            {9, 10, 23, 24, 37, 38, 109, 110, 409, 410, 509, 510}, {606, 607, 608, 609}, {700, 701, 702},
            {12, 13, 26, 27, 40, 41, 112, 113, 412, 413, 512, 513}, {610, 611, 612, 613}, {703}
        }
    };
    /**
     * Row of mapTiles to draw prizes from: 0 below leader level 15, 1 below 30, else 2.
     */
    private static int mapLevel = 0;
    /**
     * Prizes chosen in setLotteryState(1) and paid out when the wheel stops on a cell of kind 2, 1
     * or 0.
     */
    private static int prizeC = 0;
    private static int prizeB = 0;
    private static int prizeA = 0;
    /**
     * Lottery screen: 0 menu, 1 spinning, 2 slowing down, 3 result, 10 rules text, 11 prize list.
     */
    private static int lotteryPage = 0;
    private static int lotterySelection = 0;
    private static String menuItems[];
    /**
     * Wheel cell now lit, spinAccum / 1000 modulo 18.
     */
    private static int lotteryHighlight = 0;
    /**
     * Sum of spinSpeed over the frames of a spin; each 1000 moves the light one cell.
     */
    private static int spinAccum = 0;
    /**
     * Wheel speed in thousandths of a cell per frame; 1000 moves one cell per frame, and on the
     * result screen it only serves as a blink counter.
     */
    private static int spinSpeed = 1000;
    /**
     * Random amount removed per frame while spinSpeed is 300 or more.
     */
    private static int spinDecel;
    /**
     * Prize kind of each wheel cell: 0, 1 and 2 pay prizeA, prizeB and prizeC, -1 pays gold; the
     * counts 2, 4, 8 and 4 stay fixed while shuffleLottery reorders them. The value plus one is
     * also the 17-pixel column of the cell's icon.
     */
    private static byte lotteryOrder[] = {
        0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, -1, -1, -1, -1
    };
    /**
     * Actor index moved by startSingleMove or animated by startAttackAnim.
     */
    private static int moveUnit = -100;
    private static int moveDx = 0;
    private static int moveDy = 0;
    private static int moveTargetX = 0;
    private static int moveTargetY = 0;
    /**
     * True while moveMainSprite walks moveUnit toward its target.
     */
    private static boolean moveActive = false;
    /**
     * True while updateAttackAnim waits for moveUnit's timer.
     */
    private static boolean attackActive = false;
    /**
     * True while updateItemFx waits for the marker effect.
     */
    private static boolean itemFxActive = false;
    /**
     * True while updateSkillFx waits for the hit effect.
     */
    private static boolean skillFxActive = false;
    /**
     * 0 makes moveMainSprite keep the camera on the moving actor.
     */
    private static byte moveMode = 0;
    /**
     * True while updateMoves walks the party set up by startMove.
     */
    private static boolean moveInProgress = false;
    /**
     * Per lineup position, whether that member has reached its target.
     */
    private static boolean doneFlags[] = new boolean[4];
    /**
     * Per lineup position, the signed step added to x each frame.
     */
    private static int moveX[] = new int[4];
    /**
     * Per lineup position, the signed step added to y each frame.
     */
    private static int moveY[] = new int[4];
    /**
     * Facing given to each member on arrival; -1 uses faceTable instead.
     */
    private static byte moveFacing = -1;
    /**
     * Target offsets for actors 0 to 3, indexed by the actor index held in the lineup, so members
     * stand apart around the target point.
     */
    private static final byte offsetsWall[][] = {
        {0, -14}, {-23, 0}, {23, 0}, {0, 14}
    };
    /**
     * All-zero offsets used when members should share the target point, and always in cloud mode.
     */
    private static final byte offsetsNoWall[][] = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };
    /**
     * Facing for each lineup position on arrival when moveFacing is -1.
     */
    private static final byte faceTable[] = {
        1, 3, 2, 0
    };
    /**
     * Offset table chosen by the last startMove.
     */
    private static byte moveOffsets[][];
    /**
     * When set, closing an overlay or finishing a message calls ScriptRunner.advance;
     * advanceMessage may instead open a shop, crafting menu or lottery.
     */
    public static boolean resultPending = false;
    /**
     * In states 9 and 10, replaces the normal update with a countdown of timerTicks.
     */
    public static boolean timedActive = false;
    public static int timerTicks = -1;
    /**
     * Current quest index: the quest overlay shows ScriptRunner.textTable[2 * n] and the hint
     * shows entry 2 * n + 1.
     */
    public static int questProgress = -1;
    public static long totalScore = 0L;
    public static long bestScore = 0L;
    /**
     * Bit set filled by unlockFlag and saved with the game state.
     */
    public static long achievementFlags = 0L;
    /**
     * True while a reward or quest box covers the scene; it blocks the scene's own input until
     * closed.
     */
    private static boolean overlayActive = false;
    /**
     * Kind of overlay box: -5 gold, -4 item, -3 skill, -2 experience, -1 quest update.
     */
    private static int overlayType = -100;
    private static byte overlayA = -1;
    private static byte overlayB = -1;
    private static byte overlayC = -1;
    private static int overlayValue = -1;
    private static byte overlayActor = -1;
    private static byte overlaySkill = -1;
    private static int overlayExp = -1;
    /**
     * Last result of checkCollision for the leader: 32 marks a talkable actor in range, 128 a
     * chest and 2 a trigger; -1 means none is shown.
     */
    private static int hoverType = -1;
    /**
     * Actor index behind hoverType, -100 when none, and -6 while a quest hint message is open.
     */
    private static int hoverIndex = -100;
    private static int lastHitIndex = 0;
    /**
     * Starts false and is flipped by updateHolding as the leader enters and leaves range of a
     * talkable actor, deciding which way actor id 5's animation is shifted.
     */
    private boolean holdingItem;
    /**
     * Actor id behind a talk hover, used to pick the name label and the speaker; -6 during a quest
     * hint.
     */
    public static int hoverId = -1;
    /**
     * Height of one-line panels, fixed when this class initialises, so later changes to
     * Theme.lineSpacing do not resize it.
     */
    private static byte panelHeight = (byte) (Theme.lineSpacing + 6);
    /**
     * Frames the scene title panel has been shown; drawPanelTitle draws and raises it until 40,
     * beginFade sets it to 40 to hide the panel and endFade resets it to 0 so the panel shows
     * after each fade.
     */
    public static byte fadeTimer = 0;
    public static byte lastDirection = -1;
    /**
     * True when the party travels as one solo actor; movement, saving and startMove then work on
     * BattleField.soloActor.
     */
    public static boolean cloudMode = false;
    /**
     * Checked by advanceMessage when a pending script result finishes, to open the shop, the
     * crafting menu or the lottery instead of advancing the script.
     */
    public static boolean pendingShop = false;
    public static boolean pendingCraft = false;
    public static boolean pendingRoom = false;
    public static int menuSelection;
    public static boolean shopOpen;
    /**
     * Hover id and index saved by showQuestHint and restored by advanceMessage when the hint
     * closes.
     */
    private static int savedHover = -1;
    private static int savedIndex = -1;
    private static byte messageType = 0;
    private static boolean messageActive = false;
    private static boolean messageSkip = false;
    /**
     * Characters of the message being shown; null when no message is open.
     */
    private static char messageChars[];
    /**
     * Index of the first character not yet drawn, written by drawWrappedText during paint.
     */
    private static int textPos = 0;
    /**
     * Index where the current page of the message starts.
     */
    private static int textResume = 0;
    /**
     * Reveal state: [0] is the line being uncovered, with 2 meaning fully shown, [1] is the
     * uncovered width in pixels and [2] the frame of the blinking continue cursor.
     */
    private static int textState[] = new int[3];
    private static String messageTitle = "";
    /**
     * Title box width, title length times Theme.charWidth plus 10; a value of 10 means no title
     * box.
     */
    private static int messageWidth = 0;
    /**
     * When set, leaveBattle calls BattleState.setupUnits(false) after a battle.
     */
    public static boolean hasPendingEvent = false;
    /**
     * Height of the map screen's top banner, panelHeight + 10; the map viewport starts below it.
     */
    private static final byte rowHeight = (byte) (panelHeight + 10);
    /**
     * Size of the current map table, taken from ScriptRunner.tables[mapIndex].
     */
    private static int mapCols;
    private static int mapRows;
    /**
     * Pixel scroll of the 20-pixel map grid.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Map cell under the selection cursor.
     */
    private static int selCol;
    private static int selRow;
    /**
     * Scene id marked as the goal on the map; saved with the game state.
     */
    public static int targetItem = -1;
    /**
     * Table value of the cell under the cursor, shown by name in the map banner.
     */
    private static int selValue = -1;
    public static int mapIndex = 0;
    /**
     * One bit per scene id; a set bit draws that map cell as visited and shows its name.
     */
    public static long unlockFlags = 0L;
    private static int subScene = 0;
    private static String storyLines[] = null;
    private static int storyCount = 0;
    private static boolean storyWaitKey = false;
    /**
     * Summary of the two save slots, 9 bytes each: [0..3] party lineup, [4] last lineup index, -1
     * meaning the slot is empty, and [5..8] the levels.
     */
    public static byte saveSlots[][] = {
        {-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}
    };
    /**
     * First byte of the summary record; serializeSaveSlot sets it to the slot just saved and
     * writeSlotRecord sets it to -1.
     */
    public static byte saveVersion = -1;
    private static RecordStore recordStore;
    /**
     * Slot whose lineup and levels deserializeGameState copies, and which serializeSaveSlot
     * updates.
     */
    private static byte recordSlot = 0;
    /**
     * Twenty strings built by decodeAssets from the decrypted data, turned by paint one per frame
     * through decodeString and read by checkKeyA, checkKeyB and checkKeyC.
     */
    private static String obfuscatedStrings[] = new String[20];
    /**
     * Raw bytes of the "/_bb" resource, decrypted by decodeAssets and then dropped.
     */
    private static byte encodedData[] = new byte[1925];
    private int decodedCount = 0;
    /**
     * Length of one startup frame, 64 ms, and the total the startup loop counts up to, 2048, so
     * the splash lasts 2048 / 64 = 32 drawn frames.
     */
    private int frameDelayMs;
    private long totalTicks;
    /**
     * Startup frame clock raised by frameDelayMs per drawn frame; the check methods subtract it
     * from their hashes.
     */
    private static long timeStamp;
    /**
     * MIDlet given to the startup constructor; it reaches the display and is ended if the splash
     * cannot be built.
     */
    private static MIDlet midlet;
    /**
     * Splash decoded from the bundled resource and drawn centred during startup.
     */
    private Image splashImage;
    /**
     * Value the first byte of the encrypted resource must have.
     */
    private byte magic = 2;
    /**
     * RC4 permutation and its two indexes, set by initCipher and advanced by cipherBytes.
     */
    private final byte rcState[] = new byte[256];
    private int rcI;
    private int rcJ;
    /**
     * SHA-1 chaining values, the bit count of hashed blocks, the fill of the 64-byte block buffer
     * and the 80-word schedule.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long byteCount;
    private int bufferUsed;
    private byte blockBuffer[];
    private int words[];
    /**
     * 0 during startup, raised to 1 by tickStartup before the game thread takes over and to 2 by
     * the first hideNotify after that; currentMillisOrZero, openResource and currentDisplayable
     * only work from 1 on.
     */
    private static int startupPhase = 0;
    /**
     * Stored comparison values; checkValue17, checkValue15 and checkValue14 are compared in
     * checkKeyA, checkKeyB and checkKeyC.
     */
    private static int checkValue0 = -1634563036;
    private static long checkValue1 = 1294978629;
    private static int checkValue2 = 1331572579;
    private static long checkValue3 = 466683098;
    private static int checkValue4 = -1967520761;
    private static long checkValue5 = -1882539868;
    private static int checkValue6 = 163930757;
    private static long checkValue7 = 163930757;
    private static int checkValue8 = -72193853;
    private static long checkValue9 = 906735317;
    private static int checkValue10 = -1724573912;
    private static long checkValue11 = -1042405006;
    private static int checkValue12 = 1294978629;
    private static long checkValue13 = 1258532238;
    private static int checkValue14 = -575189877;
    private static long checkValue15 = -128543763;
    private static int checkValue16 = -1336079189;
    private static long checkValue17 = -1882539868;
    private static int checkValue18 = 145522070;
    private static long checkValue19 = 466668252;

    /**
     * Fills encodedData from "/_bb" once when the class loads; a single read call is used and any
     * exception is swallowed, leaving the decryption checks in decryptBlob to reject bad data.
     */
    static
    {
        try
        {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(encodedData);
            resourceAsStream.close();
        }
        catch(Exception e) { }
    }

    /**
     * Game-side constructor: resets instance fields, calls shutdown if isTrial returns true, which
     * it does not here, and initGame then enters the splash state.
     */
    public GameCanvas()
    {
        smsReplyPending = false;
        inputDigits = "";
        bannerWidth = 0;
        holdingItem = false;
        if(isTrial())
            shutdown();
        initGame();
    }

    /**
     * Pause hook from the platform: the first hide while startupPhase is 1 only raises the phase
     * and returns; later hides stop music and set paused, making the game loop yield instead of
     * updating.
     */
    public final void hideNotify()
    {
        if(startupPhase == 1)
        {
            startupPhase++;
            return;
        }
        BattleField.stopMusic();
        paused = true;
    }

    /**
     * Resumes the current music unless the purchase page (state -2) is open, which keeps music
     * stopped, and clears keys so presses made while hidden are dropped.
     */
    public final void showNotify()
    {
        if(state != -2)
            BattleField.playMusic(BattleField.currentMusic);
        paused = false;
        clearKeys();
    }

    /**
     * Changes screen: remembers the old state, restarts frameCounter so the new state's timers
     * begin at 0, runs the entry setup for the states that have one, and clears keys so the key
     * that caused the change is not seen again by the new state.
     */
    public static void setState(int newState)
    {
        previousState = state;
        state = newState;
        frameCounter = 0;
        switch(state)
        {
        case -2:
            loadOptionImages();
            break;

        case -1:
            initLoading();
            break;

        case 1:
            loadLogo();
            break;

        case 5:
            initCredits();
            break;

        case 7:
            openDialogue();
            break;

        case 11:
            enterEquipment();
            break;

        case 13:
            enterDialogue();
            break;

        case 14:
            resetDialogue();
            break;

        case 15:
            initStory();
            break;

        case 16:
            resetSaveSlots();
            break;

        case 17:
            initLottery();
            break;

        case 18:
            initMapSelection();
            break;

        default:
            break;
        }
        clearKeys();
    }

    /**
     * Clears the running flag; the game loop then ends and run destroys the MIDlet.
     */
    private static void shutdown()
    {
        BattleField.stopMusic();
        running = false;
    }

    /**
     * Two loops share this thread. With startupPhase below 1 it runs the startup splash until
     * timeStamp reaches totalTicks, raises startupPhase, starts the MIDlet's game and returns.
     * Otherwise it runs the game loop until shutdown.
     */
    public final void run()
    {
        if(startupPhase < 1)
        {
            // timeStamp only grows on frames drawn while the canvas is shown, so the 32-frame
            // splash count waits while another screen is up.
            while(timeStamp < totalTicks)
                if(isShown())
                {
                    long beginUpdate = System.currentTimeMillis();
                    updateFrame();
                    repaint();
                    serviceRepaints();
                    int updateTime = (int)(System.currentTimeMillis() - beginUpdate);
                    // Sleeps away what is left of the 64 ms slot; both branches add a full
                    // frameDelayMs, so timeStamp counts frames, not elapsed time.
                    if(updateTime < frameDelayMs)
                    {
                        try
                        {
                            Thread.sleep(frameDelayMs - updateTime);
                        }
                        catch(Exception localException) { }
                        timeStamp += frameDelayMs;
                    } else
                    {
                        timeStamp += frameDelayMs;
                    }
                }
            // Moves startupPhase to 1 before starting the game so the startup-gated helpers begin
            // to work.
            tickStartup();
            try
            {
                startMidlet();
            }
            catch(Exception localException1) { }
            return;
        }
        // The SMSC address is only read when SMS features are on; buildSmsCommand falls back to
        // one default route when it is null or empty.
        if(smsEnabled)
            smscAddress = System.getProperty("wireless.messaging.sms.smsc");
        validated = hasSmsSupport() && hasSmsSupportExtra();
        // Each game frame: wait while paused, only repaint while a fade runs, otherwise update.
        while(running)
            if(paused)
            {
                Thread.yield();
            } else
            if(transitionActive)
            {
                // During a fade nothing updates; drawFade moves the fade inside paint, so its
                // speed follows this 10 ms pause plus paint time.
                sleepMs(10);
                repaint();
                serviceRepaints();
            } else
            {
                frameCounter++;
                long nextFrame = System.currentTimeMillis() + frameDelay;
                switch(state)
                {
                // Script states let ScriptRunner run before keys are sampled, so script commands
                // issued here affect this frame's update.
                case 9:
                case 10:
                    ScriptRunner.run();
                    break;

                default:
                    break;
                }
                // Key edges are computed before paint and update so both see the same keysPressed
                // for the frame; updateState runs after the paint, so its changes appear on the
                // next frame.
                updateKeyState();
                repaint();
                serviceRepaints();
                updateState();
                // Sleeps until frameDelay ms after the frame began; a frame that ran longer starts
                // the next one at once.
                if(nextFrame > System.currentTimeMillis())
                    sleepMs((int)(nextFrame - System.currentTimeMillis()));
            }
        // Reached only after shutdown clears running.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    /**
     * Sleeps the calling thread; an interruption only cuts the pause short.
     */
    public static void sleepMs(int sleepTime)
    {
        try
        {
            Thread.sleep(sleepTime);
        }
        catch(Exception localException) { }
    }

    /**
     * Per-frame logic for the current state, called after the frame's paint.
     */
    private void updateState()
    {
        switch(state)
        {
        case -2:
            updatePurchasePage();
            return;

        case -1:
            updateLoading();
            return;

        case 1:
            updateSplashStage();
            return;

        case 3:
            updateIntroPage();
            return;

        case 4:
            updateMainMenu();
            return;

        case 5:
            updateCredits();
            return;

        case 6:
            updateStoryScroll();
            return;

        case 7:
            updateIntro();
            return;

        case 8:
            updateBattle();
            return;

        case 9:
            // While timedActive is set the scene's normal update is skipped; only the hit effect
            // keeps running and timerTicks counts down, so a value of 3 advances the script on the
            // fourth frame, when it drops to -1.
            if(!timedActive)
            {
                updateScriptScene();
                return;
            }
            updateSkillFx();
            timerTicks--;
            if(timerTicks < 0)
            {
                timedActive = false;
                ScriptRunner.advance();
                return;
            }
            break;

        case 10:
            if(!timedActive)
            {
                updateGameplay();
                return;
            }
            updateSkillFx();
            timerTicks--;
            if(timerTicks < 0)
            {
                timedActive = false;
                ScriptRunner.advance();
                return;
            }
            break;

        case 11:
            updateEquipSlots();
            return;

        case 12:
            updateQuitConfirm();
            return;

        case 13:
            returnToMenu();
            return;

        case 14:
            leaveBattle();
            return;

        case 15:
            updateStory();
            return;

        case 16:
            updateSaveSlot();
            return;

        case 17:
            updateLottery();
            return;

        case 18:
            updateMapSelection();
            break;

        default:
            break;
        }
    }

    public final void paint(Graphics g)
    {
        if(startupPhase < 1)
        {
            if(decodedCount < 20)
            {
                obfuscatedStrings[decodedCount] = decodeString(obfuscatedStrings[decodedCount]);
                decodedCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if(splashImage != null)
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
        switch(state)
        {
        case -2:
            drawPurchasePage(g);
            break;

        case -1:
            drawLoading(g);
            break;

        case 1:
            drawSplash(g);
            break;

        case 3:
            drawIntroPage(g);
            break;

        case 4:
            drawMainMenu(g);
            break;

        case 5:
            drawHelp(g);
            break;

        case 6:
            drawStory(g);
            break;

        case 7:
            drawDialogue(g);
            break;

        case 8:
            drawBattle(g);
            break;

        case 9:
            drawScriptScene(g);
            break;

        case 10:
            drawGameplay(g);
            drawBanner(g);
            break;

        case 11:
            drawEquipment(g);
            break;

        case 12:
            drawQuitConfirm(g);
            break;

        case 13:
            drawDialogueScene(g);
            break;

        case 14:
            drawBattleExitScene(g);
            break;

        case 15:
            drawStoryFull(g);
            break;

        case 16:
            drawSaveSlots(g);
            break;

        case 17:
            drawLottery(g);
            break;

        case 18:
            drawMapSelection(g);
            break;

        default:
            break;
        }
        drawFade(g);
    }

    /**
     * A bit counts as pressed when it is held now but was not at the previous call: held 0b0110
     * after 0b0010 gives pressed 0b0100, and the next frame gives 0 unless the key was released
     * and pressed again.
     */
    private static void updateKeyState()
    {
        keysPressed = ~keysPrevious & keysHeld;
        keysPrevious = keysHeld;
    }

    public final void keyPressed(int keyCode)
    {
        // Called on the event thread; unmapped keys give 0 and change nothing.
        int bit = mapKey(keyCode);
        keysHeld |= bit;
    }

    public final void keyReleased(int keyCode)
    {
        // Clears only this key's bit, so other held keys stay held.
        int bit = mapKey(keyCode);
        keysHeld &= ~bit;
    }

    /**
     * Level test on the held bits alone, used for continuous walking.
     */
    private static boolean isKeyHeld(int mask)
    {
        return (keysHeld & mask) != 0;
    }

    /**
     * Edge test for any bit of mask. A hit clears all key state, so later checks in the same
     * update return false and a key still held must be released and pressed again to fire twice.
     */
    public static boolean wasKeyPressed(int mask)
    {
        boolean pressed;
        if(pressed = (keysPressed & mask) != 0)
            clearKeys();
        return pressed;
    }

    /**
     * True while a key is held or was just pressed, without clearing anything, so holding a key
     * repeats the action every frame.
     */
    private static boolean isKeyActive(int mask)
    {
        return ((keysHeld | keysPressed) & mask) != 0;
    }

    /**
     * Edge test for any key; like wasKeyPressed it clears all key state on a hit.
     */
    public static boolean hasKeyPressed()
    {
        boolean pressed;
        if(pressed = keysPressed != 0)
            clearKeys();
        return pressed;
    }

    /**
     * Also clears keysHeld, so a key still physically down counts as released until its next
     * keyPressed.
     */
    public static void clearKeys()
    {
        keysHeld = 0;
        keysPrevious = 0;
        keysPressed = 0;
    }

    // Maps device key codes and their QWERTY equivalents to key bit masks.
    private static int mapKey(int keyCode)
    {
        // Codes -1 to -4 share bits 16384, 32768, 4096 and 8192 with digits 2, 8, 4 and 6 in the
        // direction masks, for example 16388 = 16384 + 4; -5, -6 and -7 give 65536, 131072 and
        // 262144; digits 0 to 9 give bits 1 to 512, '#' 1024 and '*' 2048.
        switch(keyCode)
        {
        case -7:
            return 262144;
        case -6:
            return 131072;
        case -5:
            return 65536;
        case -4:
            return 8192;
        case -3:
            return 4096;
        case -2:
            return 32768;
        case -1:
            return 16384;
        case 35:
        case 106:
            return 1024;
        case 42:
        case 117:
            return 2048;
        case 48:
        case 109:
            return 1;
        case 49:
        case 114:
            return 2;
        case 50:
        case 116:
            return 4;
        case 51:
        case 121:
            return 8;
        case 52:
        case 102:
            return 16;
        case 53:
        case 103:
            return 32;
        case 54:
        case 104:
            return 64;
        case 55:
        case 118:
            return 128;
        case 56:
        case 98:
            return 256;
        case 57:
        case 110:
            return 512;
        default:
            return 0;
        }
    }

    /**
     * Sets the menu and SMS flags and enters the splash; with hasSms true and extraSms false,
     * buildMenuOptions offers the entry list without id 7.
     */
    private static void initGame()
    {
        hasSms = true;
        websiteUrl = "http://bbs.game.example/wap/";
        extraSms = false;
        feedbackUrl = "";
        smsEnabled = true;
        sendEnabled = true;
        setState(1);
    }

    /**
     * Builds the price prompt for the item under the cursor; ids above 11, which have no message
     * price, and items already owned keep the old prompt.
     */
    private static void buildPrompt()
    {
        if(pageItems[cursorIndex] > 11)
            return;
        if(isItemLocked(pageItems[cursorIndex]))
            return;
        // The first two lines use the item's message count, doubled on the first: a count of 2
        // gives 4 on line one and 2 on line two.
        promptLines = (new String[] {
            (new StringBuffer()).append("\u53ea\u9700\u4fe1\u606f\u8d39").append(smsPrices[pageItems[cursorIndex]] * 2).append("\u5143").toString(), (new StringBuffer()).append("\u9700\u53d1\u9001").append(smsPrices[pageItems[cursorIndex]]).append("\u6761\u77ed\u4fe1").toString(), "2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)", "\u5ba2\u670d\u7535\u8bdd:", "010-55501234-100"
        });
        optionTotal = (byte)promptLines.length;
        optionScroll = 0;
        // Five lines fit in the six-line window, so this prompt never scrolls and maxOptionScroll
        // stays -1.
        if(optionTotal <= 6)
        {
            maxOptionScroll = -1;
            visibleOptions = optionTotal;
            return;
        }
        maxOptionScroll = (byte)(optionTotal - 6);
        visibleOptions = 6;
    }

    /**
     * Loads playerStats from its record store and prepares the banner sprite and icon sheet used
     * by drawBanner.
     */
    private static void loadProgress()
    {
        loadRecordStoreSlots();
        BattleField.bannerSprite = BattleField.spawnCreature(200);
        BattleField.bannerIcons = BattleField.loadImage("/u/x");
    }

    /**
     * Rebuilds the price prompt, then, when sending is enabled, picks a destination number and
     * prefix by whether the SMSC address contains any of three substrings and builds the command
     * text.
     */
    private static void buildSmsCommand()
    {
        buildPrompt();
        if(sendEnabled)
        {
            String s;
            // A missing or empty SMSC address takes the same route as an address matching none of
            // the substrings.
            if(!"".equals(smscAddress) && smscAddress != null)
            {
                if(smscAddress.indexOf("1380023") < 0 && smscAddress.indexOf("1380073") < 0 && smscAddress.indexOf("1380074") < 0)
                {
                    smsCode = "10600000001";
                    s = "J 232";
                } else
                {
                    smsCode = "10600000002";
                    s = "A24 0";
                }
            } else
            {
                smsCode = "10600000001";
                s = "J 232";
            }
            String s1;
            // Two-digit code per item id 0 to 11; any other id gets the same code as id 0.
            switch(pageItems[cursorIndex])
            {
            case 0:
                s1 = "02";
                break;
            case 1:
                s1 = "05";
                break;
            case 2:
                s1 = "06";
                break;
            case 3:
                s1 = "07";
                break;
            case 4:
                s1 = "08";
                break;
            case 5:
                s1 = "09";
                break;
            case 6:
                s1 = "10";
                break;
            case 7:
                s1 = "11";
                break;
            case 8:
                s1 = "12";
                break;
            case 9:
                s1 = "13";
                break;
            case 10:
                s1 = "15";
                break;
            case 11:
                s1 = "16";
                break;
            default:
                s1 = "02";
                break;
            }
            // Command text is the prefix, three fixed two-digit fields and the item code, in that
            // order.
            smsCommand = (new StringBuffer()).append(s).append("45").append("01").append("15").append(s1).toString();
        }
    }

    /**
     * Returns false here, so the constructor does not shut down.
     */
    private static boolean isTrial()
    {
        return false;
    }

    /**
     * Both capability checks return true here, so run sets validated to true.
     */
    private static boolean hasSmsSupport()
    {
        return true;
    }

    private static boolean hasSmsSupportExtra()
    {
        return true;
    }

    /**
     * Draws the reward banner over free movement only when SMS features are on, no message or
     * hover panel is open and the scene title panel has finished (fadeTimer at 40).
     */
    private void drawBanner(Graphics g)
    {
        if(smsEnabled && !messageActive && hoverType == -1 && fadeTimer >= 40)
        {
            // The icon column is drawn only when the leader is more than 60 pixels below the top
            // of the view.
            if(BattleField.actors[0].posY - TileMap.getCameraY() > 60)
            {
                DrawUtil.drawButton(g, 72, 0, 176, 22, 2);
                for(int i = 0; i < rewardOrderCount; i++)
                    drawBannerItem(g, i);

            }
            // The banner sprite sits 14 pixels from the right and 2 above the bottom of the 320 by
            // 240 view, in map coordinates.
            BattleField.bannerSprite.setX(TileMap.getCameraX() + 320 - 14);
            BattleField.bannerSprite.setY(TileMap.getCameraY() + 240 - 2);
            BattleField.bannerSprite.draw(g);
        }
    }

    /**
     * Draws row index of the banner at y = 75 + 22 * index, so row 3 is at 141. An entry that is
     * not marked owned (value above -1) uses the shared icon at row 144 of the sheet; an owned one
     * uses its own icon at 18 * index.
     */
    private static void drawBannerItem(Graphics g, int index)
    {
        if(playerStats[rewardOrder[index]] > -1)
        {
            DrawUtil.drawImageRegion(g, BattleField.bannerIcons, 0, 18 * rewardOrderCount, 19, 18, 0, 75 + 22 * index, 2);
            return;
        }
        DrawUtil.drawImageRegion(g, BattleField.bannerIcons, 0, 18 * index, 19, 18, 0, 75 + 22 * index, 2);
    }

    /**
     * True when the item's byte is -100 or below, which purchases set for items that stay owned.
     * Item 5 is first recomputed from the leader's level: above 90 it is forced to -100, otherwise
     * reset to 0, which also wipes its message counter.
     */
    public static boolean isItemLocked(int id)
    {
        if(id == 5)
        {
            if(BattleState.getLevel(0) > 90)
                playerStats[id] = -100;
            else
                playerStats[id] = 0;
        }
        if(playerStats[id] < -99)
            return true;
        return false;
    }

    /**
     * Count of an item, with any negative value, including the owned mark, reported as 1.
     */
    public static int getItemValue(int id)
    {
        if(playerStats[id] < 0)
            return 1;
        return playerStats[id];
    }

    /**
     * Gate for a feature id: ids 0 and below pass, and with SMS features on, ids 1 and up pass
     * only if item 0 is owned; otherwise the item 0 page opens at once and false is returned.
     */
    public static boolean requireSmsFor(int id)
    {
        if(smsEnabled)
        {
            if(id >= 1)
            {
                if(isItemLocked(0))
                    return true;
                enterPage(-5, true);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Opens or switches the purchase page: stops music, records the state to return to, resets
     * cursor, scroll and result, and loads the item ids for the page type. openNow false switches
     * pages while already in state -2 without running setState again.
     */
    public static void enterPage(int newPageType, boolean openNow)
    {
        BattleField.stopMusic();
        pageType = newPageType;
        if(state != -2)
            returnState = state;
        showHelp = false;
        scrollOffset = 0;
        cursorIndex = 0;
        pageResult = 0;
        switch(pageType)
        {
        // Negative page types open one item's detail page directly: -6 item 6, -5 item 0, -4 item
        // 4, -3 item 7, -2 item 11, -1 item 3.
        case -6:
            pageItems = (new byte[] {
                6
            });
            listMode = false;
            setupPage();
            break;

        case -5:
            pageItems = (new byte[] {
                0
            });
            listMode = false;
            setupPage();
            break;

        case -4:
            pageItems = (new byte[] {
                4
            });
            listMode = false;
            setupPage();
            break;

        case -3:
            pageItems = (new byte[] {
                7
            });
            listMode = false;
            setupPage();
            break;

        case -2:
            pageItems = (new byte[] {
                11
            });
            listMode = false;
            setupPage();
            break;

        case -1:
            pageItems = (new byte[] {
                3
            });
            listMode = false;
            setupPage();
            break;

        case 0:
            pageItems = rewardSetB;
            showHelp = true;
            listMode = true;
            break;

        case 1:
            pageItems = rewardSetA;
            listMode = true;
            break;

        case 2:
            pageItems = rewardSetC;
            listMode = true;
            break;

        default:
            break;
        }
        // Window of at most six rows: rewardSetB's 15 items give 6 visible rows and scroll offsets
        // 0 to 9.
        itemCount = pageItems.length;
        if(itemCount > 6)
            visibleCount = 6;
        else
            visibleCount = itemCount;
        if(openNow)
            setState(-2);
    }

    /**
     * Entry setup of state -2: list pages need the theme button images, a number sheet and a money
     * image, each loaded only if not already present.
     */
    private static void loadOptionImages()
    {
        if(listMode)
        {
            if(EquipmentScreen.images[1] == null)
                EquipmentScreen.images[1] = BattleField.loadImage((new StringBuffer()).append("/u/y_").append(Theme.themeIndex).toString());
            if(EquipmentScreen.images[2] == null)
                EquipmentScreen.images[2] = BattleField.loadImage((new StringBuffer()).append("/u/n_").append(Theme.themeIndex).toString());
            if(BattleField.sharedImages[2] == null)
                BattleField.sharedImages[2] = BattleField.loadImage("/u/n2");
            if(EquipmentScreen.images[5] == null)
                EquipmentScreen.images[5] = BattleField.loadImage("/u/mon");
        }
    }

    /**
     * List pages draw the scene they were opened from (the battle when returnState is 8, else the
     * map) with the list on top; detail pages clear the screen and draw the current result.
     */
    private void drawPurchasePage(Graphics g)
    {
        if(listMode)
        {
            switch(returnState)
            {
            case 8:
                gameScene.render(g);
                break;

            default:
                TileMap.draw(g, TileMap.getCameraX(), TileMap.getCameraY());
                break;
            }
            switch(pageType)
            {
            case 0:
            case 1:
                DrawUtil.drawCornerBox(g, 72, 18, 176, 204, 2);
                EquipmentScreen.paintSoftKeys(g);
                EquipmentScreen.paintMoney(g);
                for(int i = 0; i < visibleCount; i++)
                {
                    // A row is highlighted when its window position equals cursorIndex -
                    // scrollOffset; text is centred at the row's mid-height minus
                    // Theme.halfHeight.
                    DrawUtil.drawButton(g, 82, 28 + i * 28, 140, 26, i == cursorIndex - scrollOffset ? 1 : 0);
                    // The -1 entry has no title in shopTitles and gets its own label.
                    if(pageItems[i + scrollOffset] == -1)
                        DrawUtil.drawText(g, "\u5956\u54c1\u533a", 152, (28 + i * 28 + 13) - Theme.halfHeight, 17, 16777159);
                    else
                        DrawUtil.drawText(g, shopTitles[pageItems[i + scrollOffset]], 152, (28 + i * 28 + 13) - Theme.halfHeight, 17, 16777159);
                }

                DrawUtil.drawMeter(g, 230, 33, 7, 154, itemCount, cursorIndex);
                if(showHelp)
                {
                    DrawUtil.drawCornerBox(g, 77, 38, 166, helpText.length * 26 + 8, 1);
                    for(int i = 0; i < helpText.length; i++)
                        DrawUtil.drawText(g, helpText[i], 160, (42 + i * 26 + 13) - Theme.halfHeight, 17, 16777159);

                    return;
                }
                break;

            case 2:
                // Page type 2 centres its list on y = 120: with 3 rows, (3 >> 1) * 30 = 30, so
                // rows start at 90, 120 and 150.
                DrawUtil.drawCornerBox(g, 90, 120 - (visibleCount >> 1) * 30 - 4, 140, visibleCount * 30 + 6, 1);
                for(int i = 0; i < visibleCount; i++)
                {
                    DrawUtil.drawButton(g, 100, 120 - (visibleCount >> 1) * 30 + i * 30, 120, 28, i == cursorIndex - scrollOffset ? 1 : 0);
                    if(pageItems[i + scrollOffset] == -2)
                        DrawUtil.drawText(g, "\u9003\u8dd1", 160, (120 - (visibleCount >> 1) * 30 + i * 30 + 14) - Theme.halfHeight, 17, 16777159);
                    else
                        DrawUtil.drawText(g, shopTitles[pageItems[i + scrollOffset]], 160, (120 - (visibleCount >> 1) * 30 + i * 30 + 14) - Theme.halfHeight, 17, 16777159);
                }

                break;

            default:
                break;
            }
            return;
        }
        DrawUtil.fillScreen(g, 0);
        // Detail page screens by pageResult: -3 after a failed send, -2 after success, -1 while
        // the send runs, 0 the item's description and prompt.
        switch(pageResult)
        {
        case -3:
            drawTwoLines(g, "\u8d2d\u4e70\u5931\u8d25!", "\u91cd\u65b0\u8d2d\u4e70?");
            DrawUtil.drawSoftkeys(g, "\u662f", "\u5426", 65280);
            break;

        case -2:
            drawTwoLines(g, "\u8d2d\u4e70\u6210\u529f!", "\u8bf7\u6ce8\u610f\u5b58\u76d8");
            DrawUtil.drawSoftkeys(g, "\u786e\u5b9a", "", 16777159);
            return;

        case -1:
            if(pageType != 0)
            {
                // Page type 0 spends coins and sends nothing, so it shows a different waiting
                // line.
                drawTwoLines(g, "\u53d1\u9001\u4e2d,\u8bf7\u7a0d\u5019", "");
                return;
            }
            drawTwoLines(g, "\u8bf7\u7a0d\u5019", "");
            return;

        case 0:
            drawPageOptions(g);
            return;

        default:
            break;
        }
    }

    private static void drawTwoLines(Graphics g, String s, String s1)
    {
        DrawUtil.drawText(g, s, 160, 68, 17, 16777159);
        DrawUtil.drawText(g, s1, 160, 93, 17, 16711680);
    }

    /**
     * Draws the item's description, then one of: messages sent and still needed when a
     * multi-message purchase is half done, the redemption hint for page type 0, the price prompt,
     * or a note when the item is already owned.
     */
    private void drawPageOptions(Graphics g)
    {
        for(int i = 0; i < pageText.length; i++)
            DrawUtil.drawText(g, pageText[i], 160, 23 + i * 24, 17, 16777159);

        if(getPaidCount() != 0)
        {
            DrawUtil.drawText(g, (new StringBuffer()).append(smsStatusTexts[0]).append(getPaidCount()).append(smsStatusTexts[2]).toString(), 160, 108, 17, 16777159);
            // Remaining messages are the price minus the paid count: a price of 2 with 1 sent
            // shows 1.
            DrawUtil.drawText(g, (new StringBuffer()).append(smsStatusTexts[1]).append(smsPrices[pageItems[cursorIndex]] - getPaidCount()).append(smsStatusTexts[2]).toString(), 160, 133, 17, 16711680);
            DrawUtil.drawText(g, smsStatusTexts[3], 160, 158, 17, 16777159);
        } else
        if(pageType == 0)
        {
            if(!isItemLocked(pageItems[cursorIndex]))
            {
                // Which of the two hint texts is shown depends on whether the coin count is above
                // 1.
                if(playerStats[35] > 1)
                {
                    for(int i = 0; i < shopHints.length; i++)
                        DrawUtil.drawText(g, shopHints[i], 160, 98 + i * 24, 17, 16711680);

                } else
                {
                    for(int i = 0; i < shopErrors.length; i++)
                        DrawUtil.drawText(g, shopErrors[i], 160, 98 + i * 24, 17, 16711680);

                }
            } else
            {
                DrawUtil.drawText(g, "\u6b64\u529f\u80fd\u5df2\u6210\u529f\u5f00\u542f", 160, 98, 17, Theme.colorText);
                DrawUtil.drawText(g, "\u65e0\u9700\u91cd\u590d\u5151\u6362", 160, 122, 17, Theme.colorText);
            }
        } else
        if(!isItemLocked(pageItems[cursorIndex]))
        {
            // Items 1 and 2 have no price prompt and cannot be bought on their own in
            // updatePurchasePage.
            if(pageItems[cursorIndex] != 2 && pageItems[cursorIndex] != 1)
            {
                for(int i = 0; i < visibleOptions; i++)
                    DrawUtil.drawText(g, promptLines[i + optionScroll], 160, 98 + i * 24, 17, 16711680);

                // Scroll arrows blink, shown while (frameCounter >> 2) is odd, that is four frames
                // on and four off, and only point in directions that can still scroll.
                if(maxOptionScroll > 0 && (frameCounter >> 2) % 2 != 0)
                {
                    g.setColor(16776960);
                    if(optionScroll > 0)
                        g.fillTriangle(160, 93, 157, 96, 163, 96);
                    if(optionScroll < maxOptionScroll)
                        g.fillTriangle(157, 98 + visibleOptions * 24, 163, 98 + visibleOptions * 24, 160, 98 + visibleOptions * 24 + 3);
                }
            }
        } else
        {
            DrawUtil.drawText(g, "\u6b64\u529f\u80fd\u5df2\u6210\u529f\u5f00\u542f", 160, 98, 17, Theme.colorText);
            DrawUtil.drawText(g, "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70", 160, 122, 17, Theme.colorText);
        }
        DrawUtil.drawSoftkeys(g, "\u662f", "\u5426", Theme.colorText);
    }

    /**
     * Messages already sent toward the next purchase of the current item: its counter modulo its
     * price. A price of 2 and a counter of 3 give 1; ids above 11, owned items and zero prices
     * give 0.
     */
    private static int getPaidCount()
    {
        if(pageItems[cursorIndex] > 11)
            return 0;
        if(playerStats[pageItems[cursorIndex]] < 0)
            return 0;
        if(smsPrices[pageItems[cursorIndex]] <= 0)
            return 0;
        return playerStats[pageItems[cursorIndex]] % smsPrices[pageItems[cursorIndex]];
    }

    /**
     * Input for the purchase page: list navigation and selection in list mode, otherwise the
     * detail page's result handling and its two soft keys.
     */
    private void updatePurchasePage()
    {
        if(listMode)
        {
            // The help box swallows the first key press.
            if(showHelp)
            {
                if(hasKeyPressed())
                    showHelp = false;
                return;
            }
            if(wasKeyPressed(16388))
            {
                // Lists of one row do not move. Moving up from row 0 wraps to the last row and
                // scrolls to the end: with 15 items and 6 rows the cursor becomes 14 and the
                // offset 9.
                if(visibleCount > 1)
                {
                    cursorIndex--;
                    if(scrollOffset > 0 && cursorIndex - scrollOffset < 0)
                        scrollOffset--;
                    if(cursorIndex < 0)
                    {
                        cursorIndex = itemCount - 1;
                        scrollOffset = itemCount - visibleCount;
                        if(scrollOffset < 0)
                            scrollOffset = 0;
                    }
                }
            } else
            if(wasKeyPressed(33024))
            {
                if(visibleCount > 1)
                {
                    cursorIndex++;
                    // The window scrolls once the cursor passes its last row; moving down from the
                    // last item returns to the top.
                    if(scrollOffset + visibleCount < itemCount && cursorIndex - scrollOffset > visibleCount - 1)
                        scrollOffset++;
                    if(cursorIndex > itemCount - 1)
                    {
                        cursorIndex = 0;
                        scrollOffset = 0;
                    }
                }
            } else
            if(wasKeyPressed(196640))
            {
                // The -2 entry leaves the page, frees its images, restores music and asks the
                // battle scene to attempt an escape.
                if(pageItems[cursorIndex] == -2)
                {
                    EquipmentScreen.images[1] = null;
                    EquipmentScreen.images[2] = null;
                    EquipmentScreen.images[5] = null;
                    setState(returnState);
                    BattleField.playMusic(BattleField.currentMusic);
                    gameScene.attemptEscape();
                    return;
                }
                if(pageItems[cursorIndex] == -1)
                {
                    enterPage(0, false);
                    return;
                }
                // Any real item opens its detail page with a fresh description and prompt.
                listMode = false;
                setupPage();
                pageResult = 0;
            } else
            if(wasKeyPressed(262144))
                switch(pageType)
                {
                case 0:
                    enterPage(1, false);
                    return;

                case 2:
                    setState(returnState);
                    BattleField.playMusic(BattleField.currentMusic);
                    return;

                default:
                    setState(returnState);
                    BattleField.playMusic(BattleField.currentMusic);
                    EquipmentScreen.images[1] = null;
                    EquipmentScreen.images[2] = null;
                    BattleField.sharedImages[2] = null;
                    EquipmentScreen.images[5] = null;
                    return;
                }
            return;
        }
        // Result -3 falls through to the soft keys so the purchase can be retried or left; -1 runs
        // the purchase on the frame after the waiting text was painted, because paint happens
        // before update.
        switch(pageResult)
        {
        case -3:
            break;

        case -2:
            if(wasKeyPressed(196640))
                switch(pageType)
                {
                case -6:
                case -3:
                case -2:
                case 2:
                    setState(returnState);
                    BattleField.playMusic(BattleField.currentMusic);
                    return;

                case 0:
                case 1:
                    listMode = true;
                    return;

                default:
                    setState(returnState);
                    BattleField.playMusic(BattleField.currentMusic);
                    EquipmentScreen.images[1] = null;
                    EquipmentScreen.images[2] = null;
                    BattleField.sharedImages[2] = null;
                    EquipmentScreen.images[5] = null;
                    return;
                }
            return;

        case -1:
            confirmPurchase();
            return;

        case 0:
            // The prompt scrolls every frame a direction is held, and only when it is longer than
            // the window and no purchase is half done.
            if(getPaidCount() == 0 && pageType != 0 && !isItemLocked(pageItems[cursorIndex]) && maxOptionScroll > 0)
            {
                if(optionScroll > 0 && isKeyActive(16388))
                    optionScroll--;
                if(optionScroll < maxOptionScroll && isKeyActive(33024))
                    optionScroll++;
            }
            break;

        default:
            return;
        }
        if(wasKeyPressed(131072))
        {
            // A purchase starts only for an item not yet owned and not item 1 or 2, and on page
            // type 0 only with at least one coin; otherwise the key returns to the list.
            if(!isItemLocked(pageItems[cursorIndex]) && (pageType != 0 || playerStats[35] >= 1) && pageItems[cursorIndex] != 2 && pageItems[cursorIndex] != 1)
            {
                pageResult = -1;
                return;
            }
            listMode = true;
            return;
        }
        if(wasKeyPressed(262144))
            switch(pageType)
            {
            case -6:
            case -3:
            case 2:
                setState(returnState);
                BattleField.playMusic(BattleField.currentMusic);
                return;

            // Item 11's page fades to state 13 instead of returning.
            case -2:
                beginFade((byte)13);
                BattleField.playMusic(BattleField.currentMusic);
                return;

            case 0:
            case 1:
                listMode = true;
                return;

            default:
                setState(returnState);
                BattleField.playMusic(BattleField.currentMusic);
                EquipmentScreen.images[1] = null;
                EquipmentScreen.images[2] = null;
                BattleField.sharedImages[2] = null;
                EquipmentScreen.images[5] = null;
                return;
            }
    }

    /**
     * Adds three levels to each of the three party members and reloads their battle units when a
     * battle scene exists.
     */
    private void levelUpParty()
    {
        for(int i = 0; i < 3; i++)
        {
            BattleState.addLevels(i, 3);
            if(gameScene != null)
                gameScene.loadUnit(i);
        }

    }

    /**
     * Adds 18 items: category 0 items 42 to 44 and items 16 to 18 in each of categories 1 to 5.
     */
    private static void grantInvincibleSet()
    {
        BattleState.addItem((byte)0, (byte)42, 1);
        BattleState.addItem((byte)0, (byte)43, 1);
        BattleState.addItem((byte)0, (byte)44, 1);
        BattleState.addItem((byte)1, (byte)16, 1);
        BattleState.addItem((byte)1, (byte)17, 1);
        BattleState.addItem((byte)1, (byte)18, 1);
        BattleState.addItem((byte)2, (byte)16, 1);
        BattleState.addItem((byte)2, (byte)17, 1);
        BattleState.addItem((byte)2, (byte)18, 1);
        BattleState.addItem((byte)3, (byte)16, 1);
        BattleState.addItem((byte)3, (byte)17, 1);
        BattleState.addItem((byte)3, (byte)18, 1);
        BattleState.addItem((byte)4, (byte)16, 1);
        BattleState.addItem((byte)4, (byte)17, 1);
        BattleState.addItem((byte)4, (byte)18, 1);
        BattleState.addItem((byte)5, (byte)16, 1);
        BattleState.addItem((byte)5, (byte)17, 1);
        BattleState.addItem((byte)5, (byte)18, 1);
    }

    /**
     * Applies a purchase. Page type 0 spends two coins (not below 0) and grants the redeemed item;
     * other pages send a message, count it toward the item's price and apply the item once the
     * full count is reached.
     */
    private void confirmPurchase()
    {
        if(pageType == 0)
        {
            playerStats[35] -= 2;
            if(playerStats[35] < 0)
                playerStats[35] = 0;
            BattleState.setCoins(playerStats[35]);
            // Ids 12, 13, 20, 21 and 22 become owned for good.
            if(pageItems[cursorIndex] != 13 && pageItems[cursorIndex] != 20 && pageItems[cursorIndex] != 21 && pageItems[cursorIndex] != 22 && pageItems[cursorIndex] != 12)
            {
                if(pageItems[cursorIndex] != 14 && pageItems[cursorIndex] != 15 && pageItems[cursorIndex] != 16)
                {
                    if(pageItems[cursorIndex] != 17 && pageItems[cursorIndex] != 18 && pageItems[cursorIndex] != 19)
                    {
                        // Ids 23 to 26 each add 99 of category 7, slot id - 23, so id 24 adds slot
                        // 1; the counters stop at 125 so the byte cannot pass 127.
                        if((pageItems[cursorIndex] == 23 || pageItems[cursorIndex] == 24 || pageItems[cursorIndex] == 25 || pageItems[cursorIndex] == 26) && playerStats[pageItems[cursorIndex]] < 125)
                        {
                            playerStats[pageItems[cursorIndex]]++;
                            BattleState.addItem((byte)7, (byte)(pageItems[cursorIndex] - 23), 99);
                        }
                    } else
                    if(playerStats[pageItems[cursorIndex]] < 125)
                    {
                        playerStats[pageItems[cursorIndex]]++;
                        BattleState.recalcStats((byte)(pageItems[cursorIndex] - 17));
                    }
                } else
                if(playerStats[pageItems[cursorIndex]] < 125)
                {
                    playerStats[pageItems[cursorIndex]]++;
                    BattleState.recalcStats((byte)(pageItems[cursorIndex] - 14));
                }
            } else
            {
                playerStats[pageItems[cursorIndex]] = -100;
            }
            pageResult = -2;
            return;
        }
        smsReplyPending = false;
        if(sendSms(smsCommand))
        {
            // sendSms reports success only when smsReplyPending was set during the call.
            if(!smsReplyPending)
            {
                pageResult = -3;
                return;
            }
            // Each message adds 2 to the two counters at 35 and 36 while they are below 124,
            // keeping them within a byte.
            if(playerStats[36] < 124)
                playerStats[36] += 2;
            if(playerStats[35] < 124)
            {
                playerStats[35] += 2;
                BattleState.setCoins(playerStats[35]);
            }
            playerStats[pageItems[cursorIndex]]++;
            // A half-paid item stays on the option page for the next message: item 0 with price 2
            // reaches counter 1 after the first message, 1 % 2 = 1, and completes on the second.
            if(getPaidCount() != 0)
            {
                pageResult = 0;
                return;
            }
            // Items 1, 2, 3, 4 and 8 become owned; the other ids apply their effect and, except 7
            // and 0, reset the counter so they can be bought again.
            if(pageItems[cursorIndex] != 1 && pageItems[cursorIndex] != 2 && pageItems[cursorIndex] != 3 && pageItems[cursorIndex] != 4 && pageItems[cursorIndex] != 8)
            {
                if(pageItems[cursorIndex] == 7)
                {
                    playerStats[pageItems[cursorIndex]] = -100;
                    // Item 7 is saved at once, both the purchase bytes and the current game slot.
                    saveRecordStore();
                    EquipmentScreen.saveCurrentSlot();
                } else
                if(pageItems[cursorIndex] == 5)
                {
                    playerStats[27] = -1;
                    playerStats[pageItems[cursorIndex]] = 0;
                    levelUpParty();
                } else
                if(pageItems[cursorIndex] == 0)
                {
                    // Item 0 also marks items 1 and 2 owned, which is why those two cannot be
                    // bought on their own.
                    playerStats[pageItems[cursorIndex]] = -100;
                    playerStats[1] = -100;
                    playerStats[2] = -100;
                    saveRecordStore();
                } else
                if(pageItems[cursorIndex] == 6)
                {
                    playerStats[pageItems[cursorIndex]] = 0;
                    BattleState.addMoney(50000);
                } else
                if(pageItems[cursorIndex] == 11)
                {
                    playerStats[pageItems[cursorIndex]] = 0;
                    gameScene.reviveParty();
                } else
                if(pageItems[cursorIndex] == 9)
                {
                    playerStats[pageItems[cursorIndex]] = 0;
                    grantInvincibleSet();
                } else
                if(pageItems[cursorIndex] == 10)
                {
                    playerStats[pageItems[cursorIndex]] = 0;
                    gameScene.defeatAllEnemies();
                }
            } else
            {
                playerStats[pageItems[cursorIndex]] = -100;
            }
            pageResult = -2;
            return;
        }
        pageResult = -3;
    }

    /**
     * Sets the description for the item under the cursor; ids 0 to 12 reach the end and build the
     * message command, while ids 13 to 26 and unknown ids return early without one.
     */
    private static void setupPage()
    {
        optionScroll = 0;
        switch(pageItems[cursorIndex])
        {
        case 0:
            pageText = (new String[] {
                "\u6fc0\u6d3b\u540e\u53ef\u514d\u8d39\u73a9\u901a\u5168", "\u90e8\u5267\u60c5\uff01\u5e76\u514d\u8d39\u8d60\u9001", "2\u500d\u7ecf\u9a8c8\u500d\u91d1\u94b1\uff01"
            });
            break;

        case 1:
            pageText = (new String[] {
                "\u672c\u670d\u52a1\u968f\u6b63\u7248\u6fc0\u6d3b\u4e00", "\u8d77\u8d60\u9001\uff01\u6fc0\u6d3b\u540e\u70b9\u4eae", "\u5bff\u661f\u8001\u5c0a\u8d35\u6807\u5fd7\u3002\u3000"
            });
            break;

        case 2:
            pageText = (new String[] {
                "\u672c\u670d\u52a1\u968f\u6b63\u7248\u6fc0\u6d3b\u4e00", "\u8d77\u8d60\u9001\uff01\u6fc0\u6d3b\u540e\u70b9\u4eae", "\u8d22\u795e\u7237\u5c0a\u8d35\u6807\u5fd7\u3002\u3000"
            });
            break;

        case 3:
            pageText = (new String[] {
                "\u5929\u5730\u65e0\u654c\uff0c\u6a2a\u51b2\u76f4\u95ef", "\u4efb\u610f\u98de\uff01\u5e76\u70b9\u4eae\u7b4b\u6597", "\u4e91\u5c0a\u8d35\u6807\u5fd7\u3002\u3000\u3000\u3000"
            });
            break;

        case 4:
            pageText = (new String[] {
                "\u5de8\u7075\u795e\u7834\u574f\u6240\u6709\u5b9d\u7bb1", "\u5b9d\u7269\u4efb\u610f\u62ff\uff01\u5e76\u70b9\u4eae", "\u5de8\u7075\u795e\u5c0a\u8d35\u6807\u5fd7\u3002\u3000"
            });
            break;

        case 5:
            pageText = (new String[] {
                "\u72c2\u6241\u4e8c\u90ce\u795e\uff0c\u4ee4\u4f60\u77ac", "\u95f4\u72c2\u53473\u7ea7\uff01\u5e76\u70b9\u4eae", "\u4e8c\u90ce\u795e\u5c0a\u8d35\u6807\u5fd7\u3002\u3000"
            });
            break;

        case 6:
            pageText = (new String[] {
                "\u56db\u5927\u94f6\u884c\u5411\u4f60\u4f38\u51fa", "\u7231\u5fc3\u4e4b\u624b\uff0c\u6bcf\u6b21\u53ef", "\u53d6\u51fa50000\u6587\uff01"
            });
            break;

        case 7:
            pageText = (new String[] {
                "\u571f\u5730\u516c\u8ddf\u968f\uff0c\u4efb\u4f55\u5730", "\u65b9\uff0c\u60f3\u5b58\u5c31\u5b58\uff01\u5e76\u70b9", "\u4eae\u571f\u5730\u516c\u5c0a\u8d35\u6807\u5fd7\u3002"
            });
            break;

        case 8:
            pageText = (new String[] {
                "\u6253\u602a\u767e\u5206\u767e\u83b7\u5f97\u5b9d\u7269", "\u4e0d\u6101\u5403\u548c\u7a7f\uff01\u5e76\u70b9\u4eae", "\u5927\u798f\u795e\u5c0a\u8d35\u6807\u5fd7\u3002\u3000"
            });
            break;

        case 9:
            pageText = (new String[] {
                "\u5929\u795e\u5957\u88c5\u5410\u8840\u4ef7\uff0c\u5171", "18\u4ef6\uff01\u9f50\u5929\u5927\u5723+\u5929", "\u84ec\u5143\u5e05+\u5377\u5e18\u5927\u5c06\u5957"
            });
            break;

        case 10:
            pageText = (new String[] {
                "\u53ec\u5524\u5982\u6765\uff0c\u6536\u670d\u4efb\u4f55", "\u5996\u602a\uff01\u672c\u6b21\u6218\u6597\u76f4\u63a5", "\u80dc\u5229\u3002\u3000\u3000\u3000\u3000\u3000\u3000"
            });
            break;

        case 11:
            pageText = (new String[] {
                "\u539f\u5730\u6ee1\u8840\u590d\u6d3b\u5e76\u8fde\u5347", "3\u7ea7\uff01\u662f\u5927\u5723\u5c31\u7ad9\u8d77", "\u6765\u7ee7\u7eed\u6218\u6597\u5427\uff01\u3000\u3000"
            });
            break;

        case 12:
            pageText = (new String[] {
                "\u62e5\u6709\u5343\u91cc\u9a6c\uff0c\u666e\u901a\u5c0f", "\u602a\u6218\u6597100\uff05\u9003\u8dd1\uff01", ""
            });
            break;

        case 13:
            pageText = (new String[] {
                "\u6362\u8d2d\u540e\uff0c\u8d22\u795e\u8f6c\u8f6e\u5927", "\u62bd\u5956\uff0c5\u6298\u73a9\u4e2a\u591f\uff01", ""
            });
            return;

        case 14:
            pageText = (new String[] {
                "\u5b59\u609f\u7a7a\u751f\u547d\u4e0a\u9650", "+250"
            });
            return;

        case 15:
            pageText = (new String[] {
                "\u732a\u516b\u6212\u751f\u547d\u4e0a\u9650", "+250"
            });
            return;

        case 16:
            pageText = (new String[] {
                "\u6c99\u548c\u5c1a\u751f\u547d\u4e0a\u9650", "+250"
            });
            return;

        case 17:
            pageText = (new String[] {
                "\u5b59\u609f\u7a7a\u653b\u51fb\u529b+50\u3002", "\u53ef\u4ee5\u65e0\u9650\u6b21\u6362\u8d2d\uff01"
            });
            return;

        case 18:
            pageText = (new String[] {
                "\u732a\u516b\u6212\u653b\u51fb\u529b+50\u3002", "\u53ef\u4ee5\u65e0\u9650\u6b21\u6362\u8d2d\uff01"
            });
            return;

        case 19:
            pageText = (new String[] {
                "\u6c99\u548c\u5c1a\u653b\u51fb\u529b+50\u3002", "\u53ef\u4ee5\u65e0\u9650\u6b21\u6362\u8d2d\uff01"
            });
            return;

        case 20:
            pageText = (new String[] {
                "\u5b59\u609f\u7a7a\u6240\u6709\u6280\u80fd\u7684", "\u6cd5\u529b\u6d88\u8017\u51cf\u534a\u3002"
            });
            return;

        case 21:
            pageText = (new String[] {
                "\u732a\u516b\u6212\u6240\u6709\u6280\u80fd\u7684", "\u6cd5\u529b\u6d88\u8017\u51cf\u534a\u3002"
            });
            return;

        case 22:
            pageText = (new String[] {
                "\u6c99\u548c\u5c1a\u6240\u6709\u6280\u80fd\u7684", "\u6cd5\u529b\u6d88\u8017\u51cf\u534a\u3002"
            });
            return;

        case 23:
            pageText = (new String[] {
                "\u6362\u8d2d99\u5757\u539f\u5473\u5510\u50e7", "\u8089\u3002\u53ef\u4ee5\u65e0\u9650\u6b21\u6362", "\u8d2d\uff01"
            });
            return;

        case 24:
            pageText = (new String[] {
                "\u6362\u8d2d99\u5757\u9ebb\u8fa3\u5510\u50e7", "\u8089\u3002\u53ef\u4ee5\u65e0\u9650\u6b21\u6362", "\u8d2d\uff01"
            });
            return;

        case 25:
            pageText = (new String[] {
                "\u6362\u8d2d99\u5757\u5496\u55b1\u5510\u50e7", "\u8089\u3002\u53ef\u4ee5\u65e0\u9650\u6b21\u6362", "\u8d2d\uff01"
            });
            return;

        case 26:
            pageText = (new String[] {
                "\u6362\u8d2d99\u5757\u53d8\u6001\u5510\u50e7", "\u8089\u3002\u53ef\u4ee5\u65e0\u9650\u6b21\u6362", "\u8d2d\uff01"
            });
            return;

        default:
            pageText = (new String[] {
                ""
            });
            return;
        }
        buildSmsCommand();
    }

    /**
     * Sets smsReplyPending and reports success, so confirmPurchase treats every call here as sent.
     */
    private synchronized boolean sendSms(String command)
    {
        smsReplyPending = true;
        return true;
    }

    /**
     * Resets the title screen flags, loads the purchase bytes when SMS features are on and picks
     * the main menu entries from hasSms and extraSms.
     */
    private static void buildMenuOptions()
    {
        inSubScreen = true;
        firstStage = true;
        if(smsEnabled)
            loadProgress();
        if(hasSms && extraSms)
            menuIds = (new byte[] {
                0, 7, 2, 3, 4, 5, 6
            });
        else
        if(hasSms)
            menuIds = (new byte[] {
                0, 2, 3, 4, 5, 6
            });
        else
        if(extraSms)
            menuIds = (new byte[] {
                0, 7, 3, 4, 5, 6
            });
        else
            menuIds = (new byte[] {
                0, 3, 4, 5, 6
            });
        menuCount = (byte)menuIds.length;
    }

    /**
     * Entry setup of state 1: loads the logo images and starts at stage 0.
     */
    private static void loadLogo()
    {
        splashStage = 0;
        BattleField.titleImage = BattleField.loadImage("/l/l");
        menuImages[0] = BattleField.loadImage("/l/c");
    }

    /**
     * Stage 0 shows the logo on a solid fill; stage 1 shows loading text for the one paint before
     * updateSplashStage does the loading.
     */
    private void drawSplash(Graphics g)
    {
        DrawUtil.fillScreen(g, 10672166);
        switch(splashStage)
        {
        case 0:
            // Anchor 33 places the image's bottom centre at the point, anchor 3 its centre.
            DrawUtil.drawImageTransformed(g, menuImages[0], 0, 160, 238, 33);
            DrawUtil.drawImageTransformed(g, BattleField.titleImage, 0, 160, 120, 3);
            return;

        case 1:
            drawLoadingText(g, 0);
            break;

        default:
            break;
        }
    }

    /**
     * After frameMs << 1 = 40 frames, about two seconds at 50 ms, the logo gives way to loading;
     * the loading step frees the logo, builds the menu, reads the save slot summary from
     * "xxII_llv", loads menu art and opens the intro page.
     */
    private void updateSplashStage()
    {
        switch(splashStage)
        {
        case 0:
            if(frameCounter > frameMs << 1)
                splashStage = 1;
            break;

        case 1:
            BattleField.titleImage = null;
            menuImages[0] = null;
            buildMenuOptions();
            loadCharacterSlot("xxII_llv");
            menuCursor = 0;
            loadMenuAssets();
            BattleField.cornerImage = BattleField.loadImage((new StringBuffer()).append("/u/b_").append(Theme.themeIndex).toString());
            setState(3);
            break;

        default:
            break;
        }
    }

    /**
     * Entry setup of state -1: one full-screen image shown for 40 frames before the logo.
     */
    private static void initLoading()
    {
        BattleField.titleImage = BattleField.loadImage("/l/l1");
        splashStage = 0;
    }

    private static void drawLoading(Graphics g)
    {
        DrawUtil.fillScreen(g, 16777215);
        DrawUtil.drawImageTransformed(g, BattleField.titleImage, 0, 160, 120, 3);
    }

    private static void updateLoading()
    {
        if(frameCounter > frameMs << 1)
            setState(1);
    }

    /**
     * Setup screens shown when inSubScreen is set (theme choice, then music choice); otherwise the
     * settings screen with its volume control.
     */
    private void drawIntroPage(Graphics g)
    {
        if(inSubScreen)
        {
            DrawUtil.fillScreen(g, 0);
            if(firstStage)
            {
                DrawUtil.drawSoftkeys(g, "\u786e\u8ba4", "", Theme.colorText);
                EquipmentScreen.paintThemeSelect(g);
                return;
            }
            DrawUtil.drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 160, 120, 33, Theme.colorText);
            DrawUtil.drawSoftkeys(g, "\u662f", "\u5426", Theme.colorText);
            return;
        }
        drawSettingsMenuBody(g);
        EquipmentScreen.paintVolumeControl(g);
    }

    /**
     * Theme choice cycles Theme.themeIndex through 0 to 3 in both directions and reloads the
     * themed images; the music choice sets volume 4 or 0 and opens the main menu; the settings
     * screen moves volume between 0 and 8.
     */
    private void updateIntroPage()
    {
        if(inSubScreen)
        {
            if(firstStage)
            {
                handleSecretInput();
                if(wasKeyPressed(458784))
                {
                    firstStage = false;
                    return;
                }
                if(wasKeyPressed(8256))
                {
                    Theme.themeIndex++;
                    if(Theme.themeIndex > 3)
                        Theme.themeIndex = 0;
                    Theme.applyThemeColors();
                    EquipmentScreen.images[1] = BattleField.loadImage((new StringBuffer()).append("/u/y_").append(Theme.themeIndex).toString());
                    EquipmentScreen.images[2] = BattleField.loadImage((new StringBuffer()).append("/u/n_").append(Theme.themeIndex).toString());
                    return;
                }
                if(wasKeyPressed(4112))
                {
                    Theme.themeIndex--;
                    if(Theme.themeIndex < 0)
                        Theme.themeIndex = 3;
                    Theme.applyThemeColors();
                    EquipmentScreen.images[1] = BattleField.loadImage((new StringBuffer()).append("/u/y_").append(Theme.themeIndex).toString());
                    EquipmentScreen.images[2] = BattleField.loadImage((new StringBuffer()).append("/u/n_").append(Theme.themeIndex).toString());
                }
            } else
            if(wasKeyPressed(196640))
            {
                BattleField.volume = 4;
                BattleField.playMusic((byte)0);
                setState(4);
            } else
            if(wasKeyPressed(262144))
            {
                BattleField.volume = 0;
                BattleField.playMusic((byte)0);
                setState(4);
            }
        } else
        if(wasKeyPressed(458784))
        {
            setState(4);
        } else
        if(wasKeyPressed(8256))
        {
            if(BattleField.volume < 8)
            {
                BattleField.volume++;
                BattleField.playMusic(BattleField.currentMusic);
            }
        } else
        if(wasKeyPressed(4112) && BattleField.volume > 0)
        {
            BattleField.volume--;
            BattleField.playMusic(BattleField.currentMusic);
        }
    }

    // Hidden key sequence 0, 8 that triggers a send when SMS support is unavailable.
    private void handleSecretInput()
    {
        if(!validated)
        {
            // The stored digits are checked before new keys are read, so a match is acted on the
            // frame after the 8 arrives. A 0 restarts the buffer; extra 8s make it longer than two
            // characters, so it cannot match again until the next 0.
            if(inputDigits.equals("08"))
            {
                inputDigits = "";
                buildSmsCommand();
                sendSms(smsCommand);
                return;
            }
            if(wasKeyPressed(1))
            {
                inputDigits = "0";
                return;
            }
            if(wasKeyPressed(256))
                inputDigits = (new StringBuffer()).append(inputDigits).append("8").toString();
        }
    }

    /**
     * Loads the menu and common UI images and measures the label strip for centring.
     */
    private void loadMenuAssets()
    {
        menuImages[2] = BattleField.loadImage("/l/2");
        menuImages[0] = BattleField.loadImage("/l/0");
        menuImages[1] = BattleField.loadImage("/l/1");
        BattleField.cursorImage = BattleField.loadImage("/u/d");
        EquipmentScreen.iconSheet = BattleField.loadImage("/u/nh");
        EquipmentScreen.labelSheet = BattleField.loadImage("/u/w3");
        EquipmentScreen.tabIcons = BattleField.loadImage("/u/w2");
        EquipmentScreen.images[0] = BattleField.loadImage("/u/m");
        EquipmentScreen.images[1] = BattleField.loadImage((new StringBuffer()).append("/u/y_").append(Theme.themeIndex).toString());
        EquipmentScreen.images[2] = BattleField.loadImage((new StringBuffer()).append("/u/n_").append(Theme.themeIndex).toString());
        EquipmentScreen.images[3] = BattleField.loadImage("/u/c");
        BattleField.sharedImages[2] = BattleField.loadImage("/u/n2");
        bannerWidth = (short)EquipmentScreen.images[0].getWidth();
    }

    /**
     * Drops menu and UI images before the game world loads.
     */
    private static void releaseAssets()
    {
        EquipmentScreen.iconSheet = null;
        EquipmentScreen.labelSheet = null;
        EquipmentScreen.buttonSheet = null;
        EquipmentScreen.tabIcons = null;
        BattleField.sharedImages[2] = null;
        EquipmentScreen.images[0] = null;
        EquipmentScreen.images[1] = null;
        EquipmentScreen.images[2] = null;
        EquipmentScreen.images[3] = null;
        for(int i = 0; i < menuImages.length; i++)
            menuImages[i] = null;

    }

    /**
     * Title view when inSubScreen is set, with a prompt visible 6 frames of every 10; otherwise
     * the menu list. Row spacing is 23 + (7 - menuCount) * 5, so 6 entries are 28 pixels apart and
     * 5 entries 33.
     */
    private void drawMainMenu(Graphics g)
    {
        DrawUtil.fillScreen(g, 0);
        if(inSubScreen)
        {
            DrawUtil.drawImageTransformed(g, menuImages[2], 0, 160, 240, 33);
            DrawUtil.drawImageTransformed(g, menuImages[1], 0, 160, 8, 17);
            if(frameCounter % 10 < 6)
                DrawUtil.drawImageTransformed(g, menuImages[0], 0, 160, 180, 33);
            return;
        }
        DrawUtil.drawImageTransformed(g, menuImages[2], 0, 160, 240, 33);
        DrawUtil.drawImageTransformed(g, menuImages[1], 0, 160, 8, 17);
        EquipmentScreen.paintBackground(g);
        EquipmentScreen.paintSoftKeys(g);
        for(int i = 0; i < menuCount; i++)
        {
            DrawUtil.drawButton(g, 110, 38 + i * (23 + (7 - menuCount) * 5), 100, 19, i == menuCursor ? 1 : 0);
            DrawUtil.drawImageRegion(g, EquipmentScreen.images[0], 0, menuIds[i] * 13, bannerWidth, 13, 0, 160 - (bannerWidth >> 1), 41 + i * (23 + (7 - menuCount) * 5));
        }

        // The cursor alternates between two 6-pixel frames every 4 frames beside the selected row.
        DrawUtil.drawImageRegion(g, BattleField.cursorImage, (frameCounter >> 2) % 2 * 6, 0, 6, 15, 0, 100, 41 + menuCursor * (23 + (7 - menuCount) * 5));
    }

    /**
     * Background for sub screens reached from the menu, titled with the selected entry's label.
     */
    private void drawSettingsMenuBody(Graphics g)
    {
        DrawUtil.drawImageTransformed(g, menuImages[2], 0, 160, 240, 33);
        DrawUtil.drawImageTransformed(g, menuImages[1], 0, 160, 8, 17);
        EquipmentScreen.paintBackground(g);
        drawSettingsRow(g, menuIds[menuCursor]);
        EquipmentScreen.paintSoftKeys(g);
    }

    private void drawSettingsRow(Graphics g, byte menuId)
    {
        DrawUtil.drawButton(g, 110, 25, 100, 19, 0);
        DrawUtil.drawImageRegion(g, EquipmentScreen.images[0], 0, menuId * 13, bannerWidth, 13, 0, 160 - (bannerWidth >> 1), 28);
    }

    /**
     * Any key leaves the title view, and when validated is false every later frame takes 300 ms.
     * In the list, up and down wrap, select runs the entry's action and the back key returns to
     * the title view.
     */
    private void updateMainMenu()
    {
        if(inSubScreen)
        {
            if(hasKeyPressed())
            {
                inSubScreen = false;
                if(!validated)
                    frameDelay = 300;
            }
            return;
        }
        if(wasKeyPressed(16388))
        {
            menuCursor--;
            if(menuCursor < 0)
                menuCursor = (byte)(menuCount - 1);
        } else
        if(wasKeyPressed(33024))
        {
            menuCursor++;
            if(menuCursor > menuCount - 1)
                menuCursor = 0;
        } else
        if(wasKeyPressed(196640))
        {
            switch(menuIds[menuCursor])
            {
            case 0:
                setState(16);
                return;

            case 2:
                openPlatformUrl(websiteUrl);
                return;

            case 3:
                setState(3);
                return;

            case 4:
            case 5:
                setState(5);
                return;

            case 6:
                setState(12);
                break;

            case 7:
                openPlatformUrl(feedbackUrl);
                return;

            default:
                break;
            }
        } else
        if(wasKeyPressed(262144))
            inSubScreen = true;
    }

    /**
     * Loads the opening story: its portrait and lines, and sets introState to -1 so updateIntro
     * unloads it on a later visit.
     */
    private static void storyLoad()
    {
        introState = -1;
        EquipmentScreen.portrait = BattleField.loadImage("/l/t");
        storyLines = (new String[] {
            "\u7389\u7687\u5927\u5e1d\u56e0\u4e00\u65f6\u5931", "\u63a7\uff0c\u4e0d\u614e\u88ab\u82b1\u4ed9\u5b50", "\u8499\u9a97\u3002\u82b1\u4ed9\u5b50\u7528\u81ea", "\u5df1\u8eab\u4e0a\u7684\u5947\u9999\u628a\u5929",
            "\u5175\u5929\u5c06\u8ff7\u5f97\u795e\u9b42\u98a0", "\u5012\u3002\u5929\u5bab\u6ca6\u9677\uff0c\u738b", "\u6bcd\u544a\u6025\u3002\u89c2\u97f3\u6307\u6d3e", "\u5510\u50e7\u4e0e\u738b\u6bcd\u5a18\u5a18\u804a",
            "\u5929\uff0c\u5e76\u8ba9\u5510\u4e09\u59b9\u5e26", "\u9886\u5b59\u609f\u7a7a\u4e09\u5f92\u5f1f\u94f2", "\u9664\u82b1\u4ed9\u5b50\uff0c\u62ef\u6551\u5929", "\u5bab\u3002\u3000\u3000\u3000\u3000\u3000\u3000"
        });
        storyCount = storyLines.length;
    }

    /**
     * Frees the story and sets introState to -100, the value openDialogue and drawDialogue wait
     * for.
     */
    private static void storyUnload()
    {
        introState = -100;
        EquipmentScreen.portrait = null;
        storyLines = null;
    }

    private static void drawStory(Graphics g)
    {
        DrawUtil.fillScreen(g, 0);
        DrawUtil.drawImageTransformed(g, EquipmentScreen.portrait, 0, 160, 0, 17);
        DrawUtil.drawSoftkeys(g, "\u8df3\u8fc7", "", 65280);
        DrawUtil.setClip(g, 72, 56, 176, 164);
        for(int i = 0; i < storyCount; i++)
            if(i * 25 - (frameCounter >> 1) < 0 && i * 25 - (frameCounter >> 1) > -164)
                DrawUtil.drawShadowText(g, storyLines[i], 160, (220 + i * 25) - (frameCounter >> 1), 17, 16777159, 0);

    }

    /**
     * Ends on the left soft key or once the scroll passes storyCount * 25 + 102 half-frames, 402
     * for 12 lines; holding down adds 4 frames to the counter each frame, five times the normal
     * speed.
     */
    private static void updateStoryScroll()
    {
        if(!wasKeyPressed(131072) && frameCounter >> 1 <= storyCount * 25 + 102)
        {
            if(isKeyActive(33024))
                frameCounter += 4;
            return;
        }
        beginFade((byte)7);
    }

    /**
     * Entry setup of state 16: first slot, first step, first button.
     */
    private static void resetSaveSlots()
    {
        selectedSlot = 0;
        slotPhase = 0;
        slotChoice = 0;
    }

    /**
     * Shows the slot summaries, then the dialog box for the current step.
     */
    private void drawSaveSlots(Graphics g)
    {
        drawSettingsMenuBody(g);
        EquipmentScreen.paintSaveSlots(g, (byte)selectedSlot);
        switch(slotPhase)
        {
        case 1:
            DrawUtil.drawCornerBox(g, 90, 100, 140, 40, 1);
            DrawUtil.drawButton(g, 120, 106, 80, 28, 1);
            DrawUtil.drawText(g, "\u8fdb\u5165\u6e38\u620f", 160, 120 - Theme.halfHeight, 17, 16777159);
            return;

        case 2:
            DrawUtil.drawCornerBox(g, 90, 80, 140, 80, 1);
            DrawUtil.drawButton(g, 120, 90, 80, 28, slotChoice == 0 ? 1 : 0);
            DrawUtil.drawButton(g, 120, 122, 80, 28, slotChoice == 1 ? 1 : 0);
            DrawUtil.drawText(g, "\u8fdb\u5165\u6e38\u620f", 160, 120 - Theme.halfHeight - 16, 17, 16777159);
            DrawUtil.drawText(g, "\u5220\u9664\u5b58\u6863", 160, (120 - Theme.halfHeight) + 16, 17, 16777159);
            return;

        case 3:
            DrawUtil.drawCornerBox(g, 90, 100, 140, 40, 1);
            DrawUtil.drawText(g, "\u786e\u8ba4\u5220\u9664?", 160, 120 - Theme.halfHeight, 17, 16777159);
            break;

        default:
            break;
        }
    }

    /**
     * Step 0 toggles between the two slots and opens step 1 for an empty slot (byte 4 equal to -1)
     * or step 2 for a used one; new game and continue fade to state 7, where updateIntro does the
     * loading.
     */
    private static void updateSaveSlot()
    {
        switch(slotPhase)
        {
        case 0:
            if(wasKeyPressed(12368))
            {
                selectedSlot = (byte)((selectedSlot + 1) % 2);
                return;
            }
            if(wasKeyPressed(196640))
            {
                if(saveSlots[selectedSlot][4] == -1)
                {
                    slotPhase = 1;
                    return;
                }
                slotPhase = 2;
                return;
            }
            if(wasKeyPressed(262144))
            {
                setState(4);
                return;
            }
            break;

        case 1:
            if(wasKeyPressed(196640))
            {
                startNewGame = true;
                introState = 0;
                loadGameRequest = false;
                beginFade((byte)7);
                return;
            }
            if(wasKeyPressed(262144))
            {
                slotPhase = 0;
                return;
            }
            break;

        case 2:
            // When validated is false the choice is held on delete and cannot be toggled.
            if(!validated)
                slotChoice = 1;
            if(wasKeyPressed(49412))
            {
                if(validated)
                {
                    slotChoice = (byte)((slotChoice + 1) % 2);
                    return;
                }
                break;
            }
            if(wasKeyPressed(196640))
            {
                if(slotChoice == 0)
                {
                    startNewGame = false;
                    loadGameRequest = true;
                    introState = -100;
                    beginFade((byte)7);
                    return;
                }
                slotPhase = 3;
                return;
            }
            if(wasKeyPressed(262144))
            {
                slotPhase = 0;
                return;
            }
            break;

        case 3:
            if(wasKeyPressed(196640))
            {
                // Deleting clears the slot in the summary and writes the summary; the game-state
                // record itself is left in its store.
                writeSlotRecord(selectedSlot);
                slotPhase = 0;
                slotChoice = 0;
                return;
            }
            if(wasKeyPressed(262144))
            {
                slotPhase = 2;
                slotChoice = 0;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Opens a URL through the platform; when platformRequest returns true the MIDlet must exit
     * before the request is handled, so the game shuts down, otherwise it pauses as if hidden.
     * Exceptions are ignored.
     */
    private void openPlatformUrl(String url)
    {
        try
        {
            if(Midlet.instance.platformRequest(url))
            {
                shutdown();
                return;
            }
            hideNotify();
        }
        catch(Exception localException) { }
    }

    /**
     * Returns a new array on each call, so the help screen can drop it when it closes.
     */
    private static String[] creditsIntro()
    {
        return (new String[] {
            "<\u6e38\u620f\u7b80\u4ecb>", "\u7389\u5e1d\u56e0\u4e00\u65f6\u5931\u63a7\uff0c", "\u88ab\u82b1\u4ed9\u5b50\u8bf1\u5bb3\u3002\u82b1", "\u4ed9\u5b50\u501f\u673a\u79f0\u9738\u5929\u5bab",
            "\u3002\u738b\u6bcd\u80a5\u5a18\u548c\u94c1\u89c2", "\u97f3\u5411\u9f50\u5929\u5927\u5723\u6c42\u6551", "\u3002\u5510\u4e09\u59b9\u5e26\u9886\u5b59\u609f", "\u7a7a\uff0c\u732a\u516b\u6212\uff0c\u6c99\u548c",
            "\u5c1a\u7684\u5168\u65b0\u6076\u641e\u7ec4\u5408", "\uff0c\u7206\u7b11\u95f9\u5929\u5bab\uff01\u3000", "", "<\u64cd\u4f5c\u8bf4\u660e>", "\u65b9\u5411\u952e\u62162468\u952e\uff1a",
            "\u63a7\u5236\u79fb\u52a8\u65b9\u5411\u3000\u3000", "", "\u4e2d\u5fc3\u952e\u62165\u952e\uff1a", "\u786e\u5b9a\u3001\u5bf9\u8bdd\u3001\u5b9d\u7bb1", "", "0\u952e\uff1a\u67e5\u770b\u4efb\u52a1\u3000", "1\u952e\uff1aGPS\u5b9a\u4f4d\u5730\u56fe", "9\u952e\uff1a\u4f7f\u7528\u7b4b\u6597\u4e91", "",
            "\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u83dc\u5355", "", "<\u4e3b\u8981\u4eba\u7269>", "\u5510\u4e09\u59b9", "\u5b59\u609f\u7a7a", "\u732a\u516b\u6212", "\u6c99\u548c\u5c1a", "\u5510\u50e7", "\u94c1\u89c2\u97f3",
            "\u7389\u7687\u5927\u5e1d", "\u738b\u6bcd\u5a18\u5a18", "\u82b1\u4ed9\u5b50"
        });
    }

    private static String[] creditLines()
    {
        return (new String[] {
            "<\u6e38\u620f\u540d\u79f0>", "\u5e7b\u4e16\u897f\u6e382", "\u7b11\u95f9\u5929\u5bab", "\u7248\u672c\uff1a1.00", "", "<\u6e38\u620f\u5f00\u53d1\u5546>",
            "\u661f\u6cb3\u4e92\u52a8", "\u6e38\u620f\u5de5\u4f5c\u5ba4", "", "<\u5ba2\u670d\u7535\u8bdd>", "010-55501234-100", "<\u5ba2\u670d\u90ae\u7bb1>",
            "support@mail.example", "", "<\u5236\u4f5c\u603b\u76d1>", "\u6e05\u98ce", "", "<\u5c0f\u7ec4\u957f>", "\u6d41\u4e91", "", "<\u7a0b\u5e8f>", "\u91ce\u9a6c", "",
            "<\u811a\u672c&\u6570\u503c>", "\u661f\u8fb0", "", "<\u5267\u672c&\u573a\u666f>", "\u7ea2\u53f6", "", "<\u7f8e\u672f>", "\u6668\u66e6",
            "\u7a7a\u5c71", "\u7af9\u6797", "", "<\u7279\u522b\u611f\u8c22>", "\u6674\u5ddd", "\u79cb\u6c34", "dev_guest", "\u767d\u9e64", "\u9752\u677e"
        });
    }

    /**
     * Entry setup of state 5: picks the text for the chosen menu entry. helpMaxStart = length - 5
     * start positions: 40 lines give 35, and 5 lines or fewer give one position showing every
     * line.
     */
    private static void initCredits()
    {
        helpScroll = 0;
        switch(menuIds[menuCursor])
        {
        case 4:
            helpLines = creditsIntro();
            break;

        case 5:
            helpLines = creditLines();
            break;

        default:
            break;
        }
        helpMaxStart = helpLines.length - 6 + 1;
        if(helpMaxStart > 0)
        {
            helpMaxScroll = helpMaxStart;
            helpVisible = 6;
            return;
        }
        helpMaxScroll = 1;
        helpVisible = helpLines.length;
    }

    private void drawHelp(Graphics g)
    {
        drawSettingsMenuBody(g);
        DrawUtil.drawMeter(g, 228, 43, 7, 149, helpMaxScroll, helpScroll);
        DrawUtil.resetClip(g);
        for(int i = 0; i < helpVisible; i++)
            DrawUtil.drawText(g, helpLines[i + helpScroll], 153, 53 + i * 24, 17, 0);

    }

    /**
     * Scrolls every frame a direction is held, within 0 and helpMaxScroll - 1; select or back
     * returns to the menu and frees the text.
     */
    private static void updateCredits()
    {
        if(isKeyActive(16388))
        {
            if(helpScroll > 0)
                helpScroll--;
        } else
        if(isKeyActive(33024))
        {
            if(helpScroll < helpMaxScroll - 1)
                helpScroll++;
        } else
        if(wasKeyPressed(458784))
        {
            setState(4);
            helpLines = null;
        }
    }

    /**
     * Entry setup of the loading screen: picks a random tip and copies its characters for
     * drawWrappedText. A corner sprite is added only when introState is -100 and the load is for
     * neither kind of battle.
     */
    private static void openDialogue()
    {
        mainText = Theme.getTipText(MathUtil.randomRange(0, 21));
        textChars = new char[mainText.length()];
        System.arraycopy(mainText.toCharArray(), 0, textChars, 0, textChars.length);
        redrawPending = true;
        if(introState != -100)
            return;
        if(!scriptedBattle)
        {
            if(fromBattle)
                return;
            BattleField.introSprite = BattleField.spawnCreature(201);
            BattleField.introSprite.setPosition(TileMap.getCameraX() + 320, TileMap.getCameraY() + 240, (byte)0);
        }
    }

    /**
     * Loading screen: tip text, plus the corner sprite in the same case openDialogue created it.
     */
    private void drawDialogue(Graphics g)
    {
        drawDialogueText(g);
        if(introState != -100)
            return;
        if(!scriptedBattle)
        {
            if(fromBattle)
                return;
            if(BattleField.introSprite != null)
                BattleField.introSprite.draw(g);
        }
    }

    // Spreads loading work over successive frames of the loading screen.
    private void updateIntro()
    {
        // Work is keyed to frame numbers, so each step paints the loading screen before the next
        // one runs.
        switch(frameCounter)
        {
        case 2:
            BattleField.stopMusic();
            return;

        case 3:
            // A new game first shows the opening story, which fades back into this state with
            // introState at -1.
            if(introState == 0)
            {
                releaseAssets();
                storyLoad();
                setState(6);
                beginFadeIn();
                return;
            }
            // A battle is entered from here: a fresh scene, music by battle kind, state 8 and a
            // fade-in.
            if(!scriptedBattle && !fromBattle)
                break;
            BattleField.stopMusic();
            gameScene = new BattleScreen();
            gameScene.reset();
            if(scriptedBattle)
                BattleField.playMusic((byte)4);
            else
                BattleField.playMusic((byte)3);
            setState(8);
            beginFadeIn();
            return;

        case 8:
            // Second pass after the opening story: frees the story text.
            if(introState == -1)
            {
                storyUnload();
                return;
            }
            break;

        case 10:
            // New game: clears positions, scene, quest, scores and flags and builds fresh stats.
            if(startNewGame)
            {
                releaseAssets();
                BattleState.entryX = 0;
                BattleState.entryY = 0;
                BattleState.entryAnim = 1;
                scriptedBattle = false;
                fromBattle = false;
                sceneId = 32;
                questProgress = -2;
                hoverId = -1;
                totalScore = 0L;
                bestScore = 0L;
                achievementFlags = 0L;
                unlockFlags = 0L;
                cloudMode = false;
                BattleState.initStatTables();
                BattleState.initBattle();
                startNewGame = false;
                return;
            }
            break;

        case 12:
            // Loaded game: reads the slot's game-state record; lineup and levels come from the
            // summary loaded at startup.
            if(loadGameRequest)
            {
                releaseAssets();
                scriptedBattle = false;
                fromBattle = false;
                BattleState.initStatTables();
                switch(selectedSlot)
                {
                case 0:
                    loadCharacterSlot("xxII_l1");
                    break;

                case 1:
                    loadCharacterSlot("xxII_l2");
                    break;

                default:
                    break;
                }
                BattleState.initBattle();
                loadGameRequest = false;
                return;
            }
            break;

        case 14:
            return;

        case 15:
            // Frames 15 to 19 each run one step of world loading.
            BattleField.prepareLoad();
            return;

        case 16:
            BattleField.loadMap();
            return;

        case 17:
            BattleField.loadActors();
            return;

        case 18:
            BattleField.loadEffects();
            return;

        case 19:
            BattleField.finishLoad();
            return;

        case 20:
            // Frame 20 starts the script at its next entry, plays the map music and fades in.
            ScriptRunner.seekNext(true);
            BattleField.playMusic((byte)2);
            hoverType = -1;
            BattleField.introSprite = null;
            beginFadeIn();
            break;

        default:
            break;
        }
    }

    /**
     * Starts a fade-out toward nextState unless a fade already runs: squares of 31 pixels grow
     * from 0 toward 31 + 2 * 8 = 47, two pixels per paint, then the screen is filled and
     * setState(nextState) runs.
     */
    public static void beginFade(byte nextState)
    {
        if(!transitionActive)
        {
            transitionActive = true;
            fadeTimer = 40;
            fadeRows = 8;
            fadeCell = 240 / fadeRows + 1;
            fadeTarget = fadeCell + (fadeRows << 1);
            fadeSize = 0;
            redrawPending = true;
            fadeStep = 2;
            transitionType = nextState;
        }
    }

    /**
     * Starts a fade-in unless a fade already runs: squares start full at 31 pixels and shrink
     * toward -16, two per paint, uncovering the new state; no state change follows.
     */
    private static void beginFadeIn()
    {
        if(!transitionActive)
        {
            transitionActive = true;
            fadeTimer = 0;
            fadeRows = 8;
            fadeCell = 240 / fadeRows + 1;
            fadeTarget = 0 - (fadeRows << 1);
            fadeSize = fadeCell;
            redrawPending = false;
            fadeStep = 2;
        }
    }

    /**
     * Advances and draws the current fade; called from paint, so each repaint moves it two pixels.
     * It stops when the size is within 1 of the target, so a fade-out runs 23 steps from 0 to 46.
     */
    private void drawFade(Graphics g)
    {
        if(transitionActive)
        {
            g.setClip(0, 0, 320, 240);
            if(Math.abs(fadeSize - fadeTarget) > 1)
            {
                g.setColor(Theme.colorMain);
                if(fadeSize > fadeTarget)
                {
                    fadeSize -= fadeStep;
                    int row = fadeRows + 1;
                    while(--row >= 0)
                    {
                        // While uncovering, lower rows shrink first: row r is cut by fadeCell -
                        // fadeSize - 2 * (8 - r), so row 0 waits 16 pixels longer than row 8.
                        int shrink = fadeCell - fadeSize - (fadeRows - row << 1) < 0 ? 0 : fadeCell - fadeSize - (fadeRows - row << 1);
                        for(int col = 0; col <= 320 / fadeCell + 1; col++)
                            g.fillRect(col * fadeCell - (shrink >> 1), row * fadeCell - (shrink >> 1), fadeCell - shrink, fadeCell - shrink);

                    }
                    return;
                }
                fadeSize += fadeStep;
                int row = fadeRows + 1;
                while(--row >= 0)
                {
                    // While covering, row r's squares trail fadeSize by 2 * r pixels, so the top
                    // row fills first and the cover sweeps downward.
                    int size = fadeSize - (row << 1) < 0 ? 0 : fadeSize - (row << 1);
                    for(int col = 0; col <= 320 / fadeCell + 1; col++)
                        g.fillRect((col - 1) * fadeCell + (size >> 1), (row - 1) * fadeCell + (size >> 1), size, size);

                }
                return;
            }
            // A finished fade-out paints one full cover frame and switches state; the paint after
            // that, and a finished fade-in, end the fade.
            if(redrawPending)
            {
                g.setColor(Theme.colorMain);
                g.fillRect(0, 0, 320, 240);
                applyFadeState();
                redrawPending = false;
                return;
            }
            endFade();
        }
    }

    /**
     * Ends the fade and clears keys so presses made during it are dropped; fadeTimer at 0 shows
     * the scene title again.
     */
    private static void endFade()
    {
        fadeTimer = 0;
        redrawPending = false;
        transitionActive = false;
        clearKeys();
    }

    /**
     * Loading screen: title, the tip wrapped to at most 10 lines of 310 pixels from the top left
     * (anchor 20), and loading text.
     */
    private void drawDialogueText(Graphics g)
    {
        DrawUtil.fillScreen(g, Theme.colorMain);
        DrawUtil.drawText(g, "\u5e7b\u4e16\u897f\u6e382", 160, 10, 17, 16776789);
        drawWrappedText(g, 5, Theme.lineSpacing + Theme.lineSpacing, textChars, 0, 10, 310, 16777215, 20);
        drawLoadingText(g, Theme.colorText);
    }

    private static void applyFadeState()
    {
        setState(transitionType);
    }

    /**
     * Anchor 40 places the text's bottom right corner at the point.
     */
    private static void drawLoadingText(Graphics g, int color)
    {
        DrawUtil.drawText(g, "\u8bfb\u53d6\u4e2d", 260, 215, 40, color);
    }

    private void drawBattle(Graphics g)
    {
        gameScene.render(g);
        if(overlayActive)
            drawOverlay(g);
    }

    /**
     * While a reward box is open the battle pauses until fire or 5 closes it.
     */
    private void updateBattle()
    {
        if(overlayActive)
        {
            if(wasKeyPressed(65568))
                closeDialog();
            return;
        }
        gameScene.update();
    }

    /**
     * Restarts one sparkle with a life of 5 to 50 frames near the wheel centre at (160, 109), a
     * random colour and a speed of -1 to 1 on each axis.
     */
    private static void resetSparkle(int index)
    {
        sparkles[index][0] = MathUtil.randomRange(5, 50);
        sparkles[index][1] = 160 + MathUtil.randomRange(-5, 5);
        sparkles[index][2] = 109 + MathUtil.randomRange(-5, 5);
        sparkles[index][3] = MathUtil.randomRange(0, 2);
        sparkles[index][4] = MathUtil.randomRange(0, 4);
        sparkles[index][5] = MathUtil.randomRange(-1, 1);
        sparkles[index][6] = MathUtil.randomRange(-1, 1);
    }

    /**
     * Draws and moves the sparkles in the same pass, so they advance once per paint of the lit
     * wheel cell.
     */
    private static void drawSparkles(Graphics g)
    {
        for(int i = 0; i < 50; i++)
        {
            DrawUtil.fillRect(g, sparkles[i][1], sparkles[i][2], 2, 2, Theme.zoneGradients[sparkles[i][3]][sparkles[i][4]]);
            sparkles[i][0]--;
            sparkles[i][1] += sparkles[i][5];
            sparkles[i][2] += sparkles[i][6];
            if(sparkles[i][0] < 0)
                resetSparkle(i);
        }

    }

    /**
     * Entry setup of state 17: loads the lottery images, picks the prize tier from the leader's
     * level (for example level 20 gives tier 1) and opens the lottery menu.
     */
    private static void initLottery()
    {
        EquipmentScreen.showMessage = false;
        EquipmentScreen.images[1] = BattleField.loadImage((new StringBuffer()).append("/u/y_").append(Theme.themeIndex).toString());
        EquipmentScreen.images[2] = BattleField.loadImage((new StringBuffer()).append("/u/n_").append(Theme.themeIndex).toString());
        EquipmentScreen.images[3] = BattleField.loadImage("/u/db");
        EquipmentScreen.images[5] = BattleField.loadImage("/u/mon");
        BattleField.sharedImages[2] = BattleField.loadImage("/u/n2");
        if(BattleState.getLevel(0) < 15)
            mapLevel = 0;
        else
        if(BattleState.getLevel(0) < 30)
            mapLevel = 1;
        else
            mapLevel = 2;
        setLotteryState(0);
    }

    /**
     * Draws the lottery over the map: the menu, the spinning wheel with the lit cell repeated in
     * the centre, the result with the lit cell blinking, the rules or the prize list.
     */
    private void drawLottery(Graphics g)
    {
        TileMap.draw(g, TileMap.getCameraX(), TileMap.getCameraY());
        DrawUtil.drawCornerBox(g, 72, 18, 176, 204, 1);
        switch(lotteryPage)
        {
        case 0:
            for(int i = 0; i < menuItems.length; i++)
            {
                DrawUtil.drawButton(g, 110, (120 - (menuItems.length >> 1) * 30) + i * 30, 100, 28, lotterySelection == i ? 1 : 0);
                DrawUtil.drawText(g, menuItems[i], 160, ((120 - (menuItems.length >> 1) * 30) + i * 30 + 14) - Theme.halfHeight, 17, 16777159);
            }

            EquipmentScreen.paintPrice(g, 198, BattleState.getMoney());
            EquipmentScreen.paintSoftKeys(g);
            break;

        case 1:
            // The spinning screen adds the stop hint and then draws the same wheel as the slowing
            // screen.
            DrawUtil.drawText(g, "\u63095\u952e\u505c\u6b62", 160, 217, 33, 16777159);
            // fall through

        case 2:
            for(int i = 0; i < 18; i++)
            {
                if(i == lotteryHighlight)
                {
                    DrawUtil.drawButton(g, mapPositions[i][0] - 12, mapPositions[i][1] - 12, 25, 25, 3);
                    drawSparkles(g);
                }
                DrawUtil.drawImageRegion(g, EquipmentScreen.images[3], (lotteryOrder[i] + 1) * 17, 0, 17, 17, 0, mapPositions[i][0] - 8, mapPositions[i][1] - 8);
            }

            DrawUtil.drawButton(g, 148, 97, 25, 25, 3);
            DrawUtil.drawImageRegion(g, EquipmentScreen.images[3], (lotteryOrder[lotteryHighlight] + 1) * 17, 0, 17, 17, 0, 152, 101);
            if(lotteryPage == 2)
                EquipmentScreen.paintPrice(g, 198, BattleState.getMoney());
            break;

        case 3:
            for(int i = 0; i < 18; i++)
            {
                // On the result screen spinSpeed is only a frame counter, lighting the cell 5 of
                // every 8 frames.
                if(i == lotteryHighlight && spinSpeed % 8 < 5)
                    DrawUtil.drawButton(g, mapPositions[i][0] - 12, mapPositions[i][1] - 12, 25, 25, 3);
                DrawUtil.drawImageRegion(g, EquipmentScreen.images[3], (lotteryOrder[i] + 1) * 17, 0, 17, 17, 0, mapPositions[i][0] - 8, mapPositions[i][1] - 8);
            }

            EquipmentScreen.paintPrice(g, 198, BattleState.getMoney());
            EquipmentScreen.paintSoftKeys(g);
            break;

        case 10:
            EquipmentScreen.paintSoftKeys(g);
            for(int i = 0; i < menuItems.length; i++)
                DrawUtil.drawText(g, menuItems[i], 160, (120 - (menuItems.length >> 1) * 25 + i * 25 + 13) - Theme.halfHeight, 17, 16777159);

            break;

        case 11:
            EquipmentScreen.paintSoftKeys(g);
            // The last four prize lines are drawn left-aligned next to icons taken from the first
            // four columns of the wheel icon strip.
            for(int i = 0; i < menuItems.length; i++)
                if(i < menuItems.length - 4)
                {
                    DrawUtil.drawText(g, menuItems[i], 160, (120 - (menuItems.length >> 1) * 25 + i * 25 + 13) - Theme.halfHeight, 17, 16777159);
                } else
                {
                    DrawUtil.resetClip(g);
                    DrawUtil.drawText(g, menuItems[i], 102, (120 - (menuItems.length >> 1) * 25 + i * 25 + 13) - Theme.halfHeight, 20, 16777159);
                    DrawUtil.drawImageRegion(g, EquipmentScreen.images[3], (i - (menuItems.length - 4)) * 17, 0, 17, 17, 0, 83, 120 - (menuItems.length >> 1) * 25 + i * 25 + 1);
                }

            break;

        default:
            break;
        }
        if(overlayActive)
            drawOverlay(g);
        EquipmentScreen.paintMessage(g);
    }

    /**
     * Lottery input and spin physics; a reward box closing with select or back also returns to the
     * menu.
     */
    private void updateLottery()
    {
        if(overlayActive && wasKeyPressed(458784))
        {
            closeDialog();
            setLotteryState(0);
        }
        switch(lotteryPage)
        {
        case 0:
            if(wasKeyPressed(262144))
            {
                EquipmentScreen.images[1] = null;
                EquipmentScreen.images[2] = null;
                EquipmentScreen.images[3] = null;
                EquipmentScreen.images[5] = null;
                BattleField.sharedImages[2] = null;
                setState(10);
                return;
            }
            if(wasKeyPressed(196640))
            {
                if(lotterySelection == 0)
                {
                    // A spin costs 1000, or 500 when SMS features are on and item 13 is owned; the
                    // money is taken before spinning.
                    int cost = 1000;
                    if(smsEnabled && isItemLocked(13))
                        cost = 500;
                    if(BattleState.getMoney() >= cost)
                    {
                        BattleState.addMoney(-cost);
                        setLotteryState(1);
                        return;
                    }
                    EquipmentScreen.postMessage("\u91d1\u5e01\u4e0d\u8db3", 16777215);
                    return;
                }
                if(lotterySelection == 1)
                {
                    setLotteryState(10);
                    return;
                }
                if(lotterySelection == 2)
                {
                    setLotteryState(11);
                    return;
                }
                EquipmentScreen.images[1] = null;
                EquipmentScreen.images[2] = null;
                EquipmentScreen.images[3] = null;
                EquipmentScreen.images[5] = null;
                BattleField.sharedImages[2] = null;
                setState(10);
                return;
            }
            if(wasKeyPressed(16388))
            {
                lotterySelection--;
                if(lotterySelection < 0)
                    lotterySelection = 3;
                break;
            }
            if(wasKeyPressed(33024))
            {
                lotterySelection++;
                if(lotterySelection > 3)
                    lotterySelection = 0;
            }
            break;

        case 1:
            // At the starting speed of 1000 the light moves exactly one cell per frame.
            spinAccum += spinSpeed;
            lotteryHighlight = spinAccum / 1000 % 18;
            if(wasKeyPressed(196640))
            {
                setLotteryState(2);
                spinDecel = MathUtil.randomRange(5, 200);
            }
            break;

        case 2:
            // Slowing: speeds of 300 and up lose the random spinDecel each frame, then 3, 2 and 1
            // per frame below 300, 200 and 100, so the wheel creeps before it stops.
            if(spinSpeed < 100)
                spinSpeed--;
            else
            if(spinSpeed < 200)
                spinSpeed -= 2;
            else
            if(spinSpeed < 300)
                spinSpeed -= 3;
            else
                spinSpeed -= spinDecel;
            spinAccum += spinSpeed;
            lotteryHighlight = spinAccum / 1000 % 18;
            // When the speed reaches 0 the lit cell's prize kind pays out and the current slot is
            // saved.
            if(spinSpeed <= 0)
            {
                spinSpeed = 0;
                setLotteryState(3);
                switch(lotteryOrder[lotteryHighlight])
                {
                case -1:
                    {
                        // Gold cells pay by one roll: below 1, below 5 and below 21 pick the three
                        // higher gold ranges, anything else the lowest.
                        int roll = MathUtil.randomRange(0, 100);
                        if(roll < 1)
                            showGoldOverlay(MathUtil.randomRange(10000, 50000));
                        else
                        if(roll < 5)
                            showGoldOverlay(MathUtil.randomRange(5000, 10000));
                        else
                        if(roll < 21)
                            showGoldOverlay(MathUtil.randomRange(1000, 5000));
                        else
                            showGoldOverlay(MathUtil.randomRange(1, 1000));
                        break;
                    }

                case 0:
                    showItemOverlay((byte)(prizeA / 100), (byte)(prizeA % 100), (byte)1);
                    break;

                case 1:
                    showItemOverlay((byte)(prizeB / 100), (byte)(prizeB % 100), (byte)MathUtil.randomRange(1, 3));
                    break;

                case 2:
                    showItemOverlay((byte)(prizeC / 100), (byte)(prizeC % 100), (byte)3);
                    break;

                default:
                    break;
                }
                EquipmentScreen.saveCurrentSlot();
            }
            break;

        case 3:
            spinSpeed++;
            break;

        case 10:
        case 11:
            if(wasKeyPressed(458784))
                setLotteryState(0);
            break;

        default:
            break;
        }
    }

    /**
     * Switches lottery screen and resets its selection; the menu also resets the wheel and
     * reshuffles it, and spin start draws the three prizes.
     */
    private static void setLotteryState(int newPage)
    {
        lotteryPage = newPage;
        lotterySelection = 0;
        switch(lotteryPage)
        {
        case 0:
            lotteryHighlight = 0;
            spinSpeed = 1000;
            spinAccum = 0;
            shuffleLottery();
            menuItems = (new String[] {
                "\u73b0\u5728\u5c31\u73a9", "\u6e38\u620f\u89c4\u5219", "\u5956\u54c1\u5217\u8868", "\u4e0b\u56de\u518d\u73a9"
            });
            return;

        case 1:
            {
                int roll = MathUtil.randomRange(0, 100);
                // Rolls below 80 draw the three prizes from the tier's common lists 0 to 2, others
                // from lists 3 to 5; in tier 1 the common prizeC is 700 or 701.
                if(roll < 80)
                {
                    prizeA = mapTiles[mapLevel][0][MathUtil.randomRange(0, mapTiles[mapLevel][0].length - 1)];
                    prizeB = mapTiles[mapLevel][1][MathUtil.randomRange(0, mapTiles[mapLevel][1].length - 1)];
                    prizeC = mapTiles[mapLevel][2][MathUtil.randomRange(0, mapTiles[mapLevel][2].length - 1)];
                    return;
                }
                prizeA = mapTiles[mapLevel][3][MathUtil.randomRange(0, mapTiles[mapLevel][3].length - 1)];
                prizeB = mapTiles[mapLevel][4][MathUtil.randomRange(0, mapTiles[mapLevel][4].length - 1)];
                prizeC = mapTiles[mapLevel][5][MathUtil.randomRange(0, mapTiles[mapLevel][5].length - 1)];
                return;
            }

        case 10:
            menuItems = (new String[] {
                "<\u5e78\u8fd0\u5c0f\u5c4b>\u8bf4\u660e\uff1a", "\u606d\u559c\u53d1\u8d22\uff0c\u7ea2\u5305\u6765\uff01", "\u65bd\u820d\u5c0f\u4ed91000\u6587\uff0c\u5c31", "\u53ef\u4ee5\u73a9\u4e00\u6b21-\u8d22\u795e\u4e50\u3002",
                "\u6e38\u620f\u4e2d\uff0c\u53ea\u9700\u63095\u952e\uff0c", "\u5c31\u80fd\u5f97\u5230\u76f8\u5e94\u5956\u54c1\uff01"
            });
            return;

        case 11:
            menuItems = (new String[] {
                "\u5171\u6709\u56db\u7c7b\u5956\u54c1\uff1a", "\u968f\u673a\u83b7\u5f97\uff1a", "1-50000\u6587", "1\u4ef6\u88c5\u5907\u3000", "1-3\u7c92\u4ed9\u4e39",
                "3\u5757\u5510\u50e7\u8089"
            });
            break;

        default:
            break;
        }
    }

    /**
     * Swaps each cell with a random cell, keeping the number of cells of each kind.
     */
    private static void shuffleLottery()
    {
        for(int i = 0; i < 18; i++)
        {
            int swapIndex = MathUtil.randomRange(0, 17);
            byte tmp = lotteryOrder[i];
            lotteryOrder[i] = lotteryOrder[swapIndex];
            lotteryOrder[swapIndex] = tmp;
        }

    }

    /**
     * Scripted scene: map, world sprites, scene title, then a reward box or message on top.
     */
    private void drawScriptScene(Graphics g)
    {
        TileMap.draw(g, TileMap.getCameraX(), TileMap.getCameraY());
        DrawUtil.drawWorld(g);
        drawPanelTitle(g);
        if(overlayActive)
        {
            drawOverlay(g);
            return;
        }
        if(messageActive)
            drawMessage(g);
    }

    /**
     * Runs every script-driven animator; each one calls ScriptRunner.advance itself when it
     * finishes. Actors are re-sorted by y each frame for drawing order.
     */
    private void updateScriptScene()
    {
        TileMap.updatePan();
        moveMainSprite();
        updateAttackAnim();
        updateItemFx();
        updateMoves();
        updateSkillFx();
        BattleField.actorOrder = MathUtil.sortByY(BattleField.actorOrder);
        if(overlayActive)
        {
            if(wasKeyPressed(196640))
                closeDialog();
        } else
        if(messageActive && wasKeyPressed(196640))
            advanceMessage();
    }

    /**
     * Starts a scripted walk to (targetX, targetY). Speed 0 places the party at once; otherwise
     * each member gets signed x and y steps and a walking animation, and updateMoves finishes the
     * walk. Camera mode 0 makes the view follow.
     */
    public static void startMove(int targetX, int targetY, int speed, byte facing, byte cameraMode, boolean useWalls)
    {
        moveTargetX = targetX;
        moveTargetY = targetY;
        moveFacing = facing;
        if(!cloudMode)
        {
            if(useWalls)
                moveOffsets = offsetsWall;
            else
                moveOffsets = offsetsNoWall;
            if(speed == 0)
            {
                // Instant placement sets each member at target plus its offset, faces it and
                // centres the view with the target 16 pixels above the screen's middle.
                for(int i = 0; i <= BattleState.lastLineupIndex; i++)
                {
                    BattleField.actors[BattleState.lineup[i]].setX(moveTargetX + moveOffsets[BattleState.lineup[i]][0]);
                    BattleField.actors[BattleState.lineup[i]].setY(moveTargetY + moveOffsets[BattleState.lineup[i]][1]);
                    BattleField.actors[BattleState.lineup[i]].setActive(true);
                    if(moveFacing > -1)
                        BattleField.actors[BattleState.lineup[i]].resetAnimation(moveFacing);
                    else
                        BattleField.actors[BattleState.lineup[i]].resetAnimation(faceTable[i]);
                }

                if(cameraMode == 0)
                    TileMap.setPosition(targetX - 160, targetY - 120 - 16);
                return;
            }
            if(cameraMode == 0)
                TileMap.panTo(targetX, targetY, speed, false);
            for(int i = 0; i <= BattleState.lastLineupIndex; i++)
            {
                doneFlags[i] = false;
                int distX = (targetX + moveOffsets[BattleState.lineup[i]][0]) - BattleField.actors[BattleState.lineup[i]].posX;
                int distY = (targetY + moveOffsets[BattleState.lineup[i]][1]) - BattleField.actors[BattleState.lineup[i]].posY;
                // The larger distance picks the walking animation: a member 10 pixels left and 40
                // below the target walks with animation 4 and gets steps of -speed on y and +speed
                // on x.
                if(Math.abs(distX) < Math.abs(distY))
                {
                    if(targetX + moveOffsets[BattleState.lineup[i]][0] < BattleField.actors[BattleState.lineup[i]].posX)
                        moveX[i] = -speed;
                    else
                        moveX[i] = speed;
                    if(targetY + moveOffsets[BattleState.lineup[i]][1] < BattleField.actors[BattleState.lineup[i]].posY)
                    {
                        BattleField.actors[BattleState.lineup[i]].resetAnimation((byte)4);
                        moveY[i] = -speed;
                    } else
                    {
                        BattleField.actors[BattleState.lineup[i]].resetAnimation((byte)5);
                        moveY[i] = speed;
                    }
                } else
                {
                    if(targetY + moveOffsets[BattleState.lineup[i]][1] < BattleField.actors[BattleState.lineup[i]].posY)
                        moveY[i] = -speed;
                    else
                        moveY[i] = speed;
                    if(targetX + moveOffsets[BattleState.lineup[i]][0] < BattleField.actors[BattleState.lineup[i]].posX)
                    {
                        BattleField.actors[BattleState.lineup[i]].resetAnimation((byte)6);
                        moveX[i] = -speed;
                    } else
                    {
                        BattleField.actors[BattleState.lineup[i]].resetAnimation((byte)7);
                        moveX[i] = speed;
                    }
                }
            }

        } else
        {
            // In cloud mode only the solo actor moves, and BattleState.updateLineupPositions
            // places the rest for facing 0 to 3.
            moveOffsets = offsetsNoWall;
            if(speed == 0)
            {
                BattleField.soloActor.setX(moveTargetX);
                BattleField.soloActor.setY(moveTargetY);
                BattleField.soloActor.setActive(true);
                if(moveFacing > -1)
                    BattleState.updateLineupPositions(moveFacing);
                else
                    BattleState.updateLineupPositions((byte)1);
                if(cameraMode == 0)
                    TileMap.setPosition(targetX - 160, targetY - 120 - 16);
                return;
            }
            if(cameraMode == 0)
                TileMap.panTo(targetX, targetY, speed, false);
            doneFlags[0] = false;
            int distX = targetX - BattleField.soloActor.posX;
            int distY = targetY - BattleField.soloActor.posY;
            if(Math.abs(distX) < Math.abs(distY))
            {
                if(targetX < BattleField.soloActor.posX)
                    moveX[0] = -speed;
                else
                    moveX[0] = speed;
                if(targetY < BattleField.soloActor.posY)
                {
                    BattleState.updateLineupPositions((byte)0);
                    moveY[0] = -speed;
                    moveFacing = 0;
                } else
                {
                    BattleState.updateLineupPositions((byte)1);
                    moveY[0] = speed;
                    moveFacing = 1;
                }
            } else
            {
                if(targetY < BattleField.soloActor.posY)
                    moveY[0] = -speed;
                else
                    moveY[0] = speed;
                if(targetX < BattleField.soloActor.posX)
                {
                    BattleState.updateLineupPositions((byte)2);
                    moveX[0] = -speed;
                    moveFacing = 2;
                } else
                {
                    BattleState.updateLineupPositions((byte)3);
                    moveX[0] = speed;
                    moveFacing = 3;
                }
            }
        }
        moveInProgress = true;
    }

    /**
     * Steps every walking member each frame; a member whose remaining distance on an axis is no
     * more than its step is set exactly on target, so 95 toward 100 with step 8 lands on 100
     * without overshooting.
     */
    private void updateMoves()
    {
        if(moveInProgress)
        {
            if(!cloudMode)
            {
                for(int i = 0; i <= BattleState.lastLineupIndex; i++)
                    if(!doneFlags[i])
                    {
                        if(Math.abs(BattleField.actors[BattleState.lineup[i]].posX - (moveTargetX + moveOffsets[BattleState.lineup[i]][0])) <= Math.abs(moveX[i]))
                            BattleField.actors[BattleState.lineup[i]].setX(moveTargetX + moveOffsets[BattleState.lineup[i]][0]);
                        else
                            BattleField.actors[BattleState.lineup[i]].moveX(moveX[i]);
                        if(Math.abs(BattleField.actors[BattleState.lineup[i]].posY - (moveTargetY + moveOffsets[BattleState.lineup[i]][1])) <= Math.abs(moveY[i]))
                            BattleField.actors[BattleState.lineup[i]].setY(moveTargetY + moveOffsets[BattleState.lineup[i]][1]);
                        else
                            BattleField.actors[BattleState.lineup[i]].moveY(moveY[i]);
                        if(BattleField.actors[BattleState.lineup[i]].posX == moveTargetX + moveOffsets[BattleState.lineup[i]][0] && BattleField.actors[BattleState.lineup[i]].posY == moveTargetY + moveOffsets[BattleState.lineup[i]][1])
                        {
                            doneFlags[i] = true;
                            if(moveFacing > -1)
                                BattleField.actors[BattleState.lineup[i]].resetAnimation(moveFacing);
                            else
                                BattleField.actors[BattleState.lineup[i]].resetAnimation(faceTable[i]);
                        }
                    }

                // The script advances once, when the last member arrives.
                if(allMovesDone())
                {
                    ScriptRunner.advance();
                    moveInProgress = false;
                }
                return;
            }
            if(!doneFlags[0])
            {
                if(Math.abs(BattleField.soloActor.posX - moveTargetX) <= Math.abs(moveX[0]))
                    BattleField.soloActor.setX(moveTargetX);
                else
                    BattleField.soloActor.moveX(moveX[0]);
                if(Math.abs(BattleField.soloActor.posY - moveTargetY) <= Math.abs(moveY[0]))
                    BattleField.soloActor.setY(moveTargetY);
                else
                    BattleField.soloActor.moveY(moveY[0]);
                BattleState.updateLineupPositions(moveFacing);
                if(BattleField.soloActor.posX == moveTargetX && BattleField.soloActor.posY == moveTargetY)
                {
                    doneFlags[0] = true;
                    ScriptRunner.advance();
                    moveInProgress = false;
                }
            }
        }
    }

    /**
     * True when every lineup position up to BattleState.lastLineupIndex has arrived.
     */
    private static boolean allMovesDone()
    {
        for(int i = 0; i <= BattleState.lastLineupIndex; i++)
            if(!doneFlags[i])
                return false;

        return true;
    }

    /**
     * Starts a scripted walk of one actor; moveMainSprite runs it and advances the script on
     * arrival.
     */
    public static void startSingleMove(int unitIndex, int targetX, int targetY, int stepX, int stepY, byte mode)
    {
        moveUnit = unitIndex;
        moveDx = stepX;
        moveDy = stepY;
        moveTargetX = targetX;
        moveTargetY = targetY;
        moveMode = mode;
        moveActive = true;
    }

    /**
     * Steps the single actor, snapping to the target when within one step, and keeps the view on
     * it in mode 0.
     */
    private static void moveMainSprite()
    {
        if(moveActive)
        {
            if(Math.abs(BattleField.actors[moveUnit].posX - moveTargetX) <= Math.abs(moveDx))
                BattleField.actors[moveUnit].setX(moveTargetX);
            else
                BattleField.actors[moveUnit].moveX(moveDx);
            if(Math.abs(BattleField.actors[moveUnit].posY - moveTargetY) <= Math.abs(moveDy))
                BattleField.actors[moveUnit].setY(moveTargetY);
            else
                BattleField.actors[moveUnit].moveY(moveDy);
            if(moveMode == 0)
                TileMap.setPosition(BattleField.actors[moveUnit].posX - 160, BattleField.actors[moveUnit].posY - 120 - 16);
            if(BattleField.actors[moveUnit].posX == moveTargetX && BattleField.actors[moveUnit].posY == moveTargetY)
            {
                ScriptRunner.advance();
                moveActive = false;
            }
        }
    }

    /**
     * Waits for the actor's animation timer before advancing the script.
     */
    public static void startAttackAnim(int unitIndex)
    {
        moveUnit = unitIndex;
        attackActive = true;
    }

    private static void updateAttackAnim()
    {
        if(attackActive && BattleField.actors[moveUnit].tickTimer(1))
        {
            ScriptRunner.advance();
            attackActive = false;
        }
    }

    /**
     * Shows the marker effect 20 pixels left of and 30 above the actor; updateItemFx hides it and
     * advances the script when its timer ends.
     */
    public static void showItemEffect(int unitIndex, byte effectType)
    {
        BattleField.markerEffect.setPosition(BattleField.actors[unitIndex].posX - 20, BattleField.actors[unitIndex].posY - 30, effectType);
        BattleField.markerEffect.setActive(true);
        itemFxActive = true;
    }

    private static void updateItemFx()
    {
        if(itemFxActive && BattleField.markerEffect.tickTimer(1))
        {
            BattleField.markerEffect.setActive(false);
            ScriptRunner.advance();
            itemFxActive = false;
        }
    }

    /**
     * Shows the hit effect on the actor; when its timer ends it is hidden without advancing the
     * script.
     */
    public static void showSkillEffect(int unitIndex, byte effectType)
    {
        BattleField.hitEffect.setPosition(BattleField.actors[unitIndex].posX, BattleField.actors[unitIndex].posY, effectType);
        BattleField.hitEffect.setActive(true);
        skillFxActive = true;
    }

    private static void updateSkillFx()
    {
        if(skillFxActive && BattleField.hitEffect.tickTimer(1))
        {
            BattleField.hitEffect.setActive(false);
            skillFxActive = false;
        }
    }

    /**
     * Negative ids are ignored; ids 0 to 63 each set one bit.
     */
    public static void unlockFlag(byte flagId)
    {
        if(flagId > -1)
            achievementFlags |= 1L << flagId;
    }

    /**
     * Free movement: map, world sprites, scene title, then a reward box, a message or the hover
     * panel, whichever applies first.
     */
    private void drawGameplay(Graphics g)
    {
        TileMap.draw(g, TileMap.getCameraX(), TileMap.getCameraY());
        DrawUtil.drawWorld(g);
        drawPanelTitle(g);
        if(overlayActive)
        {
            drawOverlay(g);
            return;
        }
        if(messageActive)
        {
            drawMessage(g);
            return;
        }
        drawHoverInfo(g);
    }

    /**
     * Reward boxes apply their reward as soon as they are shown; closing them only hides them.
     */
    public static void showQuestOverlay(byte questId)
    {
        overlayActive = true;
        overlayType = -1;
        questProgress = questId;
    }

    public static void showGoldOverlay(int gold)
    {
        overlayActive = true;
        overlayType = -5;
        overlayValue = gold;
        BattleState.addMoney(gold);
    }

    public static void showItemOverlay(byte itemId, byte itemSlot, byte amount)
    {
        overlayActive = true;
        overlayType = -4;
        overlayA = itemId;
        overlayB = itemSlot;
        overlayC = amount;
        BattleState.addItem(itemId, itemSlot, amount);
    }

    public static void showExpOverlay(byte actorIndex, int exp)
    {
        overlayActive = true;
        overlayType = -2;
        overlayActor = actorIndex;
        overlayExp = exp;
        BattleState.gainExperience(actorIndex, exp);
    }

    /**
     * One box centred on the middle of the screen: the heading ends just above y 120 (anchor 33)
     * and the value starts just below (anchor 17).
     */
    private static void drawOverlay(Graphics g)
    {
        DrawUtil.drawCornerBox(g, 3, 120 - panelHeight, 314, panelHeight << 1, 4);
        switch(overlayType)
        {
        case -5:
            DrawUtil.drawText(g, "\u83b7\u5f97\u91d1\u94b1", 160, 119, 33, 16777215);
            DrawUtil.drawText(g, (new StringBuffer()).append("").append(overlayValue).toString(), 160, 121, 17, 16777159);
            break;

        case -4:
            DrawUtil.drawText(g, "\u83b7\u5f97\u7269\u54c1", 160, 119, 33, 16777215);
            DrawUtil.drawText(g, (new StringBuffer()).append(BattleState.itemNames[overlayA][overlayB]).append("x").append(overlayC).toString(), 160, 121, 17, 16777159);
            return;

        case -3:
            DrawUtil.drawText(g, (new StringBuffer()).append(BattleState.characterNames[overlayActor]).append("\u4e60\u5f97\u6280\u80fd").toString(), 160, 119, 33, 16777215);
            DrawUtil.drawText(g, BattleState.skillNames[overlaySkill], 160, 121, 17, 16777159);
            return;

        case -2:
            DrawUtil.drawText(g, (new StringBuffer()).append(BattleState.characterNames[overlayActor]).append("\u83b7\u5f97\u7ecf\u9a8c").toString(), 160, 119, 33, 16777215);
            DrawUtil.drawText(g, (new StringBuffer()).append("").append(overlayExp).toString(), 160, 121, 17, 16777159);
            return;

        case -1:
            DrawUtil.drawText(g, "<\u4efb\u52a1\u66f4\u65b0>", 160, 119, 33, 16777215);
            DrawUtil.drawText(g, ScriptRunner.textTable[questProgress << 1], 160, 121, 17, 16777159);
            return;

        default:
            break;
        }
    }

    /**
     * Hides the reward box and advances the script if it was waiting on this box.
     */
    private static void closeDialog()
    {
        if(resultPending)
        {
            ScriptRunner.advance();
            resultPending = false;
        }
        overlayActive = false;
    }

    /**
     * Checks every actor from index 4 up against the leader: one the leader tracks may be caught,
     * which starts a battle through a fade to state 7; any other updates its respawn.
     */
    private static void checkCollisions()
    {
        for(int i = 4; i < BattleField.actorCount; i++)
            if(BattleField.actors[BattleState.lineup[0]].trackTarget(BattleField.actors[i]))
            {
                if(BattleField.actors[BattleState.lineup[0]].collectFrom(BattleField.actors[i]))
                {
                    BattleField.actors[i].setActive(false);
                    showSkillEffect(i, (byte)0);
                    lastHitIndex = i;
                    fromBattle = true;
                    beginFade((byte)7);
                }
            } else
            {
                BattleField.actors[i].updateRespawn();
            }

    }

    /**
     * Called after each step of free movement. In cloud mode only trigger contacts matter;
     * otherwise the leader avoids each actor and the first one in talk, chest or trigger range
     * sets the hover or jumps the script.
     */
    private void updateHolding()
    {
        if(cloudMode)
        {
            for(int i = 4; i < BattleField.actorCount; i++)
                if(BattleField.soloActor.checkCollision(BattleField.actors[i]) == 2)
                {
                    ScriptRunner.jumpToWaitTrigger(BattleField.actors[i].triggerId);
                    return;
                }

            return;
        }
        for(int i = 4; i < BattleField.actorCount; i++)
        {
            BattleField.actors[BattleState.lineup[0]].avoid(BattleField.actors[i]);
            hoverType = BattleField.actors[BattleState.lineup[0]].checkCollision(BattleField.actors[i]);
            if(hoverType == 32)
            {
                hoverIndex = i;
                hoverId = BattleField.actors[i].actorId;
                // Entering talk range of actor id 5 with the flag set plays an effect, moves its
                // animation up by 2 when that stays below 4 and clears the flag.
                if(hoverId == 5 && holdingItem)
                {
                    showSkillEffect(hoverIndex, (byte)1);
                    if(BattleField.actors[hoverIndex].animIndex + 2 < 4)
                        BattleField.actors[hoverIndex].resetAnimation((byte)(BattleField.actors[hoverIndex].animIndex + 2));
                    holdingItem = false;
                }
                return;
            }
            if(hoverType == 128)
            {
                hoverIndex = i;
                return;
            }
            if(hoverType == 2)
            {
                ScriptRunner.jumpToWaitTrigger(BattleField.actors[i].triggerId);
                return;
            }
        }

        // When no actor was in range, the flag is set again and, if the last talk hover was actor
        // id 5, its animation moves back down by 2.
        if(!holdingItem)
        {
            holdingItem = true;
            if(hoverId == 5)
            {
                showSkillEffect(hoverIndex, (byte)1);
                if(BattleField.actors[hoverIndex].animIndex - 2 > -1)
                    BattleField.actors[hoverIndex].resetAnimation((byte)(BattleField.actors[hoverIndex].animIndex - 2));
            }
        }
    }

    /**
     * Draws the name of the actor in talk range or the chest label, then rechecks the collision
     * every paint so the panel closes once the leader walks away.
     */
    private static void drawHoverInfo(Graphics g)
    {
        if(hoverType == 32)
        {
            DrawUtil.drawCornerBox(g, 0, 0, 120, panelHeight, 3);
            DrawUtil.drawText(g, ScriptRunner.sharedStrings[hoverId], 60, (panelHeight >> 1) - Theme.halfHeight, 17, 16777215);
            hoverType = BattleField.actors[BattleState.lineup[0]].checkCollision(BattleField.actors[hoverIndex]);
            if(hoverType != 32)
            {
                hoverId = -1;
                hoverIndex = -100;
            }
        } else
        if(hoverType == 128 && !overlayActive)
        {
            String chestLabel = "\u5b9d\u7bb1";
            int panelStyle = 5;
            int chestColor = 16776960;
            // Chests whose flag is already set use the empty label, style and colour.
            if(BattleField.actors[hoverIndex].hasFlag())
            {
                panelStyle = 4;
                chestLabel = "\u7a7a\u5b9d\u7bb1";
                chestColor = 16777215;
            }
            DrawUtil.drawCornerBox(g, 0, 0, 120, panelHeight, panelStyle);
            DrawUtil.drawText(g, chestLabel, 60, (panelHeight >> 1) - Theme.halfHeight, 17, chestColor);
            hoverType = BattleField.actors[BattleState.lineup[0]].checkCollision(BattleField.actors[hoverIndex]);
            if(hoverType != 128)
                hoverIndex = -100;
        }
    }

    /**
     * Shows the scene name for the first 40 paints after fadeTimer is reset.
     */
    private static void drawPanelTitle(Graphics g)
    {
        if(fadeTimer < 40)
        {
            DrawUtil.drawCornerBox(g, 85, 30 - (panelHeight >> 1), 150, panelHeight, 4);
            DrawUtil.resetClip(g);
            DrawUtil.drawText(g, ScriptRunner.labels[sceneId], 160, 30 - Theme.halfHeight, 17, 16777215);
            fadeTimer++;
        }
    }

    /**
     * Free movement input, in priority order: reward box, message, marker effect, then movement or
     * actions. The first press toward a new direction only turns the party; holding it walks 8
     * pixels per frame in cloud mode and 4 otherwise.
     */
    private void updateGameplay()
    {
        BattleField.actorOrder = MathUtil.sortByY(BattleField.actorOrder);
        updateSkillFx();
        if(overlayActive)
        {
            if(wasKeyPressed(196640))
                closeDialog();
            return;
        }
        if(messageActive)
        {
            if(wasKeyPressed(196640))
                advanceMessage();
            return;
        }
        if(BattleField.markerEffect.isActive())
        {
            updateItemFx();
            return;
        }
        if(cloudMode)
        {
            if(isKeyHeld(4112))
            {
                if(lastDirection != 2)
                {
                    BattleState.updateLineupPositions((byte)2);
                    BattleField.soloActor.setDirection((byte)2);
                    return;
                }
                if(!BattleField.soloActor.patrol(8))
                {
                    BattleField.soloActor.moveX(-8);
                    updateHolding();
                    // The view scrolls to keep the walker between 60 and 260 pixels across and 100
                    // and 160 pixels down the 320 by 240 screen: moving right to x 512 with the
                    // camera at 250 puts it at 262, so the camera moves to 252.
                    if(BattleField.soloActor.posX - TileMap.getCameraX() < 60)
                        TileMap.setCameraX(BattleField.soloActor.posX - 60);
                    BattleState.updateLineupPositions((byte)2);
                }
            } else
            if(isKeyHeld(8256))
            {
                if(lastDirection != 3)
                {
                    BattleState.updateLineupPositions((byte)3);
                    BattleField.soloActor.setDirection((byte)3);
                    return;
                }
                if(!BattleField.soloActor.patrol(8))
                {
                    BattleField.soloActor.moveX(8);
                    updateHolding();
                    if(BattleField.soloActor.posX - TileMap.getCameraX() > 260)
                        TileMap.setCameraX(BattleField.soloActor.posX - 260);
                    BattleState.updateLineupPositions((byte)3);
                }
            } else
            if(isKeyHeld(16388))
            {
                if(lastDirection != 0)
                {
                    BattleState.updateLineupPositions((byte)0);
                    BattleField.soloActor.setDirection((byte)0);
                    return;
                }
                if(!BattleField.soloActor.patrol(8))
                {
                    BattleField.soloActor.moveY(-8);
                    updateHolding();
                    if(BattleField.soloActor.posY - TileMap.getCameraY() < 100)
                        TileMap.setCameraY(BattleField.soloActor.posY - 100);
                    BattleState.updateLineupPositions((byte)0);
                }
            } else
            if(isKeyHeld(33024))
            {
                if(lastDirection != 1)
                {
                    BattleState.updateLineupPositions((byte)1);
                    BattleField.soloActor.setDirection((byte)1);
                    return;
                }
                if(!BattleField.soloActor.patrol(8))
                {
                    BattleField.soloActor.moveY(8);
                    updateHolding();
                    if(BattleField.soloActor.posY - TileMap.getCameraY() > 160)
                        TileMap.setCameraY(BattleField.soloActor.posY - 160);
                    BattleState.updateLineupPositions((byte)1);
                }
            } else
            {
                // With no direction held, select in cloud mode ends the cloud ride; 0 shows the
                // quest hint, the left soft key opens the menu, the right soft key the purchase
                // list and 1 the map.
                if(wasKeyPressed(66080))
                {
                    BattleState.endMove();
                    return;
                }
                if(wasKeyPressed(1))
                {
                    showQuestHint(questProgress);
                    return;
                }
                if(wasKeyPressed(131072))
                {
                    EquipmentScreen.menuType = 0;
                    setState(11);
                    return;
                }
                if(wasKeyPressed(131072))
                {
                    EquipmentScreen.menuType = 0;
                    setState(11);
                    return;
                }
                if(wasKeyPressed(262144))
                {
                    if(smsEnabled)
                        enterPage(1, true);
                } else
                if(wasKeyPressed(2))
                    setState(18);
            }
            return;
        }
        // On foot, roaming actors are checked before moving, so a catch can start a battle this
        // frame.
        checkCollisions();
        if(isKeyHeld(4112))
        {
            if(lastDirection != 2)
            {
                BattleField.actors[BattleState.lineup[0]].resetAnimation((byte)6);
                BattleField.actors[BattleState.lineup[0]].setDirection((byte)2);
                return;
            }
            BattleState.restorePositions();
            if(!BattleField.actors[BattleState.lineup[0]].patrol(4))
            {
                BattleField.actors[BattleState.lineup[0]].moveX(-4);
                updateHolding();
                if(BattleField.actors[BattleState.lineup[0]].posX - TileMap.getCameraX() < 60)
                    TileMap.setCameraX(BattleField.actors[BattleState.lineup[0]].posX - 60);
            }
        } else
        if(isKeyHeld(8256))
        {
            if(lastDirection != 3)
            {
                BattleField.actors[BattleState.lineup[0]].resetAnimation((byte)7);
                BattleField.actors[BattleState.lineup[0]].setDirection((byte)3);
                return;
            }
            BattleState.restorePositions();
            if(!BattleField.actors[BattleState.lineup[0]].patrol(4))
            {
                BattleField.actors[BattleState.lineup[0]].moveX(4);
                updateHolding();
                if(BattleField.actors[BattleState.lineup[0]].posX - TileMap.getCameraX() > 260)
                    TileMap.setCameraX(BattleField.actors[BattleState.lineup[0]].posX - 260);
            }
        } else
        if(isKeyHeld(16388))
        {
            if(lastDirection != 0)
            {
                BattleField.actors[BattleState.lineup[0]].resetAnimation((byte)4);
                BattleField.actors[BattleState.lineup[0]].setDirection((byte)0);
                return;
            }
            BattleState.restorePositions();
            if(!BattleField.actors[BattleState.lineup[0]].patrol(4))
            {
                BattleField.actors[BattleState.lineup[0]].moveY(-4);
                updateHolding();
                if(BattleField.actors[BattleState.lineup[0]].posY - TileMap.getCameraY() < 100)
                    TileMap.setCameraY(BattleField.actors[BattleState.lineup[0]].posY - 100);
            }
        } else
        if(isKeyHeld(33024))
        {
            if(lastDirection != 1)
            {
                BattleField.actors[BattleState.lineup[0]].resetAnimation((byte)5);
                BattleField.actors[BattleState.lineup[0]].setDirection((byte)1);
                return;
            }
            BattleState.restorePositions();
            if(!BattleField.actors[BattleState.lineup[0]].patrol(4))
            {
                BattleField.actors[BattleState.lineup[0]].moveY(4);
                updateHolding();
                if(BattleField.actors[BattleState.lineup[0]].posY - TileMap.getCameraY() > 160)
                    TileMap.setCameraY(BattleField.actors[BattleState.lineup[0]].posY - 160);
            }
        } else
        {
            if(wasKeyPressed(1))
            {
                BattleState.clearSelection();
                showQuestHint(questProgress);
                return;
            }
            if(wasKeyPressed(1024))
            {
                BattleState.rotateLineup();
                BattleState.clearSelection();
                return;
            }
            // Key 9 uses the cloud, but with SMS features on and item 3 not owned it opens item
            // 3's page instead, except in scene -1.
            if(wasKeyPressed(512))
            {
                if(smsEnabled)
                {
                    if(!isItemLocked(3) && sceneId != -1)
                    {
                        BattleState.clearSelection();
                        enterPage(-1, true);
                        return;
                    }
                    BattleState.useCloud();
                    return;
                }
                BattleState.useCloud();
                return;
            }
            // Select talks to the actor in range or opens the chest in range.
            if(wasKeyPressed(65568))
            {
                if(hoverType == 32)
                {
                    BattleState.clearSelection();
                    advanceMessage();
                    return;
                }
                if(hoverType == 128)
                    openChest();
            } else
            if(wasKeyPressed(131072))
            {
                BattleState.clearSelection();
                EquipmentScreen.menuType = 0;
                setState(11);
            } else
            if(wasKeyPressed(262144))
            {
                if(smsEnabled)
                {
                    BattleState.clearSelection();
                    enterPage(1, true);
                }
            } else
            if(wasKeyPressed(2))
            {
                BattleState.clearSelection();
                setState(18);
            }
        }
    }

    /**
     * Shows the hint for a quest, entry 2 * n + 1 of the text table, in a message titled for type
     * -6; the current hover is saved and restored when the message closes.
     */
    public static void showQuestHint(int questIndex)
    {
        savedHover = hoverId;
        savedIndex = hoverIndex;
        hoverId = -6;
        hoverIndex = -6;
        startMessage(ScriptRunner.textTable[(questIndex << 1) + 1], (byte)hoverId);
        resultPending = false;
    }

    /**
     * Opens an unopened chest: with SMS features on, chests with flag index above 32 need item 4
     * and open its page instead; otherwise the contents are given, the chest flag is set and the
     * next animation frame shows it open.
     */
    private static void openChest()
    {
        if(!BattleField.actors[hoverIndex].hasFlag())
        {
            if(smsEnabled && !isItemLocked(4) && BattleField.actors[hoverIndex].flagIndex > 32)
            {
                enterPage(-4, true);
                return;
            }
            showItemOverlay(BattleField.actors[hoverIndex].chestCategory, BattleField.actors[hoverIndex].chestItem, BattleField.actors[hoverIndex].chestCount);
            Creature.setFlag(BattleField.actors[hoverIndex].flagIndex);
            BattleField.actors[hoverIndex].resetAnimation((byte)(BattleField.actors[hoverIndex].animIndex + 1));
        }
    }

    /**
     * Opens a message: copies the text, loads title and portrait, and starts the line reveal from
     * the first line. Type -7 shows one centred line fully revealed; speaker types above -5 put
     * the marker over the first actor with that id.
     */
    public static void startMessage(String text, byte type)
    {
        messageChars = new char[text.length()];
        System.arraycopy(text.toCharArray(), 0, messageChars, 0, messageChars.length);
        messageTitle = messageTitleFor(type);
        messageWidth = messageTitle.length() * Theme.charWidth + 10;
        messageActive = true;
        messageType = type;
        textState[0] = 0;
        textState[1] = 0;
        if(messageType == -7)
        {
            messageSkip = true;
            textState[0] = 2;
            return;
        }
        if(messageType > -5)
        {
            for(byte i = 0; i < BattleField.actorCount; i++)
                if(BattleField.actors[i].actorId == type)
                {
                    BattleField.markerEffect.setPosition(BattleField.actors[i].posX - 20, BattleField.actors[i].posY - 30, (byte)6);
                    BattleField.markerEffect.setActive(true);
                    return;
                }

        }
    }

    // Returns the speaker name and loads the matching portrait.
    private static String messageTitleFor(byte type)
    {
        // Types -1 to -4 name party members: -2 loads portrait "/h/1" and returns
        // characterNames[1].
        switch(type)
        {
        case -8:
        case -7:
            return "";

        case -6:
            return "\u4efb\u52a1\u63d0\u793a";

        case -5:
            return "\u7cfb\u7edf\u63d0\u793a";

        case -4:
        case -3:
        case -2:
        case -1:
            EquipmentScreen.portrait = BattleField.loadImage((new StringBuffer()).append("/h/").append(-type - 1).toString());
            return BattleState.characterNames[-type - 1];

        case 0:
            EquipmentScreen.portrait = BattleField.loadImage("/h/5");
            return ScriptRunner.sharedStrings[type];

        case 4:
            EquipmentScreen.portrait = BattleField.loadImage("/h/6");
            return ScriptRunner.sharedStrings[type];

        case 16:
            EquipmentScreen.portrait = BattleField.loadImage("/h/7");
            return ScriptRunner.sharedStrings[type];

        case 17:
            EquipmentScreen.portrait = BattleField.loadImage("/h/8");
            return ScriptRunner.sharedStrings[type];

        case 18:
        case 32:
            EquipmentScreen.portrait = BattleField.loadImage("/h/4");
            return ScriptRunner.sharedStrings[type];

        default:
            return ScriptRunner.sharedStrings[type];
        }
    }

    /**
     * Draws the open message; textPos is updated here from what fits, which advanceMessage relies
     * on.
     */
    private void drawMessage(Graphics g)
    {
        if(messageChars == null)
            return;
        if(messageSkip)
        {
            DrawUtil.drawCornerBox(g, 0, 120 - (panelHeight >> 1) - 4, 320, panelHeight + 8, 0);
            g.setClip(0, 0, 320, 240);
            textPos = drawWrappedText(g, 160, (120 - (Theme.lineSpacing + 6 >> 1)) + 5, messageChars, textResume, 1, 284, 16777215, 17);
            return;
        }
        int textColor = 16777215;
        // System messages (-5) and quest hints (-6) use their own text colours.
        if(messageType == -5)
            textColor = 16711680;
        else
        if(messageType == -6)
            textColor = 16776789;
        if(messageWidth > 10)
        {
            DrawUtil.drawCornerBox(g, 0, 180 - panelHeight, messageWidth, panelHeight, 4);
            DrawUtil.drawText(g, messageTitle, messageWidth >> 1, 180 - (panelHeight >> 1) - Theme.halfHeight, 17, textColor);
            if(EquipmentScreen.portrait != null)
                DrawUtil.drawImageTransformed(g, EquipmentScreen.portrait, 0, 320, 180, 40);
        }
        DrawUtil.drawCornerBox(g, 0, 180, 320, 60, 5);
        textPos = drawWrappedText(g, 10, 209, messageChars, textResume, 2, 300, textColor, 36);
        g.setColor(Theme.colorMain);
        // Reveal the two text lines by shrinking the covering bars.
        for(int i = 0; i < 2; i++)
            if(i > textState[0])
            {
                g.fillRect(10, (210 - Theme.lineSpacing) + i * Theme.lineSpacing, 300, Theme.lineSpacing + 1);
            } else
            if(i == textState[0])
            {
                g.fillRect(10 + textState[1], (210 - Theme.lineSpacing) + i * Theme.lineSpacing, 300 - textState[1], Theme.lineSpacing + 1);
                // The covering bar shrinks by Theme.charWidth per paint until 300 pixels are
                // uncovered; with a width of 12 a line takes 25 paints.
                if(textState[1] >= 300)
                {
                    textState[0]++;
                    textState[1] = 0;
                } else
                {
                    textState[1] += Theme.charWidth;
                }
            }

        if(textState[0] > 1)
        {
            DrawUtil.drawImageRegion(g, BattleField.cursorImage, (textState[2] >> 2) * 6, 0, 6, 15, 0, 310, 220);
            textState[2]++;
            if(textState[2] > 7)
                textState[2] = 0;
        }
    }

    /**
     * Select on a message first finishes the reveal, then shows the next page from textPos, and on
     * the last page closes the message, restores the saved hover and, if a script result was
     * waiting, opens the shop, crafting menu or lottery or advances the script. With no message
     * open it checks for a script trigger.
     */
    private static void advanceMessage()
    {
        if(!messageActive)
        {
            ScriptRunner.checkTrigger();
            return;
        }
        if(textState[0] < 2)
        {
            textState[0] = 2;
            textState[1] = 0;
            return;
        }
        if(textPos < messageChars.length)
        {
            textState[0] = 0;
            textState[1] = 0;
            textResume = textPos;
            return;
        }
        textState[0] = 0;
        textState[1] = 0;
        messageChars = null;
        textPos = 0;
        textResume = 0;
        messageActive = false;
        messageSkip = false;
        BattleField.markerEffect.setActive(false);
        if(hoverIndex == -6)
        {
            hoverId = savedHover;
            hoverIndex = savedIndex;
        }
        if(resultPending)
        {
            if(EquipmentScreen.portrait != null)
                EquipmentScreen.portrait = null;
            resultPending = false;
            if(pendingShop)
            {
                EquipmentScreen.menuType = 1;
                setState(11);
                pendingShop = false;
                ScriptRunner.stop();
                return;
            }
            if(pendingCraft)
            {
                EquipmentScreen.menuType = 4;
                setState(11);
                pendingCraft = false;
                ScriptRunner.stop();
                return;
            }
            if(pendingRoom)
            {
                setState(17);
                pendingRoom = false;
                ScriptRunner.stop();
                return;
            }
            ScriptRunner.advance();
        }
    }

    // Draws up to maxLines wrapped lines starting at startIndex and returns the next unread index.
    private static int drawWrappedText(Graphics g, int x, int y, char chars[], int startIndex, int maxLines, int maxWidth, int color, int anchor)
    {
        g.setColor(color);
        g.setFont(Theme.font);
        int endIndex = chars.length;
        int line = 0;
        lines:
        while(true)
        {
            if(line >= maxLines)
                return startIndex;
            int charCount = 1;
            while(startIndex < endIndex)
            {
                if(Theme.font.charsWidth(chars, startIndex, charCount) >= maxWidth)
                {
                    g.drawChars(chars, startIndex, charCount - 1, x, y + line * Theme.lineSpacing, anchor);
                    startIndex += charCount - 1;
                    line++;
                    continue lines;
                }
                // The last piece of text is drawn whole and the index just past the text returned.
                if(startIndex + charCount >= endIndex)
                {
                    g.drawChars(chars, startIndex, charCount, x, y + line * Theme.lineSpacing, anchor);
                    return startIndex + charCount;
                }
                charCount++;
            }
            return startIndex;
        }
    }

    /**
     * Entry setup of state 13: the loading screen for one paint, then returnToMenu runs in the
     * update.
     */
    private static void enterDialogue()
    {
        openDialogue();
        scriptedBattle = false;
        fromBattle = false;
    }

    private void drawDialogueScene(Graphics g)
    {
        drawDialogue(g);
    }

    /**
     * Frees the game world, reloads menu images, opens the main menu with its music and fades in.
     */
    private void returnToMenu()
    {
        BattleField.stopMusic();
        BattleField.releaseWorld();
        loadMenuAssets();
        setState(4);
        BattleField.playMusic((byte)0);
        beginFadeIn();
    }

    private static void resetDialogue()
    {
        openDialogue();
    }

    private void drawBattleExitScene(Graphics g)
    {
        drawDialogue(g);
    }

    /**
     * Frees the battle scene and returns to the script scene for scripted battles or to free
     * movement for caught actors, then fades in.
     */
    private void leaveBattle()
    {
        BattleField.stopMusic();
        gameScene.releaseResources();
        gameScene = null;
        BattleField.playMusic((byte)2);
        if(scriptedBattle)
        {
            setState(9);
            ScriptRunner.advance();
        } else
        if(fromBattle)
        {
            BattleField.actors[lastHitIndex].setActive(false);
            setState(10);
        }
        if(hasPendingEvent)
            BattleState.setupUnits(false);
        scriptedBattle = false;
        fromBattle = false;
        beginFadeIn();
    }

    /**
     * Entry setup of state 18: finds the cell holding sceneId and scrolls to centre it in the view
     * below the banner; if several rows match, the last one wins.
     */
    private static void initMapSelection()
    {
        mapCols = ScriptRunner.tables[mapIndex][0].length;
        mapRows = ScriptRunner.tables[mapIndex].length;
        selValue = sceneId;
        for(int i = 0; i < mapRows; i++)
        {
            for(int j = 0; j < mapCols; j++)
            {
                if(ScriptRunner.tables[mapIndex][i][j] == sceneId)
                {
                    selCol = j;
                    selRow = i;
                    scrollX = j * 20 + 10 - 150 - 10;
                    scrollY = i * 20 + 10 - (230 - rowHeight >> 1) - rowHeight;
                    break;
                }
            }

        }

    }

    /**
     * Draws the map grid in 20-pixel cells, skipping cells outside the view: visited scenes are
     * coloured, the player blinks red, the goal has a shrinking green frame, the cursor a pulsing
     * frame, and notches mark links to neighbouring cells.
     */
    private static void drawMapSelection(Graphics g)
    {
        DrawUtil.fillScreen(g, Theme.colorText);
        DrawUtil.setClip(g, 10, rowHeight, 300, 230 - rowHeight);
        for(int i = 0; i < mapRows; i++)
        {
            for(int j = 0; j < mapCols; j++)
            {
                if(ScriptRunner.tables[mapIndex][i][j] > -1)
                {
                    if(j * 20 - scrollX < 310 && (j + 1) * 20 - scrollX > 10 && i * 20 - scrollY < 230 && (i + 1) * 20 - scrollY > rowHeight)
                    {
                        if((unlockFlags & 1L << ScriptRunner.tables[mapIndex][i][j]) != 0L)
                            g.setColor(4800);
                        else
                            g.setColor(0);
                        g.fillRect(j * 20 - scrollX, i * 20 - scrollY, 19, 19);
                        g.setColor(16777215);
                        g.drawRect(j * 20 - scrollX, i * 20 - scrollY, 19, 19);
                        if(ScriptRunner.tables[mapIndex][i][j] == sceneId && frameCounter % 12 < 8)
                        {
                            g.setColor(16711680);
                            g.fillRect((j * 20 - scrollX + 10) - 3, (i * 20 - scrollY + 10) - 3, 6, 6);
                        }
                        if(ScriptRunner.tables[mapIndex][i][j] == targetItem)
                        {
                            g.setColor(65280);
                            g.drawRect(j * 20 - scrollX + frameCounter % 10, i * 20 - scrollY + frameCounter % 10, 19 - (frameCounter % 10 << 1), 19 - (frameCounter % 10 << 1));
                        }
                        if(ScriptRunner.tables[mapIndex][i][j] == selValue)
                        {
                            g.setColor(255, Math.abs(250 - (frameCounter << 6) % 500), 0);
                            g.drawRect(j * 20 - scrollX, i * 20 - scrollY, 19, 19);
                            g.drawRect(j * 20 - scrollX + 1, i * 20 - scrollY + 1, 17, 17);
                        }
                        g.setColor(0);
                        if(i > 0 && ScriptRunner.tables[mapIndex][i - 1][j] > -1)
                            g.fillRect((j * 20 - scrollX + 10) - 3, i * 20 - scrollY, 6, 2);
                        if(j > 0 && ScriptRunner.tables[mapIndex][i][j - 1] > -1)
                            g.fillRect(j * 20 - scrollX, (i * 20 - scrollY + 10) - 3, 2, 6);
                        if(i < mapRows - 1 && ScriptRunner.tables[mapIndex][i + 1][j] > -1)
                            g.fillRect((j * 20 - scrollX + 10) - 3, (i * 20 - scrollY + 20) - 1 - 1, 6, 2);
                        if(j < mapCols - 1 && ScriptRunner.tables[mapIndex][i][j + 1] > -1)
                            g.fillRect((j * 20 - scrollX + 20) - 1 - 1, (i * 20 - scrollY + 10) - 3, 2, 6);
                    }
                } else
                if(ScriptRunner.tables[mapIndex][i][j] == -2)
                {
                    g.setColor(16777215);
                    g.fillRect(j * 20 - scrollX, (i * 20 - scrollY + 10) - 1, 20, 2);
                } else
                if(ScriptRunner.tables[mapIndex][i][j] == -3)
                {
                    g.setColor(16777215);
                    g.fillRect((j * 20 - scrollX + 10) - 1, i * 20 - scrollY, 2, 20);
                }
            }

        }

        DrawUtil.drawCornerBox(g, 0, 0, 320, panelHeight, 1);
        // The banner names the cursor's scene only if visited; otherwise it shows a placeholder,
        // marked when it is the goal.
        if((unlockFlags & 1L << selValue) != 0L)
            DrawUtil.drawText(g, (new StringBuffer()).append(selValue == sceneId ? "\u6211\u5728:" : "").append(ScriptRunner.labels[selValue]).toString(), 160, (panelHeight >> 1) - Theme.halfHeight, 17, 16777159);
        else
            DrawUtil.drawText(g, (new StringBuffer()).append(selValue == targetItem ? "\u76ee\u6807:" : "").append("????").toString(), 160, (panelHeight >> 1) - Theme.halfHeight, 17, 8947848);
        DrawUtil.drawSoftkeys(g, "", "\u8fd4\u56de", 0);
        int arrowY = selRow * 20 - scrollY + 10;
        int arrowX = selCol * 20 - scrollX + 10;
        g.setColor(255, 255 - Math.abs(250 - (frameCounter << 6) % 500), 0);
        // Arrows point to each neighbour that is not -1.
        if(selRow > 0 && ScriptRunner.tables[mapIndex][selRow - 1][selCol] != -1)
            g.fillTriangle(arrowX, arrowY - 10 - 7, arrowX + 6, arrowY - 10 - 1, arrowX - 6, arrowY - 10 - 1);
        if(selCol > 0 && ScriptRunner.tables[mapIndex][selRow][selCol - 1] != -1)
            g.fillTriangle(arrowX - 10 - 7, arrowY, arrowX - 10 - 1, arrowY + 6, arrowX - 10 - 1, arrowY - 6);
        if(selRow < mapRows - 1 && ScriptRunner.tables[mapIndex][selRow + 1][selCol] != -1)
            g.fillTriangle(arrowX, arrowY + 10 + 7, arrowX - 6, arrowY + 10 + 1, arrowX + 6, arrowY + 10 + 1);
        if(selCol < mapCols - 1 && ScriptRunner.tables[mapIndex][selRow][selCol + 1] != -1)
            g.fillTriangle(arrowX + 10 + 7, arrowY, arrowX + 10 + 1, arrowY - 6, arrowX + 10 + 1, arrowY + 6);
    }

    // Moves the map cursor; -2 and -3 cells are horizontal and vertical connectors that are skipped over.
    private static void moveSelection(int direction)
    {
        switch(direction)
        {
        case 4112:
            if(selCol > 0)
                if(ScriptRunner.tables[mapIndex][selRow][selCol - 1] > -1)
                {
                    selCol--;
                    // The view scrolls so the cursor stays at least 40 pixels inside each side
                    // edge and 30 from the banner or bottom.
                    if(selCol * 20 - scrollX + 10 < 40)
                        scrollX = selCol * 20 + 10 - 10 - 30;
                } else
                if(ScriptRunner.tables[mapIndex][selRow][selCol - 1] == -2)
                {
                    selCol -= 2;
                    if(selCol * 20 - scrollX + 10 < 40)
                        scrollX = selCol * 20 + 10 - 10 - 30;
                }
            break;

        case 8256:
            if(selCol < mapCols - 1)
                if(ScriptRunner.tables[mapIndex][selRow][selCol + 1] > -1)
                {
                    selCol++;
                    if(selCol * 20 - scrollX + 10 > 280)
                        scrollX = (selCol * 20 + 10 - 310) + 30;
                } else
                if(ScriptRunner.tables[mapIndex][selRow][selCol + 1] == -2)
                {
                    selCol += 2;
                    if(selCol * 20 - scrollX + 10 > 280)
                        scrollX = (selCol * 20 + 10 - 310) + 30;
                }
            break;

        case 16388:
            if(selRow > 0)
                if(ScriptRunner.tables[mapIndex][selRow - 1][selCol] > -1)
                {
                    selRow--;
                    if(selRow * 20 - scrollY + 10 < rowHeight + 30)
                        scrollY = selRow * 20 + 10 - rowHeight - 30;
                } else
                if(ScriptRunner.tables[mapIndex][selRow - 1][selCol] == -3)
                {
                    selRow -= 2;
                    if(selRow * 20 - scrollY + 10 < rowHeight + 30)
                        scrollY = selRow * 20 + 10 - rowHeight - 30;
                }
            break;

        case 33024:
            if(selRow < mapRows - 1)
                if(ScriptRunner.tables[mapIndex][selRow + 1][selCol] > -1)
                {
                    selRow++;
                    if(selRow * 20 - scrollY + 10 > 200)
                        scrollY = (selRow * 20 + 10 - 230) + 30;
                } else
                if(ScriptRunner.tables[mapIndex][selRow + 1][selCol] == -3)
                {
                    selRow += 2;
                    if(selRow * 20 - scrollY + 10 > 200)
                        scrollY = (selRow * 20 + 10 - 230) + 30;
                }
            break;

        default:
            break;
        }
        selValue = ScriptRunner.tables[mapIndex][selRow][selCol];
    }

    /**
     * Back or key 1 returns to free movement; each direction press moves the cursor one step.
     */
    private void updateMapSelection()
    {
        if(wasKeyPressed(262146))
        {
            setState(10);
            return;
        }
        if(wasKeyPressed(16388))
        {
            moveSelection(16388);
            return;
        }
        if(wasKeyPressed(33024))
        {
            moveSelection(33024);
            return;
        }
        if(wasKeyPressed(4112))
        {
            moveSelection(4112);
            return;
        }
        if(wasKeyPressed(8256))
            moveSelection(8256);
    }

    /**
     * Entry setup of state 11: remembers the state opened from and opens the equipment menu;
     * coming back from the purchase page keeps the earlier setup.
     */
    private static void enterEquipment()
    {
        if(previousState != -5 && previousState != -2)
        {
            subScene = previousState;
            EquipmentScreen.open(subScene);
        }
    }

    /**
     * The battle stays visible behind the menu when it was opened from state 8, the map otherwise.
     */
    private void drawEquipment(Graphics g)
    {
        switch(subScene)
        {
        case 8:
            gameScene.render(g);
            break;

        default:
            TileMap.draw(g, TileMap.getCameraX(), TileMap.getCameraY());
            break;
        }
        EquipmentScreen.paint(g);
        if(messageActive)
            drawMessage(g);
    }

    private void updateEquipSlots()
    {
        if(messageActive)
        {
            if(wasKeyPressed(196640))
                advanceMessage();
            return;
        }
        EquipmentScreen.update();
    }

    /**
     * Entry setup of state 15: the ending text, scrolled over the map.
     */
    private static void initStory()
    {
        storyLines = (new String[] {
            "\u5929\u5bab\u4e4b\u6218\u5df2\u7ecf\u544a\u4e00\u6bb5", "\u843d\uff0c\u6210\u529f\u6467\u6bc1\u4e86\u82b1\u4ed9", "\u5b50\u7684\u90aa\u6076\u9634\u8c0b\u3002\u5e08\u5f92", "\u56db\u4eba\u5e78\u798f\u7684\u8e0f\u4e0a\u4e86\u56de",
            "\u5bb6\u7684\u8def\u3002\u4f46\u662f\uff0c\u672a\u6765", "\u4f9d\u7136\u5145\u6ee1\u8ff7\u96fe\uff0c\u6218\u6597", "\u8fd8\u8fdc\u8fdc\u672a\u80fd\u505c\u6b62\u3002\u4e0e", "\u6b64\u540c\u65f6\uff0c\u738b\u6bcd\u5a18\u5a18\u6253",
            "\u4e86\u4e2a\u55b7\u568f\uff0c\u5934\u4e0a\u7684\u7c2a", "\u82b1\u6389\u843d\uff0c\u82b1\u74e3\u8fce\u98ce\u800c", "\u6563\uff0c\u843d\u5728\u51e1\u95f4\u5927\u5730\uff0c", "\u5f00\u51fa\u4e86\u4e00\u7247\u7247\u7684\u82b1\uff0c",
            "\u90a3\u4e00\u7fa4\u7fa4\u7684\u82b1\u4ed9\u5b50\u628a", "\u76ee\u5149\u76ef\u5728\u4e86\u7389\u5e1d\u8eab\u4e0a", "\u3002\u3002\u3002\u3002\u3002\u3002"
        });
        storyCount = storyLines.length;
        storyWaitKey = false;
    }

    private static void drawStoryFull(Graphics g)
    {
        TileMap.draw(g, TileMap.getCameraX(), TileMap.getCameraY());
        DrawUtil.drawWorld(g);
        DrawUtil.setClip(g, 72, 18, 176, 204);
        if(storyWaitKey)
        {
            DrawUtil.drawShadowText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 160, 100, 17, 16777159, 0);
            return;
        }
        for(int i = 0; i < storyCount; i++)
            if(i * 25 - (frameCounter >> 1) < 0 && i * 25 - (frameCounter >> 1) > -204)
                DrawUtil.drawShadowText(g, storyLines[i], 160, (222 + i * 25) - (frameCounter >> 1), 17, 16777159, 0);

    }

    /**
     * After the text has scrolled past, waits for any key, then returns to free movement and lets
     * BattleState handle the ending.
     */
    private static void updateStory()
    {
        if(storyWaitKey)
        {
            if(hasKeyPressed())
            {
                setState(10);
                BattleState.afterEnding();
            }
        } else
        if(frameCounter >> 1 > storyCount * 25 + 102)
            storyWaitKey = true;
        if(isKeyActive(33024))
            frameCounter += 4;
    }

    private void drawQuitConfirm(Graphics g)
    {
        drawSettingsMenuBody(g);
        DrawUtil.drawButton(g, 80, 90, 160, 60, 2);
        DrawUtil.drawShadowText(g, "\u786e\u8ba4\u9000\u51fa\u6e38\u620f?", 160, 120 + Theme.halfHeight, 33, 16777159, 0);
    }

    /**
     * Confirm ends the game; back returns to the menu.
     */
    private static void updateQuitConfirm()
    {
        if(wasKeyPressed(196640))
        {
            shutdown();
            return;
        }
        if(wasKeyPressed(262144))
            setState(4);
    }

    /**
     * Reads the purchase bytes from record 1 of "xxII_s": with no records nothing changes, an
     * empty record zeroes all 37 bytes, and a filled one is copied and its coin count passed to
     * BattleState.
     */
    private static boolean loadRecordStoreSlots()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("xxII_s", true);
            if(recordStore.getNumRecords() < 1)
            {
                recordStore.closeRecordStore();
                return false;
            }
            int recordSize;
            if((recordSize = recordStore.getRecordSize(1)) != 0)
            {
                for(int i = 0; i < recordSize; i++)
                    playerStats[i] = recordStore.getRecord(1)[i];

                BattleState.setCoins(playerStats[35]);
                recordStore.closeRecordStore();
                System.gc();
                return true;
            }
            for(int i = 0; i < 37; i++)
                playerStats[i] = 0;

            recordStore.closeRecordStore();
            return false;
        }
        catch(Exception localException)
        {
            return false;
        }
    }

    /**
     * Writes all 37 purchase bytes as record 1, adding it the first time; returns false on any
     * store error.
     */
    public static boolean saveRecordStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("xxII_s", true);
            boolean isNew = false;
            if(recordStore.getNumRecords() < 1)
                isNew = true;
            if(isNew)
                recordStore.addRecord(playerStats, 0, 37);
            else
                recordStore.setRecord(1, playerStats, 0, 37);
            recordStore.closeRecordStore();
            return true;
        }
        catch(Exception localException)
        {
            return false;
        }
    }

    /**
     * Empties one slot in the summary and writes the summary to "xxII_llv", only if that store
     * already has a record.
     */
    private static boolean writeSlotRecord(int slotIndex)
    {
        saveVersion = -1;
        saveSlots[slotIndex] = (new byte[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        });
        try
        {
            recordStore = RecordStore.openRecordStore("xxII_llv", true);
            if(recordStore.getNumRecords() < 1)
            {
                recordStore.closeRecordStore();
                return false;
            }
            byte data[] = serializeSaveSlots();
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
            System.gc();
            return true;
        }
        catch(Exception localException)
        {
            return false;
        }
    }

    /**
     * Reads record 1 of the named store: the two game-state stores fill the game through
     * deserializeGameState with recordSlot set to match, any other name is read as the slot
     * summary.
     */
    private static boolean loadCharacterSlot(String name)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
            if(recordStore.getNumRecords() < 1)
            {
                recordStore.closeRecordStore();
                return false;
            }
            if(recordStore.getRecordSize(1) == 0)
            {
                recordStore.closeRecordStore();
                return false;
            }
            byte data[] = recordStore.getRecord(1);
            if(name.equals("xxII_l1"))
            {
                recordSlot = 0;
                deserializeGameState(data);
            } else
            if(name.equals("xxII_l2"))
            {
                recordSlot = 1;
                deserializeGameState(data);
            } else
            {
                deserializeSaveSlots(data);
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        }
        catch(Exception localException)
        {
            return false;
        }
    }

    /**
     * Saves the game state under a slot's store name, then saves the summary under "xxII_llv" with
     * the same recordSlot, so saving "xxII_l2" also marks slot 1 in the summary; the summary store
     * alone writes only itself.
     */
    public static boolean saveRecordNamed(String name)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
            boolean isNew = false;
            if(recordStore.getNumRecords() < 1)
                isNew = true;
            byte data[];
            if(name.equals("xxII_l1"))
            {
                recordSlot = 0;
                data = serializeGameState();
            } else
            if(name.equals("xxII_l2"))
            {
                recordSlot = 1;
                data = serializeGameState();
            } else
            {
                data = serializeSaveSlot(recordSlot);
            }
            if(isNew)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
            System.gc();
        }
        catch(Exception localException)
        {
            return false;
        }
        if(!name.equals("xxII_llv") && !saveRecordNamed("xxII_llv"))
            return false;
        return true;
    }

    /**
     * Reads a game state in the exact order serializeGameState writes it; the lineup, levels and
     * last lineup index come from saveSlots[recordSlot], not from this record.
     */
    private static void deserializeGameState(byte data[])
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            BattleState.entryX = dis.readShort();
            BattleState.entryY = dis.readShort();
            BattleState.entryAnim = 1;
            sceneId = dis.readByte();
            questProgress = dis.readByte();
            hoverId = -1;
            totalScore = dis.readLong();
            bestScore = dis.readLong();
            achievementFlags = dis.readLong();
            mapIndex = dis.readInt();
            unlockFlags = dis.readLong();
            targetItem = dis.readInt();
            cloudMode = false;
            for(int i = 0; i < 3; i++)
                BattleState.unitExperience[i] = dis.readInt();

            BattleState.setMoney(dis.readInt());
            for(int i = 0; i < 3; i++)
            {
                BattleState.currentStats[i][2] = dis.readShort();
                BattleState.currentStats[i][3] = dis.readShort();
                BattleState.currentStats[i][4] = dis.readShort();
                for(int k = 0; k < 6; k++)
                    BattleState.equipment[i][k] = dis.readByte();

            }

            // Each of 8 inventory lists is a count followed by that many pairs of shorts.
            for(int i = 0; i < 8; i++)
            {
                short count = dis.readShort();
                BattleState.inventory[i] = new short[count][2];
                for(int k = 0; k < count; k++)
                    for(int m = 0; m < 2; m++)
                        BattleState.inventory[i][k][m] = dis.readShort();

            }

            for(int i = 0; i < 4; i++)
            {
                BattleState.lineup[i] = saveSlots[recordSlot][0 + i];
                BattleState.unitLevels[i] = saveSlots[recordSlot][5 + i];
            }

            BattleState.lastLineupIndex = saveSlots[recordSlot][4];
            dis.close();
            bais.close();
        }
        catch(IOException ioe) { }
    }

    /**
     * Writes position, scene, quest, three longs, map index, visited bits, goal, experience,
     * money, three stats and six equipment bytes per member, then the inventories. With all
     * inventories empty this is 98 + 16 = 114 bytes.
     */
    private static byte[] serializeGameState()
    {
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if(cloudMode)
            {
                dos.writeShort(BattleField.soloActor.posX);
                dos.writeShort(BattleField.soloActor.posY);
            } else
            {
                dos.writeShort(BattleField.actors[BattleState.lineup[0]].posX);
                dos.writeShort(BattleField.actors[BattleState.lineup[0]].posY);
            }
            dos.writeByte(sceneId);
            dos.writeByte(questProgress);
            dos.writeLong(totalScore);
            dos.writeLong(bestScore);
            dos.writeLong(achievementFlags);
            dos.writeInt(mapIndex);
            dos.writeLong(unlockFlags);
            dos.writeInt(targetItem);
            for(int i = 0; i < 3; i++)
                dos.writeInt(BattleState.unitExperience[i]);

            dos.writeInt(BattleState.getMoney());
            for(int i = 0; i < 3; i++)
            {
                dos.writeShort(BattleState.currentStats[i][2]);
                dos.writeShort(BattleState.currentStats[i][3]);
                dos.writeShort(BattleState.currentStats[i][4]);
                for(int k = 0; k < 6; k++)
                    dos.writeByte(BattleState.equipment[i][k]);

            }

            for(int i = 0; i < 8; i++)
            {
                int len = BattleState.inventory[i].length;
                dos.writeShort(len);
                for(int k = 0; k < len; k++)
                    for(int m = 0; m < 2; m++)
                        dos.writeShort(BattleState.inventory[i][k][m]);

            }

        }
        catch(IOException e) { }
        return baos.toByteArray();
    }

    /**
     * Reads the summary: one byte saveVersion, 9 bytes for each slot, then a coin count int.
     */
    private static void deserializeSaveSlots(byte data[])
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            saveVersion = dis.readByte();
            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < saveSlots[i].length; j++)
                    saveSlots[i][j] = dis.readByte();

            }

            BattleState.setCoins(dis.readInt());
            dis.close();
            bais.close();
        }
        catch(IOException ioe) { }
    }

    /**
     * Copies the live party into the slot, then writes the whole summary with the coin count: 1 +
     * 18 + 4 = 23 bytes.
     */
    private static byte[] serializeSaveSlot(byte slotIndex)
    {
        saveVersion = slotIndex;
        for(int i = 0; i < 4; i++)
        {
            saveSlots[slotIndex][0 + i] = BattleState.lineup[i];
            saveSlots[slotIndex][5 + i] = BattleState.getLevel(i);
        }

        saveSlots[slotIndex][4] = BattleState.lastLineupIndex;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(saveVersion);
            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < saveSlots[i].length; j++)
                    dos.writeByte(saveSlots[i][j]);

            }

            dos.writeInt(BattleState.getCoins());
        }
        catch(IOException e) { }
        return baos.toByteArray();
    }

    /**
     * Writes the same summary layout without the trailing coin int, 19 bytes.
     */
    private static byte[] serializeSaveSlots()
    {
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(saveVersion);
            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < saveSlots[i].length; j++)
                    dos.writeByte(saveSlots[i][j]);

            }

        }
        catch(IOException e) { }
        return baos.toByteArray();
    }

    // RC4 key schedule.
    private void initCipher(byte keyBytes[])
    {
        for(int i = 0; i < 256; i++)
            rcState[i] = (byte)i;

        int j = 0;
        for(int i = 0; i < 256; i++)
        {
            // Key bytes repeat over the 256 steps, and the sum is masked to 0 to 255 so signed
            // byte values still give a valid index.
            j = j + rcState[i] + keyBytes[i % keyBytes.length] & 0xff;
            byte temp = rcState[i];
            rcState[i] = rcState[j];
            rcState[j] = temp;
        }

        rcI = 0;
        rcJ = 0;
    }

    /**
     * Seeds with 147 and, from the last byte backwards, multiplies by 147 and xors the byte: "A"
     * gives 147 * 147 ^ 65 = 21609 ^ 65 = 21544.
     */
    private static final int hashString(String s)
    {
        byte data[] = s.getBytes();
        int hash = 147;
        try
        {
            int i = data.length;
            while(i > 0)
            {
                i--;
                hash = hash * 147 ^ data[i];
            }
            return hash;
        }
        catch(Exception localException)
        {
            return hash;
        }
    }

    /**
     * Returns the clock only once startup is over, 0 before.
     */
    public static long currentMillisOrZero()
    {
        if(startupPhase >= 1)
            return System.currentTimeMillis();
        return 0L;
    }

    /**
     * Opens a resource from the given class, or by absolute path when cls is null, only once
     * startup is over; before that it returns null.
     */
    public static InputStream openResource(Class cls, String name)
    {
        if(startupPhase >= 1)
        {
            if(cls != null)
                return cls.getResourceAsStream(name);
            if(!name.startsWith("/"))
                name = (new StringBuffer()).append("/").append(name).toString();
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Subtracts 1 from each character and xors it with its position: a character with code 100 at
     * position 3 becomes 99 ^ 3 = 96.
     */
    private String decodeString(String s)
    {
        char chars[] = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int index = 0;
        for(int i = 0; i < chars.length; i++)
            chars[i] = (char)(chars[i] - 1 ^ index++);

        return new String(chars);
    }

    /**
     * Xors length bytes with the RC4 keystream; the indexes are kept between calls, so consecutive
     * calls continue one stream.
     */
    private void cipherBytes(byte srcData[], int srcOffset, byte destData[], int destOffset, int length)
    {
        int i = rcI;
        int j = rcJ;
        for(int k = 0; k < length; k++)
        {
            i = i + 1 & 0xff;
            j = j + rcState[i] & 0xff;
            byte temp = rcState[i];
            rcState[i] = rcState[j];
            rcState[j] = temp;
            destData[destOffset + k] = (byte)(srcData[srcOffset + k] ^ rcState[rcState[i] + rcState[j] & 0xff]);
        }

        rcI = i;
        rcJ = j;
    }

    // SHA-1 state reset.
    private final void resetHash()
    {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        byteCount = 0L;
        bufferUsed = 0;
        // The fifth chaining value is cleared and then set to its starting value; the buffers are
        // made fresh for each digest.
        hashE = -1009589776;
        blockBuffer = new byte[64];
        words = new int[80];
    }

    /**
     * Writes value into four bytes, most significant first.
     */
    private static void writeBigEndian(byte dest[], int offset, int value)
    {
        dest[offset] = (byte)(value >>> 24);
        dest[offset + 1] = (byte)(value >>> 16);
        dest[offset + 2] = (byte)(value >>> 8);
        dest[offset + 3] = (byte)value;
    }

    /**
     * Compresses one 64-byte block from offset: loads 16 big-endian words, expands them to 80 with
     * a one-bit rotation, runs four rounds of 20 steps with their constants and adds the result to
     * the chaining values.
     */
    private void hashBlock(byte block[], int offset)
    {
        int w[] = words;
        for(int i = 0; i < 16;)
        {
            w[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }

        for(int i = 16; i < 80; i++)
        {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = x << 1 | x >>> 31;
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int i;
        for(i = 0; i < 20; i++)
        {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; i < 40; i++)
        {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; i < 60; i++)
        {
            int temp = ((a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i]) - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; i < 80; i++)
        {
            int temp = ((a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i]) - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // Counts 512 bits per block; finishHash adds the buffered bytes times 8 to get the message
        // length in bits.
        byteCount += 512L;
    }

    /**
     * Pads and writes the 20-byte digest: a 0x80 byte, zeros to byte 56 and the bit length in the
     * last 8 bytes. With 60 bytes buffered the marker leaves no room, so one extra block is hashed
     * first; buffers are then dropped, so another call only repeats the digest.
     */
    private final void finishHash(byte output[], int offset)
    {
        byte block[] = blockBuffer;
        if(block != null)
        {
            int pos = bufferUsed;
            long totalBits = byteCount + (pos << 3);
            block[pos++] = -128;
            if(pos > 56)
            {
                while(pos < 64)
                    block[pos++] = 0;
                hashBlock(block, 0);
                pos = 0;
            }
            while(pos < 56)
                block[pos++] = 0;
            writeBigEndian(block, 56, (int)(totalBits >> 32));
            writeBigEndian(block, 60, (int)totalBits);
            hashBlock(block, 0);
            blockBuffer = null;
            words = null;
        }
        writeBigEndian(output, offset, hashA);
        writeBigEndian(output, offset + 4, hashB);
        writeBigEndian(output, offset + 8, hashC);
        writeBigEndian(output, offset + 12, hashD);
        writeBigEndian(output, offset + 16, hashE);
    }

    private final byte[] digestBytes()
    {
        byte result[] = new byte[20];
        finishHash(result, 0);
        return result;
    }

    /**
     * Tops up a partly filled block first, hashes whole 64-byte blocks straight from input and
     * buffers the rest for the next call or finishHash.
     */
    private final void updateHash(byte input[], int offset, int length)
    {
        if(bufferUsed > 0)
        {
            int space = 64 - bufferUsed;
            if(length >= space)
            {
                System.arraycopy(input, offset, blockBuffer, bufferUsed, space);
                hashBlock(blockBuffer, 0);
                bufferUsed = 0;
                offset += space;
                length -= space;
            }
        }
        for(; length >= 64; length -= 64)
        {
            hashBlock(input, offset);
            offset += 64;
        }

        System.arraycopy(input, offset, blockBuffer, bufferUsed, length);
        bufferUsed += length;
    }

    /**
     * The displayed screen once startup is over, null before or when nothing is shown.
     */
    public static Displayable currentDisplayable()
    {
        if(Display.getDisplay(midlet).getCurrent() == null)
            return null;
        return startupPhase < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void tickStartup()
    {
        startupPhase++;
    }

    /**
     * Reads four bytes as one int, most significant first.
     */
    private static int readBigEndian(byte data[], int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    // Verifies and decrypts the bundled splash resource.
    private byte[] decryptBlob(byte keyBytes[], byte rawData[])
    {
        // Layout: byte 0 is the magic value and bytes 1 to 7 are hashed with the key to form the
        // RC4 key; everything after byte 8 is encrypted.
        int dataLength = rawData.length;
        if(dataLength < 36 || rawData[0] != magic)
            throw new IllegalArgumentException();
        resetHash();
        updateHash(rawData, 1, 7);
        updateHash(keyBytes, 0, keyBytes.length);
        initCipher(digestBytes());
        byte plainData[] = new byte[dataLength - 8];
        cipherBytes(rawData, 8, plainData, 0, dataLength - 8);
        // The trailing 20 bytes of the plaintext must equal the SHA-1 of the 8 header bytes plus
        // the rest of the plaintext, or the data is rejected.
        resetHash();
        updateHash(rawData, 0, 8);
        updateHash(plainData, 0, dataLength - 28);
        byte computedDigest[] = digestBytes();
        for(int i = 0; i < 20; i++)
            if(computedDigest[i] != plainData[dataLength - 28 + i])
                throw new IllegalArgumentException();

        // Plaintext starts with the output size and a field that must be -1; the payload is
        // dataLength - 36 bytes (8 header, 8 prefix, 20 digest), so 1925 input bytes give 1889,
        // copied to the start of an array of the stated size.
        int dataSize = readBigEndian(plainData, 0);
        int checkPrefix = readBigEndian(plainData, 4);
        byte result[] = new byte[dataSize];
        if(checkPrefix == -1)
        {
            System.arraycopy(plainData, 8, result, 0, dataLength - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings and decrypts encodedData; any
     * failure returns null.
     */
    private byte[] loadEncryptedData()
    {
        try
        {
            byte key[] = new byte[16];
            System.arraycopy(decodeString("5fh3=>6b").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("b2bgc21@").getBytes(), 0, key, 8, 8);
            return decryptBlob(key, encodedData);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Turns the first 20 big-endian ints, 80 bytes, into decimal strings and decodes the rest as
     * the splash image; any failure, including a null result from loadEncryptedData, ends the
     * MIDlet.
     */
    private void decodeAssets()
    {
        try
        {
            encodedData = loadEncryptedData();
            int offset = 0;
            for(int i = 0; i < obfuscatedStrings.length; i++)
            {
                obfuscatedStrings[i] = (new StringBuffer()).append("").append((encodedData[offset] & 0xff) << 24 | (encodedData[offset + 1] & 0xff) << 16 | (encodedData[offset + 2] & 0xff) << 8 | encodedData[offset + 3] & 0xff).toString();
                offset += 4;
            }

            splashImage = Image.createImage(encodedData, 80, encodedData.length - 80);
            encodedData = null;
            if(splashImage == null)
                midlet.notifyDestroyed();
        }
        catch(Exception e)
        {
            encodedData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws white text with a one-pixel black outline by drawing it four times offset in black
     * first; anchor 20 is the top left corner.
     */
    private static final void DrawEffect(Graphics g, String s, int x, int y)
    {
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(s, x, y, 20);
    }

    /**
     * Run by the startup loop once the splash is done, to set up the game MIDlet and show the
     * game.
     */
    public void startMidlet() throws Exception
    {
        ((Midlet)midlet).initInstance();
        ((Midlet)midlet).showGame();
    }

    /**
     * Per-frame hook of the startup loop; it does nothing.
     */
    private void updateFrame()
    {
    }

    /**
     * Startup constructor: sets a 64 ms frame and a 2048 ms budget, decrypts the splash and
     * strings, then takes the full screen and shows itself.
     */
    public GameCanvas(MIDlet dlet)
    {
        frameDelayMs = 64;
        totalTicks = 2048L;
        timeStamp = 0L;
        midlet = dlet;
        decodeAssets();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Starts run on a new thread; which loop runs depends on startupPhase at that moment.
     */
    public void startThread()
    {
        new Thread(this).start();
    }

    /**
     * True when the stored value differs from the hash of string 17 minus timeStamp; checkKeyB and
     * checkKeyC do the same with strings 15 and 14.
     */
    public static boolean checkKeyA()
    {
        return checkValue17 != hashString(obfuscatedStrings[17]) - timeStamp;
    }

    public static boolean checkKeyB()
    {
        return checkValue15 != hashString(obfuscatedStrings[15]) - timeStamp;
    }

    public static boolean checkKeyC()
    {
        return checkValue14 != hashString(obfuscatedStrings[14]) - timeStamp;
    }
}

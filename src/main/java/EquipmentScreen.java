/*
 * Runs a menu screen with several pages: party levels and stats, equipment slots, inventory,
 * crafting from recipes, a quest list, system settings with saving, and a two-page buy/sell shop.
 * It works as a static state machine driven by open(), update() and paint(). The caller must set
 * menuType before open(), which then picks the starting page, phase and cursors and loads the
 * images the pages draw; releaseImages() drops them again on each exit through
 * GameCanvas.setState(returnMode). update() routes key input by phase and page. The message box,
 * option menu and quantity picker are drawn and polled for keys from inside paint(), so update()
 * returns early while they are up. The cursor fields are shared across pages and mean different
 * things on each, and currentList must be reloaded whenever the page or category changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one menu can be open at a time. Fields that open() does not reset
 * keep their values from the previous visit.
 */
public final class EquipmentScreen {

    /** 返回场景 */
    private static int returnMode = -1;

    /** 菜单类型：0=主菜单, 1=商店, 2=购买, 3=选择道具, 4=存档 */
    public static int menuType = -1;

    /** 当前阶段 */
    public static int phase = -1;

    /** 当前页签 */
    private static int page = 0;

    /**
     * Meaning depends on the page: a party member on pages 0 and 1, a category index on the item
     * pages, a quest row on page 4 and a system option on page 5. A value of -1 means focus is on
     * the tab bar.
     */
    private static int cursor = 0;
    /**
     * Holds the equipment slot on page 1 and the selected row of currentList on the item pages. A
     * value of -1 means no row is selected.
     */
    private static int subCursor = 0;
    /**
     * Holds the selected row in the equipment candidate list that loadEquipCandidates fills. A
     * value of -1 means the list is empty or not shown.
     */
    private static int listCursor = 0;
    /**
     * Sets how many tabs paintFrame draws: 6 for the main menu, 2 for the shop, and 1 for the
     * single-page modes.
     */
    private static byte tabCount = 6;

    /** 列表滚动位置 */
    private static byte scrollTop = 0;

    /** 界面图片 */
    public static Image[] images = new Image[6];

    /** 角色名图 */
    public static Image iconSheet;

    /** 主菜单角色图 */
    public static Image portrait;

    /** 属性标签图 */
    public static Image labelSheet;

    /** 图标图 */
    public static Image tabIcons;

    /** 选项文字图 */
    public static Image buttonSheet;

    /**
     * Holds (x, y) pairs, one per member, added to the panel origin 72,18 when drawing the
     * portrait. Member 1 reads entries 2 and 3 (8 and 26), so its portrait goes to 80,44.
     */
    private static final byte[] portraitOffsets = {14, 34, 8, 26, 22, 31, 16, 29};

    /** 主菜单动画 */
    private static byte tick = 0;

    /**
     * Maps a category cursor to the category index used by BattleState tables. Cursor 0 gives
     * category 6, and cursors 2 to 7 give categories 0 to 5.
     */
    private static final byte[] slotMap = {6, 7, 0, 1, 2, 3, 4, 5};
    /**
     * Maps a stat index to its row in labelSheet, where each row is 11 pixels tall. For example,
     * stat 5 reads row 4, at source y 44.
     */
    private static final byte[] labelRow = {2, 3, 10, 11, -1, 4, 5, 6, 7, 8, 9};

    /**
     * Gives the tabIcons row for each member's six equipment slots. Only slot 0 differs between
     * members (rows 0, 6 and 7); slots 1 to 5 share rows 1 to 5.
     */
    private static final byte[][] slotLayout = { {0, 1, 2, 3, 4, 5}, {6, 1, 2, 3, 4, 5}, {7, 1, 2, 3, 4, 5}
    };

    /** 当前物品列表 */
    private static short[][] currentList;

    /** 列表项数量 */
    private static int listSize;

    /** 分类名 */
    private static final String[] categoryNames = {"\u4e39\u836f", "\u6750\u6599", "\u6b66\u5668", "\u5934\u7b8d", "\u8863\u670d",
            "\u88e4\u5b50", "\u978b\u5b50", "\u6cd5\u5b9d"
    };

    /** 标签索引 */
    private static final byte[] tabIndexes = {8, 9, 7, 1, 2, 3, 4, 5};

    /** 滚动偏移 */
    private static byte scrollOffset = 0;

    /** 计时器 */
    private static byte animCounter = 0;

    /** 存档完成 */
    private static boolean archiveDone = false;

    /** 存档消息 */
    private static String archiveMessage;

    /** 确认合成 */
    private static boolean confirmCraft = false;

    /** 材料足够与否 */
    private static boolean hasMaterial = false;
    /**
     * Set by checkMaterials: true when the recipe has no second ingredient, or when an entry with
     * that id is in the same category's inventory.
     */
    private static boolean hasSubMaterial = false;

    /** 显示消息 */
    public static boolean showMessage = false;

    /**
     * Shared by the message box and the quantity picker; openQuantity overwrites it with the
     * picker's prompt.
     */
    private static String messageText = "";
    /**
     * Colour passed to drawText for the message box.
     */
    private static int messageColor = 0;

    /** 数量选择模式 */
    private static boolean quantityMode = false;

    /** 数量操作类型：0=丢弃, 1=购买, 2=出售 */
    private static byte quantityAction = -1;

    /**
     * Upper bound of the quantity picker. It is 99 for purchases and the owned count for
     * discarding or selling.
     */
    private static int maxQuantity = 99;
    /**
     * Moves between 1 and maxQuantity and wraps around at either end.
     */
    private static int quantity = 1;
    /**
     * Price of the current quantity, recomputed by updateQuantityCost after each change. It is 0
     * for discards.
     */
    private static int quantityCost = 0;

    /** 道具菜单模式 */
    private static boolean selectingItem = false;

    /**
     * True once an item's use or equip action needs a party member picked. paintOptions then draws
     * name boxes instead of option buttons.
     */
    private static boolean choosingTarget = false;
    /**
     * Copied from column 0 of the item's stats. It is -1 when any of the three members may be
     * chosen; any other value fixes the target and locks the cursor.
     */
    private static int targetIndex = -1;

    /**
     * Option codes for the current item. Each code is both the buttonSheet row drawn for it and
     * the value updateOptions switches on.
     */
    private static byte[] options;
    /**
     * Index into options, or the member chosen during target selection. It wraps within
     * optionCount.
     */
    private static byte optionCursor;
    /**
     * Number of entries the option cursor cycles through. It is 3 during target selection.
     */
    private static byte optionCount;

    /**
     * Loads the images the newly selected main-menu page draws. tabIcons and buttonSheet are
     * cleared first, so pages that do not set them leave them null. portrait is dropped on pages
     * that do not show it.
     */
    private static void loadPageImages() {
        tabIcons = null;
        buttonSheet = null;
        switch (page) {
            case 0:
                // The portrait is reloaded only when missing, so switching between pages 0 and 1
                // reuses it.
                if (portrait == null) loadPortrait();
                tabIcons = BattleField.loadImage("/u/jqs");
                return;
            case 2:
            case 3:
                portrait = null;
                // The icon sheet path ends with the theme index, so each of the four themes has
                // its own icon set.
                tabIcons = BattleField.loadImage(new StringBuffer().append("/u/ic_").append(Theme.themeIndex).toString());
                buttonSheet = BattleField.loadImage("/u/w4");
                return;
            case 1:
                if (portrait == null) loadPortrait();
                tabIcons = BattleField.loadImage(new StringBuffer().append("/u/ic_").append(Theme.themeIndex).toString());
                buttonSheet = BattleField.loadImage("/u/w4");
                return;
            case 4:
                // A value of 100 keeps the quest page's hint box hidden until updateTabs resets
                // the counter when the page is entered.
                animCounter = 100;
                portrait = null;
                return;
            case 5:
                portrait = null;
                tabIcons = BattleField.loadImage("/u/w2");
                return;
            default:
                return;
        }
    }

    /**
     * Builds the path from the member index. Cursor 2 loads "/u/2", and a cursor of -1 is treated
     * as 0, so it loads "/u/0".
     */
    private static void loadPortrait() {
        portrait = BattleField.loadImage(new StringBuffer().append("/u/").append(cursor < 0 ? 0 : cursor).toString());
    }

    /**
     * Starts the screen. The caller must set menuType first, because the switch below reads it to
     * choose the starting page and phase; returnMode is kept for the exit paths.
     */
    public static void open(int mode) {
        returnMode = mode;
        quantityMode = false;
        selectingItem = false;
        showMessage = false;
        // Selections are cleared first, so each mode then sets only the cursors it needs.
        cursor = -1;
        subCursor = -1;
        listCursor = -1;
        tick = 0;

        // Types outside 0 to 4 match no case and only get the shared images loaded below.
        switch (menuType) {
            case 0: // 主菜单
                phase = -1;
                page = 0;
                tabCount = 6;
                loadPageImages();
                images[0] = BattleField.loadImage(new StringBuffer().append("/u/w0_").append(Theme.themeIndex).toString());
                break;
            case 1: // 商店
                phase = -1;
                page = 7;
                tabCount = 2;
                images[0] = BattleField.loadImage(new StringBuffer().append("/u/w5_").append(Theme.themeIndex).toString());
                tabIcons = BattleField.loadImage(new StringBuffer().append("/u/ic_").append(Theme.themeIndex).toString());
                buttonSheet = BattleField.loadImage("/u/w4");
                // Here the cursor is still -1, and mapSlot(-1) falls back to slotMap[0], so the
                // shop opens on category 6.
                loadItemList(mapSlot(cursor), false);
                break;
            case 2: // 购买
                // Buy and item-selection modes start in phase 1 with cursor 0, directly inside the
                // category 6 list. An empty list posts a message and drops back to phase 0 through
                // loadItemList.
                phase = 1;
                cursor = 0;
                page = 7;
                tabCount = 1;
                images[0] = BattleField.loadImage(new StringBuffer().append("/u/w5_").append(Theme.themeIndex).toString());
                tabIcons = BattleField.loadImage(new StringBuffer().append("/u/ic_").append(Theme.themeIndex).toString());
                buttonSheet = BattleField.loadImage("/u/w4");
                loadItemList(mapSlot(cursor), true);
                break;
            case 3: // 选择道具
                phase = 1;
                cursor = 0;
                page = 2;
                images[0] = BattleField.loadImage(new StringBuffer().append("/u/w0_").append(Theme.themeIndex).toString());
                tabIcons = BattleField.loadImage(new StringBuffer().append("/u/ic_").append(Theme.themeIndex).toString());
                buttonSheet = BattleField.loadImage("/u/w4");
                tabCount = 1;
                loadItemList(mapSlot(cursor), true);
                break;
            case 4: // 存档
                // Save mode goes straight to the system page's save dialog: phase 2 with cursor 0,
                // the case paintSystem and updateSystem treat as saving.
                phase = 2;
                cursor = 0;
                page = 5;
                subCursor = 0;
                loadPageImages();
                images[0] = BattleField.loadImage(new StringBuffer().append("/u/w0_").append(Theme.themeIndex).toString());
                tabCount = 1;
                if (GameCanvas.saveSlots[GameCanvas.selectedSlot][4] != -1) {
                    archiveMessage = "确认覆盖存档?";
                } else {
                    archiveMessage = "确认存档?";
                }
                archiveDone = false;
                break;
        }

        // These images are loaded for every menu type, after the mode-specific ones.
        labelSheet = BattleField.loadImage("/u/w3");
        images[1] = BattleField.loadImage(new StringBuffer().append("/u/y_").append(Theme.themeIndex).toString());
        images[2] = BattleField.loadImage(new StringBuffer().append("/u/n_").append(Theme.themeIndex).toString());
        images[3] = BattleField.loadImage("/u/c");
        images[5] = BattleField.loadImage("/u/mon");
        BattleField.sharedImages[2] = BattleField.loadImage("/u/n2");
        iconSheet = BattleField.loadImage("/u/nh");
    }

    /**
     * Reloads only the theme-dependent images after the theme changes. The tab-strip image depends
     * on the menu type, so the shop variant is picked for types 1 and 2.
     */
    private static void reloadThemeImages() {
        images[1] = BattleField.loadImage(new StringBuffer().append("/u/y_").append(Theme.themeIndex).toString());
        images[2] = BattleField.loadImage(new StringBuffer().append("/u/n_").append(Theme.themeIndex).toString());
        switch (menuType) {
            case 0:
            case 3:
                images[0] = BattleField.loadImage(new StringBuffer().append("/u/w0_").append(Theme.themeIndex).toString());
                break;
            case 1:
            case 2:
                images[0] = BattleField.loadImage(new StringBuffer().append("/u/w5_").append(Theme.themeIndex).toString());
                break;
        }
    }

    /**
     * Drops every image this screen holds. The BattleField shared image slots are cleared only for
     * menu types 0 and 1; other types leave them as they are.
     */
    private static void releaseImages() {
        switch (menuType) {
            case 0:
            case 1:
                for (int i = 0; i < BattleField.sharedImages.length; i++) {
                    BattleField.sharedImages[i] = null;
                }
                break;
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        iconSheet = null;
        portrait = null;
        labelSheet = null;
        tabIcons = null;
        buttonSheet = null;
    }

    /**
     * Draws the frame and the current page first, then the three overlays, so the overlays appear
     * on top. The overlays also poll keys, because update() skips its work while they are open.
     */
    public static void paint(Graphics gfx) {
        paintFrame(gfx);
        switch (page) {
            case 0:
                paintStatus(gfx);
                break;
            case 1:
                paintEquip(gfx);
                break;
            case 2:
            case 3:
            case 7:
            case 8:
                paintItems(gfx);
                break;
            case 4:
                paintQuests(gfx);
                break;
            case 5:
                paintSystem(gfx);
                break;
        }
        paintOptions(gfx);
        paintMessage(gfx);
        paintQuantity(gfx);
    }

    /**
     * Advances the menu by one frame and dispatches key handling to the page in focus.
     */
    public static void update() {
        // While the message box or option menu is open, the tick stops, which freezes the arrow
        // animation.
        if (showMessage) return;
        if (selectingItem) return;
        tick++;
        // tick cycles 0 to 15, and callers use tick >> 3, so animated offsets alternate between 0
        // and 1 every 8 updates.
        if (tick > 15) tick = 0;
        // The quantity picker returns after the tick, so its arrows still move. Its keys are
        // handled from paintQuantity.
        if (quantityMode) return;
        // Phase -1 means focus is on the tab bar, whatever the page.
        if (phase == -1) {
            updateTabs();
            return;
        }
        switch (page) {
            case 0:
                updateStatus();
                return;
            case 1:
                updateEquip();
                return;
            case 2:
            case 3:
            case 7:
            case 8:
                updateItems();
                return;
            case 4:
                updateQuests();
                return;
            case 5:
                updateSystem();
                break;
        }
    }

    /**
     * Handles keys while the tab bar has focus: leave the menu, change page, or enter the page.
     */
    private static void updateTabs() {
        // The numeric arguments to wasKeyPressed are key masks that combine several keys. They are
        // used as they stand.
        if (GameCanvas.wasKeyPressed(262144)) {
            // Images are released before switching state, so the next state starts without this
            // screen's images held.
            releaseImages();
            GameCanvas.setState(returnMode);
            return;
        }
        if (GameCanvas.wasKeyPressed(4112)) {
            switch (menuType) {
                case 0:
                    page--;
                    // Main-menu pages wrap around: moving left from page 0 goes to page 5, and
                    // moving right from page 5 goes to page 0.
                    if (page < 0) page = 5;
                    loadPageImages();
                    // The item pages draw currentList, so the list must be refilled for the new
                    // page. The cursor is -1 here, so category 6 is loaded.
                    if (page == 2 || page == 3) {
                        loadItemList(mapSlot(cursor), false);
                        return;
                    }
                    break;
                case 1:
                    // 在购买页(7)与出售页(8)之间切换
                    page = (byte)(15 - page);
                    // The buy and sell pages read different sources in loadItemList, so the list
                    // is reloaded after each toggle. For example, 15 - 7 gives 8, and 15 - 8 gives
                    // 7.
                    loadItemList(mapSlot(cursor), false);
                    break;
            }
            return;
        }
        if (GameCanvas.wasKeyPressed(8256)) {
            switch (menuType) {
                case 0:
                    page++;
                    if (page > 5) page = 0;
                    loadPageImages();
                    if (page == 2 || page == 3) {
                        loadItemList(mapSlot(cursor), false);
                        return;
                    }
                    break;
                case 1:
                    page = (byte)(15 - page);
                    loadItemList(mapSlot(cursor), false);
                    break;
            }
            return;
        }
        // Entering a page selects its first entry. subCursor stays -1 except on page 1, where it
        // also selects equipment slot 0.
        if (GameCanvas.wasKeyPressed(229664)) {
            phase = 0;
            cursor = 0;
            subCursor = -1;
            // Resetting the counter to 0 shows the quest hint box for 30 updates. The quest list
            // also starts scrolled to the top.
            if (page == 4) {
                animCounter = 0;
                scrollOffset = 0;
                return;
            }
            if (page == 1) subCursor = 0;
        }
    }

    /**
     * Turns a category cursor into a category index. Any negative cursor is treated as the first
     * entry, so -1 maps to category 6.
     */
    private static int mapSlot(int index) {
        if (index > -1) {
            return slotMap[index];
        }
        return slotMap[0];
    }

    /**
     * Draws one member's portrait, level, rows from DrawUtil, experience bar and six stats, all
     * read from BattleState for the current cursor.
     */
    private static void paintStatus(Graphics gfx) {
        paintPortrait(gfx, cursor);
        paintLevelBox(gfx, cursor, 152, 55, 80);
        DrawUtil.drawStatRows(gfx, tabIcons, 155, 81, cursor, 50);
        DrawUtil.drawButton(gfx, 80, 122, 160, 76, 0);
        DrawUtil.drawImageRegion(gfx, labelSheet, 0, 11, 24, 11, 0, 90, 130);
        DrawUtil.drawExperienceBar(gfx, 121, 130, cursor);
        // Stats 0, 1, 5, 6, 7 and 8 are drawn in two columns of three rows. paintStat maps each
        // stat to a label row through labelRow.
        paintStat(gfx, 90, 146, (byte) 0, cursor);
        paintStat(gfx, 165, 146, (byte) 1, cursor);
        paintStat(gfx, 90, 162, (byte) 5, cursor);
        paintStat(gfx, 165, 162, (byte) 6, cursor);
        paintStat(gfx, 90, 178, (byte) 7, cursor);
        paintStat(gfx, 165, 178, (byte) 8, cursor);
        paintMoney(gfx);
    }

    /**
     * Cycles the status page through four members and reloads the portrait after each change.
     */
    private static void updateStatus() {
        // The exit branch falls through to loadPortrait with cursor -1, which reloads member 0's
        // portrait for the tab-bar preview.
        if (GameCanvas.wasKeyPressed(278532)) {
            cursor = -1;
            phase = -1;
        } else if (GameCanvas.wasKeyPressed(4112)) {
            cursor--;
            // Moving left from member 0 wraps to member 3. Moving right stops at 3 and wraps back
            // to 0.
            if (cursor < 0) cursor = 3;
            loadPortrait();
            return;
        } else if (GameCanvas.wasKeyPressed(8256)) {
            cursor++;
            if (cursor > 3) cursor = 0;
        } else {
            return;
        }
        loadPortrait();
    }

    /**
     * Phases -1 and 0 draw the member panel with six slot rows; phase 0 also adds the bonus box
     * for the selected slot. Phase 1 replaces the panel with the slot icon and the candidate list.
     */
    private static void paintEquip(Graphics gfx) {
        switch (phase) {
            case -1:
                break;
            case 0:
                // The slot index doubles as the item category, which is how drawEquippedStats
                // finds the item's stats.
                drawEquippedStats(gfx, 80, 144, BattleState.equipment[cursor][subCursor], (byte) subCursor);
                break;
            case 1:
                DrawUtil.drawButton(gfx, 78, 43, 24, 24, 3);
                // Each icon is 20 pixels tall, so slot 0 of member 2 reads row 7, at source y 140.
                DrawUtil.drawImageRegion(gfx, tabIcons, 0, slotLayout[cursor][subCursor] * 20, 20, 20, 0, 80, 45);
                paintItemList(gfx, (byte) 0);
                return;
            default:
                return;
        }
        paintPortrait(gfx, cursor);
        paintLevelBox(gfx, cursor, 80, 123, 60);
        // Draws the six slot rows 25 pixels apart, starting at y 47. The row under subCursor uses
        // button state 1.
        for (byte i = 0; i < 6; i++) {
            DrawUtil.drawButton(gfx, 142, 47 + i * 25, 100, 25, subCursor == i ? 1 : 0);
            paintEquipName(gfx, 167, 47 + i * 25 + 13 - Theme.halfHeight, i, cursor);
            // The cursor is clamped to 0 here because in phase -1 it is -1 and would index outside
            // slotLayout.
            DrawUtil.drawImageRegion(gfx, tabIcons, 0, 20 * slotLayout[cursor < 0 ? 0 : cursor][i], 20, 20, 0, 145, 50 + i * 25);
        }
        paintMoney(gfx);
    }

    /**
     * Draws a 60-by-50 box with up to two bonus lines for an equipped item, or the empty label
     * when the slot holds -1.
     */
    private static void drawEquippedStats(Graphics gfx, int x, int y, byte slot, byte unitIndex) {
        DrawUtil.drawButton(gfx, x, y, 60, 50, 0);
        if (slot == -1) {
            DrawUtil.drawText(gfx, "\u7a7a", x + 30, y + 25 - Theme.halfHeight, 17, 16777159);
            return;
        }
        // If column 2 has no bonus, column 3 takes the first line; otherwise column 3 goes on a
        // second line, 15 pixels lower.
        if (!paintItemBonus(gfx, x + 6, y + 12, unitIndex, slot, 2)) {
            paintItemBonus(gfx, x + 6, y + 12, unitIndex, slot, 3);
            return;
        }
        paintItemBonus(gfx, x + 6, y + 12 + 15, unitIndex, slot, 3);
    }

    /**
     * Phase 0 of the equipment page moves between slots and members; phase 1 is handled by the
     * candidate list.
     */
    private static void updateEquip() {
        if (phase == 1) {
            updateEquipList();
            return;
        }
        if (GameCanvas.wasKeyPressed(262144)) {
            cursor = -1;
            subCursor = -1;
            phase = -1;
            loadPortrait();
            return;
        }
        // Moving up from slot 0 leaves the page for the tab bar, the same as the back key.
        if (GameCanvas.wasKeyPressed(16388)) {
            subCursor--;
            if (subCursor < 0) {
                cursor = -1;
                subCursor = -1;
                phase = -1;
                loadPortrait();
                return;
            }
        } else if (GameCanvas.wasKeyPressed(33024)) {
            if (subCursor < 5) subCursor++;
            return;
        } else if (GameCanvas.wasKeyPressed(4112)) {
            cursor--;
            // The equipment page cycles through three members (0 to 2), while the status page
            // cycles through four.
            if (cursor < 0) cursor = 2;
            loadPortrait();
            return;
        } else if (GameCanvas.wasKeyPressed(8256)) {
            cursor++;
            if (cursor > 2) cursor = 0;
            loadPortrait();
            return;
        } else if (GameCanvas.wasKeyPressed(196640)) {
            loadEquipCandidates((byte) subCursor, (byte) cursor, true);
            return;
        }
    }

    /**
     * Fills currentList with BattleState's candidates for one member and slot. A non-empty list
     * enters phase 1 with the first row selected and scrolled to the top. An empty list leaves the
     * phase unchanged and posts a message only when notifyEmpty is set.
     */
    private static void loadEquipCandidates(byte slot, byte memberIndex, boolean notifyEmpty) {
        currentList = BattleState.getEquipCandidates(slot, memberIndex);
        listSize = currentList.length;
        if (listSize > 0) {
            phase = 1;
            listCursor = 0;
            scrollTop = 0;
        } else {
            if (notifyEmpty) postMessage("\u65e0\u53ef\u7528\u88c5\u5907", 16777159);
            listCursor = -1;
        }
    }

    /**
     * Moves through the candidate list, three rows visible at a time, and equips or unequips the
     * selected row.
     */
    private static void updateEquipList() {
        if (GameCanvas.wasKeyPressed(262144)) {
            phase = 0;
            listCursor = -1;
            return;
        }
        if (GameCanvas.wasKeyPressed(16388)) {
            if (listSize > 0) {
                listCursor--;
                // Scrolls up once the cursor reaches the top visible row. For example, with
                // scrollTop 2, moving to row 2 drops scrollTop to 1, so one row above the cursor
                // stays visible.
                if (scrollTop > 0 && listCursor - scrollTop < 1) scrollTop--;
                if (listCursor < 0) {
                    // Moving up from row 0 wraps to the last row and shows the last three rows.
                    // With 5 rows this selects row 4 with scrollTop 2; with 2 rows the -1 is
                    // clamped to 0.
                    listCursor = (byte)(listSize - 1);
                    scrollTop = (byte)(listSize - 3);
                    if (scrollTop < 0) scrollTop = 0;
                    return;
                }
            }
        } else if (GameCanvas.wasKeyPressed(33024)) {
            if (listSize > 0) {
                listCursor++;
                // Scrolls down once the cursor reaches the third visible row, unless the last row
                // is already shown. With 5 rows, the cursor at rows 2 and 3 moves scrollTop to 1
                // and then 2, where it stops.
                if (scrollTop + 3 < listSize && listCursor - scrollTop >= 2) scrollTop++;
                if (listCursor > listSize - 1) {
                    listCursor = 0;
                    scrollTop = 0;
                    return;
                }
            }
        } else {
            if (GameCanvas.wasKeyPressed(196640) && listSize > 0) {
                // Id -2 marks the unequip entry. It acts only when the slot holds an item, then
                // rebuilds the list without a message.
                if (currentList[listCursor][0] == -2) {
                    if (BattleState.equipment[cursor][subCursor] != -1) {
                        BattleState.equipItem((byte) cursor, (byte) subCursor, (byte) -1);
                        loadEquipCandidates((byte) subCursor, (byte) cursor, false);
                    }
                } else {
                    // Equipping is refused with a message when the member is not in the lineup,
                    // and the list is rebuilt only on success.
                    if (checkInParty(cursor)) {
                        BattleState.equipItem((byte) cursor, (byte) subCursor, (byte) currentList[listCursor][0]);
                        loadEquipCandidates((byte) subCursor, (byte) cursor, false);
                        postMessage("\u88c5\u5907\u6210\u529f", 16777159);
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws the category icons, the list, the category highlight and the money box.
     */
    private static void paintItems(Graphics gfx) {
        // Buy and item-selection modes show only the first category's icon. Other modes stack all
        // eight icons 19 pixels apart, so cursor 3 sits at y 102.
        if (menuType == 3 || menuType == 2) {
            DrawUtil.drawImageRegion(gfx, tabIcons, 0, tabIndexes[0] * 20, 20, 20, 0, 80, 45);
        } else {
            for (byte i = 0; i < 8; i++) {
                DrawUtil.drawImageRegion(gfx, tabIcons, 0, tabIndexes[i] * 20, 20, 20, 0, 80, 45 + i * 19);
            }
        }
        // Mode 1 shows bonuses or descriptions; mode 2 adds the buy or sell price for the shop.
        if (menuType == 0 || menuType == 3) {
            paintItemList(gfx, (byte) 1);
        } else {
            paintItemList(gfx, (byte) 2);
        }
        // Phase 1 frames the category icon, and phase 0 also draws the category name beside it.
        switch (phase) {
            case 1:
                DrawUtil.drawButton(gfx, 78, 45 + cursor * 19 - 2, 24, 24, 3);
                DrawUtil.drawImageRegion(gfx, tabIcons, 0, tabIndexes[cursor] * 20, 20, 20, 0, 80, 45 + cursor * 19);
                break;
            case 0:
                if (cursor > -1) {
                    DrawUtil.drawButton(gfx, 78, 45 + cursor * 19 - 2, 24, 24, 3);
                    DrawUtil.drawImageRegion(gfx, tabIcons, 0, tabIndexes[cursor] * 20, 20, 20, 0, 80, 45 + cursor * 19);
                    DrawUtil.drawButton(gfx, 102, 45 + cursor * 19 - 2, 50, 25, 1);
                    DrawUtil.drawText(gfx, categoryNames[cursor], 127, 45 + cursor * 19 - 2 + 13 - Theme.halfHeight, 17, 16777159);
                }
                break;
        }
        paintMoney(gfx);
    }

    /**
     * Phase 0 moves between categories, and phase 1 moves within the item list.
     */
    private static void updateItems() {
        switch (phase) {
            case 1:
                updateItemList();
                return;
            case 0:
                updateCategories();
                break;
        }
    }

    /**
     * Moves the category cursor and refills currentList after each move, so paintItemList always
     * shows the highlighted category's contents.
     */
    private static void updateCategories() {
        if (GameCanvas.wasKeyPressed(262144)) {
            // Buy and item-selection modes have no tab bar to return to, so the back key leaves
            // the screen and clears GameCanvas.shopOpen.
            if (menuType == 2 || menuType == 3) {
                releaseImages();
                GameCanvas.setState(returnMode);
                GameCanvas.shopOpen = false;
                return;
            }
            cursor = -1;
            subCursor = -1;
            phase = -1;
            // The list is reloaded with cursor -1, so category 6 shows while focus is on the tab
            // bar.
            loadItemList(mapSlot(cursor), false);
            return;
        }
        if (GameCanvas.wasKeyPressed(16388)) {
            // The list is loaded before the negative check, so moving above category 0 shows
            // category 6 when focus returns to the tabs.
            cursor--;
            loadItemList(mapSlot(cursor), false);
            if (cursor < 0) {
                cursor = -1;
                subCursor = -1;
                phase = -1;
                return;
            }
        } else if (GameCanvas.wasKeyPressed(33024)) {
            // The cursor stops at category 7, since eight categories are listed.
            if (cursor < 7) {
                cursor++;
                loadItemList(mapSlot(cursor), false);
            }
            return;
        } else {
            // Entering the list needs at least one row; otherwise a message is posted and the
            // phase stays at 0.
            if (GameCanvas.wasKeyPressed(204896)) {
                if (listSize > 0) {
                    phase = 1;
                    subCursor = 0;
                } else {
                    postMessage("\u65e0\u53ef\u9009\u7269\u54c1", 16777159);
                }
            }
            return;
        }
    }

    /**
     * Moves within the item list and starts the action for the selected row, which depends on the
     * page.
     */
    private static void updateItemList() {
        // This back key uses its own mask. Modes 2 and 3 leave the screen; other modes return to
        // category selection.
        if (GameCanvas.wasKeyPressed(266256)) {
            if (menuType == 2 || menuType == 3) {
                releaseImages();
                GameCanvas.setState(returnMode);
                GameCanvas.shopOpen = false;
                return;
            }
            subCursor = -1;
            phase = 0;
            return;
        }
        if (GameCanvas.wasKeyPressed(16388)) {
            subCursor--;
            // Uses the same three-row scroll rule as the equipment list, applied to subCursor.
            if (scrollTop > 0 && subCursor - scrollTop < 1) scrollTop--;
            if (subCursor < 0) {
                subCursor = (byte)(listSize - 1);
                scrollTop = (byte)(listSize - 3);
                if (scrollTop < 0) scrollTop = 0;
                return;
            }
        } else if (GameCanvas.wasKeyPressed(33024)) {
            subCursor++;
            if (scrollTop + 3 < listSize && subCursor - scrollTop >= 2) scrollTop++;
            if (subCursor > listSize - 1) {
                subCursor = 0;
                scrollTop = 0;
            }
            return;
        } else {
            if (GameCanvas.wasKeyPressed(196640)) {
                // A negative subCursor means no row is selected, so nothing can act.
                if (subCursor < 0) return;
                switch (page) {
                    case 3:
                        // On the crafting page, material availability is checked before the option
                        // menu opens, so paintRecipe and updateOptions see current flags.
                        checkMaterials();
                        break;
                    case 7:
                        // The buy and sell pages go straight to the quantity picker with action 1
                        // or 2, with no option menu.
                        openQuantity(1);
                        return;
                    case 8:
                        openQuantity(2);
                        return;
                }
                openOptions();
            }
            return;
        }
    }

    /**
     * Points currentList at the source for the current page: shop stock on page 7, recipes on page
     * 3, and the inventory otherwise, including the sell page.
     */
    private static void loadItemList(int category, boolean notifyEmpty) {
        if (page == 7) {
            currentList = BattleState.shopItems[category];
        } else if (page == 3) {
            currentList = BattleState.recipes[category];
        } else {
            currentList = BattleState.inventory[category];
        }
        listSize = currentList.length;
        // With notifyEmpty set, a row selection that is still in range is kept. This keeps the
        // cursor in place after buying or discarding shrinks the list, and an out-of-range
        // selection resets to row 0.
        if (notifyEmpty) {
            if (listSize > 0) {
                if (subCursor >= 0 && subCursor <= listSize - 1) return;
                subCursor = 0;
                scrollTop = 0;
                return;
            }
            postMessage("\u65e0\u53ef\u7528\u88c5\u5907", 16777159);
            // An empty list falls through to the reset below, so the selection ends at -1 in phase
            // 0.
            phase = 0;
        }
        subCursor = -1;
        scrollTop = 0;
    }

    /**
     * Draws six quest rows, newest first, a scroll meter sized questProgress + 1, and the hint box
     * while animCounter is below 30.
     */
    private static void paintQuests(Graphics gfx) {
        DrawUtil.drawMeter(gfx, 228, 50, 7, 140, GameCanvas.questProgress + 1, cursor);
        for (int i = 0; i < 6; i++) {
            // The highlighted row is the cursor's position relative to the scroll offset.
            DrawUtil.drawButton(gfx, 100, 50 + i * 27, 120, 26, cursor - scrollOffset == i ? 1 : 0);
            // Quests are listed newest first, and each takes two lines in ScriptRunner.textTable, hence the
            // doubling. Example: with questProgress 4, row 1 reads textTable[6]. A negative index
            // shows the empty label.
            int itemIndex = (GameCanvas.questProgress - (scrollOffset + i)) << 1;
            if (itemIndex >= 0) {
                // Only the newest quest (overall index 0) uses the bright colour; older ones are
                // dimmed.
                DrawUtil.drawText(gfx, ScriptRunner.textTable[itemIndex], 160, 50 + i * 27 + 14 - Theme.halfHeight, 17, scrollOffset + i == 0 ? 16777159 : 11184810);
            } else {
                DrawUtil.drawText(gfx, "\u7a7a", 160, 50 + i * 27 + 14 - Theme.halfHeight, 17, 11184810);
            }
        }
        if (animCounter < 30) {
            DrawUtil.drawCornerBox(gfx, 77, 100, 166, 40, 1);
            DrawUtil.drawText(gfx, "\u786e\u8ba4\u952e\u67e5\u770b\u8be6\u7ec6", 160, 120 - Theme.halfHeight, 17, 16777159);
        }
    }

    /**
     * Handles quest selection and scrolling. Each key press sets animCounter to 30, which hides
     * the hint box at once.
     */
    private static void updateQuests() {
        // Counts up to 30 and stops, so the hint box set up in updateTabs shows for 30 updates.
        if (animCounter < 30) {
            animCounter++;
        }
        if (GameCanvas.wasKeyPressed(262144)) {
            animCounter = 100;
            cursor = -1;
            phase = -1;
            return;
        } else {
            if (GameCanvas.wasKeyPressed(196640)) {
                // Cursor 0 is the newest quest. With questProgress 4, cursor 1 passes 3, the same
                // quest whose text the list reads from textTable[6].
                animCounter = 30;
                GameCanvas.showQuestHint((short)(GameCanvas.questProgress - cursor));
                return;
            }
            if (GameCanvas.wasKeyPressed(16388)) {
                animCounter = 30;
                cursor--;
                // Scrolls up when the cursor reaches the top visible row. Moving up from row 0
                // returns to the tab bar.
                if (scrollOffset > 0 && cursor - scrollOffset < 1) scrollOffset--;
                if (cursor < 0) {
                    animCounter = 100;
                    cursor = -1;
                    phase = -1;
                }
            } else {
                if (GameCanvas.wasKeyPressed(33024)) {
                    animCounter = 30;
                    if (cursor < GameCanvas.questProgress) {
                        cursor++;
                        // The cursor stops at questProgress. With questProgress 9 (ten quests),
                        // reaching row 5 moves the offset to 1, and the offset stops at 4, leaving
                        // rows 4 to 9 visible.
                        if (scrollOffset + 6 < GameCanvas.questProgress + 1 && cursor - scrollOffset >= 5) scrollOffset++;
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Phase 2 draws the dialog for the chosen option. Otherwise five option buttons from tabIcons
     * rows 0 to 4 are drawn, 27 pixels apart.
     */
    private static void paintSystem(Graphics gfx) {
        if (phase == 2) {
            // Option 0 is the save dialog, 2 the volume control, 3 the theme picker and 4 a
            // confirmation box. Option 1 draws nothing here.
            switch (cursor) {
                case 0:
                    DrawUtil.drawButton(gfx, 80, 90, 160, 60, 2);
                    DrawUtil.drawText(gfx, archiveMessage, 160, 120 + Theme.halfHeight, 33, 16777159);
                    return;
                case 2:
                    paintVolumeControl(gfx);
                    return;
                case 3:
                    paintThemeSelect(gfx);
                    return;
                case 4:
                    DrawUtil.drawButton(gfx, 80, 90, 160, 60, 2);
                    DrawUtil.drawText(gfx, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355?", 160, 120 + Theme.halfHeight, 33, 16777159);
                    return;
                case 1:
                    return;
            }
            return;
        }
        for (byte i = 0; i <= 4; i++) {
            paintOptionButton(gfx, 120, 62 + i * 27, 80, tabIcons, i, cursor == i ? 1 : 0);
        }
    }

    /**
     * Phase 2 handles the open dialog. Other phases move among the five options and open one.
     */
    private static void updateSystem() {
        if (phase == 2) {
            switch (cursor) {
                case 0:
                    // After a save attempt the dialog shows the result and waits for a key. In
                    // save mode (menuType 4) that key leaves the screen; otherwise it returns to
                    // the option list.
                    if (archiveDone) {
                        if (GameCanvas.wasKeyPressed(458784)) {
                            if (menuType == 4) {
                                releaseImages();
                                GameCanvas.setState(returnMode);
                                return;
                            }
                            phase = 0;
                            subCursor = -1;
                        }
                        return;
                    } else if (GameCanvas.wasKeyPressed(196640)) {
                        // The save goes to the slot GameCanvas currently has selected.
                        saveToSlot((byte) GameCanvas.selectedSlot);
                        return;
                    } else if (GameCanvas.wasKeyPressed(262144)) {
                        if (menuType == 4) {
                            releaseImages();
                            GameCanvas.setState(returnMode);
                            return;
                        }
                        phase = 0;
                        subCursor = -1;
                    }
                    return;
                case 2:
                    if (GameCanvas.wasKeyPressed(458784)) {
                        phase = 0;
                        subCursor = -1;
                    } else if (GameCanvas.wasKeyPressed(8256)) {
                        // Volume runs from 0 to 8. After each change the current track is passed
                        // back to playMusic.
                        if (BattleField.volume < 8) {
                            BattleField.volume++;
                            BattleField.playMusic(BattleField.currentMusic);
                        }
                    } else if (GameCanvas.wasKeyPressed(4112)) {
                        if (BattleField.volume > 0) {
                            BattleField.volume--;
                            BattleField.playMusic(BattleField.currentMusic);
                        }
                        return;
                    }
                    return;
                case 3:
                    if (GameCanvas.wasKeyPressed(458784)) {
                        phase = 0;
                        subCursor = -1;
                    } else if (GameCanvas.wasKeyPressed(8256)) {
                        Theme.themeIndex++;
                        // Four themes wrap in both directions. The colours are applied before the
                        // images are reloaded.
                        if (Theme.themeIndex > 3) Theme.themeIndex = 0;
                        Theme.applyThemeColors();
                        reloadThemeImages();
                        return;
                    } else if (GameCanvas.wasKeyPressed(4112)) {
                        Theme.themeIndex--;
                        if (Theme.themeIndex < 0) Theme.themeIndex = 3;
                        Theme.applyThemeColors();
                        reloadThemeImages();
                        return;
                    }
                    return;
                case 4:
                    if (GameCanvas.wasKeyPressed(262144)) {
                        phase = 0;
                        subCursor = -1;
                    } else if (GameCanvas.wasKeyPressed(196640)) {
                        // Confirming option 4 starts a GameCanvas fade with code 13. The menu's
                        // own state is not changed here.
                        GameCanvas.beginFade((byte) 13);
                    }
                    return;
                case 1:
                    return;
            }
            return;
        }
        if (GameCanvas.wasKeyPressed(262144)) {
            cursor = -1;
            phase = -1;
            return;
        }
        if (GameCanvas.wasKeyPressed(16388)) {
            cursor--;
            // Moving up from the first option returns to the tab bar.
            if (cursor < 0) {
                cursor = -1;
                phase = -1;
            }
            return;
        } else if (GameCanvas.wasKeyPressed(33024)) {
            if (cursor < 4) cursor++;
            return;
        } else if (GameCanvas.wasKeyPressed(196640)) {
            // Any confirmed option enters phase 2 with subCursor 0. The save and option-1 branches
            // below may change that.
            phase = 2;
            subCursor = 0;
            if (cursor == 0) {
                // When smsEnabled is set, the save dialog opens only if GameCanvas.isItemLocked(7)
                // returns true; otherwise enterPage(-3, true) is called and the menu stays in
                // phase 0.
                if (GameCanvas.smsEnabled) {
                    if (GameCanvas.isItemLocked(7)) {
                        if (GameCanvas.saveSlots[GameCanvas.selectedSlot][4] != -1) {
                            archiveMessage = "确认覆盖存档?";
                        } else {
                            archiveMessage = "确认存档?";
                        }
                        archiveDone = false;
                        return;
                    } else {
                        GameCanvas.enterPage(-3, true);
                        phase = 0;
                        subCursor = -1;
                        return;
                    }
                } else {
                    if (GameCanvas.saveSlots[GameCanvas.selectedSlot][4] != -1) {
                        archiveMessage = "确认覆盖存档?";
                    } else {
                        archiveMessage = "确认存档?";
                    }
                    archiveDone = false;
                    return;
                }
            } else if (cursor == 1) {
                // Option 1 switches to state 18 at once and releases the images without showing a
                // dialog.
                GameCanvas.setState(18);
                releaseImages();
                return;
            }
        }
    }

    /**
     * Draws two save slots side by side, 84 pixels apart. The cursor parameter shadows the field
     * and only picks the highlighted slot.
     */
    public static void paintSaveSlots(Graphics gfx, byte cursor) {
        for (int i = 0; i < 2; i++) {
            DrawUtil.drawButton(gfx, 78 + i * 84, 45, 80, 150, cursor == i ? 1 : 0);
            if (GameCanvas.saveVersion == i) {
                DrawUtil.drawImageRegion(gfx, tabIcons, 0, 55, 12, 11, 0, 83 + i * 84, 55);
            }
            if (GameCanvas.saveSlots[i][4] != -1) {
                // Entry 4 holds the index of the last member row, or -1 for an empty slot. For
                // example, a value of 2 draws three rows, at y 80, 108 and 136.
                for (int j = 0; j <= GameCanvas.saveSlots[i][4]; j++) {
                    DrawUtil.drawImageRegion(gfx, iconSheet, 0, 11 * GameCanvas.saveSlots[i][j], 48, 11, 0, 78 + i * 84 + 8 + 20, 80 + j * 28);
                    DrawUtil.drawImageRegion(gfx, labelSheet, 0, 0, 48, 11, 0, 78 + i * 84 + 8 + 20, 94 + j * 28);
                    // Each row's number is read at the member's id plus 5, so member 1's value
                    // sits at entry 6.
                    DrawUtil.drawNumber(gfx, GameCanvas.saveSlots[i][GameCanvas.saveSlots[i][j] + 5], 78 + i * 84 + 8 + 20 + 24 + 2, 96 + j * 28, 2, 0);
                }
            } else {
                DrawUtil.drawText(gfx, "\u7a7a", 78 + i * 84 + 40, 120 - Theme.halfHeight, 17, 16777159);
            }
            DrawUtil.drawImageRegion(gfx, tabIcons, 0, 0, 24, 11, 0, 103 + i * 84, 60);
            DrawUtil.drawNumber(gfx, i + 1, 128 + i * 84, 63, 2, 0);
        }
    }

    /**
     * Writes the game to the record for slot 0 or 1 and stores a success or failure text in
     * archiveMessage. Other slot numbers leave the message unchanged.
     */
    private static void saveToSlot(byte saveSlot) {
        // The flag is set before saving, so the next update waits for a key whether the save
        // succeeded or failed.
        archiveDone = true;
        GameCanvas.saveRecordStore();
        switch (saveSlot) {
            case 0:
                if (GameCanvas.saveRecordNamed("xxII_l1")) {
                    archiveMessage = "\u5b58\u6863\u6210\u529f";
                    return;
                }
                archiveMessage = "\u5b58\u6863\u5931\u8d25";
                return;
            case 1:
                if (GameCanvas.saveRecordNamed("xxII_l2")) {
                    archiveMessage = "\u5b58\u6863\u6210\u529f";
                    return;
                }
                archiveMessage = "\u5b58\u6863\u5931\u8d25";
                return;
        }
    }

    /**
     * Writes the currently selected slot's record without any message and ignores the result.
     * Crafting calls it after each attempt.
     */
    public static void saveCurrentSlot() {
        switch (GameCanvas.selectedSlot) {
            case 0:
                GameCanvas.saveRecordNamed("xxII_l1");
                return;
            case 1:
                GameCanvas.saveRecordNamed("xxII_l2");
                return;
        }
    }

    /**
     * Draws the volume dialog: eight bars, lit from the left up to BattleField.volume, with arrows
     * on either side.
     */
    public static void paintVolumeControl(Graphics gfx) {
        DrawUtil.drawButton(gfx, 90, 90, 140, 60, 2);
        DrawUtil.drawText(gfx, "\u97f3\u4e50\u63a7\u5236", 160, 119, 33, 16777159);
        for (int i = 0; i < 8; i++) {
            // Bar i is given a height of (1+i)*2 and a top of 121+(7-i)*2, so the bottoms line up
            // at 137 while heights grow from 2 to 16.
            DrawUtil.fillRect(gfx, 120 + i * 10, 121 + (7 - i) * 2, 9, (1 + i) * 2, i < BattleField.volume ? 16776960 : 0);
        }
        paintArrows(gfx, 110, 120, 100, tick >> 3, false);
    }

    /**
     * Draws the theme dialog: four accent swatches 22 pixels apart, with a box around the current
     * theme.
     */
    public static void paintThemeSelect(Graphics gfx) {
        DrawUtil.drawButton(gfx, 90, 90, 140, 60, 2);
        DrawUtil.drawText(gfx, "\u9009\u62e9\u4e3b\u9898", 160, 119, 33, 16777159);
        // The box starts 2 pixels left of the swatch and is 4 pixels wider. Theme 2 frames x 158
        // to 182.
        DrawUtil.drawCornerBox(gfx, 116 + Theme.themeIndex * 22 - 2, 121, 24, 24, 0);
        for (int i = 0; i < 4; i++) {
            DrawUtil.fillRect(gfx, 116 + i * 22, 123, 20, 20, Theme.accentColors[i]);
        }
        paintArrows(gfx, 110, 120, 100, tick >> 3, false);
    }

    /**
     * Draws the background, soft keys and tab bar. Modes 3 and 4 draw one fixed label instead of
     * tabs.
     */
    private static void paintFrame(Graphics gfx) {
        int animOffset = 0;
        if (phase == -1) {
            // The selected tab's label bobs by 0 or 1 pixel only while the tab bar has focus.
            animOffset = tick >> 3;
        }
        paintBackground(gfx);
        gfx.setColor(Theme.colorText);
        gfx.fillRect(74, 20, 172, 21);
        paintSoftKeys(gfx);
        int tabOffset = 0;
        // Shop pages are 7 and 8, so an offset of 7 maps them to tabs 0 and 1.
        switch (menuType) {
            case 1:
            case 2:
                tabOffset = 7;
                break;
            case 3:
                DrawUtil.fillRect(gfx, 77, 21, 26, 20, Theme.colorMain);
                // Tab labels are 13-pixel rows of images[0]: 26 is row 2 and 65 is row 5, the
                // labels of the item and system tabs.
                DrawUtil.drawImageRegion(gfx, images[0], 0, 26, 36, 13, 0, 77, 23);
                return;
            case 4:
                DrawUtil.fillRect(gfx, 77, 21, 26, 20, Theme.colorMain);
                DrawUtil.drawImageRegion(gfx, images[0], 0, 65, 36, 13, 0, 77, 23);
                return;
        }
        // Tab i sits at x 76 + 28*i. The selected one is filled with the main colour and drawn two
        // pixels higher; the others are drawn as buttons.
        for (int i = 0; i < tabCount; i++) {
            if (i == page - tabOffset) {
                DrawUtil.fillRect(gfx, 76 + 28 * i + 1, 21, 26, 20, Theme.colorMain);
                DrawUtil.drawImageRegion(gfx, images[0], 0, 13 * i, 36, 13, 0, 76 + 28 * i + 1, 23 + animOffset);
            } else {
                DrawUtil.drawButton(gfx, 76 + 28 * i, 22, 28, 19, 2);
                DrawUtil.drawImageRegion(gfx, images[0], 0, 13 * i, 36, 13, 0, 76 + 28 * i + 1, 25);
            }
        }
    }

    /**
     * Draws three visible rows of currentList plus a detail box and scroll meter. Mode 0 is the
     * equipment candidate list: it follows listCursor and uses the equipment slot as the category.
     * Other modes follow subCursor and the mapped category.
     */
    private static void paintItemList(Graphics gfx, byte mode) {
        String text;
        int itemCursor = subCursor;
        int tabIndex = mapSlot(cursor);
        if (mode == 0) {
            itemCursor = listCursor;
            tabIndex = subCursor;
        }
        text = "\u7a7a";
        int textColor = 16777159;
        // Rows scrollTop to scrollTop + 2 are drawn 30 pixels apart. Rows past listSize show the
        // empty label.
        for (int i = scrollTop; i < scrollTop + 3; i++) {
            DrawUtil.drawButton(gfx, 105, 45 + (i - scrollTop) * 30, 120, 26, itemCursor == i ? 1 : 0);
            if (i < listSize) {
                // Id -2 is the unequip entry, labelled without a lookup.
                if (currentList[i][0] == -2) {
                    text = "\u5378\u4e0b";
                } else if (page == 7) {
                    text = BattleState.itemNames[tabIndex][currentList[i][0]];
                } else if (page == 3) {
                    text = BattleState.itemNames[tabIndex][currentList[i][0]];
                    // A recipe is drawn in the alert colour when either its material test or its
                    // second-ingredient test fails.
                    if (!meetsLevel(i) || !meetsRequirement(i)) {
                        textColor = 16711680;
                    } else {
                        textColor = 16777159;
                    }
                } else {
                    // Inventory rows append the count from column 1 to the item name.
                    text = new StringBuffer().append(BattleState.itemNames[tabIndex][currentList[i][0]]).append("x").append(currentList[i][1]).toString();
                }
            } else {
                text = "\u7a7a";
            }
            DrawUtil.drawText(gfx, text, 165, 45 + (i - scrollTop) * 30 + 14 - Theme.halfHeight, 17, textColor);
        }
        // With no rows, the detail box repeats the last text drawn, which is the empty label.
        if (listSize <= 0) {
            DrawUtil.drawButton(gfx, 105, 137, 120, 51, 0);
            DrawUtil.drawText(gfx, text, 165, 163 - Theme.halfHeight, 17, 16777159);
            return;
        }
        // The selected row's details are shown; the unequip entry gets a fixed description
        // instead.
        if (itemCursor > -1) {
            if (currentList[itemCursor][0] == -2) {
                DrawUtil.drawButton(gfx, 105, 137, 120, 51, 0);
                DrawUtil.drawText(gfx, "\u5378\u4e0b\u5f53\u524d\u88c5\u5907", 165, 163 - Theme.halfHeight, 17, 16777159);
            } else {
                paintItemDetail(gfx, cursor, 105, 137, tabIndex, currentList[itemCursor][0], mode);
            }
            DrawUtil.drawMeter(gfx, 231, 45, 7, 90, listSize, itemCursor);
            return;
        } else {
            // Before any row is selected, the first row's details are previewed.
            paintItemDetail(gfx, cursor, 105, 137, tabIndex, currentList[0][0], mode);
            DrawUtil.drawMeter(gfx, 231, 45, 7, 90, listSize, itemCursor);
        }
    }

    /**
     * Draws the crafting panel for the selected recipe. Column 1 is a material id in category 7,
     * column 2 its count, column 3 an optional second ingredient from the same category, and
     * column 4 the success percentage.
     */
    private static void paintRecipe(Graphics gfx, int y) {
        int itemCursor = subCursor;
        int tabIndex = mapSlot(cursor);
        DrawUtil.drawButton(gfx, 100, y, 120, 26, 1);
        DrawUtil.drawText(gfx, BattleState.itemNames[tabIndex][currentList[itemCursor][0]], 160, y + 14 - Theme.halfHeight, 17, 16777159);
        y += 27;
        DrawUtil.drawButton(gfx, 100, y, 120, 78, 0);
        DrawUtil.drawText(gfx, "\u9700\u8981\u7269\u54c1\uff1a", 105, y + 14 - Theme.halfHeight, 20, 16777159);
        y += 26;
        // Each ingredient line is dimmed when checkMaterials found it short.
        DrawUtil.drawText(gfx, new StringBuffer().append(BattleState.itemNames[7][currentList[itemCursor][1]]).append("x").append(currentList[itemCursor][2]).toString(), 160, y + 14 - Theme.halfHeight, 17, hasMaterial ? 16777159 : 11184810);
        y += 26;
        if (currentList[itemCursor][3] > -1) {
            DrawUtil.drawText(gfx, new StringBuffer().append(BattleState.itemNames[tabIndex][currentList[itemCursor][3]]).append("x1").toString(), 160, y + 14 - Theme.halfHeight, 17, hasSubMaterial ? 16777159 : 11184810);
        }
        y += 27;
        DrawUtil.drawButton(gfx, 100, y, 120, 26, 1);
        // The success rate is shown only when both ingredients are available.
        if (!hasMaterial || !hasSubMaterial) {
            DrawUtil.drawText(gfx, "\u6750\u6599\u4e0d\u8db3", 160, y + 14 - Theme.halfHeight, 17, 16711680);
        } else {
            DrawUtil.drawText(gfx, new StringBuffer().append("\u6210\u529f\u7387:").append(currentList[itemCursor][4]).append("%").toString(), 160, y + 14 - Theme.halfHeight, 17, 16777159);
        }
        // After the first confirm, a box asks for a second confirm before crafting.
        if (confirmCraft) {
            DrawUtil.drawCornerBox(gfx, 80, 105, 160, 30, 1);
            DrawUtil.drawText(gfx, "\u786e\u8ba4\u5408\u6210?", 160, 120 - Theme.halfHeight, 17, 16711680);
        }
    }

    /**
     * Sets the flags for the selected recipe and clears any pending confirmation, so a recipe must
     * be confirmed twice each time its menu opens.
     */
    private static void checkMaterials() {
        confirmCraft = false;
        hasMaterial = false;
        hasSubMaterial = false;
        int itemCursor = subCursor;
        int tabIndex = mapSlot(cursor);
        if (BattleState.inventory[7] != null) {
            for (int i = 0; i < BattleState.inventory[7].length; i++) {
                // The first category 7 entry with a matching id decides. For example, a recipe
                // needing 3 of an item against an entry holding 2 sets hasMaterial to false.
                if (currentList[itemCursor][1] == BattleState.inventory[7][i][0]) {
                    if (currentList[itemCursor][2] <= BattleState.inventory[7][i][1]) {
                        hasMaterial = true;
                        break;
                    }
                    hasMaterial = false;
                    break;
                }
            }
        }
        // Only the id of the second ingredient is compared, not a count, since crafting takes one
        // of it.
        if (currentList[itemCursor][3] > -1) {
            if (BattleState.inventory[tabIndex] != null) {
                for (int i = 0; i < BattleState.inventory[tabIndex].length; i++) {
                    if (currentList[itemCursor][3] == BattleState.inventory[tabIndex][i][0]) {
                        hasSubMaterial = true;
                        return;
                    }
                }
            }
        } else {
            hasSubMaterial = true;
        }
    }

    /**
     * Applies the same material-count test as checkMaterials to any row, without touching the
     * flags, so paintItemList can colour each recipe.
     */
    private static boolean meetsLevel(int index) {
        if (BattleState.inventory[7] != null) {
            for (int i = 0; i < BattleState.inventory[7].length; i++) {
                if (currentList[index][1] == BattleState.inventory[7][i][0]) {
                    if (currentList[index][2] <= BattleState.inventory[7][i][1]) {
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Checks, for a given row, that the second ingredient is present in the current category. A
     * row with no second ingredient (-1) passes.
     */
    private static boolean meetsRequirement(int index) {
        int tabIndex = mapSlot(cursor);
        if (currentList[index][3] > -1) {
            if (BattleState.inventory[tabIndex] != null) {
                for (int i = 0; i < BattleState.inventory[tabIndex].length; i++) {
                    if (currentList[index][3] == BattleState.inventory[tabIndex][i][0]) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    private static void paintItemDetail(Graphics gfx, int memberIndex, int x, int y, int category, int itemId, byte mode) {
        DrawUtil.drawButton(gfx, x, y, 120, 51, 0);
        byte yOffset = 0;
        if (mode != 2) {
            if (mode == 1) {
                yOffset = 8;
            }
        } else {
            // Column 1 is the base value. The buy page shows four times it, matching what
            // updateQuantityCost charges per item.
            int value = BattleState.itemStats[category][itemId][1];
            if (page == 7) {
                value *= 4;
            }
            DrawUtil.drawImageRegion(gfx, images[5], 0, 0, 13, 14, 0, 48 + x + 10, y + 4);
            // Rows 0 and 1 of images[0] label the price as buying or selling, chosen by page minus
            // 7.
            DrawUtil.drawImageRegion(gfx, images[0], 0, 13 * (page - 7), 24, 13, 0, x + 5, y + 4);
            DrawUtil.drawImageRegion(gfx, buttonSheet, 0, 66, 24, 11, 0, 24 + x + 5, y + 5);
            DrawUtil.drawNumber(gfx, value, 48 + x + 12 + 18, y + 8, 2, 20);
            yOffset = 15;
        }
        // Column 0, when not -1, is also what openTargetSelect fixes as the target. Here its name
        // row from iconSheet is drawn.
        if (BattleState.itemStats[category][itemId][0] != -1) {
            DrawUtil.resetClip(gfx);
            DrawUtil.drawImageRegion(gfx, iconSheet, 0, 11 * BattleState.itemStats[category][itemId][0], 36, 11, 0, x + 5, y + 5 + yOffset);
            DrawUtil.drawImageRegion(gfx, buttonSheet, 0, 55, 48, 11, 0, x + 5 + 36, y + 5 + yOffset);
            yOffset += 15;
        }
        // Mode 0 previews the before and after values of the category's two stats for the given
        // member.
        if (mode == 0) {
            paintStatChange(gfx, memberIndex, category, itemId, x + 6, y + 5 + yOffset, BattleState.statSlotIndices[category][0], 2);
            paintStatChange(gfx, memberIndex, category, itemId, x + 6, y + 5 + (byte)(yOffset + 15), BattleState.statSlotIndices[category][1], 3);
        } else if (mode == 1 && category == 7) {
            DrawUtil.drawText(gfx, "\u5408\u6210\u6750\u6599", 165, 163 - Theme.halfHeight, 17, 16777159);
        } else if (mode == 1 && category == 6 && itemId == 12) {
            DrawUtil.drawText(gfx, "\u6012\u6c14\u5168\u6ee1", 165, 163 - Theme.halfHeight, 17, 16777159);
        } else if (!paintItemBonus(gfx, x + 6, y + 5 + yOffset, category, itemId, 2)) {
            paintItemBonus(gfx, x + 6, y + 5 + yOffset, category, itemId, 3);
        } else {
            paintItemBonus(gfx, 162, y + 5 + yOffset, category, itemId, 3);
        }
    }

    /**
     * Draws one stat's current value, a marker and the value after using or equipping the item,
     * for the given member.
     */
    private static void paintStatChange(Graphics gfx, int memberIndex, int category, int itemId, int x, int y, byte stat, int column) {
        // A negative stat index means the category has no stat in this position, so nothing is
        // drawn.
        if (stat < 0) return;
        short value = 0;
        // Negative stat columns count as 0.
        if (BattleState.itemStats[category][itemId][column] >= 0) {
            value = BattleState.itemStats[category][itemId][column];
        }
        short baseValue = 0;
        int result;
        switch (stat) {
            // Stats 10 and 9 add to the current values in columns 3 and 2 and are capped at the
            // matching maxima. For example, 30 of 40 plus 25 shows 40.
            case 10:
                result = BattleState.currentStats[memberIndex][3] + value;
                baseValue = BattleState.currentStats[memberIndex][3];
                if (result > BattleState.maxStats[memberIndex][3]) {
                    result = BattleState.maxStats[memberIndex][3];
                }
                break;
            case 9:
                result = BattleState.currentStats[memberIndex][2] + value;
                baseValue = BattleState.currentStats[memberIndex][2];
                if (result > BattleState.maxStats[memberIndex][2]) {
                    result = BattleState.maxStats[memberIndex][2];
                }
                break;
            default:
                // For other stats, the bonus of the item equipped in the same slot is subtracted
                // first. With a maximum of 40, an equipped bonus of 6 and a new bonus of 10, the
                // result is 44.
                if (BattleState.equipment[memberIndex][category] > -1) {
                    // 扣除当前已装备物品的加成
                    short equippedBonus = 0;
                    if (BattleState.itemStats[category][BattleState.equipment[memberIndex][category]][column] >= 0) {
                        equippedBonus = BattleState.itemStats[category][BattleState.equipment[memberIndex][category]][column];
                    }
                    result = BattleState.maxStats[memberIndex][stat] - equippedBonus + value;
                } else {
                    result = BattleState.maxStats[memberIndex][stat] + value;
                }
                baseValue = BattleState.maxStats[memberIndex][stat];
                break;
        }
        DrawUtil.drawImageRegion(gfx, labelSheet, 0, 11 * labelRow[stat], 48, 11, 0, x, y);
        DrawUtil.drawNumber(gfx, baseValue, x + 24 + 2 + 20, y + 3, 2, 24);
        // The marker drawn from images[3] at x 0, 11 or 22 of the y 11 row shows whether the
        // result is higher, lower or unchanged.
        if (result < baseValue) {
            DrawUtil.drawImageRegion(gfx, images[3], 11, 11, 11, 11, 0, x + 24 + 2 + 21, y);
            DrawUtil.drawNumber(gfx, result, x + 24 + 2 + 33, y + 3, 2, 20);
        } else if (result > baseValue) {
            DrawUtil.drawImageRegion(gfx, images[3], 0, 11, 11, 11, 0, x + 24 + 2 + 21, y);
            DrawUtil.drawNumber(gfx, result, x + 24 + 2 + 33, y + 3, 2, 20);
        } else {
            DrawUtil.drawImageRegion(gfx, images[3], 22, 11, 11, 11, 0, x + 24 + 2 + 21, y);
            DrawUtil.drawNumber(gfx, result, x + 24 + 2 + 33, y + 3, 2, 20);
        }
    }

    /**
     * Draws a stat label and a positive bonus from the given column. It returns whether anything
     * was drawn, so callers can shift the next line.
     */
    private static boolean paintItemBonus(Graphics gfx, int x, int y, int category, int itemId, int column) {
        // The category's stat index for the column must exist, and the item's value must be above
        // 0.
        if (BattleState.statSlotIndices[category][column - 2] > -1 && BattleState.itemStats[category][itemId][column] > 0) {
            DrawUtil.drawImageRegion(gfx, labelSheet, 0, 11 * labelRow[BattleState.statSlotIndices[category][column - 2]], 48, 11, 0, x, y);
            DrawUtil.drawNumber(gfx, BattleState.itemStats[category][itemId][column], x + 24 + 7, y + 3, 2, 20);
            DrawUtil.drawImageRegion(gfx, BattleField.sharedImages[2], 65, 0, 5, 7, 0, x + 24 + 2, y + 3);
            return true;
        }
        return false;
    }

    /**
     * Fills the 176-by-204 panel at 72,18 and draws two inset outlines in the text and dark theme
     * colours.
     */
    public static void paintBackground(Graphics gfx) {
        DrawUtil.fillRect(gfx, 72, 18, 176, 204, Theme.colorMain);
        gfx.setColor(Theme.colorText);
        gfx.drawRect(73, 19, 173, 201);
        gfx.setColor(Theme.colorDark);
        gfx.drawRect(74, 20, 171, 199);
    }

    /**
     * Outside phase 0 the portrait always shows member 0, since the cursor is -1 while the tabs
     * have focus. Phase 0 adds moving arrows and uses a different button state.
     */
    private static void paintPortrait(Graphics gfx, int memberIndex) {
        int yOffset = 0;
        if (phase == 0) {
            yOffset = 1;
            paintArrows(gfx, 90, 73, 42, tick >> 3, false);
        } else {
            memberIndex = 0;
        }
        DrawUtil.drawButton(gfx, 90, 45, 42, 56, yOffset + 2);
        if (portrait != null) {
            // The member's offset pair is added to the panel origin. portrait may be null after a
            // page switch, in which case only the frame and name are drawn.
            DrawUtil.drawImageTransformed(gfx, portrait, 0, 72 + portraitOffsets[memberIndex << 1], 18 + portraitOffsets[(memberIndex << 1) + 1], 0);
        }
        paintNameBox(gfx, (byte) memberIndex, yOffset, 86, 102);
    }

    /**
     * Draws a 50-by-17 button with the name row from iconSheet; each name row is 11 pixels tall.
     */
    private static void paintNameBox(Graphics gfx, int nameIndex, int state, int x, int y) {
        DrawUtil.drawButton(gfx, x, y, 50, 17, state);
        DrawUtil.drawImageRegion(gfx, iconSheet, 0, 11 * nameIndex, 36, 11, 0, x + 7, y + 3);
    }

    /**
     * Draws "level" and the number in a box of the given width. A negative member is treated as 0.
     */
    private static void paintLevelBox(Graphics gfx, int memberIndex, int x, int y, int width) {
        if (memberIndex < 0) {
            memberIndex = 0;
        }
        DrawUtil.drawButton(gfx, x, y, width, 17, 0);
        DrawUtil.drawImageRegion(gfx, labelSheet, 0, 0, 24, 11, 0, x + 6, y + 3);
        // The shift binds after the subtractions, so the number sits at x + 30 + ((width - 34) >>
        // 1). Width 80 puts it at x + 53.
        DrawUtil.drawNumber(gfx, BattleState.getLevel((byte) memberIndex), x + 24 + 6 + (width - 24 - 10 >> 1), y + 5, 2, 17);
    }

    /**
     * Draws a stat's label from labelRow with the member's maximum from BattleState.maxStats.
     */
    private static void paintStat(Graphics gfx, int x, int y, byte stat, int memberIndex) {
        if (memberIndex < 0) {
            memberIndex = 0;
        }
        DrawUtil.drawImageRegion(gfx, labelSheet, 0, 11 * labelRow[stat], 24, 11, 0, x, y);
        DrawUtil.drawNumber(gfx, BattleState.maxStats[memberIndex][stat], x + 24 + 6, y + 2, 2, 20);
    }

    /**
     * The slot index doubles as the category when the equipped item's name is looked up.
     */
    private static void paintEquipName(Graphics gfx, int x, int y, byte slot, int memberIndex) {
        if (memberIndex < 0) {
            memberIndex = 0;
        }
        String text = "\u7a7a";
        if (BattleState.equipment[memberIndex][slot] != -1) {
            text = BattleState.itemNames[slot][BattleState.equipment[memberIndex][slot]];
        }
        DrawUtil.drawText(gfx, text, x, y, 20, 16777159);
    }

    /**
     * Draws two boxes: the value of getMoney with the first images[5] icon, and the value of
     * getCoins with the second.
     */
    public static void paintMoney(Graphics gfx) {
        DrawUtil.drawButton(gfx, 100, 198, 80, 20, 0);
        DrawUtil.drawImageRegion(gfx, images[5], 0, 0, 13, 14, 0, 105, 201);
        DrawUtil.drawNumber(gfx, BattleState.getMoney(), 148, 212, 2, 33);
        DrawUtil.drawButton(gfx, 180, 198, 40, 20, 0);
        DrawUtil.drawImageRegion(gfx, images[5], 13, 0, 13, 14, 0, 185, 201);
        DrawUtil.drawNumber(gfx, BattleState.getCoins(), 208, 212, 2, 33);
    }

    /**
     * Draws the quantity picker's price box, using the same first currency icon as paintMoney.
     */
    public static void paintPrice(Graphics gfx, int y, int price) {
        DrawUtil.drawButton(gfx, 120, y, 80, 19, 0);
        DrawUtil.drawImageRegion(gfx, images[5], 0, 0, 13, 14, 0, 130, y + 3);
        DrawUtil.drawNumber(gfx, price, 170, y + 14, 2, 33);
    }

    /**
     * Opens the message box. Keys are cleared so the key press that caused the message does not
     * also dismiss it.
     */
    public static void postMessage(String text, int color) {
        showMessage = true;
        messageText = text;
        messageColor = color;
        GameCanvas.clearKeys();
    }

    /**
     * Draws the message box and closes it on any key.
     */
    public static void paintMessage(Graphics gfx) {
        if (showMessage) {
            DrawUtil.drawCornerBox(gfx, 82, 100, 156, 40, 1);
            DrawUtil.drawText(gfx, messageText, 160, 120 - Theme.halfHeight, 17, messageColor);
            // Keys are cleared on dismissal so the same press does not reach the page underneath.
            if (GameCanvas.hasKeyPressed()) {
                showMessage = false;
                GameCanvas.clearKeys();
                // When smsEnabled is set, dismissing the text that updateQuantity posts for a
                // failed payment also calls GameCanvas.enterPage(-6, true).
                if (GameCanvas.smsEnabled && messageText.endsWith("\u91d1\u5e01\u4e0d\u8db3")) {
                    GameCanvas.enterPage(-6, true);
                }
            }
        }
    }

    /**
     * Opens the quantity picker for action 0 (discard), 1 (buy) or 2 (sell) on the selected row.
     * The quantity starts at 1 and the prompt is written into messageText.
     */
    private static void openQuantity(int action) {
        selectingItem = false;
        quantityMode = true;
        quantityAction = (byte) action;
        quantity = 1;
        switch (quantityAction) {
            case 0:
                // Discarding and selling are capped at the count owned, read from column 1 of the
                // inventory row.
                maxQuantity = currentList[subCursor][1];
                messageText = "\u4e22\u5f03\u6570\u91cf";
                break;
            case 1:
                maxQuantity = 99;
                messageText = "\u8d2d\u4e70\u6570\u91cf";
                break;
            case 2:
                maxQuantity = currentList[subCursor][1];
                messageText = "\u5356\u51fa\u6570\u91cf";
                break;
        }
        // The cost is computed once here, so the price box is right before the first key press.
        updateQuantityCost();
        GameCanvas.clearKeys();
    }

    /**
     * Draws the picker and handles its keys, because update() returns before page handling while
     * quantityMode is set.
     */
    private static void paintQuantity(Graphics gfx) {
        if (quantityMode) {
            DrawUtil.drawCornerBox(gfx, 87, 41, 146, 158, 1);
            DrawUtil.drawText(gfx, messageText, 160, 110, 33, 16777159);
            // Arrows are shown only when the quantity can change.
            if (maxQuantity > 1) {
                paintArrows(gfx, 145, 115, 30, tick >> 3, false);
            }
            DrawUtil.drawNumber(gfx, quantity, 160, 120, 2, 3);
            if (quantityCost > 0) {
                paintPrice(gfx, 140, quantityCost);
            }
            updateQuantity();
        }
    }

    /**
     * Changes, cancels or commits the picked quantity and updates BattleState for the chosen
     * action.
     */
    private static void updateQuantity() {
        if (GameCanvas.wasKeyPressed(262144)) {
            quantityMode = false;
        } else if (GameCanvas.wasKeyPressed(4112)) {
            quantity--;
            // The quantity wraps between 1 and the maximum. With a maximum of 5, going down from 1
            // gives 5, and going up from 5 gives 1.
            if (quantity < 1) quantity = maxQuantity;
            updateQuantityCost();
            return;
        } else if (GameCanvas.wasKeyPressed(8256)) {
            quantity++;
            if (quantity > maxQuantity) quantity = 1;
            updateQuantityCost();
            return;
        } else if (GameCanvas.wasKeyPressed(196640)) {
            quantityMode = false;
            switch (quantityAction) {
                case 0:
                    // A discard only removes the items below, with no money change.
                    break;
                case 1:
                    // addMoney's return value decides whether the purchase happens. When it
                    // fails, the item is not added and the list is not reloaded.
                    if (!BattleState.addMoney(-quantityCost)) {
                        postMessage("\u91d1\u5e01\u4e0d\u8db3", 16777159);
                        return;
                    }
                    BattleState.addItem((byte) mapSlot(cursor), (byte) currentList[subCursor][0], quantity);
                    loadItemList(mapSlot(cursor), true);
                    return;
                case 2:
                    // Selling credits the money first and then falls through to remove the items.
                    BattleState.addMoney(quantityCost);
                    break;
                default:
                    return;
            }
            // The list is reloaded with notifyEmpty set, so the cursor stays in place, or a
            // message shows if the category is now empty.
            BattleState.addItem((byte) mapSlot(cursor), (byte) currentList[subCursor][0], -quantity);
            loadItemList(mapSlot(cursor), true);
        }
    }

    /**
     * Recomputes the price from column 1 of the item's stats. Buying costs four times the base per
     * item, and selling pays the base.
     */
    private static void updateQuantityCost() {
        switch (quantityAction) {
            case 1:
                // With a base of 25 and a quantity of 3, buying costs 300, while selling the same
                // amount pays 75.
                quantityCost = BattleState.itemStats[mapSlot(cursor)][currentList[subCursor][0]][1] * 4 * quantity;
                return;
            case 2:
                quantityCost = BattleState.itemStats[mapSlot(cursor)][currentList[subCursor][0]][1] * quantity;
                return;
            default:
                quantityCost = 0;
                return;
        }
    }

    /**
     * Fills options for the selected row and opens the option menu. Each option code is also the
     * buttonSheet row drawn for it.
     */
    private static void openOptions() {
        selectingItem = true;
        choosingTarget = false;
        optionCursor = 0;
        switch (page) {
            case 1:
                if (BattleState.equipment[cursor][subCursor] == -1) {
                    optionCount = 1;
                    options = new byte[]{3};
                } else {
                    optionCount = 2;
                    options = new byte[]{0, 1};
                }
                break;
            // A recipe has one option, code 7, handled as the craft action in updateOptions.
            case 3:
                optionCount = 1;
                options = new byte[]{7};
                break;
            case 2:
                // Category 7 offers code 2 in item-selection mode and code 4 elsewhere. Category 6
                // offers code 2, plus code 4 outside item-selection mode.
                switch (mapSlot(cursor)) {
                    case 7:
                        if (menuType == 3) {
                            optionCount = 1;
                            options = new byte[]{2};
                        } else {
                            optionCount = 1;
                            options = new byte[]{4};
                        }
                        break;
                    default:
                        if (menuType == 3) {
                            optionCount = 1;
                            options = new byte[]{2};
                        } else {
                            optionCount = 2;
                            options = new byte[]{2, 4};
                        }
                        break;
                    // Equipment categories 0 to 5 offer codes 3 and 4.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        optionCount = 2;
                        options = new byte[]{3, 4};
                        break;
                }
                break;
        }
        // Clearing the target keeps a stale fixed target from locking the option cursor.
        targetIndex = -1;
        GameCanvas.clearKeys();
    }

    /**
     * Switches the option menu to member selection for the selected item, with three members to
     * pick from.
     */
    private static void openTargetSelect() {
        choosingTarget = true;
        selectingItem = true;
        optionCursor = 0;
        // Column 0 of the item's stats fixes the target when not -1; otherwise any of the three
        // members can be picked.
        targetIndex = BattleState.itemStats[mapSlot(cursor)][currentList[subCursor][0]][0];
        optionCount = 3;
        GameCanvas.clearKeys();
    }

    /**
     * Draws the option menu, or the member picker with a stat preview, and handles its keys from
     * here while selectingItem is set.
     */
    private static void paintOptions(Graphics gfx) {
        if (selectingItem) {
            DrawUtil.drawCornerBox(gfx, 87, 41, 146, 158, 1);
            if (choosingTarget) {
                if (targetIndex == -1) {
                    for (byte i = 0; i < optionCount; i++) {
                        // Three name boxes are centred 22 pixels apart, at y 55, 77 and 99. A
                        // fixed target is drawn alone at y 77, the middle position.
                        paintNameBox(gfx, i, optionCursor == i ? 1 : 0, 135, 120 - (optionCount * 22 >> 1) + 3 + i * 22 - 35);
                    }
                    // The preview follows the highlighted member, so the before and after values
                    // change as the cursor moves.
                    paintItemDetail(gfx, optionCursor, 100, 137, mapSlot(cursor), currentList[subCursor < 0 ? 0 : subCursor][0], (byte) 0);
                } else {
                    paintNameBox(gfx, (byte) targetIndex, 1, 135, 77);
                    paintItemDetail(gfx, targetIndex, 100, 137, mapSlot(cursor), currentList[subCursor < 0 ? 0 : subCursor][0], (byte) 0);
                }
            } else {
                switch (page) {
                    case 3:
                        // The crafting page shows its single craft button above the recipe panel.
                        paintOptionButton(gfx, 135, 45, 50, buttonSheet, options[0], 1);
                        paintRecipe(gfx, 65);
                        break;
                    default:
                        for (byte i = 0; i < optionCount; i++) {
                            // Buttons are centred around y 120. Two options land at y 95 and 125.
                            paintOptionButton(gfx, 135, 120 - (optionCount * 30 >> 1) + 5 + i * 30, 50, buttonSheet, options[i], optionCursor == i ? 1 : 0);
                        }
                        break;
                }
            }
            paintSoftKeys(gfx);
            updateOptions();
        }
    }

    /**
     * Handles keys for the option menu and member picker. Any path that reaches the end closes
     * both.
     */
    private static void updateOptions() {
        if (GameCanvas.wasKeyPressed(262144)) {
            selectingItem = false;
            choosingTarget = false;
            return;
        }
        if (GameCanvas.wasKeyPressed(16388)) {
            // A fixed target locks the cursor, so up and down do nothing.
            if (targetIndex == -1) {
                optionCursor--;
                if (optionCursor < 0) optionCursor = (byte)(optionCount - 1);
            }
            return;
        } else if (GameCanvas.wasKeyPressed(33024)) {
            if (targetIndex == -1) {
                optionCursor++;
                if (optionCursor > optionCount - 1) optionCursor = 0;
            }
            return;
        } else if (GameCanvas.wasKeyPressed(196640)) {
            // Keys are cleared before acting, so messages or lists opened below do not see the
            // same press.
            GameCanvas.clearKeys();
            switch (page) {
                case 1:
                    switch (options[optionCursor]) {
                        case 0:
                        case 3:
                            loadEquipCandidates((byte) subCursor, (byte) cursor, true);
                            break;
                        case 1:
                            BattleState.equipItem((byte) cursor, (byte) subCursor, (byte) -1);
                            break;
                    }
                    break;
                case 2:
                    if (choosingTarget) {
                        selectingItem = false;
                        choosingTarget = false;
                        // Second step after openTargetSelect: the menu closes first, then the item
                        // is used on or equipped to the member.
                        switch (mapSlot(cursor)) {
                            case 6:
                                // Category 6 items are applied as an effect to the chosen member,
                                // and the list is reloaded with the row kept.
                                BattleState.applyItemEffect(targetIndex != -1 ? (byte) targetIndex : optionCursor, (byte) currentList[subCursor][0]);
                                loadItemList(mapSlot(cursor), true);
                                return;
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // A fixed target overrides the cursor. Equipping still requires
                                // the member to be in the lineup.
                                byte targetCursor = optionCursor;
                                if (targetIndex != -1) {
                                    targetCursor = (byte) targetIndex;
                                }
                                if (checkInParty(targetCursor)) {
                                    BattleState.equipItem(targetCursor, (byte) mapSlot(cursor), (byte) currentList[subCursor][0]);
                                    loadItemList(mapSlot(cursor), true);
                                }
                                return;
                        }
                    } else {
                        // First step: codes 2 and 3 either hand the item back to BattleScreen or
                        // open the member picker, and code 4 opens the discard picker.
                        switch (options[optionCursor]) {
                            case 3:
                            case 2:
                                // In item-selection mode the menu closes and BattleScreen receives
                                // the chosen item instead of using it here.
                                if (menuType == 3) {
                                    BattleScreen.actionType = -1;
                                    // Encodes the item as category * 100 + id. For example,
                                    // category 6, item 12 becomes 612.
                                    BattleScreen.pendingItemId = (short)(mapSlot(cursor) * 100 + currentList[subCursor][0]);
                                    releaseImages();
                                    GameCanvas.setState(returnMode);
                                    return;
                                }
                                openTargetSelect();
                                return;
                            case 4:
                                // Discarding reuses the quantity picker with action 0; the option
                                // menu then closes below.
                                openQuantity(0);
                                break;
                        }
                    }
                    break;
                case 3:
                    // The first confirm only arms confirmCraft when both ingredients are present.
                    // The second confirm performs the attempt.
                    if (confirmCraft) {
                        // The craft succeeds when the value from MathUtil.randomRange(0, 100) is
                        // below the rate in column 4. On success one item is added and one second
                        // ingredient is removed.
                        if (MathUtil.randomRange(0, 100) < currentList[subCursor][4]) {
                            postMessage("\u5408\u6210\u6210\u529f", 16777159);
                            BattleState.addItem((byte) mapSlot(cursor), (byte) currentList[subCursor][0], 1);
                            if (currentList[subCursor][3] > -1) {
                                BattleState.addItem((byte) mapSlot(cursor), (byte) currentList[subCursor][3], -1);
                            }
                        } else {
                            postMessage("\u5408\u6210\u5931\u8d25", 16711680);
                        }
                        // The material count in column 2 is consumed whether the attempt succeeds
                        // or fails, and the result is then written to the selected save slot.
                        BattleState.addItem((byte) 7, (byte) currentList[subCursor][1], -currentList[subCursor][2]);
                        saveCurrentSlot();
                    } else if (hasMaterial && hasSubMaterial) {
                        confirmCraft = true;
                        return;
                    }
                    break;
            }
        } else {
            return;
        }
        selectingItem = false;
        choosingTarget = false;
    }

    /**
     * Returns whether the member is in the lineup, posting a message when not.
     */
    private static boolean checkInParty(int memberIndex) {
        if (!BattleState.isInLineup((byte) memberIndex)) {
            postMessage("\u4e0d\u5728\u961f\u4f0d\u4e2d", 16777159);
            return false;
        }
        return true;
    }

    /**
     * Draws a 19-pixel-tall button with the 11-pixel sprite row for the code, starting 12 pixels
     * left of the button's centre.
     */
    private static void paintOptionButton(Graphics gfx, int x, int y, int width, Image sprite, byte tabIndex, int state) {
        DrawUtil.drawButton(gfx, x, y, width, 19, state);
        DrawUtil.drawImageRegion(gfx, sprite, 0, 11 * tabIndex, 48, 11, 0, x + (width >> 1) - 12, y + 4);
    }

    /**
     * Draws a pair of arrows outside a span of the given width, each moved outward by the offset.
     * The mirrored flag swaps which arrow gets the 8192 transform.
     */
    private static void paintArrows(Graphics gfx, int x, int y, int width, int offset, boolean mirrored) {
        DrawUtil.drawImageRegion(gfx, images[3], 0, 0, 14, 11, mirrored ? 8192 : 0, x - 14 - offset, y);
        DrawUtil.drawImageRegion(gfx, images[3], 0, 0, 14, 11, mirrored ? 0 : 8192, x + width + offset, y);
    }

    /**
     * Resets the clip, then draws the two soft-key images at the bottom corners of the panel.
     */
    public static void paintSoftKeys(Graphics gfx) {
        DrawUtil.resetClip(gfx);
        DrawUtil.drawImageTransformed(gfx, images[1], 0, 76, 218, 36);
        DrawUtil.drawImageTransformed(gfx, images[2], 0, 244, 218, 40);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First run, main menu, settings, help and credits, quit confirm and the save slots. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Tests run in name order, a_ to d_, against one running game, and each starts on the screen
     * the previous one left.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        assertTrue("the first-run setup opens after the logo", Game.waitState(3, 10000));
    }

    @Test
    public void a_firstRunPicksThemeAndMusic() throws Exception {
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("Theme", "themeIndex"));
        Game.press(Game.LEFT, 2);
        // Moving left from index 0 wraps to 3.
        assertEquals("the themes wrap", 3, Game.num("Theme", "themeIndex"));
        Game.press(Game.FIRE, 2);
        assertTrue(Game.waitState(4, 2000));
        assertEquals("music on sets volume 4", 4, Game.num("BattleField", "volume"));
        assertEquals(0, Game.num("BattleField", "currentMusic"));
    }

    @Test
    public void b_mainMenuOpensHelpCreditsAndQuitConfirm() throws Exception {
        // State 5 shows help and the credits, and state 4 is the main menu, which each is left
        // back to.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, 3);
        Game.until(Game.FIRE, 5);
        assertTrue("help text", ((String[]) Game.get("GameCanvas", "helpLines")).length > 0);
        Game.until(Game.FIRE, 4);
        Game.press(Game.DOWN);
        Game.until(Game.FIRE, 5);
        Game.until(Game.FIRE, 4);
        Game.press(Game.DOWN);
        // State 12 is the quit confirm, and the right soft key backs out of it to the menu.
        Game.until(Game.FIRE, 12);
        Game.until(Game.RSOFT, 4);
        assertTrue("backing out of quit keeps the game running", Game.flag("GameCanvas", "running"));
    }

    @Test
    public void c_settingsChangeTheVolume() throws Exception {
        // The cursor is set directly as a byte to match the field's type.
        Game.set("GameCanvas", "menuCursor", Integer.valueOf(2).byteValue());
        Game.until(Game.FIRE, 3);
        // Each press moves the volume by one, so 4 becomes 6 and then 5.
        Game.press(Game.RIGHT, 2);
        assertEquals(6, Game.num("BattleField", "volume"));
        Game.press(Game.LEFT);
        assertEquals(5, Game.num("BattleField", "volume"));
        Game.until(Game.FIRE, 4);
    }

    @Test
    public void d_saveSlotsStartANewGameAndDeleteASave() throws Exception {
        Game.set("GameCanvas", "menuCursor", Integer.valueOf(0).byteValue());
        Game.until(Game.FIRE, 16);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("GameCanvas", "selectedSlot"));
        byte[][] slots = (byte[][]) Game.get("GameCanvas", "saveSlots");
        // A -1 at index 4 marks an empty slot, so setting it to 1 makes the slot appear used
        // without saving anything.
        assertEquals("slot 2 is empty", -1, slots[1][4]);
        slots[1][4] = 1;
        Game.press(Game.FIRE);
        assertEquals("a used slot offers enter or delete", 2, Game.num("GameCanvas", "slotPhase"));
        // DOWN picks delete, and the two presses then confirm it.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, 2);
        assertEquals("deleted", -1, ((byte[][]) Game.get("GameCanvas", "saveSlots"))[1][4]);
        Game.press(Game.FIRE);
        // The now-empty slot offers phase 1, where FIRE starts a new game.
        assertEquals(1, Game.num("GameCanvas", "slotPhase"));
        Game.press(Game.FIRE);
        assertTrue("the new game plays the prologue", Game.waitState(6, 3000));
        assertTrue(Game.flag("GameCanvas", "startNewGame"));
    }
}

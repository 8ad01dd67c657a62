import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game into the opening scene, and what the player does on the field map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.toField();
    }

    @Test
    public void a_newGameLoadsTheOpeningScene() throws Exception {
        assertEquals(10, Game.state());
        assertEquals(32, Game.num("GameCanvas", "sceneId"));
        assertEquals(32, Game.num("TileMap", "mapId"));
        assertEquals("t0", Game.get("TileMap", "layerOneName"));
        assertEquals("party and the scene's six actors", 10, Game.num("BattleField", "actorCount"));
        assertEquals("NPC ids come from the scene list", 39, Game.num(Game.actor(5), "actorId"));
        assertEquals(2, ((byte[]) Game.get("BattleState", "encounterKinds")).length);
        assertEquals("field music", 2, Game.num("BattleField", "currentMusic"));
        assertEquals("the cut-scene set quest 0", 0, Game.num("GameCanvas", "questProgress"));
        assertEquals("the script placed the party", 320, Game.num(Game.leader(), "posX"));
        assertTrue("visited on the world map", (((Long) Game.get("GameCanvas", "unlockFlags")).longValue() & 1L << 32) != 0);
    }

    @Test
    public void b_walkingMovesTheLeaderAndTheFollowers() throws Exception {
        Object follower = Game.actor(((Number) Game.element(Game.get("BattleState", "lineup"), 1)).intValue());
        int leaderX = Game.num(Game.leader(), "posX");
        int followerX = Game.num(follower, "posX");
        Game.hold(Game.RIGHT, 800);
        assertTrue(Game.num(Game.leader(), "posX") > leaderX + 20);
        assertTrue("the party follows", Game.num(follower, "posX") > followerX);
    }

    @Test
    public void c_leaderSwitchAndQuestHint() throws Exception {
        Game.press('#');
        assertEquals(1, ((Number) Game.element(Game.get("BattleState", "lineup"), 0)).intValue());
        Game.press('0');
        assertTrue(Game.flag("GameCanvas", "messageActive"));
        assertEquals("the hint of quest 0", "和村长说话", new String((char[]) Game.get("GameCanvas", "messageChars")));
        Game.until(Game.FIRE, 10);
        Game.closeMessage();
        assertFalse(Game.flag("GameCanvas", "messageActive"));
    }

    @Test
    public void d_talkingToAnNpcRunsItsScript() throws Exception {
        int money = Game.money();
        Game.walkFrom(256, 236, Game.UP, 500);
        assertEquals(4, Game.num("GameCanvas", "hoverId"));
        Game.press(Game.FIRE);
        assertTrue(Game.flag("GameCanvas", "messageActive"));
        for (int i = 0; i < 6 && !Game.flag("GameCanvas", "overlayActive"); i++) {
            Game.press(Game.FIRE);
        }
        assertEquals("the script's gold", money + 2000, Game.money());
        Game.press(Game.FIRE);
        assertFalse(Game.flag("GameCanvas", "overlayActive"));
    }

    @Test
    public void e_aChestGivesItsItemOnce() throws Exception {
        int materials = Game.count(7, 0);
        Game.walkFrom(224, 300, Game.UP, 500);
        Game.until(Game.UP, "GameCanvas", "hoverType", 128);
        assertEquals(128, Game.num("GameCanvas", "hoverType"));
        Game.press(Game.FIRE);
        assertEquals(materials + 3, Game.count(7, 0));
        Game.press(Game.FIRE, 2);
        assertEquals("an opened chest is empty", materials + 3, Game.count(7, 0));
    }

    @Test
    public void f_worldMapShowsTheScene() throws Exception {
        Game.until('1', 18);
        assertEquals(32, Game.num("GameCanvas", "selValue"));
        Game.press(Game.RIGHT);
        assertEquals("the cursor moves to the next scene", 33, Game.num("GameCanvas", "selValue"));
        Game.until(Game.RSOFT, 10);
    }

    @Test
    public void g_theCloudIsBoughtOnItsPurchasePageThenRidden() throws Exception {
        Game.until('9', -2);
        assertEquals(-1, Game.num("GameCanvas", "pageType"));
        Game.press(Game.LSOFT);
        assertTrue("bought with the code's own sendSms", ((Boolean) Game.call("GameCanvas", "isItemLocked", Integer.valueOf(3))).booleanValue());
        Game.until(Game.FIRE, 10);
        Game.press('9');
        assertTrue(Game.flag("GameCanvas", "cloudMode"));
        Game.hold(Game.UP, 400);
        Game.press(Game.FIRE);
        assertFalse("landed", Game.flag("GameCanvas", "cloudMode"));
    }

    @Test
    public void h_aTriggerTileWarpsOnceTheGameIsActivated() throws Exception {
        Game.walkFrom(40, 160, Game.LEFT, 600);
        assertEquals("the warp asks for activation first", -2, Game.state());
        assertEquals(-5, Game.num("GameCanvas", "pageType"));
        Game.press(Game.LSOFT, 2);
        assertTrue(((Boolean) Game.call("GameCanvas", "isItemLocked", Integer.valueOf(0))).booleanValue());
        Game.until(Game.FIRE, 10);
        Game.walkFrom(40, 160, Game.LEFT, 600);
        assertTrue(Game.waitState(7, 2000));
        assertTrue(Game.waitState(10, 5000));
        assertEquals(33, Game.num("GameCanvas", "sceneId"));
        assertEquals(33, Game.num("TileMap", "mapId"));
        assertEquals("the script's spawn point", 160, Game.num(Game.leader(), "posX"));
    }

    @Test
    public void i_backToTheMainMenuFreesTheWorld() throws Exception {
        Game.until(Game.LSOFT, 11);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, 4);
        Game.press(Game.FIRE, 2);
        assertTrue(Game.waitState(4, 5000));
        assertNull(Game.get("BattleField", "actors"));
        assertNull("the item tables too", Game.get("BattleState", "itemStats"));
        assertEquals(0, Game.num("BattleField", "currentMusic"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles are set up from the tables and then stop where the protection stops them: with the
 * decoded values not genuine, GameCanvas.checkKeyA reports a mismatch, so no turn advances.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.toField();
    }

    private static Object battle() throws Exception {
        return Game.get(Game.get("Midlet", "canvas"), "gameScene");
    }

    @Test
    public void a_aTriggerTileStartsTheScriptedBattle() throws Exception {
        Game.walkFrom(440, 160, Game.RIGHT, 600);
        assertEquals(9, Game.state());
        for (int i = 0; i < 5 && Game.state() == 9; i++) {
            Game.press(Game.FIRE);
        }
        assertTrue(Game.waitState(8, 5000));
        assertTrue(Game.flag("GameCanvas", "scriptedBattle"));
        assertEquals("boss battle music", 4, Game.num("BattleField", "currentMusic"));
        Object battle = battle();
        assertEquals(1, Game.num(battle, "enemyCount"));
        assertEquals("妖王", ((String[]) Game.get(battle, "unitNames"))[0]);
        assertEquals("the boss row's level", 3, ((byte[]) Game.get(battle, "enemyLevels"))[0]);
        Thread.sleep(500);
        assertEquals("the protection holds the turn", -1, Game.num(battle, "state"));
    }

    @Test
    public void b_theBattleShopAndBagServeTheBattle() throws Exception {
        int pills = Game.count(6, 0);
        Game.set("EquipmentScreen", "menuType", Integer.valueOf(2));
        Game.setState(8, 11, 11);
        assertEquals("the battle shop opens on its list", 1, Game.num("EquipmentScreen", "phase"));
        Game.press(Game.FIRE, 2);
        assertEquals(pills + 1, Game.count(6, 0));
        Game.until(Game.RSOFT, 8);
        Game.set("EquipmentScreen", "menuType", Integer.valueOf(3));
        Game.setState(8, 11, 11);
        Game.press(Game.FIRE, 2);
        assertEquals(8, Game.state());
        assertEquals("pill 0 chosen for the battle", 600, Game.num("BattleScreen", "pendingItemId"));
    }

    @Test
    public void c_leavingTheScriptedBattleResumesItsScript() throws Exception {
        Game.setState(8, 14, 9);
        for (int i = 0; i < 5 && Game.state() != 10; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(10, Game.state());
        assertEquals("the script set quest 1", 1, Game.num("GameCanvas", "questProgress"));
        assertEquals("the prologue party is back at level 1", 1, ((Number) Game.call("BattleState", "getLevel", Integer.valueOf(0))).intValue());
    }

    @Test
    public void d_aRoamingMonsterStartsARandomBattle() throws Exception {
        for (int i = 0; i < 3 && Game.state() == 10; i++) {
            Game.walkFrom(Game.num(Game.actor(9), "posX"), 150, Game.UP, 800);
        }
        assertTrue(Game.waitState(8, 5000));
        assertEquals("random battle music", 3, Game.num("BattleField", "currentMusic"));
        assertEquals(2, Game.num("BattleScreen", "baseLevel"));
        Object battle = battle();
        int enemies = Game.num(battle, "enemyCount");
        assertTrue(enemies >= 1 && enemies <= 3);
        for (int i = 0; i < enemies; i++) {
            int kind = ((byte[]) Game.get(battle, "enemyKinds"))[i];
            assertTrue("kinds from the scene's list", kind == 0 || kind == 1);
            int level = ((byte[]) Game.get(battle, "enemyLevels"))[i];
            assertTrue(level >= 1 && level <= 3);
        }
        assertNotNull(((Object[]) Game.get(battle, "units"))[3 + enemies - 1]);
        assertEquals(-1, Game.num(battle, "state"));
        assertTrue(Game.setState(8, 14, 10));
    }

    @Test
    public void e_theEndingPlaysFromTheScript() throws Exception {
        for (int i = 0; i < 3 && Game.num("GameCanvas", "hoverId") != 4; i++) {
            Game.walkFrom(256, 236, Game.UP, 500);
        }
        Game.press(Game.FIRE);
        assertTrue(Game.waitState(15, 2000));
        Game.hold(Game.DOWN, 12000);
        assertTrue(Game.flag("GameCanvas", "storyWaitKey"));
        Game.until(Game.FIRE, 10);
    }
}

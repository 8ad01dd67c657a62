import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: experience, item counts, money, the save record. */
public class RulesTest {
    /**
     * All four tests share this one game state and run in no fixed order, so each test sets the
     * values it checks itself.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.toField();
    }

    private static Object call(String name, Object... args) throws Exception {
        return Game.call("BattleState", name, args);
    }

    private static int level(int member) throws Exception {
        return ((Number) call("getLevel", Integer.valueOf(member))).intValue();
    }

    @Test
    public void experienceCarriesOverLevelsAndStopsAt99() throws Exception {
        call("setupUnits", Boolean.FALSE);
        // Read before any experience is gained, so the growth check below compares against the
        // starting stat.
        short[][] base = (short[][]) Game.get("BattleState", "baseStats");
        int attack = base[0][0];
        // 48 is exactly 12 + 36, so member 0 reaches level 3 with no experience carried over,
        // which is why 0 is asserted next.
        call("gainExperience", Byte.valueOf((byte) 0), Integer.valueOf(48));
        assertEquals("12 to level 2, 36 to level 3", 3, level(0));
        assertEquals(0, ((Number) call("getExperience", Integer.valueOf(0))).intValue());
        // Each level gained adds the member's levelGrowth entry once, so two levels add it twice.
        assertEquals("two levels of growth", attack + 2 * ((byte[][]) Game.get("BattleState", "levelGrowth"))[0][0], ((short[][]) Game.get("BattleState", "baseStats"))[0][0]);
        short[][] max = (short[][]) Game.get("BattleState", "maxStats");
        assertEquals("a level-up refills HP", max[0][2], ((short[][]) Game.get("BattleState", "currentStats"))[0][2]);
        // 35 stays under the 72 needed for level 4, so the level holds at 3.
        call("gainExperience", Byte.valueOf((byte) 0), Integer.valueOf(35));
        assertEquals("72 needed for level 4", 3, level(0));
        ((byte[]) Game.get("BattleState", "unitLevels"))[1] = 99;
        // At level 99 a gain of 100000 leaves 59400 experience and no level above 99.
        call("gainExperience", Byte.valueOf((byte) 1), Integer.valueOf(100000));
        assertEquals(99, level(1));
        assertEquals(59400, ((Number) call("getExperience", Integer.valueOf(1))).intValue());
    }

    @Test
    public void itemCountsGrowShrinkAndDisappearAtZero() throws Exception {
        // Taking from a stack that is not there creates nothing and leaves the count at 0, never
        // negative.
        call("addItem", Byte.valueOf((byte) 7), Byte.valueOf((byte) 2), Integer.valueOf(-1));
        assertEquals("nothing to take", 0, Game.count(7, 2));
        call("addItem", Byte.valueOf((byte) 7), Byte.valueOf((byte) 2), Integer.valueOf(4));
        call("addItem", Byte.valueOf((byte) 7), Byte.valueOf((byte) 2), Integer.valueOf(3));
        assertEquals(7, Game.count(7, 2));
        // Rows are counted while the stack exists, so its removal shows as exactly one row fewer.
        int rows = ((short[][]) Game.element(Game.get("BattleState", "inventory"), 7)).length;
        call("addItem", Byte.valueOf((byte) 7), Byte.valueOf((byte) 2), Integer.valueOf(-7));
        assertEquals("an empty stack is removed", rows - 1, ((short[][]) Game.element(Game.get("BattleState", "inventory"), 7)).length);
    }

    @Test
    public void spendingMoreThanTheGoldIsRefused() throws Exception {
        call("setMoney", Integer.valueOf(100));
        // Spending one more than the 100 held is refused and leaves the money unchanged, while
        // spending exactly all of it is allowed.
        assertFalse(((Boolean) call("addMoney", Integer.valueOf(-101))).booleanValue());
        assertEquals(100, Game.money());
        assertTrue(((Boolean) call("addMoney", Integer.valueOf(-100))).booleanValue());
        assertEquals(0, Game.money());
    }

    @Test
    public void theSaveRecordRoundTrips() throws Exception {
        call("setMoney", Integer.valueOf(4321));
        Game.set("GameCanvas", "questProgress", Integer.valueOf(1));
        // Flag 5 is stored as bit 5 of totalScore, which is why totalScore is zeroed before the
        // load and masked with 1L << 5 after it.
        Game.call("Creature", "setFlag", Integer.valueOf(5));
        call("addItem", Byte.valueOf((byte) 5), Byte.valueOf((byte) 3), Integer.valueOf(2));
        ((byte[][]) Game.get("BattleState", "equipment"))[2][4] = 7;
        ((byte[]) Game.get("BattleState", "unitLevels"))[2] = 12;
        assertTrue(((Boolean) Game.call("GameCanvas", "saveRecordNamed", "xxII_l2")).booleanValue());
        // Every saved value is cleared here so the asserts after the load can only pass if the
        // record restored it.
        call("setMoney", Integer.valueOf(0));
        Game.set("GameCanvas", "questProgress", Integer.valueOf(0));
        Game.set("GameCanvas", "totalScore", Long.valueOf(0));
        call("addItem", Byte.valueOf((byte) 5), Byte.valueOf((byte) 3), Integer.valueOf(-2));
        ((byte[][]) Game.get("BattleState", "equipment"))[2][4] = -1;
        ((byte[]) Game.get("BattleState", "unitLevels"))[2] = 1;
        assertTrue(((Boolean) Game.call("GameCanvas", "loadCharacterSlot", "xxII_l2")).booleanValue());
        assertEquals(4321, Game.money());
        assertEquals(1, Game.num("GameCanvas", "questProgress"));
        assertEquals("the chest flag", 1L << 5, ((Long) Game.get("GameCanvas", "totalScore")).longValue() & 1L << 5);
        assertEquals(2, Game.count(5, 3));
        assertEquals(7, ((byte[][]) Game.get("BattleState", "equipment"))[2][4]);
        assertEquals("levels come from the slot summary", 12, level(2));
        assertEquals(32, Game.num("GameCanvas", "sceneId"));
    }
}

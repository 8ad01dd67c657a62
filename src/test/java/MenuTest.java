import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The NPC shop, the in-game menu's tabs, the lottery, and a save loaded back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.toField();
        talkTo(256, 4);
        for (int i = 0; i < 6 && Game.money() < 2500; i++) {
            Game.press(Game.FIRE);
        }
        Game.closeOverlay();
        Game.walkFrom(224, 300, Game.UP, 500);
        Game.until(Game.UP, "GameCanvas", "hoverType", 128);
        for (int i = 0; i < 3 && Game.count(7, 0) == 0; i++) {
            Game.press(Game.FIRE);
        }
        Game.closeOverlay();
        assertEquals("gold from the village head", 2500, Game.money());
        assertEquals("materials from the chest", 3, Game.count(7, 0));
    }

    /** Steps up to the NPC standing at (x, 192 or 160) and talks until its script hands over. */
    private static void talkTo(int x, int id) throws Exception {
        Game.closeMessage();
        for (int i = 0; i < 3 && Game.num("GameCanvas", "hoverId") != id; i++) {
            Game.walkFrom(x, id == 39 || id == 5 ? 204 : 236, Game.UP, 500);
        }
        assertEquals(id, Game.num("GameCanvas", "hoverId"));
        Game.press(Game.FIRE);
    }

    private static int attack() throws Exception {
        return ((short[][]) Game.get("BattleState", "maxStats"))[0][0];
    }

    @Test
    public void a_shopBuysAtFourTimesThePriceAndSellsAtThePrice() throws Exception {
        talkTo(288, 39);
        Game.until(Game.FIRE, 11);
        assertEquals(1, Game.num("EquipmentScreen", "menuType"));
        assertEquals("the buy page", 7, Game.num("EquipmentScreen", "page"));
        int pills = Game.count(6, 0);
        Game.press(Game.FIRE, 3);
        assertTrue(Game.flag("EquipmentScreen", "quantityMode"));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("two pills of price 5", 2500 - 40, Game.money());
        assertEquals(pills + 2, Game.count(6, 0));
        Game.press(Game.RSOFT, 2);
        Game.press(Game.RIGHT);
        assertEquals("the sell page", 8, Game.num("EquipmentScreen", "page"));
        Game.press(Game.FIRE, 4);
        assertEquals(2500 - 40 + 5, Game.money());
        assertEquals(pills + 1, Game.count(6, 0));
    }

    @Test
    public void b_notEnoughGoldBuysNothingAndOffersGold() throws Exception {
        Game.press(Game.RSOFT, 2);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE, 3);
        assertEquals("one weapon of price 10", 2465 - 40, Game.money());
        assertEquals(1, Game.count(0, 1));
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals("99 weapons cost 3960", 2425, Game.money());
        assertEquals(1, Game.count(0, 1));
        assertEquals("金币不足", Game.get("EquipmentScreen", "messageText"));
        Game.press(Game.FIRE);
        assertEquals(-2, Game.state());
        assertEquals("the gold offer", -6, Game.num("GameCanvas", "pageType"));
        Game.until(Game.RSOFT, 11);
        Game.press(Game.RSOFT, 2);
        Game.until(Game.RSOFT, 10);
    }

    @Test
    public void c_equipAndTakeOffChangeTheStats() throws Exception {
        Game.until(Game.LSOFT, 11);
        assertEquals(0, Game.num("EquipmentScreen", "menuType"));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE, 2);
        assertEquals("the weapon list", 1, Game.num("EquipmentScreen", "phase"));
        int equipped = attack();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        byte[][] equipment = (byte[][]) Game.get("BattleState", "equipment");
        assertEquals(1, equipment[0][0]);
        assertEquals("weapon 44 gave 45, weapon 1 gives 2", equipped - 43, attack());
        assertEquals("the old weapon is back in the bag", 1, Game.count(0, 44));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(-1, equipment[0][0]);
        assertEquals(equipped - 45, attack());
        Game.press(Game.RSOFT, 2);
    }

    @Test
    public void d_itemsAreUsedOnAMemberAndDropped() throws Exception {
        Game.press(Game.RIGHT);
        assertEquals(2, Game.num("EquipmentScreen", "page"));
        short[][] stats = (short[][]) Game.get("BattleState", "currentStats");
        stats[0][2] = 1;
        int pills = Game.count(6, 0);
        Game.press(Game.FIRE, 4);
        assertTrue(Game.flag("EquipmentScreen", "choosingTarget"));
        Game.press(Game.FIRE);
        assertEquals(pills - 1, Game.count(6, 0));
        assertEquals("pill 0 restores 50 HP", 51, ((short[][]) Game.get("BattleState", "currentStats"))[0][2]);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, 2);
        assertEquals(pills - 2, Game.count(6, 0));
        // A pill whose column 0 names member 1 locks the target cursor on member 1.
        short[][][] items = (short[][][]) Game.get("BattleState", "itemStats");
        items[6][0][0] = 1;
        stats[0][2] = 1;
        stats[1][2] = 1;
        for (int i = 0; i < 5 && !Game.flag("EquipmentScreen", "choosingTarget"); i++) {
            Game.press(Game.FIRE);
        }
        for (int i = 0; i < 5 && Game.flag("EquipmentScreen", "choosingTarget"); i++) {
            Game.press(Game.FIRE);
        }
        items[6][0][0] = -1;
        assertEquals("a pill fixed to member 1 heals member 1", 51, stats[1][2]);
        assertEquals(1, stats[0][2]);
        Game.press(Game.RSOFT, 2);
    }

    @Test
    public void e_craftingUsesARecipesMaterials() throws Exception {
        Game.press(Game.RIGHT);
        assertEquals(3, Game.num("EquipmentScreen", "page"));
        int weapons = Game.count(0, 1);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE, 4);
        assertEquals("one material used", 2, Game.count(7, 0));
        String result = (String) Game.get("EquipmentScreen", "messageText");
        assertEquals(result, result.equals("合成成功") ? weapons + 1 : weapons, Game.count(0, 1));
        Game.press(Game.FIRE);
        Game.press(Game.RSOFT, 2);
    }

    @Test
    public void f_questsShowTheirHints() throws Exception {
        Game.press(Game.RIGHT);
        assertEquals(4, Game.num("EquipmentScreen", "page"));
        Game.press(Game.FIRE, 2);
        assertEquals("和村长说话", new String((char[]) Game.get("GameCanvas", "messageChars")));
        Game.closeMessage();
        Game.until(Game.RSOFT, "EquipmentScreen", "phase", -1);
        int stage = Game.num("GameCanvas", "questProgress");
        String[] texts = (String[]) Game.get("ScriptRunner", "textTable");
        // Eight quests, two lines each, so the six-row list scrolls.
        String[] eight = new String[16];
        for (int i = 0; i < eight.length; i++) {
            eight[i] = texts[i % texts.length];
        }
        Game.set("ScriptRunner", "textTable", eight);
        Game.set("GameCanvas", "questProgress", Integer.valueOf(7));
        Game.until(Game.FIRE, "EquipmentScreen", "phase", 0);
        for (int i = 1; i <= 6; i++) {
            Game.until(Game.DOWN, "EquipmentScreen", "cursor", i);
        }
        assertEquals("the list scrolled", 2, Game.num("EquipmentScreen", "scrollOffset"));
        Game.until(Game.RSOFT, "EquipmentScreen", "phase", -1);
        Game.until(Game.FIRE, "EquipmentScreen", "phase", 0);
        assertEquals("the newest quests show again", 0, Game.num("EquipmentScreen", "scrollOffset"));
        Game.until(Game.RSOFT, "EquipmentScreen", "phase", -1);
        Game.set("GameCanvas", "questProgress", Integer.valueOf(stage));
        Game.set("ScriptRunner", "textTable", texts);
    }

    @Test
    public void g_systemSavesAfterItsPurchaseAndSetsVolumeAndTheme() throws Exception {
        Game.press(Game.RIGHT);
        assertEquals(5, Game.num("EquipmentScreen", "page"));
        Game.press(Game.FIRE, 2);
        assertEquals("saving asks for instant save", -3, Game.num("GameCanvas", "pageType"));
        Game.press(Game.LSOFT);
        Game.until(Game.FIRE, 11);
        Game.press(Game.FIRE, 2);
        assertEquals("存档成功", Game.get("EquipmentScreen", "archiveMessage"));
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        int volume = Game.num("BattleField", "volume");
        Game.press(Game.LEFT);
        assertEquals(volume - 1, Game.num("BattleField", "volume"));
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("Theme", "themeIndex"));
        Game.press(Game.FIRE);
        Game.press(Game.RSOFT);
        Game.until(Game.RSOFT, 10);
    }

    @Test
    public void h_lotteryCostsGoldAndGivesAPrize() throws Exception {
        int money = Game.money();
        talkTo(384, 44);
        Game.until(Game.FIRE, 17);
        Game.press(Game.FIRE);
        assertEquals(money - 1000, Game.money());
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.flag("GameCanvas", "overlayActive");
            }
        }, 15000));
        int prize = Game.num("GameCanvas", "overlayType");
        assertTrue("gold or an item", prize == -5 || prize == -4);
        Game.press(Game.FIRE);
        Game.until(Game.RSOFT, 10);
    }

    @Test
    public void i_aSaveLoadsBack() throws Exception {
        talkTo(352, 5);
        Game.until(Game.FIRE, 11);
        assertEquals("the save spirit", 4, Game.num("EquipmentScreen", "menuType"));
        Game.press(Game.FIRE);
        Game.until(Game.FIRE, 10);
        int money = Game.money();
        int x = Game.num(Game.leader(), "posX");
        Game.call("BattleState", "setMoney", Integer.valueOf(1));
        Game.set("GameCanvas", "questProgress", Integer.valueOf(1));
        Game.setState(10, 13, 4);
        Game.until(Game.FIRE, 16);
        Game.press(Game.FIRE, 2);
        assertTrue(Game.waitState(7, 2000));
        assertTrue(Game.waitState(10, 8000));
        assertEquals(money, Game.money());
        assertEquals(0, Game.num("GameCanvas", "questProgress"));
        assertEquals(x, Game.num(Game.leader(), "posX"));
        assertNotNull("the item tables are loaded again", Game.get("BattleState", "itemStats"));
        assertFalse(Game.flag("GameCanvas", "cloudMode"));
    }
}

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless and in this process, behind the start check, and
 * reaches its classes (loaded by MicroEmulator's class loader) by reflection.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    private static ClassLoader loader;

    private Game() {
    }

    /** Starts the game once per test JVM and waits for its canvas. */
    public static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "320", "240", "BehindStartCheck"});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && loader == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            }
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return get("Midlet", "canvas") != null;
            }
        }, 10000);
    }

    public static Class type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static boolean flag(String cls, String name) throws Exception {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        Field f = field(type(cls), name);
        if (f.getType() == byte.class) {
            f.setByte(null, ((Number) value).byteValue());
        } else if (f.getType() == short.class) {
            f.setShort(null, ((Number) value).shortValue());
        } else if (f.getType() == long.class) {
            f.setLong(null, ((Number) value).longValue());
        } else {
            f.set(null, value);
        }
    }

    public static Object element(Object array, int i) {
        return Array.get(array, i);
    }

    /** Calls a static method of the game on its own thread's classes; arguments match by count. */
    public static Object call(String cls, String name, Object... args) throws Exception {
        Method[] methods = type(cls).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    public static int state() throws Exception {
        return num("GameCanvas", "state");
    }

    /** Presses and releases a key, then lets the game see it on its next frames. */
    public static void press(int keyCode) throws Exception {
        Object canvas = get("Midlet", "canvas");
        Method pressed = type("GameCanvas").getMethod("keyPressed", int.class);
        Method released = type("GameCanvas").getMethod("keyReleased", int.class);
        pressed.invoke(canvas, Integer.valueOf(keyCode));
        Thread.sleep(120);
        released.invoke(canvas, Integer.valueOf(keyCode));
        Thread.sleep(120);
    }

    public static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Advances an open message box until it closes. */
    public static void closeMessage() throws Exception {
        for (int i = 0; i < 5 && flag("GameCanvas", "messageActive"); i++) {
            press(FIRE);
        }
    }

    /** Advances an open overlay (gold, an item) until it closes. */
    public static void closeOverlay() throws Exception {
        for (int i = 0; i < 5 && flag("GameCanvas", "overlayActive"); i++) {
            press(FIRE);
        }
    }

    public static void hold(int keyCode, int ms) throws Exception {
        Object canvas = get("Midlet", "canvas");
        type("GameCanvas").getMethod("keyPressed", int.class).invoke(canvas, Integer.valueOf(keyCode));
        Thread.sleep(ms);
        type("GameCanvas").getMethod("keyReleased", int.class).invoke(canvas, Integer.valueOf(keyCode));
        Thread.sleep(120);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static boolean waitFor(Condition c, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }

    /** Presses a key until the game reaches a state. */
    public static void until(int keyCode, int s) throws Exception {
        for (int i = 0; i < 20 && state() != s; i++) {
            press(keyCode);
            waitState(s, 400);
        }
    }

    /** Presses a key until a static field of the game holds a value. */
    public static void until(int keyCode, String cls, String name, int value) throws Exception {
        for (int i = 0; i < 5 && num(cls, name) != value; i++) {
            press(keyCode);
        }
    }

    /** First run: default theme, music on, then the main menu. */
    public static void toMenu() throws Exception {
        start();
        waitState(3, 10000);
        press(FIRE);
        until(FIRE, 4);
        press(FIRE);
    }

    /** A new game in slot 1, through the prologue and the opening cut-scene, to free roam. */
    public static void toField() throws Exception {
        toMenu();
        until(FIRE, 16);
        until(FIRE, 6);
        until(LSOFT, 7);
        waitState(9, 8000);
        until(FIRE, 10);
    }

    /** The field actor that leads the party. */
    public static Object leader() throws Exception {
        return actor(((Number) element(get("BattleState", "lineup"), 0)).intValue());
    }

    public static Object actor(int i) throws Exception {
        return element(get("BattleField", "actors"), i);
    }

    /** Puts the leader and the camera at (x, y) and walks it a few steps in a direction, as the player would. */
    public static void walkFrom(int x, int y, int keyCode, int ms) throws Exception {
        Object a = leader();
        a.getClass().getMethod("setPosition", int.class, int.class, byte.class).invoke(a, Integer.valueOf(x), Integer.valueOf(y), Byte.valueOf((byte) 0));
        call("TileMap", "setPosition", Integer.valueOf(x - 160), Integer.valueOf(y - 120));
        Thread.sleep(150);
        hold(keyCode, ms);
    }

    public static int count(int table, int id) throws Exception {
        short[][] items = (short[][]) element(get("BattleState", "inventory"), table);
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == id) {
                return items[i][1];
            }
        }
        return 0;
    }

    public static int money() throws Exception {
        return ((Number) call("BattleState", "getMoney")).intValue();
    }

    public static boolean waitState(final int s, int ms) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state() == s;
            }
        }, ms);
    }

    /** Waits until the game thread runs frames in state s with no fade under way. */
    public static boolean settled(final int s, int ms) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state() == s && !flag("GameCanvas", "transitionActive") && num("GameCanvas", "frameCounter") > 1;
            }
        }, ms);
    }

    /**
     * Once the game has settled in state from, sets state to from this thread, and does it again
     * where the game thread overwrote it (a fade that ends applies its own state) before state s settled.
     */
    public static boolean setState(int from, int to, int s) throws Exception {
        for (int i = 0; i < 5 && settled(from, 5000); i++) {
            call("GameCanvas", "setState", Integer.valueOf(to));
            if (settled(s, 5000)) {
                return true;
            }
        }
        return settled(s, 0);
    }
}

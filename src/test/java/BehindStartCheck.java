import java.lang.reflect.Field;

/**
 * Starts the game as the splash canvas leaves it once its start check is done: startupPhase 1
 * and decoded values present but not genuine, so GameCanvas.checkKeyA/B/C report a mismatch as
 * written. Nothing reads, makes or decodes /_bb.
 */
public class BehindStartCheck extends Midlet {
    public void startApp() {
        try {
            Field phase = GameCanvas.class.getDeclaredField("startupPhase");
            phase.setAccessible(true);
            phase.setInt(null, 1);
            Field values = GameCanvas.class.getDeclaredField("obfuscatedStrings");
            values.setAccessible(true);
            String[] strings = (String[]) values.get(null);
            for (int i = 0; i < strings.length; i++) {
                strings[i] = "";
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        initInstance();
        showGame();
    }
}

import java.util.Random;

public final class MathUtil {
    private static Random random = new Random();

    public static short toUnsigned(byte value) {
        return (short) (value & 0xFF);
    }

    /**
     * Selection-style sort by ascending y, in place, so lower units draw later; inactive slots are
     * never moved from a position they already hold as the outer index.
     */
    public static int[] sortByY(int[] indices) {
        int count = indices.length;

        for (int i = 0; i < count - 1; i++) {
            if (BattleField.actors[indices[i]].onScreen) {
                for (int j = i + 1; j < count; j++) {
                    if (BattleField.actors[indices[j]].onScreen && BattleField.actors[indices[j]].posY < BattleField.actors[indices[i]].posY) {
                        int tmp = indices[j];
                        indices[j] = indices[i];
                        indices[i] = tmp;
                    }
                }
            }
        }

        return indices;
    }

    /**
     * Big-endian unsigned pair, e.g. high 0x01, low 0xFF gives 511.
     */
    public static int pack(byte high, byte low) {
        return (toUnsigned(high) << 8) | toUnsigned(low);
    }

    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Inclusive range; the bounds are swapped if reversed.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }

        int rand;
        // -(rand + 1) maps every negative value, Integer.MIN_VALUE too, to 0 or above.
        if ((rand = random.nextInt()) < 0) {
            rand = -(rand + 1);
        }

        // For min 2 and max 5 the remainder is 0..3, giving 2..5.
        return rand % (max - min + 1) + min;
    }
}

package app.math;

/**
 * 定点数学工具。角度为整数度，sin/cos 结果为 16.16 定点数（1.0 = 65536）。
 */
public final class MathUtil {

    /** sin of 0..90 degrees in 16.16. */
    private static final int[] SIN_TABLE = {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
        11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
        22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
        32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
        42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
        50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
        56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
        61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
        64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
        65536
    };

    private MathUtil() {
    }

    /**
     * Any whole angle, negative ones too, is brought into 0..359 first.
     */
    public static int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SIN_TABLE[deg];
        } else if (deg <= 180) {
            return SIN_TABLE[180 - deg];
        } else if (deg <= 270) {
            return -SIN_TABLE[deg - 180];
        }
        return -SIN_TABLE[360 - deg];
    }

    public static int cos(int deg) {
        return sin(90 - deg);
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Arc tangent of a 16.16 ratio, in whole degrees from -89 to 89: the largest angle whose
     * tangent does not exceed |t|, with the sign of t.
     */
    public static int atan(long t) {
        long a = t < 0 ? -t : t;
        int deg = 0;
        // tan(d + 1) <= a  is  sin(d + 1) * 65536 <= a * cos(d + 1).
        while (deg < 90 && (long) SIN_TABLE[deg + 1] * 65536 <= a * SIN_TABLE[89 - deg]) {
            deg++;
        }
        return t < 0 ? -deg : deg;
    }

    /** Product of two 16.16 values. */
    public static int mulFix(int a, int b) {
        return (int) ((long) a * b >> 16);
    }
}

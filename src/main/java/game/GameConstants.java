/*
 * Holds the game's shared lookup tables as interface fields, which Java makes public, static and
 * final, so any class that implements the interface, such as MessageDialog, can read them without
 * qualification. Only the references are final: arrays such as scores stay writable, and every
 * user shares the same array.
 */
package game;

public interface GameConstants {
    /**
     * BGM 和音效文件名。
     */
    String[] musicFiles = {"op.mid", "bgm0.mid", "bgm1.mid", "bgm2.mid", "sound.mid"};

    /**
     * Six zero-initialised slots shared by every class; the contents can change at run time even
     * though the field itself cannot be reassigned.
     */
    int[] scores = new int[6];

    /**
     * Rows differ in length, from ten to thirteen entries, so any code that indexes a row must
     * bound the column by that row's own length.
     */
    byte[][] aiAggression = {
        {50, 50, 50, 50, 50, 50, 50, 50, 50, 50},
        {50, 50, 50, 85, 50, 50, 50, 50, 50, 50, 50},
        {50, 50, 85, 50, 60, 50, 90, 50, 90, 50, 50, 50},
        {50, 50, 60, 50, 75, 50, 90, 50, 85, 50, 50, 40, 50},
        {50, 60, 50, 50, 55, 50, 50, 70, 50, 50, 50, 90, 50},
        {50, 85, 90, 80, 85, 50, 70, 90, 80, 50}
    };

    short[] itemIds = {2, 8, 3, 5, 4, 6, 7, 9};

    /**
     * 道具说明文字。
     */
    String[] descriptionTexts = {
        "可以让前面所有车辆减速，越靠前的车减速时间越长。",
        "直接轰炸第一名！",
        "让前方可见的车手美美的睡一觉。",
        "在一段时间内为自己抵挡几次伤害。",
        "瞬间提升星能！",
        "可以放在路上的轮胎杀手。",
        "丢在路上，可以让撞上的车手晕头转向的超级蘑菇。",
        "风驰电掣的加速器！",
        "可以增加一格携带道具的位置。"
    };

    /**
     * Filled once when the interface is initialised, by calling the static method below.
     */
    String[] menuLabels = buildMenuLabels();

    /**
     * Returns six labels in a fixed order, so an index from zero to five selects challenge, story,
     * score race, time trial, star collection and tutorial in turn.
     */
    static String[] buildMenuLabels() {
        String[] sound = {"是否开启声音？", "关闭音乐可使游戏更流畅"};
        String challenge = "锻炼提升车手能力";
        String story = "讲述青青草原的车赛故事";
        String score = "连续竞赛四场按总分排名";
        String timeTrial = "一个人的计时赛";
        String collect = "规定时间内收集所有的星星";
        String tutorial = "学习游戏的基本操作";
        return new String[]{challenge, story, score, timeTrial, collect, tutorial};
    }

    int[] thresholds = {0, 5, 15, 20, 30, 40};

    int[] rankOrder = {0, 1, 3, 2, 4, 5};

    short[][] spawnPoints = {
        {0, 173, 100},
        {4, 300, 200},
        {3, 357, 200},
        {5, 438, 200},
        {1, 344, 200},
        {5, 314, 200}
    };
    int[] indices = {0, 1, 2, 3, 4, 5};

    /**
     * Four groups, each holding six entries of two values.
     */
    short[][][] trackCoordinates = {
        {{49, 175}, {81, 256}, {103, 319}, {127, 404}, {134, 411}, {91, 285}},
        {{42, 132}, {71, 215}, {87, 269}, {104, 326}, {107, 329}, {71, 221}},
        {{32, 108}, {58, 177}, {65, 206}, {83, 253}, {88, 269}, {65, 205}},
        {{37, 114}, {59, 180}, {69, 229}, {83, 253}, {86, 266}, {66, 204}}
    };

    short[][] pairLinks = {
        {0, 4, 2, 3},
        {2, 1, 3, 0},
        {1, 5, 2, 4}
    };

    /**
     * Each row holds twelve values, and pathPointsB below has the same six-row, twelve-value
     * shape.
     */
    short[][] pathPointsA = {
        {13, 96, 15, 97, 17, 98, 12, 99, 14, 100, 16, 101},
        {4, 109, 6, 110, 8, 111, 3, 112, 5, 113, 7, 114},
        {106, 183, 107, 181, 109, 183, 110, 181, 112, 183, 113, 181},
        {156, 247, 157, 245, 159, 247, 160, 245, 162, 247, 163, 245},
        {5, 77, 7, 76, 9, 75, 5, 74, 7, 73, 9, 72},
        {167, 182, 168, 184, 169, 186, 165, 184, 166, 186, 167, 188}
    };

    short[][] pathPointsB = {
        {17, 94, 15, 93, 13, 92, 17, 91, 15, 90, 17, 88},
        {7, 107, 5, 106, 3, 105, 8, 105, 6, 104, 4, 103},
        {104, 180, 103, 182, 102, 184, 101, 180, 100, 182, 99, 184},
        {154, 244, 153, 246, 152, 248, 151, 244, 150, 246, 149, 248},
        {5, 79, 7, 80, 9, 81, 5, 82, 7, 83, 9, 84},
        {171, 184, 170, 182, 169, 180, 173, 182, 172, 180, 171, 178}
    };
}

/*
 * Runs one race. It loads the track in numbered progress steps. Each frame it culls and
 * depth-sorts the map objects and racers around the player, draws the map, karts, HUD and per-mode
 * overlays, and turns key presses into the per-mode flow of tutorial prompts, story hints and cup
 * results. Loading replaces the map's spec entries with sprites, files item sprites into a 10×10
 * grid of buckets so update() only scans cells near the player, and walks terrain tiles into two
 * looped paths split into branches. Most state is static and shared with KartMenu, GameCanvas and
 * Stage. render() draws from the lists and sort keys that update() fills, and release() tears
 * everything down so the next onProgress(0) reads scene.bin again.
 */
package game;

import java.util.Vector;

import game.map.Actor;
import game.map.MapView;
import game.map.ResourceSet;
import app.math.MathUtil;
import app.resources.Callback;
import app.resources.GameUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loading steps in onProgress and the per-frame update, render, paint and onKeyPressed calls
 * are the entry points; the static fields outlive any instance until release() clears them.
 */
public final class RaceScene implements Callback, ProgressListener, GameConstants {

    /**
     * Read only when absent in step 0; release() clears its tile, text, image and palette bundles
     * and then nulls it.
     */
    public static ResourceSet sceneData   = null; // loaded from scene.bin
    /**
     * The camera follows this racer, and its lap, energy and scores feed the HUD and results;
     * update() and render() read it without a null check, and only step 75 allows null.
     */
    public static Stage        playerRacer = null;

    public              Vector                             overlays     = new Vector();
    /**
     * After steps 40 and 45, entries whose spec[4] was nonzero are still short[] arrays, because
     * spawnSprite leaves them in place and returns null.
     */
    public              Vector                             spriteSpecs  = new Vector(); // map entries, replaced by their sprites on load
    public              Vector                             objectSpecs  = new Vector(); // map entries, replaced by their sprites on load
    public              Vector                             extraSprites = new Vector();
    /**
     * Cleared every frame by update() and handed to MapView together with layerB, drawQueue and
     * sortKeys; layerB takes items that are not depth-sorted plus deferredA objects, and drawQueue
     * takes everything sorted by position.
     */
    private             Vector                             baseLayer    = new Vector();
    private             Vector                             layerB       = new Vector();
    private             Vector                             drawQueue    = new Vector();
    private             Vector                             layerC       = new Vector();
    /**
     * update() grows this to drawQueue's size when needed and never shrinks it, so only the first
     * drawQueue.size() rows hold this frame's keys.
     */
    private static      int[][]                            sortKeys      = new int[300][5]; // {posY, posX, -, -, index in drawQueue}
    /**
     * render() treats a segment whose x and y are both 0 as the end of that racer's list; the
     * values use the 8-bit fixed-point scale of positions, since drawLine shifts them right by 8.
     */
    public  static      int[][]                    arrowPaths    = new int[6][12]; // per racer 4 line segments {x, y, angle}
    public  static final String[]                 messages         = {"在比赛的过程中，赛车的行驶是自动的哟。", "【方向键左右】控制着车的转向。尝试控制一下吧。", "赛车的行驶中按【方向键下】是刹车，也体验一下吧。", "每辆赛车都有一个星能加速器，加速器会随着时间慢慢汇聚能量。", "穿过在路上的星星也能获得能量，去获得星星把能量槽充满吧。", "启动星能加速器的时候能量会不断的消耗，直到能量耗光。", "使用【方向键上】以启动星能加速器，加速一次看看吧。", "前面地面上箭头是加速装置，开上去体验一下效果吧。", "地面上还会遇到草地等障碍，具体效果可以查看帮助。", "遇到这样带问号的袋子，会随机获得一个道具，去获得一个吧。", "按【确定键】把身上的道具使用完吧。具体道具的功能在帮助中可以查看。", "陪驾结束，返回主菜单！"}; // tutorial prompts
    public  static final String[][] dialogLines         = {{"喜欢我送你的礼物么？", "嘻嘻，有办法了。", "再见了，先走一步。"}, {"要不要再给你脸上画个乌龟？", "不要急，等等我嘛。", "不好意思啦"}, {"知道我的厉害了吧！？", "冲啊！冲啊！", "我是最快的！"}, {"这就你和是天才选手的差别。", "原来不练习也能超过你。", "梦里好像听到有人叫我。"}, {"善于使用道具，才会获得成功。。", "这是学校之外的教导。", "刚才那个不是我干的。"}, {"不好意思打到你了。", "村长说过要用道具的。", "我在精神上支持你。"}, {"老婆，我终于成功了！", "哈哈，知道本大王的厉害了吧！", "灰太狼大王来了！都让开！"}, {"哼，真没用。", "切，我还没用超级无敌平底锅呢。", "谁敢和我争第一？"}}; // three lines per character
    public  static final String[][] dialogLinesAlt      = {{"不好啦，快跑啊！", "大家快走吧，别管我啦！", "这可怎么办啊！"}, {"哇，欺负人……", "哇，这回没希望了！", "哇，怎么可以这样！"}, {"残酷是现实的见证。", "有本事别用道具就比速度！", "哎呀，谁做的？"}, {"啊，谁来救救我！。", "你！要赔我青草蛋糕。", "我不和你玩了!"}, {"哎呀，是谁这么缺德啊！", "你们可不能欺负老人家。", "我！我会加速赶来的。"}, {"难怪刚才我有一种不祥的预感。", "我，我，我好像不行了。", "啊，我晕了~~"}, {"我一定会回来的！", "可恶的小肥羊！", "老婆……我又失败了……"}, {"谁啊？不想活了是吗？", "哎呀，灰太狼死哪去了？", "你行！给我等着！！"}}; // three lines per character
    public  static final short[][]    lapBoundsA        = {{0, 20, 31, 48, 58, 82, 95, 107, 123, 169}, {254, 271, 283, 302, 314, 327, 337, 350, 364, 390}}; // text indices of the story hints
    public  static final short[][]    lapBoundsB        = {{170, 181, 193}, {194, 203, 217}, {218, 233, 253}, {391, 410, 429}, {420, 431, 445}, {446, 461, 489}}; // text indices of the story hints
    public  static final byte[][]    turnOrder            = {{0, 2, 3, 5, 4, 1}, {1, 4, 2, 3, 5, 0}};
    public  static final byte[]    gearOrder                   = {4, 4, 3, 3, 2, 1};
    public  static final byte[]   slotIndex            = {-1, -1, 0, 4, 1, 5, 2, 3};
    public  static final String[]                 labels          = {"喜 羊 羊", "灰 太 狼", "美 羊 羊", "懒 羊 羊", "沸 羊 羊", "慢 羊 羊", "暖 羊 羊", "红 太 狼"}; // character display names
    public  static final byte[][]    pairTable      = {{0, 2}, {3, 5}, {4, 1}, {1, 4}, {2, 3}, {5, 0}};
    public  static final byte[][][]       routeTable    = {{{0, 2, 4, 1, 5, 3}, {0, 2, 4, 1, 5, 3}, {0, 6, 4, 1, 5, 3}, {0, 6, 4, 1, 5, 3}, {0, 6, 7, 1, 5, 3}, {0, 6, 7, 1, 5, 3}}, {{1, 0, 3, 7, 2, 4}, {1, 0, 3, 7, 2, 4}, {1, 0, 3, 6, 2, 4}, {1, 0, 3, 6, 2, 4}, {1, 0, 5, 6, 2, 4}, {1, 0, 5, 6, 2, 4}}, {{2, 0, 4, 1, 5, 3}, {2, 0, 4, 1, 5, 3}}, {{3, 1, 0, 2, 4, 6}, {3, 1, 0, 2, 4, 6}}, {{4, 0, 3, 1, 5, 6}, {4, 0, 3, 1, 5, 6}}, {{5, 1, 0, 2, 4, 6}, {5, 1, 0, 2, 4, 6}}, {{6, 0, 3, 1, 5, 7}, {6, 0, 3, 1, 5, 7}}, {{7, 1, 0, 3, 2, 4}, {7, 1, 0, 3, 2, 4}}};
    public static int          variant               = 0; // 3 reverses the start direction
    public static Image          backdrop         = null;
    /**
     * Slots from 0 upward come from KartMenu.levelSpriteIds in step 20, and slots 8 and 9 come
     * from sceneData.
     */
    private static         game.Actor[]            spritePool  = new game.Actor[10];
    public  static        Vector        racers         = new Vector();
    private static        Vector                   deferredA          = new Vector(); // non-item map objects of spriteSpecs
    private static        Vector                   deferredB          = new Vector(); // non-item map objects of objectSpecs
    public   static int                    cellCols       = 0; // map pixels per grid column
    public   static int                    cellRows       = 0; // map pixels per grid row
    public   static        Vector[][]                cellBuckets = new Vector[10][10]; // 10x10 grid of item sprites
    /**
     * Aged by update() every frame: entries at the front are dropped once their range passes the
     * lifetime, and release() resets its entries instead of releasing them.
     */
    public   static        Vector                     cellQueue   = new Vector();
    /**
     * Half the screen plus MapView.scrollMargin, in pixels; step 35 turns it into how many bucket
     * columns lie on each side of the player.
     */
    private static  final int          halfViewW       = (GameUtil.width >> 1) + MapView.scrollMargin;
    private static  final int          halfViewH      = (GameUtil.height >> 1) + MapView.scrollMargin;
    /**
     * Number of bucket columns (and, for cellSpanY, rows) that update() scans on each side of the
     * player's bucket, rounded up.
     */
    private static                 int          cellSpanX;
    private static                 int          cellSpanY;
    /**
     * Visible map rectangle in pixels, snapped outward to whole tiles by update() and tested by
     * inView() and addToDrawList().
     */
    private static                 int          clipLeft;
    private static                 int          clipTop;
    private static                 int          clipRight;
    private static                 int          clipBottom;
    public  static                 Vector[][]            pathNodes        = new Vector[2][20]; // [path][branch] -> tile nodes
    private static                 int[]        pathLengths   = new int[2]; // branch count per path
    public  static  final int[]          startDirections      = {0, 0, 6, 6, 4, 1}; // per level, 0 = up, clockwise in steps of 45 degrees
    /**
     * Shared cursor of the path walk: tryStep moves it to each accepted tile, and extendPath reads
     * it for the next neighbour search.
     */
    private static                 ShortPair           headNode; // last node added to the path
    public  static                 short[][][]      pathBounds  = new short[2][14][4]; // {minX, minY, maxX, maxY} per branch
    private static                 boolean                    needBranch      = false; // set when a branch tile was reached
    private static                 ShortPair           branchNode    = null; // node a new branch must not step back onto
    public  static        int[]                      racerTimers   = new int[6];
    /**
     * Written per racer slot in update() and then sorted in place, so after a frame the array
     * holds the values in sorted order, not per slot.
     */
    public  static        int[]                      lastSpeeds = new int[6];
    private        Actor                     hintSprite      = null; // face beside the upper hint
    private        Actor                     hintSpriteB     = null; // face beside the lower hint
    private        String[]                   hintTextA    = new String[2];
    private        String[]                   hintTextB    = new String[2];
    /**
     * Which box loadHintPage filled last; a continuing entry stays there and a newly loaded entry
     * goes to the other box.
     */
    private                boolean             hintOnA      = true;
    /**
     * One past the second visible line: fillHintPair shows lines hintIndex - 2 and hintIndex - 1
     * of hintLines.
     */
    private                int                 hintIndex       = 0;
    /**
     * Wrapped lines of the current text entry, or null when the next loadHintPage call must load
     * an entry.
     */
    public  static        String[]                    hintLines  = null;
    public  static         boolean              tutorialDone = false;
    /**
     * In mode 2, paint() and onKeyPressed treat 0 as the podium, 1 as the results and 2 as the
     * awards; -1 matches no case.
     */
    public  static              int                    cupPhase     = -1; // result phase
    /**
     * In mode 1, phases 0 and 1 page through hints, 2 shows the awards and 3 the final screen; the
     * intro hints end with -1.
     */
    public  static              int                    storyPhase         = -1;
    /**
     * In mode 1 this gates both the splash screen in paint() and the rollRacerBoosts call in
     * onKeyPressed.
     */
    public  static         boolean              storyIntroDone     = false;
    /**
     * Place is stored 1-based, with 0 meaning no result yet; the medal runs from 0 to 4.
     */
    public static                        int[][][]  results     = new int[4][3][2]; // [variant][track][place, medal]
    public static                        int[][]    records      = new int[6][8];
    public static                        int[][][]  timeRecords  = new int[4][6][15];
    public static                        int        lapCounter        = 0;
    public static                        int        retryCount       = 0;
    /**
     * Indexed by variant in the cup's star and box bonus formulas.
     */
    public static  final int[]    trackLaps       = {2, 3, 4, 4};

    /**
     * Each case is one loading step keyed by its number, and other numbers do nothing. The steps
     * depend on one another: 30 resets pathBounds before 85 walks the paths; 35 sets cellCols,
     * cellRows and fresh buckets, which spawnSprite needs in 40 and 45; and 95 expects 40 and 45
     * to have replaced the specs with sprites.
     */
    public final void onProgress(int step) {
        switch (step) {
            case 0:
                System.gc();
                if (sceneData == null) {
                    sceneData = new ResourceSet("scene.bin", false);
                }
                break;
            case 10:
                // In mode 0 the prompt for the current tutorial step is built as a banner and kept
                // hidden until it is needed.
                if (KartMenu.gameMode == 0) {
                    MessageDialog.bannerImage = MessageDialog.showDialog(messages[KartMenu.tutorialStep], 176, false, 4);
                    MessageDialog.visible = false;
                }
                break;
            case 20:
                // levelSpriteIds may have at most eight entries, or slots 8 and 9 are overwritten
                // by the two fixed assignments below.
                for (int i = 0; i < KartMenu.levelSpriteIds.length; i++) {
                    spritePool[i] = new game.Actor(KartMenu.menuResource, (short) KartMenu.levelSpriteIds[i]);
                }
                spritePool[8] = new game.Actor(sceneData, (short) 22);
                spritePool[9] = new game.Actor(sceneData, (short) 19);
                break;
            case 30:
                // Every branch box starts as -1, so boxes left over from the previous track do not
                // carry into buildPaths.
                for (int k = 0; k < pathBounds.length; k++) {
                    for (int m = 0; m < pathBounds[0].length; m++) {
                        for (int n3 = 0; n3 < pathBounds[0][0].length; n3++) {
                            pathBounds[k][m][n3] = -1;
                        }
                    }
                }
                break;
            case 35:
                // Fills the three spec vectors from the level's map data; the cell sizes below
                // depend on the map size it sets.
                MapView.loadMap(KartMenu.currentLevel, spriteSpecs, objectSpecs, extraSprites, sceneData.mapBundle);
                // One more than a tenth of the map size, so that any coordinate below the map size
                // divides to a bucket index of 0 to 9: a 1000-pixel map gives cellCols 101, and x
                // 999 lands in bucket 9.
                cellCols = MapView.mapWidth / 10 + 1;
                cellRows = MapView.mapHeight / 10 + 1;
                // Ceiling division: with halfViewW 136 and cellCols 101, 136 / 101 is 1 with
                // remainder 35, so cellSpanX is 2.
                cellSpanX = halfViewW / cellCols + (halfViewW % cellCols == 0 ? 0 : 1);
                cellSpanY = halfViewH / cellRows + (halfViewH % cellRows == 0 ? 0 : 1);
                // The buckets are created again here because release() sets them to null.
                for (int i2 = 0; i2 < 10; i2++) {
                    for (int j2 = 0; j2 < 10; j2++) {
                        cellBuckets[i2][j2] = new Vector();
                    }
                }
                break;
            case 37:
                break;
            case 45:
                // spawnSprite replaces element i3 in place, so the loop neither skips nor revisits
                // entries.
                for (int i3 = 0; i3 < objectSpecs.size(); i3++) {
                    spawnSprite((short[]) objectSpecs.elementAt(i3), objectSpecs, i3, (byte) 1);
                }
                System.gc();
                break;
            case 40:
                for (int i1 = 0; i1 < spriteSpecs.size(); i1++) {
                    spawnSprite((short[]) spriteSpecs.elementAt(i1), spriteSpecs, i1, (byte) 0);
                }
                System.gc();
                break;
            case 55:
                GameCanvas.gameState.onEnter();
                break;
            case 65:
                // The backdrop image name is "leve" followed by the level number, so level 2 loads
                // "leve2".
                backdrop = GameUtil.loadImage(new StringBuffer().append("leve").append(KartMenu.currentLevel).toString(), GameCanvas.resources);
                System.gc();
                break;
            case 75:
                // Positions are fixed-point with 8 fraction bits, so >> 8 gives map pixels.
                if (playerRacer != null) {
                    MapView.centerOn(playerRacer.posX >> 8, playerRacer.posY >> 8);
                    break;
                } else {
                    MapView.centerOn(0, 0);
                    break;
                }
            case 85:
                // Runs after the map is loaded, because the walk samples terrain through
                // MapView.getTerrain.
                buildPaths();
                System.gc();
                break;
            case 95:
                // Item sprites (game.Actor, assignable to the imported Actor) stay in the vector
                // and are hidden and disabled in mode 0. Every other entry is also added to
                // deferredA, which update() checks against the view each frame.
                for (int k6 = 0; k6 < spriteSpecs.size(); k6++) {
                    Actor dummy6;
                    if ((dummy6 = (Actor) spriteSpecs.elementAt(k6)) instanceof game.Actor) {
                        Actor sp6 = (game.Actor) spriteSpecs.elementAt(k6);
                        if (KartMenu.gameMode == 0) {
                            sp6.setVisible(false);
                            sp6.enabled = false;
                        }
                    } else {
                        deferredA.addElement(dummy6);
                    }
                }
                System.gc();
                // Objects are split the same way, except that modes 3 and 4 also hide items whose
                // kind is not 0, and non-item entries go to deferredB, which update() depth-sorts
                // with the racers.
                for (int k8 = 0; k8 < objectSpecs.size(); k8++) {
                    Object dummy7;
                    if ((dummy7 = objectSpecs.elementAt(k8)) instanceof game.Actor) {
                        game.Actor sp7 = (game.Actor) objectSpecs.elementAt(k8);
                        if (KartMenu.gameMode == 0) {
                            sp7.setVisible(false);
                            sp7.enabled = false;
                            continue;
                        }
                        if ((KartMenu.gameMode == 3 || KartMenu.gameMode == 4) && sp7.kind != 0) {
                            sp7.setVisible(false);
                            sp7.enabled = false;
                        }
                    } else {
                        deferredB.addElement(dummy7);
                    }
                }
                System.gc();
                break;
            default:
                return;
        }
    }

    /**
     * Hands this scene to GameCanvas.startLoading as its progress listener and callback.
     */
    public final void attach() {
        GameCanvas.startLoading(this);
    }

    /**
     * Draws one frame from what update() left: the map and sorted sprites through MapView, each
     * racer's kart and items, the racers' line segments, the minimap, then the HUD layers from
     * bottom to top. Nothing is drawn while paused.
     */
    public final void render(Graphics g) {
        if (GameCanvas.paused) {
            return;
        }
        MapView.drawMap(g, baseLayer, layerB, drawQueue, sortKeys);
        for (int i2 = 0; i2 < racers.size(); i2++) {
            Stage s2;
            (s2 = (Stage) racers.elementAt(i2)).paintKart(g);
            s2.paintItems(g);
        }
        // each racer's segments up to the first empty one
        for (int i3 = 0; i3 < 6; i3++) {
            // Segment j uses entries 3j to 3j + 2 of the racer's row: x, y and angle.
            for (int j3 = 0; j3 < 4 && (arrowPaths[i3][j3 * 3] != 0 || arrowPaths[i3][j3 * 3 + 1] != 0); j3++) {
                // Segments 0 and 1 are drawn in 16777215 (0xFFFFFF) and segments 2 and 3 in
                // 5592405 (0x555555).
                if (j3 >= 2) {
                    g.setColor(5592405);
                } else {
                    g.setColor(16777215);
                }
                // four parallel lines per segment
                drawLine(g, arrowPaths[i3][j3 * 3] - 2304, arrowPaths[i3][j3 * 3 + 1], arrowPaths[i3][j3 * 3 + 2]);
                // Offsets of ±768 and ±2304 in fixed point are ±3 and ±9 pixels on x, so the four
                // lines sit 6 pixels apart.
                drawLine(g, arrowPaths[i3][j3 * 3] - 768, arrowPaths[i3][j3 * 3 + 1], arrowPaths[i3][j3 * 3 + 2]);
                drawLine(g, arrowPaths[i3][j3 * 3] + 768, arrowPaths[i3][j3 * 3 + 1], arrowPaths[i3][j3 * 3 + 2]);
                drawLine(g, arrowPaths[i3][j3 * 3] + 2304, arrowPaths[i3][j3 * 3 + 1], arrowPaths[i3][j3 * 3 + 2]);
            }
        }
        playerRacer.paintMinimap(g);
        int lap = playerRacer.lap;
        int paintResult;
        // Clamped to 1 to 3: lap 0 shows 1 and lap 5 shows 3.
        if ((paintResult = lap > 3 ? 3 : lap) <= 0) {
            paintResult = 1;
        }
        KartMenu.carSelectE.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        // Modes 0, 1 and 2 share this branch, and only modes 1 and 2 add the sliding racer
        // markers.
        if (KartMenu.gameMode == 0 || KartMenu.gameMode == 1 || KartMenu.gameMode == 2) {
            if (KartMenu.gameMode != 0) {
                // slide each racer's marker towards its current position
                for (int l3 = 0; l3 < racers.size(); l3++) {
                    // The target is (row - sideFlag) * 40 and the marker paints at 20 + sideFlag *
                    // 40 + slideX, so once slideX reaches its target the marker sits at 20 + row *
                    // 40 whatever sideFlag is. Starting from slideX 0 with row 2 and sideFlag 0,
                    // it moves 2 pixels a frame and reaches 80 after 40 frames.
                    Stage sprite;
                    (sprite = (Stage) racers.elementAt(l3)).slideTargetX = (sprite.row - sprite.sideFlag) * 40;
                    if (sprite.slideX < sprite.slideTargetX) {
                        sprite.slideX += 2;
                    } else if (sprite.slideX > sprite.slideTargetX) {
                        sprite.slideX -= 2;
                    }
                    sprite.lights[0].paint(g, 20 + sprite.sideFlag * 40 + sprite.slideX, 16, null);
                }
            }
        } else if (KartMenu.gameMode != 3) {
            // Mode 4 draws its own frame, a countdown, and two numbers: the spawnPoints value for
            // the level and KartMenu.starCount.
            if (KartMenu.gameMode == 4) {
                KartMenu.carSelectD.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                GameCanvas.gameState.paintCountdown(g, 67);
                GameUtil.drawNumber(g, 213, 5, 0, 0, KartMenu.numbers1Image, 8, 12, spawnPoints[KartMenu.currentLevel][1], 1, 0, 0);
                GameUtil.drawNumber(g, 187, 16, 0, 0, KartMenu.numbers1Image, 8, 12, KartMenu.starCount, 1, 1, 0);
            }
        } else {
            // Mode 3 draws its frame and the race timer.
            KartMenu.carSelectC.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
            GameCanvas.gameState.paintTimerHud(g);
        }
        // lap counter "n / 3"
        GameUtil.drawNumber(g, 209, 102, 0, 0, KartMenu.numbersImage, 9, 14, paintResult, 1, 2, 0);
        GameUtil.drawNumber(g, 225, 102, 0, 0, KartMenu.numbersImage, 9, 14, 3, 1, 2, 0);

        KartMenu.carSelectB.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        KartMenu.carSelect.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        Stage.paintChallenge(g);
        if (KartMenu.gameMode == 1) {
            Stage.paintChallengeText(g);
        }
        KartMenu.raceSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
        // The bar is 105 pixels wide when fuel reaches TICKS_PER_SECOND × 100 and scales linearly
        // below that. Half that fuel gives 52.
        GameUtil.drawRegion(g, KartMenu.energyLineImage, 68, 306, 0, 0, 105 * playerRacer.energy / (Stage.TICKS_PER_SECOND * 100), 10, 0);
        playerRacer.paintBullets(g);

        // This label appears only in story phases 0 and 1, the phases in which key 5 skips all
        // remaining hints.
        if (KartMenu.gameMode == 1 && (storyPhase == 0 || storyPhase == 1)) {
            GameUtil.drawText(g, "跳过", 8, GameUtil.height + 2, 16777215, 32);
        }

        if (KartMenu.timerVisible && KartMenu.state != 15 && KartMenu.state != 16 && KartMenu.clearTimerActive) {
            GameUtil.drawImage(g, KartMenu.menuBackdrop, 16, GameUtil.height - 14, 0);
        }
    }

    /**
     * Draws one short streak from a fixed-point node. The start is jittered by a random offset,
     * and the end lies 10 or more pixels away along the node angle, using minus sine for x and
     * plus cosine for y. The >> 16 removes the fixed-point scale of the sine and cosine results.
     */
    private static void drawLine(Graphics g, int nodeX, int nodeY, int nodeAngle) {
        int scrDistance = 10 + GameUtil.random(3);
        // The same offset is added to both x and y, so the jitter moves the start along a
        // diagonal.
        int sizeTemp = GameUtil.random(8) - 4;
        int startX = (nodeX >> 8) - MapView.getOffsetX() + sizeTemp;
        int startY = (nodeY >> 8) - MapView.getOffsetY() + sizeTemp;
        int endX = startX - (scrDistance * MathUtil.sin(nodeAngle) >> 16);
        int endY = startY + (scrDistance * MathUtil.cos(nodeAngle) >> 16);

        // The clip covers only this line's box plus 2 pixels; the previous clip is restored after.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(startX > endX ? endX : startX, startY > endY ? endY : startY, MathUtil.abs(startX - endX) + 2, MathUtil.abs(startY - endY) + 2);
        g.drawLine(startX, startY, endX, endY);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Turns one map spec {type, -, x, y, group, frame, mode, enabled} into a sprite and stores it
     * at index in sprites, replacing the spec. Only specs with spec[4] == 0 become sprites, so
     * group is always 0; the rest return null and stay as specs. The eleven listed types become
     * game.Actor items with a kind and speed and are also filed into cellBuckets. Every other type
     * becomes a plain Actor, which step 95 later moves into a deferred list.
     */
    private static Actor spawnSprite(short[] spec, Vector sprites, int index, byte charId) {
        if (spec[4] == 0 && (spec[0] == 12 || spec[0] == 11 || spec[0] == 13 || spec[0] == 10 || spec[0] == 15 || spec[0] == 17 || spec[0] == 26 || spec[0] == 25 || spec[0] == 24 || spec[0] == 19 || spec[0] == 18)) {
            // Spec coordinates are in pixels, and << 8 converts them to fixed-point positions.
            game.Actor item;
            (item = new game.Actor(sceneData, (int) spec[0])).setPosition(spec[2] << 8, spec[3] << 8);
            item.group = spec[4];
            item.setFrame(spec[5]);
            item.setMode(spec[6]);
            item.enabled = spec[7] == 1;
            // Type 13 is in the item list but has no case here, so it keeps the kind and speed
            // game.Actor starts with.
            switch (spec[0]) {
                case 18:
                    item.kind = 4;
                    item.speed = 2048;
                    break;
                case 11:
                case 17:
                case 19:
                case 24:
                case 26:
                    item.kind = 3;
                    item.speed = 2048;
                    break;
                case 25:
                    item.kind = 5;
                    item.speed = 2048;
                    item.partThree = new Actor(sceneData, (short) 13);
                    break;
                case 10:
                case 15:
                    item.kind = 2;
                    item.speed = 2560;
                    break;
                case 12:
                    item.kind = 1;
                    item.speed = 2560;
            }
            sprites.setElementAt(item, index);
            // The bucket index is the pixel position divided by the cell size; step 35 sizes the
            // cells so positions inside the map give indices 0 to 9.
            cellBuckets[(item.posX >> 8) / cellCols][(item.posY >> 8) / cellRows].addElement(item);
            return item;
        } else if (spec[4] == 0) {
            Actor sprite;
            (sprite = new Actor(sceneData, (int) spec[0])).setPosition(spec[2] << 8, spec[3] << 8);

            sprite.group = spec[4];
            sprite.setFrame(spec[5]);
            sprite.setMode(spec[6]);
            sprite.enabled = spec[7] == 1;
            sprites.setElementAt(sprite, index);

            return sprite;
        } else {
            return null;
        }
    }

    /**
     * Tears down everything loading and update() created: per-frame lists, converted sprites, path
     * branches, item buckets, racers, deferred objects and the scene bundles. The buckets are set
     * to null, so step 35 must create them again before items are filed. sceneData is nulled, so
     * step 0 reads scene.bin again on the next load.
     */
    public final void release() {
        baseLayer.removeAllElements();

        layerB.removeAllElements();

        drawQueue.removeAllElements();

        layerC.removeAllElements();

        for (int i8 = 0; i8 < overlays.size(); i8++) {
            ((Actor) overlays.elementAt(i8)).release();
        }
        overlays.removeAllElements();

        for (int i9 = 0; i9 < spriteSpecs.size(); i9++) {
            ((Actor) spriteSpecs.elementAt(i9)).release();
        }
        spriteSpecs.removeAllElements();

        for (int i10 = 0; i10 < objectSpecs.size(); i10++) {
            ((Actor) objectSpecs.elementAt(i10)).release();
        }
        objectSpecs.removeAllElements();

        for (int j8 = 0; j8 < extraSprites.size(); j8++) {
            ((Actor) extraSprites.elementAt(j8)).release();
        }
        extraSprites.removeAllElements();

        // Only the pathLengths[k8] branches in use are emptied, and the counts then return to 0
        // for the next buildPaths.
        for (int k8 = 0; k8 < 2; k8++) {
            for (int l8 = 0; l8 < pathLengths[k8]; l8++) {
                pathNodes[k8][l8].removeAllElements();
            }
            pathLengths[k8] = 0;
        }

        for (int i11 = 0; i11 < 10; i11++) {
            for (int k10 = 0; k10 < 10; k10++) {
                if (cellBuckets[i11][k10] != null) {
                    for (int n5 = 0; n5 < cellBuckets[i11][k10].size(); n5++) {
                        ((game.Actor) cellBuckets[i11][k10].elementAt(n5)).release();
                    }
                    cellBuckets[i11][k10].removeAllElements();

                    cellBuckets[i11][k10] = null;
                }
            }
        }
        for (int j11 = 0; j11 < racers.size(); j11++) {
            ((Stage) racers.elementAt(j11)).dispose();
        }
        for (int k11 = 0; k11 < deferredA.size(); k11++) {
            ((Actor) deferredA.elementAt(k11)).release();
        }
        for (int l11 = 0; l11 < deferredB.size(); l11++) {
            ((Actor) deferredB.elementAt(l11)).release();
        }
        // Queue entries are reset instead of released before the queue is emptied below.
        for (int i12 = 0; i12 < cellQueue.size(); i12++) {
            ((game.Actor) cellQueue.elementAt(i12)).reset();
        }

        branchNode = null;

        racers.removeAllElements();

        deferredA.removeAllElements();

        deferredB.removeAllElements();

        cellQueue.removeAllElements();

        if (playerRacer != null) {
            playerRacer = null;
        }
        backdrop = null;

        ResourceSet scene;
        (scene = sceneData).tileBundle.clear();
        scene.textTable.clear();
        scene.imageBundle.clear();
        scene.paletteBundle.clear();
        sceneData = null;

        MapView.unload();
    }


    /**
     * Builds this frame's draw lists around the camera. It scrolls toward the player, snaps the
     * visible area to tiles, gathers visible items from nearby buckets, ages cellQueue, adds
     * visible deferred objects, updates each racer, and sorts drawQueue by position.
     * MapView.dirtyTracking stays true from clearDirty through refresh and is false for
     * redrawDirty.
     */
    public final void update() {
        if (GameCanvas.paused) {
            return;
        }
        MapView.dirtyTracking = true;
        MapView.clearDirty();
        if (playerRacer != null) {
            MapView.scrollToward(playerRacer.posX >> 8, playerRacer.posY >> 8);
        }
        layerB.removeAllElements();

        baseLayer.removeAllElements();

        drawQueue.removeAllElements();

        int offsetX = MapView.getOffsetX();
        int offsetY = MapView.getOffsetY();

        // visible area, widened to whole tiles
        clipLeft = (offsetX / MapView.tileWidth) * MapView.tileWidth;
        clipTop = (offsetY / MapView.tileHeight) * MapView.tileHeight;
        // Right and bottom edges round up: with tileWidth 16, clipLeft 32 and bufferWidth 250, (32
        // + 250 + 15) / 16 is 18, so clipRight is 288.
        clipRight = ((clipLeft + MapView.bufferWidth + MapView.tileWidth - 1) / MapView.tileWidth) * MapView.tileWidth;
        clipBottom = ((clipTop + MapView.bufferHeight + MapView.tileHeight - 1) / MapView.tileHeight) * MapView.tileHeight;

        // This is the player's bucket. The scan covers cellSpanX columns and cellSpanY rows each
        // way, clamped to 0 to 9, so bucket 1 with a span of 2 scans columns 0 to 3.
        int cellX = (playerRacer.posX >> 8) / cellCols;
        int cellY = (playerRacer.posY >> 8) / cellRows;
        int bucketA = cellX - cellSpanX;
        int bucketB = cellX + cellSpanX;
        int bucketC = cellY - cellSpanY;
        int bucketD = cellY + cellSpanY;
        int bucketStartX = bucketA < 0 ? 0 : bucketA;
        int bucketStartB = bucketC < 0 ? 0 : bucketC;
        int bucketEndX = bucketB >= 10 ? 9 : bucketB;
        int bucketEndY = bucketD >= 10 ? 9 : bucketD;

        game.Actor sprite0;
        for (cellX = bucketStartX; cellX <= bucketEndX; cellX++) {
            for (cellY = bucketStartB; cellY <= bucketEndY; cellY++) {
                for (int k4 = 0; k4 < cellBuckets[cellX][cellY].size(); k4++) {
                    // Only items whose bounds overlap the view are started and queued; items
                    // outside it keep their current playing state.
                    if (inView(((sprite0 = (game.Actor) cellBuckets[cellX][cellY].elementAt(k4)).posX >> 8) + sprite0.boundLeft, (sprite0.posY >> 8) + sprite0.boundTop, (sprite0.posX >> 8) + sprite0.boundRight, (sprite0.posY >> 8) + sprite0.boundBottom)) {
                        sprite0.setPlaying(true);

                        // Kinds 0 and 1 are depth-sorted with the racers; all other kinds go to
                        // layerB.
                        if (sprite0.kind == 0 || sprite0.kind == 1) {
                            drawQueue.addElement(sprite0);
                        } else {
                            layerB.addElement(sprite0);
                        }
                    }
                }
            }
        }

        // expired entries are dropped from the front; once one stays, the rest only age
        boolean checkHead = true;
        for (int k5 = 0; k5 < cellQueue.size(); k5++) {
            game.Actor poolSprite = (game.Actor) cellQueue.elementAt(k5);
            if (checkHead) {
                boolean expired;
                if (!poolSprite.enabled) {
                    expired = false;
                } else {
                    poolSprite.range++;
                    // Lifetime is 20 × TICKS_PER_SECOND frames in mode 4 and 80 frames otherwise. A
                    // disabled entry at the head stops the drop scan.
                    if (poolSprite.range > (KartMenu.gameMode == 4 ? 20 * Stage.TICKS_PER_SECOND : 80)) {
                        poolSprite.setVisible(true);
                        expired = true;
                    } else {
                        poolSprite.setVisible(false);
                        expired = false;
                    }
                }
                if (expired) {
                    // Stepping k5 back keeps the loop on the element that moved into this index
                    // after the removal.
                    cellQueue.removeElementAt(k5--);
                } else {
                    checkHead = false;
                }
            } else {
                // Entries behind the first kept one still age every frame, so several can expire
                // in the same frame once they reach the front.
                poolSprite.range++;
            }
        }

        Actor sprite3A;
        for (int l5 = 0; l5 < deferredA.size(); l5++) {
            // Visibility only decides whether the object animates; the view test alone decides
            // whether it is queued, so hidden objects in view are still queued.
            if ((sprite3A = (Actor) deferredA.elementAt(l5)).visible) {
                sprite3A.setPlaying(true);
            } else {
                sprite3A.setPlaying(false);
            }
            if (inView((sprite3A.posX >> 8) + sprite3A.boundLeft, (sprite3A.posY >> 8) + sprite3A.boundTop, (sprite3A.posX >> 8) + sprite3A.boundRight, (sprite3A.posY >> 8) + sprite3A.boundBottom)) {
                layerB.addElement(sprite3A);
            }
        }

        Actor shadow0;
        for (int i6 = 0; i6 < deferredB.size(); i6++) {
            // Same as above, but these objects go to drawQueue, so they are depth-sorted with the
            // racers.
            if ((shadow0 = (Actor) deferredB.elementAt(i6)).visible) {
                shadow0.setPlaying(true);
            } else {
                shadow0.setPlaying(false);
            }
            if (inView((shadow0.posX >> 8) + shadow0.boundLeft, (shadow0.posY >> 8) + shadow0.boundTop, (shadow0.posX >> 8) + shadow0.boundRight, (shadow0.posY >> 8) + shadow0.boundBottom)) {
                drawQueue.addElement(shadow0);
            }
        }

        for (int j6 = 0; j6 < racers.size(); j6++) {
            // row takes the value the previous frame left at this racer's slot in lastSpeeds,
            // which was sorted after it was written; the slot is then overwritten with this
            // frame's sortKey.
            Stage racer;
            (racer = (Stage) racers.elementAt(j6)).row = lastSpeeds[racer.slot];
            // Racers only move while the timer is shown.
            if (KartMenu.timerVisible) {
                racer.update();
            }
            lastSpeeds[racer.slot] = racer.sortKey;
            // Racers whose row is below the player's run at 70 percent; the player itself, and
            // racers at or above its row, run at 100.
            if (racer.row < playerRacer.row) {
                racer.speedPercent = 70;
            } else {
                racer.speedPercent = 100;
            }
            if (inView((racer.posX >> 8) + racer.boundLeft, (racer.posY >> 8) + racer.boundTop, (racer.posX >> 8) + racer.boundRight, (racer.posY >> 8) + racer.boundBottom)) {
                drawQueue.addElement(racer);
            }
        }

        // This sort reorders lastSpeeds in place, so on the next frame each slot holds a sorted
        // value rather than that racer's own.
        GameUtil.sortValues(lastSpeeds, lastSpeeds.length);
        int length = drawQueue.size();
        if (sortKeys.length < length) {
            sortKeys = new int[length][5];
        }
        // Column 4 records the drawQueue index so that the sorted rows still point back to their
        // entries; columns 2 and 3 are not written here.
        for (int l6 = 0; l6 < length; l6++) {
            Actor stage4E = (Actor) drawQueue.elementAt(l6);
            sortKeys[l6][0] = stage4E.posY;
            sortKeys[l6][1] = stage4E.posX;
            sortKeys[l6][4] = l6;
        }
        // Rows 0 to length - 1 are sorted, with the last index inclusive; MapView then draws
        // drawQueue through these rows.
        GameUtil.sortRows(sortKeys, 0, length - 1);
        MapView.refresh();

        MapView.dirtyTracking = false;
        MapView.redrawDirty(baseLayer, layerB, drawQueue, sortKeys);
    }

    /**
     * Queues an extra entry after update() has built the lists. Duplicates are ignored, and
     * entries outside the clip from the last update() are dropped.
     */
    public final void addToDrawList(Actor entry) {
        if (drawQueue.contains(entry)) {
            return;
        }
        if (inView((entry.posX >> 8) + entry.boundLeft, (entry.posY >> 8) + entry.boundTop, (entry.posX >> 8) + entry.boundRight, (entry.posY >> 8) + entry.boundBottom)) {
            drawQueue.addElement(entry);
        }
    }


    /**
     * A strict overlap test against the tile-snapped view: a box whose right edge equals clipLeft,
     * or whose left edge equals clipRight, counts as outside.
     */
    private static boolean inView(int left, int top, int right, int bottom) {
        if (right > clipLeft && left < clipRight && top < clipBottom && bottom > clipTop) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the start tile (terrain 5), scanning columns left to right and each column top to
     * bottom, then steps one tile in the level's start direction. From there it walks path 0 along
     * terrain 2 and path 1 along terrain 8, and both walks also accept 9 and 10. Both paths share
     * the start node and first step, each is closed by appending its start node to its last
     * branch, and scores[currentLevel] gets path 0's branch count. With no start tile, it prints
     * an error and leaves both branch 0 lists empty.
     */
    private static void buildPaths() {
        headNode = null;
        pathNodes[0][0] = new Vector();
        pathNodes[1][0] = new Vector();
        short k4;
        short j4;
        // the start tile has terrain type 5
        for (k4 = 0; k4 < MapView.tileCols; k4++) {
            for (j4 = 0; j4 < MapView.tileRows; j4++) {
                byte v3;
                // Terrain is sampled at each tile's top-left corner, in fixed-point coordinates.
                if ((v3 = MapView.getTerrain(MapView.tileWidth * k4 << 8, MapView.tileHeight * j4 << 8)) == 5) {
                    headNode = new ShortPair(k4, j4);
                    pathNodes[0][0].addElement(headNode);
                    pathNodes[1][0].addElement(headNode);
                    initBounds(pathBounds[0][0], k4, j4);
                    initBounds(pathBounds[1][0], k4, j4);
                    break;
                }
            }
            if (headNode != null) {
                break;
            }
        }
        if (headNode == null) {
            System.out.println("error,can not find head!");
            return;
        } else {
            k4 = headNode.getPosX();
            j4 = headNode.getPosY();
            // Variant 3 adds 4, turning the direction by 180 degrees: level 2's direction 6
            // becomes (6 + 4) % 8 = 2, a step right instead of left.
            switch (variant == 3 ? (startDirections[KartMenu.currentLevel] + 4) % 8 : startDirections[KartMenu.currentLevel]) {
                case 0:
                    j4--;
                    break;
                case 1:
                    j4--;
                    k4++;
                    break;
                case 2:
                    k4++;
                    break;
                case 3:
                    k4++;
                    j4++;
                    break;
                case 4:
                    j4++;
                    break;
                case 5:
                    k4--;
                    j4++;
                    break;
                case 6:
                    k4--;
                    break;
                case 7:
                    k4--;
                    j4--;
            }
            headNode = new ShortPair(k4, j4);
            pathNodes[0][0].addElement(headNode);
            pathNodes[1][0].addElement(headNode);
            expandBounds(pathBounds[0][0], k4, j4);
            expandBounds(pathBounds[1][0], k4, j4);
            needBranch = false;
            for (int e3 = 0; e3 < 2; e3++) {
                branchNode = null;
                // Each path starts with one branch, and extendPath raises the count each time it
                // splits.
                pathLengths[e3] = 1;
                extendPath(e3, 0);
                // close the loop back to the start node
                pathNodes[e3][pathLengths[e3] - 1].addElement(pathNodes[e3][0].firstElement());
                if (e3 == 0) {
                    // Path 1 restarts from the first step, the second node of path 0's branch 0,
                    // because path 0's walk left headNode at its own end.
                    headNode = (ShortPair) pathNodes[0][0].elementAt(1);
                }
            }
            GameConstants.scores[KartMenu.currentLevel] = pathLengths[0];
            return;
        }
    }

    private static void initBounds(short[] bounds, short x, short y) {
        bounds[2] = x;
        bounds[0] = x;
        bounds[3] = y;
        bounds[1] = y;
    }

    /**
     * Grows {minX, minY, maxX, maxY} to include the tile. initBounds seeds each branch first;
     * without it, the -1 set in step 30 would remain the minimum.
     */
    private static void expandBounds(short[] bounds, short x, short y) {
        bounds[0] = x < bounds[0] ? x : bounds[0];
        bounds[1] = y < bounds[1] ? y : bounds[1];
        bounds[2] = x > bounds[2] ? x : bounds[2];
        bounds[3] = y > bounds[3] ? y : bounds[3];
    }

    /**
     * Walks one path tile by tile from headNode and appends to the given branch until no
     * neighbour is accepted.
     */
    private static void extendPath(int pathIdx, int branch) {
        // A branch tile accepted on the previous step makes the next loop pass split: the
        // recursion below then continues in a fresh branch, and this call ends.
        int needType = (pathIdx == 0) ? 2 : 8;  // terrain type followed by this path
        while (true) {
            if (needBranch) {
                // start a new branch from the end of the current one
                branch++;
                // pathNodes holds 20 branches per path but pathBounds only 14, so branch
                // must stay below 14.
                if (branch >= 20) {
                    System.out.println("超过分支上限！！！");
                }
                // branchNode first holds the shared tile that seeds the new branch and its bounds.
                // It is then replaced by the old branch's second-to-last node, the tile tryStep
                // must refuse so the walk cannot turn back.
                branchNode = (ShortPair) pathNodes[pathIdx][branch - 1].lastElement();
                pathNodes[pathIdx][branch] = new Vector();
                pathNodes[pathIdx][branch].addElement(branchNode);
                initBounds(pathBounds[pathIdx][branch], branchNode.getPosX(), branchNode.getPosY());
                branchNode = (ShortPair) pathNodes[pathIdx][branch - 1].elementAt(pathNodes[pathIdx][branch - 1].size() - 2);
                pathLengths[pathIdx]++;
                needBranch = false;
                // Each split adds one call level, and returning right after it ends the walk for
                // every enclosing branch too.
                extendPath(pathIdx, branch);
                return;
            }
            short headX = headNode.getPosX();
            short headY = headNode.getPosY();
            // try the eight neighbours clockwise, starting above
            if (tryStep(headX, (short) (headY - 1), needType, pathIdx, branch)) {
            } else if (tryStep((short) (headX + 1), (short) (headY - 1), needType, pathIdx, branch)) {
            } else if (tryStep((short) (headX + 1), headY, needType, pathIdx, branch)) {
            } else if (tryStep((short) (headX + 1), (short) (headY + 1), needType, pathIdx, branch)) {
            } else if (tryStep(headX, (short) (headY + 1), needType, pathIdx, branch)) {
            } else if (tryStep((short) (headX - 1), (short) (headY + 1), needType, pathIdx, branch)) {
            } else if (tryStep((short) (headX - 1), headY, needType, pathIdx, branch)) {
            } else if (!tryStep((short) (headX - 1), (short) (headY - 1), needType, pathIdx, branch)) {
                // no neighbour left, the branch ends here
                return;
            }
        }
    }


    /**
     * Accepts the tile if its terrain is the path's type, 9 or 10, it is not among the branch's
     * recent nodes, and it is not branchNode. On success it appends the tile, grows the branch
     * bounds and moves headNode there. Reaching terrain 10 sets needBranch, so extendPath splits
     * before the next step.
     */
    private static boolean tryStep(short tileX, short tileY, int needType, int pathIdx, int branch) {
        boolean stepped = false;
        byte terrain;
        if ((terrain = MapView.getTerrain(MapView.tileWidth * tileX << 8, MapView.tileHeight * tileY << 8)) == needType || terrain == 9 || terrain == 10) {
            // terrain 10 marks a branch point
            boolean visited = false;
            // j3 is the branch's node count. The loop below checks every node when there are three
            // or fewer, and otherwise only the last three: with 10 nodes, indices 9, 8 and 7.
            int j3 = pathNodes[pathIdx][branch].size();
            // on longer branches only the last three nodes are checked
            for (int n = j3 - 1; n >= 0 && (j3 <= 3 || n >= j3 - 3); n--) {
                ShortPair node;
                if ((node = (ShortPair) pathNodes[pathIdx][branch].elementAt(n)).getPosX() == tileX && node.getPosY() == tileY) {
                    visited = true;
                    break;
                }
            }
            // branchNode stays set until the next split or path start, so every later step in the
            // branch is also kept off that tile.
            if (branchNode != null && branchNode.getPosX() == tileX && branchNode.getPosY() == tileY) {
                visited = true;
            }
            if (!visited) {
                if (terrain == 10) {
                    needBranch = true;
                }
                headNode = new ShortPair(tileX, tileY);
                pathNodes[pathIdx][branch].addElement(headNode);
                expandBounds(pathBounds[pathIdx][branch], tileX, tileY);
                stepped = true;
            }

            return stepped;
        } else {
            return stepped;
        }
    }

    /**
     * Shows text entries lapA through lapB - 1 in the two hint boxes; equal bounds show just entry
     * lapA. startHints(20, 31) shows entries 20 to 30. GameCanvas.hintEntry holds the current entry
     * index.
     */
    public final void startHints(int lapA, int lapB) {
        hintSpriteB = null;
        hintSprite = null;
        for (int i1 = 0; i1 < 2; i1++) {
            hintTextA[i1] = null;
            hintTextB[i1] = null;
        }
        hintOnA = true;
        hintIndex = 0;
        GameCanvas.hintEntry = lapA;
        if (lapA == lapB) {
            lapB++;
        }
        // The first page is loaded and shown at once; later pages come from the loadHintPage calls
        // in onKeyPressed.
        loadHintPage(lapB);
    }

    private boolean loadHintPage(int lapEnd) {
        // It continues while entries remain before lapEnd - 1, while no entry is loaded yet, or
        // while the current entry still has an unshown line.
        if (GameCanvas.hintEntry < lapEnd - 1 || hintLines == null || hintIndex < hintLines.length) {
            int turnType = 0;
            int loaded = 0;
            int didLoad = 0;
            if (hintLines != null) {
                // All lines are shown, so it moves to the next entry and marks it as newly loaded.
                if (hintIndex >= hintLines.length) {
                    GameCanvas.hintEntry++;
                    hintIndex = 2;
                    hintLines = null;
                    loaded = 1;
                } else {
                    hintIndex++;
                }
            } else {
                hintIndex = 2;
            }
            if (hintLines == null) {
                // entry format: speaker:frame:text
                String rawA = KartMenu.menuResource.textTable.getText(GameCanvas.hintEntry, false);
                String[] preprocessA;
                turnType = 0;
                // Field 0 chooses the face sprite id: "none" gives -1 for no face, and an unknown
                // code leaves 0.
                if ((preprocessA = GameUtil.wrapText(rawA, ':', 2000))[0].equals("x")) {
                    turnType = 53;
                } else if (preprocessA[0].equals("m")) {
                    turnType = 58;
                } else if (preprocessA[0].equals("mm")) {
                    turnType = 54;
                } else if (preprocessA[0].equals("l")) {
                    turnType = 52;
                } else if (preprocessA[0].equals("f")) {
                    turnType = 56;
                } else if (preprocessA[0].equals("n")) {
                    turnType = 57;
                } else if (preprocessA[0].equals("h")) {
                    turnType = 51;
                } else if (preprocessA[0].equals("hh")) {
                    turnType = 55;
                } else if (preprocessA[0].equals("xx")) {
                    turnType = 59;
                } else if (preprocessA[0].equals("b")) {
                    turnType = 60;
                } else if (preprocessA[0].equals("none")) {
                    turnType = -1;
                }

                // Field 1 is the face frame; Integer.parseInt throws NumberFormatException if it
                // is not a decimal integer.
                didLoad = Integer.parseInt(preprocessA[1]);
                // Field 2 is split at '|' and wrapped to 160 on 240-pixel-wide screens and to 110
                // otherwise.
                hintLines = GameUtil.wrapText(preprocessA[2], '|', GameUtil.width == 240 ? 160 : 110);
            }
            // A continuing entry stays in the current box and a newly loaded one switches boxes.
            // The first page after startHints always lands in box A, since startHints sets hintOnA
            // and loaded is 0.
            if (hintOnA && loaded == 0 || !hintOnA && loaded != 0) {
                hintOnA = true;
                fillHintPair(hintTextA);
                // Box A gets a new face for a newly loaded entry, or whenever it has none and
                // turnType is not -1.
                if (loaded != 0 || loaded == 0 && hintSprite == null && turnType != -1) {
                    if (turnType == -1) {
                        hintSprite = null;
                    } else {
                        hintSprite = new Actor(KartMenu.menuResource, (short) turnType);
                        hintSprite.setFrame(didLoad);
                    }
                }
            } else {
                hintOnA = false;
                fillHintPair(hintTextB);
                // Box B's face changes only when a new entry is loaded.
                if (loaded != 0) {
                    if (turnType == -1) {
                        hintSpriteB = null;
                    } else {
                        hintSpriteB = new Actor(KartMenu.menuResource, (short) turnType);
                        hintSpriteB.setFrame(didLoad);
                    }
                }
            }

            return true;
        } else {
            hintLines = null;
            return false;
        }
    }

    private void fillHintPair(String[] into) {
        if (hintIndex - 2 >= hintLines.length) {
            into[0] = null;
        } else {
            into[0] = hintLines[hintIndex - 2];
        }
        if (hintIndex - 1 >= hintLines.length) {
            into[1] = null;
            return;
        } else {
            into[1] = hintLines[hintIndex - 1];
        }
    }

    /**
     * Draws box A near the top with its face on the left, and box B lower down with its face on
     * the right, each only when its first line is set. Every layout value has one figure for
     * 240-pixel-wide screens and another for the rest, and text lines are 18 pixels apart.
     */
    private void drawHints(Graphics g) {
        KartMenu.colorIndex = 1;
        if (this.hintTextA[0] != null) {
            KartMenu.drawFrame(g, GameUtil.width == 240 ? 8 : 3, GameUtil.width == 240 ? 90 : 26, GameUtil.width == 240 ? 224 : 170, 54, false, false);
            if (this.hintSprite != null) {
                this.hintSprite.paint(g, GameUtil.width == 240 ? 38 : 30, 240 != GameUtil.width ? 54 : 116, null);
            }

            for (int i7 = 0; i7 < this.hintTextA.length; ++i7) {
                if (this.hintTextA[i7] != null) {
                    GameUtil.drawOutlinedText(g, this.hintTextA[i7], GameUtil.width == 240 ? 68 : 55, (GameUtil.width == 240 ? 99 : 35) + i7 * 18, 0, 16777215, 0);
                }
            }
        }

        if (this.hintTextB[0] != null) {
            KartMenu.drawFrame(g, GameUtil.width == 240 ? 8 : 3, GameUtil.width == 240 ? 195 : 120, GameUtil.width == 240 ? 224 : 170, 54, false, false);
            if (this.hintSpriteB != null) {
                this.hintSpriteB.paint(g, GameUtil.width == 240 ? 204 : 148, GameUtil.width == 240 ? 222 : 146, null);
            }

            for (int i6 = 0; i6 < this.hintTextB.length; ++i6) {
                if (this.hintTextB[i6] != null) {
                    GameUtil.drawOutlinedText(g, this.hintTextB[i6], GameUtil.width == 240 ? 19 : 10, (GameUtil.width == 240 ? 200 : 125) + i6 * 18 + 5, 0, 16777215, 0);
                }
            }
        }

    }

    /**
     * Runs only while the timer is hidden and the track sprite is past stage 6. The racer whose id
     * equals GameCanvas.playerSlot gets state 2 only on key 0. Every other racer gets it with
     * aiChance percent probability, but only once: after that, tutorialDone makes later calls
     * stop at the first such racer.
     */
    private static void rollRacerBoosts(int key) {
        Actor track;
        if (!KartMenu.timerVisible && (track = KartMenu.trackSprite).mode > 6) {
            Stage racer;

            int i4;
            for (i4 = 0; i4 < racers.size(); i4++) {
                racer = (Stage) racers.elementAt(i4);
                if (racer.playerId == GameCanvas.playerSlot) {
                    if (key == 0) {
                        racer.timer = Stage.TICKS_PER_SECOND;
                        racer.setState(2);
                    }
                } else {
                    if (tutorialDone) {
                        return;
                    }
                    if (GameUtil.randomInt(0, 100) < racer.aiChance) {
                        racer.timer = Stage.TICKS_PER_SECOND;
                        racer.setState(2);
                    }
                }
            }
            // Set after the first full pass, whether or not any other racer passed its roll.
            tutorialDone = true;
        }
    }

    /**
     * Handles keys for each game mode. In every mode but 1, and in mode 1 once storyIntroDone is set,
     * each key also goes to rollRacerBoosts.
     */
    public final void onKeyPressed(int key) {
        switch (KartMenu.gameMode) {
            case 1:
                // Story keys are ignored until textOffsetX reaches 250.
                if (KartMenu.textOffsetX < 250) {
                    return;
                }
                switch (storyPhase) {
                    case 0:
                        // Keys 4 and 15 show one more page; when no page is left, the intro ends
                        // and storyPhase becomes -1.
                        if (key == 4 || key == 15) {
                            if (KartMenu.raceMode == 0) {
                                // The lapBoundsA index is u + u / 2 + 1 with u =
                                // unlockedLevels[carIndex][1]. So u 0 gives 1, u 2 gives 4 and u 5
                                // gives 8, and the highest index used, 9 in phase 1, fits the
                                // ten-entry rows.
                                if (!loadHintPage(lapBoundsA[KartMenu.carIndex][KartMenu.unlockedLevels[KartMenu.carIndex][1] + KartMenu.unlockedLevels[KartMenu.carIndex][1] / 2 + 1])) {
                                    storyIntroDone = true;
                                    storyPhase = -1;
                                }
                            } else if (KartMenu.raceMode == 1 && !loadHintPage(lapBoundsB[slotIndex[KartMenu.carIndex]][KartMenu.unlockedLevels[KartMenu.carIndex][1] + 1])) {
                                storyIntroDone = true;
                                storyPhase = -1;
                            }
                            GameCanvas.clearKeys();
                        }
                        // Key 5 pages through every remaining hint at once, then ends the intro
                        // the same way.
                        if (key == 5) {
                            if (KartMenu.raceMode == 0) {
                                while (loadHintPage(lapBoundsA[KartMenu.carIndex][KartMenu.unlockedLevels[KartMenu.carIndex][1] + KartMenu.unlockedLevels[KartMenu.carIndex][1] / 2 + 1])) {
                                }
                                storyIntroDone = true;
                                storyPhase = -1;
                            } else if (KartMenu.raceMode == 1) {
                                while (loadHintPage(lapBoundsB[slotIndex[KartMenu.carIndex]][KartMenu.unlockedLevels[KartMenu.carIndex][1] + 1])) {
                                }
                                storyIntroDone = true;
                                storyPhase = -1;
                            }
                            GameCanvas.clearKeys();
                        }
                        break;
                    case 1:
                        // Phase 1 runs the after-race hints. When they end, race mode 0 unlocks a
                        // character and the level counter advances, wrapping to 0 and switching to
                        // state 14 after level 5.
                        if (key == 4 || key == 15) {
                            if (KartMenu.raceMode == 0) {
                                if (!loadHintPage(lapBoundsA[KartMenu.carIndex][KartMenu.unlockedLevels[KartMenu.carIndex][1] + KartMenu.unlockedLevels[KartMenu.carIndex][1] / 2 + 2])) {
                                    KartMenu.unlockCharacter(KartMenu.unlockedLevels[KartMenu.carIndex][1], KartMenu.carIndex);
                                    if (KartMenu.unlockedLevels[KartMenu.carIndex][1] == 5) {
                                        KartMenu.unlockedLevels[KartMenu.carIndex][1] = 0;
                                        GameCanvas.gameState.changeState((byte) 14);
                                        KartMenu.splashCounter = 2 * Stage.TICKS_PER_SECOND;
                                    } else {
                                        KartMenu.unlockedLevels[KartMenu.carIndex][1]++;
                                        GameCanvas.gameState.changeState((byte) 12);
                                    }
                                }
                            } else if (KartMenu.raceMode == 1 && !loadHintPage(lapBoundsB[slotIndex[KartMenu.carIndex]][KartMenu.unlockedLevels[KartMenu.carIndex][1] + 1])) {
                                // Race mode 1 wraps after level 1 instead of level 5.
                                if (KartMenu.unlockedLevels[KartMenu.carIndex][1] == 1) {
                                    KartMenu.unlockedLevels[KartMenu.carIndex][1] = 0;
                                    GameCanvas.gameState.changeState((byte) 14);
                                    KartMenu.splashCounter = 2 * Stage.TICKS_PER_SECOND;
                                } else {
                                    KartMenu.unlockedLevels[KartMenu.carIndex][1]++;
                                    GameCanvas.gameState.changeState((byte) 12);
                                }
                            }
                            GameCanvas.clearKeys();
                        }
                        if (key == 5) {
                            if (KartMenu.raceMode == 0) {
                                while (loadHintPage(lapBoundsA[KartMenu.carIndex][KartMenu.unlockedLevels[KartMenu.carIndex][1] + KartMenu.unlockedLevels[KartMenu.carIndex][1] / 2 + 2])) {
                                }
                                KartMenu.unlockCharacter(KartMenu.unlockedLevels[KartMenu.carIndex][1], KartMenu.carIndex);
                                if (KartMenu.unlockedLevels[KartMenu.carIndex][1] == 5) {
                                    KartMenu.unlockedLevels[KartMenu.carIndex][1] = 0;
                                    GameCanvas.gameState.changeState((byte) 14);
                                    KartMenu.splashCounter = 2 * Stage.TICKS_PER_SECOND;
                                } else {
                                    KartMenu.unlockedLevels[KartMenu.carIndex][1]++;
                                    GameCanvas.gameState.changeState((byte) 12);
                                }
                            } else if (KartMenu.raceMode == 1) {
                                while (loadHintPage(lapBoundsB[slotIndex[KartMenu.carIndex]][KartMenu.unlockedLevels[KartMenu.carIndex][1] + 1])) {
                                }
                                if (KartMenu.unlockedLevels[KartMenu.carIndex][1] == 1) {
                                    KartMenu.unlockedLevels[KartMenu.carIndex][1] = 0;
                                    GameCanvas.gameState.changeState((byte) 14);
                                    KartMenu.splashCounter = 2 * Stage.TICKS_PER_SECOND;
                                } else {
                                    KartMenu.unlockedLevels[KartMenu.carIndex][1]++;
                                    GameCanvas.gameState.changeState((byte) 12);
                                }
                            }
                            GameCanvas.clearKeys();
                        }
                        break;
                    case 2:
                        // Each confirm steps the award display once, and keys pressed in between
                        // are cleared.
                        if (GameCanvas.isConfirmKey()) {
                            // Three confirms: the first sets awardsCounting, the second moves the bonuses
                            // into coins, and the third moves on.
                            if (!KartMenu.awardsCounting) {
                                KartMenu.awardsCounting = true;
                            } else if (KartMenu.awardsCounted) {
                                // Odd levels first show after-race hints in phase 1, while even
                                // levels advance and save at once. With u 1 in race mode 0, the
                                // hints run from lapBoundsA index 2 up to index 3.
                                if (KartMenu.unlockedLevels[KartMenu.carIndex][1] % 2 == 1) {
                                    if (KartMenu.raceMode == 0) {
                                        startHints(lapBoundsA[KartMenu.carIndex][KartMenu.unlockedLevels[KartMenu.carIndex][1] + KartMenu.unlockedLevels[KartMenu.carIndex][1] / 2 + 1], lapBoundsA[KartMenu.carIndex][KartMenu.unlockedLevels[KartMenu.carIndex][1] + KartMenu.unlockedLevels[KartMenu.carIndex][1] / 2 + 2]);
                                    } else {
                                        startHints(lapBoundsB[slotIndex[KartMenu.carIndex]][KartMenu.unlockedLevels[KartMenu.carIndex][1]], lapBoundsB[slotIndex[KartMenu.carIndex]][KartMenu.unlockedLevels[KartMenu.carIndex][1] + 1]);
                                    }
                                    storyPhase = 1;
                                } else {
                                    KartMenu.unlockedLevels[KartMenu.carIndex][1]++;
                                    KartMenu.saveState();
                                    GameCanvas.gameState.changeState((byte) 12);
                                }
                            } else {
                                // coins becomes the stored coinsBefore plus this race's three
                                // bonuses, and the three awards are then cleared.
                                KartMenu.coins = Stage.coinsBefore + (KartMenu.placeBonus + KartMenu.starBonus + KartMenu.boxBonus);
                                Stage.placeAward = (Stage.starAward = Stage.boxAward = 0);
                                KartMenu.awardsCounted = true;
                            }
                            GameCanvas.clearKeys();
                        }
                        break;
                    case 3:
                        if (GameCanvas.isConfirmKey()) {
                            // Clearing hintLines makes the next startHints load its first entry
                            // afresh, because startHints itself leaves hintLines as it is.
                            hintLines = null;
                            KartMenu.saveState();
                            GameCanvas.gameState.changeState((byte) 14);
                            GameCanvas.clearKeys();
                        }
                }
                break;
            case 2:
                switch (cupPhase) {
                    case 0:
                        // Confirm is ignored until revealTicks reaches 200. revealTicks then restarts at 0 for
                        // the next phase.
                        if (KartMenu.revealTicks >= 200 && GameCanvas.isConfirmKey()) {
                            playerRacer.updateScores();
                            KartMenu.revealTicks = 0;
                            cupPhase = 1;
                            for (int i7 = 0; i7 < racers.size(); i7++) {
                                Stage sprite8;
                                // Light frame by placing: place 1 gets frame 1, places 2 and 3
                                // frame 0, and place 4 onward frame 2.
                                if ((sprite8 = (Stage) racers.elementAt(i7)).placing > 3) {
                                    sprite8.lights[0].setFrame(2);
                                } else if (sprite8.placing > 1) {
                                    sprite8.lights[0].setFrame(0);
                                } else {
                                    sprite8.lights[0].setFrame(1);
                                }
                            }
                            GameCanvas.clearKeys();
                        }
                        break;
                    case 1:
                        if (KartMenu.revealTicks >= 200 && GameCanvas.isConfirmKey()) {
                            // Each confirm here ends one race of the cup; the fourth computes the
                            // awards, and earlier ones return to state 12.
                            if (++KartMenu.stageCounter >= 4) {
                                KartMenu.stageCounter = 0;
                                KartMenu.cupInProgress = false;
                                // The 6 cancels out, so starBonus is starCount × laps: 5 stars over
                                // 3 laps gives 15. boxBonus is boxCount × 3 × laps: 2 boxes over 3
                                // laps gives 18.
                                KartMenu.starBonus = KartMenu.starCount * 6 * trackLaps[variant] / 6;
                                KartMenu.boxBonus = KartMenu.boxCount * 18 * trackLaps[variant] / 6;
                                // placeBonus is read from placeBonusTable by the player's 0-based
                                // place in scores.
                                KartMenu.placeBonus = KartMenu.placeBonusTable[playerRacer.scores[GameCanvas.playerSlot]];
                                Stage.placeAward = KartMenu.placeBonus;
                                Stage.starAward = KartMenu.starBonus;
                                Stage.boxAward = KartMenu.boxBonus;
                                // coinsBefore keeps the current balance, so the award step can set
                                // coins to it plus the three bonuses.
                                Stage.coinsBefore = KartMenu.coins;
                                int j3;
                                // best place
                                if (results[variant][KartMenu.trackIndex][0] == 0) {
                                    results[variant][KartMenu.trackIndex][0] = playerRacer.scores[GameCanvas.playerSlot] + 1;
                                } else if (playerRacer.scores[GameCanvas.playerSlot] + 1 < results[variant][KartMenu.trackIndex][0] && playerRacer.scores[GameCanvas.playerSlot] < 3) {
                                    results[variant][KartMenu.trackIndex][0] = playerRacer.scores[GameCanvas.playerSlot] + 1;
                                }
                                // best medal
                                j3 = 0;
                                // A score of 38 to 40 gives 3, 35 to 37 gives 2, below 35 gives 1,
                                // and above 40 leaves 0. Exactly 40 with retryCount of 3 or more
                                // gives 4, and only a medal higher than the stored one is kept.
                                if (playerRacer.score <= 40 && playerRacer.score >= 38) {
                                    j3 = 3;
                                } else if (playerRacer.score <= 37 && playerRacer.score >= 35) {
                                    j3 = 2;
                                } else if (playerRacer.score < 35) {
                                    j3 = 1;
                                }
                                if (playerRacer.score == 40 && retryCount >= 3) {
                                    j3 = 4;
                                }
                                if (j3 > results[variant][KartMenu.trackIndex][1]) {
                                    results[variant][KartMenu.trackIndex][1] = j3;
                                }
                                cupPhase = 2;
                                GameCanvas.clearKeys();
                            } else {
                                GameCanvas.gameState.changeState((byte) 12);
                                GameCanvas.clearKeys();
                            }
                        }
                        break;
                    case 2:
                        if (GameCanvas.isConfirmKey()) {
                            if (!KartMenu.awardsCounting) {
                                KartMenu.awardsCounting = true;
                            } else if (KartMenu.awardsCounted) {
                                // clearFlags[2] needs first place on all three tracks of variant
                                // 1.
                                if (KartMenu.clearFlags[2] != 1 && results[1][0][0] == 1 && results[1][1][0] == 1 && results[1][2][0] == 1) {
                                    KartMenu.clearFlags[2] = 1;
                                    MessageDialog.bannerImage = MessageDialog.showDialog("250CC模式开启了！", 176, false, 2);
                                }
                                if (KartMenu.clearFlags[3] != 1) {
                                    // clearFlags[3] needs first place on all three tracks of
                                    // variants 1 and 2. The break leaves only the inner loop, but
                                    // j3 cannot become true again.
                                    boolean j3 = true;
                                    for (int j7 = 1; j7 < 3; j7++) {
                                        for (int l7 = 0; l7 < 3; l7++) {
                                            if (results[j7][l7][0] != 1) {
                                                j3 = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (j3) {
                                        KartMenu.clearFlags[3] = 1;
                                        MessageDialog.bannerImage = MessageDialog.showDialog("250CC镜像模式开启了！", 176, false, 2);
                                    }
                                }
                                GameCanvas.gameState.changeState((byte) 9);
                            } else {
                                KartMenu.coins = Stage.coinsBefore + (KartMenu.placeBonus + KartMenu.starBonus + KartMenu.boxBonus);
                                Stage.placeAward = (Stage.starAward = Stage.boxAward = 0);
                                KartMenu.awardsCounted = true;
                            }
                            // Saved on every confirm in this phase, including the first.
                            KartMenu.saveState();
                            GameCanvas.clearKeys();
                        }
                }
                break;
            case 3:
                // Mode 3 finishes once lap reaches 4: the clear timer stops, and confirm moves to
                // state 10.
                if (playerRacer.lap >= 4) {
                    KartMenu.clearTimerActive = false;
                    if (GameCanvas.isConfirmKey()) {
                        GameCanvas.gameState.changeState((byte) 10);
                        KartMenu.saveState();
                        GameCanvas.clearKeys();
                    }
                }
                break;
            case 4:
                // Mode 4 accepts confirm only after resultState has left -1.
                if (KartMenu.resultState != -1 && GameCanvas.isConfirmKey()) {
                    GameCanvas.gameState.changeState((byte) 10);
                    KartMenu.saveState();
                    GameCanvas.clearKeys();
                }
        }

        if (KartMenu.gameMode != 1) {
            rollRacerBoosts(key);
        } else if (storyIntroDone) {
            rollRacerBoosts(key);
        }

    }

    /**
     * Until the timer is shown, a splash screen replaces the mode overlays. In mode 1 this applies
     * only after storyIntroDone, so story hints can show before it.
     */
    public final void paint(Graphics g) {
        if (GameCanvas.paused) {
            return;
        }
        if (KartMenu.gameMode == 1) {
            if (storyIntroDone && !KartMenu.timerVisible) {
                KartMenu.paintSplash(g);
                return;
            }
        } else if (!KartMenu.timerVisible) {
            KartMenu.paintSplash(g);
            return;
        }

        // These overlays are drawn over what render() produced; mode 0 adds none.
        switch (KartMenu.gameMode) {
            case 4:
                GameCanvas.gameState.paintRewards(g);
                break;
            case 0:
                break;
            case 3:
                GameCanvas.gameState.paintResults(g);
                break;
            case 1:
                switch (storyPhase) {
                    // Story phases 0 and 1 draw the hint boxes, and phase 3 draws them under frame
                    // 2 of rewardSprite and an 18-pixel icon at the bottom left.
                    case 0:
                    case 1:
                        drawHints(g);
                        break;
                    case 2:
                        playerRacer.paintStoryAwards(g);
                        break;
                    case 3:
                        drawHints(g);
                        KartMenu.rewardSprite.setFrame(2);
                        KartMenu.rewardSprite.paint(g, GameUtil.width / 2, GameUtil.height / 2, null);
                        GameUtil.drawRegion(g, KartMenu.mainImage, 4, GameUtil.height - 18 - 4, 0, 0, 18, 18, 0);
                }
                break;
            case 2:
                // Cup phases draw the podium, then the results, then the awards, matching the
                // confirm steps in onKeyPressed.
                switch (cupPhase) {
                    case 0:
                        playerRacer.paintPodium(g);
                        break;
                    case 1:
                        playerRacer.paintResults(g);
                        break;
                    case 2:
                        playerRacer.paintCupAwards(g);
                        break;
                }
        }
    }
}

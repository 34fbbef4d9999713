package game.map;

import app.resources.GameUtil;
import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite showing one animation of a ResourceSet. The animation has actions (frame is
 * the current one), an action has frames (mode is the current one), and each frame lasts its
 * duration in ticks. An id the bundle has no actions for gives an empty sprite that draws nothing.
 */
public class Actor {

    public Actor(ResourceSet set, short id) {
        resources = set;
        animId = id;
        animation = set.getAnimation(id);
        setFrame(0);
    }

    /** The id picks an entry of the bundle's object table, which names the animation. */
    public Actor(ResourceSet set, int id) {
        this(set, set.getObjectAnim(id));
    }

    public short getId() {
        return animId;
    }

    /** Number of actions. */
    public int getCount() {
        return animation == null ? 0 : animation.length;
    }

    /** Number of frames of the current action. */
    private int frameCount() {
        return (animation == null || frame < 0 || frame >= animation.length) ? 0 : animation[frame].length;
    }

    /** Selects an action and starts it from its first frame, also when it is the current one. */
    public void setFrame(int action) {
        frame = action;
        setMode(0);
    }

    /** Shows frame index of the current action from the start of its duration. */
    public void setMode(int index) {
        markDirty();
        mode = index;
        tick = 0;
        done = false;
        short[] f = (mode >= 0 && mode < frameCount()) ? animation[frame][mode] : null;
        boundLeft = f == null ? 0 : f[1];
        boundTop = f == null ? 0 : f[2];
        boundRight = f == null ? 0 : f[3];
        boundBottom = f == null ? 0 : f[4];
        markDirty();
    }

    /**
     * Advances one tick. After the last frame's duration the action starts again when loop is
     * set; otherwise it stays on the last frame and is done.
     */
    public void setPlaying(boolean loop) {
        if (mode < 0 || mode >= frameCount()) {
            // An empty action has nothing left to play.
            done = !loop;
            return;
        }
        if (++tick < animation[frame][mode][0]) {
            return;
        }
        if (mode < frameCount() - 1) {
            setMode(mode + 1);
        } else if (loop) {
            setMode(0);
        } else {
            done = true;
        }
    }

    /** True while the last frame of the action shows, and for an empty action. */
    public boolean isFinished() {
        return mode >= frameCount() - 1;
    }

    /** True once a playback without loop has used up the last frame. */
    public boolean isDone() {
        return done;
    }

    public void setVisible(boolean v) {
        if (visible != v) {
            visible = v;
            markDirty();
        }
    }

    /** x and y are map pixels in 8.8 fixed point. */
    public void setPosition(int x, int y) {
        markDirty();
        posX = x;
        posY = y;
        markDirty();
    }

    /**
     * Marks the current box dirty for MapView, which redraws what is under it in render mode 2
     * (outside MapView's tracking window this does nothing).
     */
    private void markDirty() {
        MapView.markDirty((posX >> 8) + boundLeft, (posY >> 8) + boundTop, (posX >> 8) + boundRight, (posY >> 8) + boundBottom);
    }

    /**
     * Draws the current frame with its anchor at (x, y). clip is {x, y, w, h} in the same
     * coordinates; null keeps the Graphics' clip.
     */
    public void paint(Graphics g, int x, int y, short[] clip) {
        if (!visible || mode < 0 || mode >= frameCount()) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Without a clip of its own the sprite draws in the whole game area, whatever clip the
        // last drawing left; a clip of its own is undone afterwards.
        short[] area = clip != null ? clip : GameUtil.clipRect;
        g.setClip(area[0], area[1], area[2], area[3]);
        short[] f = animation[frame][mode];
        for (int p = 5; p < f.length; p += 8) {
            GameUtil.drawRegion(g, resources.getImage(f[p]), x + f[p + 5], y + f[p + 6], f[p + 1], f[p + 2], f[p + 3], f[p + 4], f[p + 7]);
        }
        if (clip != null) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /** Draws at the map position, less the view origin (viewX, viewY) in map pixels. */
    public void draw(Graphics g, int viewX, int viewY) {
        paint(g, (posX >> 8) - viewX, (posY >> 8) - viewY, null);
    }

    /** Drops the animation; the bundle keeps its caches. Safe to call again. */
    public void release() {
        animation = null;
        setMode(0);
    }

    /** Shows the sprite again from the start of its first action. */
    public void reset() {
        setVisible(true);
        setFrame(0);
    }

    protected short animId;

    private ResourceSet resources;

    private short[][][] animation;

    private int tick;

    private boolean done;

    /** Current action. */
    public int frame;

    /** Current frame inside the action. */
    public int mode;

    /** Position in map pixels, 8.8 fixed point. */
    public int posX;

    public int posY;

    /** Box of the current frame in pixels, relative to (posX >> 8, posY >> 8); right/bottom exclusive. */
    public int boundLeft;

    public int boundTop;

    public int boundRight;

    public int boundBottom;

    public boolean visible = true;

    public boolean enabled = true;

    public short group;
}

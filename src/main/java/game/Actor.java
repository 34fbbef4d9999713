/*
 * A race actor that adds race state and optional attached sub-actors to the map actor. The
 * short-id constructor sets defaults, then uses the inherited animId to pick a kind and create the
 * parts that kind uses. The int-id constructor sets the same defaults with no parts. releaseParts
 * tears everything down again.
 */
package game;

/**
 * 赛道上的角色，按编号挂接附属部件。
 */
public final class Actor extends game.map.Actor implements GameConstants {

    public Actor(game.map.ResourceSet set, short id) {
        super(set, id);
        mainPart = null;
        leftHand = null;
        rightHand = null;
        partOne = null;
        partTwo = null;
        partThree = null;
        attacking = false;
        dying = false;
        speed = 2560;
        kind = 0;
        alive = false;
        phase = 3;
        // range is 20 frames of Stage.TICKS_PER_SECOND, and it wraps as a short once TICKS_PER_SECOND exceeds 1638.
        range = (short) (20 * Stage.TICKS_PER_SECOND);
        facingLeft = false;
        // Kinds by animId: 19→14, 22→15, 35→6, 36→7, 37→8, 38→9, 39→10, 40→11, 41→12, 42→13,
        // 43→16. Any other id keeps kind 0 and no parts. Parts come from RaceScene.sceneData and
        // mainPart from KartMenu.menuResource, so both must be loaded before construction.
        switch (animId) {
            case 19:
                kind = 14;
                return;

            case 22:
                kind = 15;
                // Uses break rather than return, with the same effect, since the switch is the end
                // of the constructor.
                partTwo = partOne = null;
                partThree = new game.map.Actor(RaceScene.sceneData, (short) 13);
                break;

            case 35:
                kind = 6;
                partThree = new game.map.Actor(RaceScene.sceneData, (short) 21);
                return;

            case 36:
                kind = 7;
                partOne = new game.map.Actor(RaceScene.sceneData, (short) 11);
                partTwo = new game.map.Actor(RaceScene.sceneData, (short) 12);
                partThree = new game.map.Actor(RaceScene.sceneData, (short) 13);
                return;

            case 37:
                kind = 8;
                partOne = new game.map.Actor(RaceScene.sceneData, (short) 14);
                partTwo = new game.map.Actor(RaceScene.sceneData, (short) 15);
                partThree = new game.map.Actor(RaceScene.sceneData, (short) 16);
                mainPart = new game.map.Actor(KartMenu.menuResource, (short) 25);
                mainPart.setFrame(2);
                return;

            case 38:
                kind = 9;
                return;

            case 39:
                kind = 10;
                return;

            case 40:
                kind = 11;
                mainPart = new game.map.Actor(KartMenu.menuResource, (short) 25);
                mainPart.setFrame(2);
                return;

            case 41:
                kind = 12;
                partOne = new game.map.Actor(RaceScene.sceneData, (short) 18);
                return;

            case 42:
                kind = 13;
                return;
            case 43:
                kind = 16;
                return;

        }
    }

    /**
     * Same defaults as the short-id constructor but no switch, so kind stays 0 and every part is
     * null.
     */
    public Actor(game.map.ResourceSet set, int id) {
        super(set, id);
        mainPart = null;
        leftHand = null;
        rightHand = null;
        partOne = null;
        partTwo = null;
        partThree = null;
        attacking = false;
        dying = false;
        speed = 2560;
        kind = 0;
        alive = false;
        phase = 3;
        range = (short) (20 * Stage.TICKS_PER_SECOND);
        facingLeft = false;
    }

    /** 释放自身以及所有附属部件。 */
    public final void releaseParts() {
        // Parts are released in the order partThree, partOne, partTwo, mainPart. The hand Stage
        // references are only dropped, not released. Each part is nulled after release, so a
        // repeated call skips them.
        release();
        if (leftHand != null) {
            leftHand = null;
        }
        if (rightHand != null) {
            rightHand = null;
        }
        if (partThree != null) {
            partThree.release();
            partThree = null;
        }
        if (partOne != null) {
            partOne.release();
            partOne = null;
        }
        if (partTwo != null) {
            partTwo.release();
            partTwo = null;
        }
        if (mainPart != null) {
            mainPart.release();
            mainPart = null;
        }
    }

    public short speed;

    /** 角色种类。 */
    public byte kind;

    public short range;

    public boolean alive;

    public byte phase;

    public game.map.Actor mainPart;

    public Stage leftHand;

    public Stage rightHand;

    public game.map.Actor partOne;

    public game.map.Actor partTwo;

    public game.map.Actor partThree;

    boolean facingLeft;

    boolean attacking;

    boolean dying;
}

/*
 * Immutable pair of short coordinates, set once by the constructor and read through two getters.
 */
package game;

public final class ShortPair {
    private short posX;
    private short posY;

    public ShortPair(short posX, short posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final short getPosX() {
        return this.posX;
    }
    
    public final short getPosY() {
    	return this.posY;
    }
}

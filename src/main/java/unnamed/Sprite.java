/*
 * A battle sprite tied to a Fighter that remembers its starting spot. moveTowards and
 * stepTowardDest only set a destination and a velocity of plus or minus 20. move then steps toward
 * that destination on each call. restartAction picks the action from the fighter's health.
 */
package unnamed;

public final class Sprite extends Actor {

    private final int startX;
    private final int startY;
    public Fighter fighter;
    public boolean locked;

    public Sprite(Fighter unit, int x, int y, boolean unusedFlag) {
        startX = x;
        startY = y;
        posX = x;
        posY = y;
        flipX = false;
        fighter = unit;
    }

    public Sprite() {
        startX = 0;
        startY = 0;
    }

    /**
     * Horizontally the sprite stops offsetX short of the target on the side it comes from, while
     * vertically it goes to the target's y. For example, at x 200 with the target at 100 and
     * offset 30, destX is 130 and vX is -20.
     */
    public final void moveTowards(Actor target, int offsetX) {
        if (posX > target.posX) {
            destX = target.posX + offsetX;
            vX = -20;
            restartAction();
        } else {
            destX = target.posX - offsetX;
            vX = 20;
            restartAction();
        }
        if (posY > target.posY) {
            destY = target.posY;
            vY = -20;
            restartAction();
        } else {
            destY = target.posY;
            vY = 20;
            restartAction();
        }
    }

    /**
     * Sets the destination back to the start point. restartAction runs first, then setAction(0),
     * so action 0 is the last one requested.
     */
    public final void stepTowardDest() {
        if (posX > startX) {
            destX = startX;
            vX = -20;
            restartAction();
        } else {
            destX = startX;
            vX = 20;
            restartAction();
        }
        if (posY > startY) {
            destY = startY;
            vY = -20;
            setAction(0);
        } else {
            destY = startY;
            vY = 20;
            setAction(0);
        }
    }

    /**
     * Jumps straight to the destination, setting previous and current positions equal.
     */
    public final void initPatrol() {
        posX = destX;
        prePosX = destX;
        posY = destY;
        prePosY = destY;
    }

    public final void move() {
        // Snap once within one step to avoid overshooting. For example, at 130 with the
        // destination at 125, posX becomes 125.
        if (Math.abs(posX - destX) < 20) {
            posX = destX;
            prePosX = destX;
        } else {
            prePosX = posX;
            posX += vX;
        }
        if (Math.abs(posY - destY) < 20) {
            posY = destY;
            prePosY = destY;
        } else {
            prePosY = posY;
            posY += vY;
        }
    }

    public final boolean isFinished() {
        if (isActionOver()) {
            return true;
        }
        return false;
    }

    public final void restartAction() {
        if (!fighter.isDead()) {
            // The threshold uses integer math: maxHp 100 needs hp 30 or more for action 0, and
            // maxHp 15 needs 4. Lower hp gives action 5, and a dead fighter gets action 6.
            if (fighter.hp >= fighter.maxHp * 3 / 10) {
                setAction(0);
            } else {
                setAction(5);
            }
        } else {
            setAction(6);
        }
    }

    /**
     * The result comes from the defender's Fighter.attack, called with this sprite's fighter as
     * its argument.
     */
    public final int calcDamage(Sprite defender, Skill action) {
        return defender.fighter.attack(fighter, action);
    }
}

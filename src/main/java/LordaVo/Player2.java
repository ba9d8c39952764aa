package LordaVo;

/**
 * A cat: a creature made with the default pos and state sizes.
 */
public class Player2 extends Creature {

    /**
     * Creates a cat on the game world.
     *
     * @param world
     *  Game world for the unit.
     */
    public Player2(GameBoard world) {
        super(world, 0, 0);
    }

    /**
     * Takes one item from the count of items left, not going below zero.
     *
     * @param tx
     *  Column target
     *
     * @param ty
     *  Row target
     *
     * @param clearsIce
     *  Unused.
     *
     * @return
     *  true always.
     */
    boolean takeItem(int tx, int ty, boolean clearsIce) {
        // The count drops by one per call and is held at zero. The method returns true even when
        // no item was left.
        world.itemsLeft--;
        if (world.itemsLeft < 0) {
            world.itemsLeft = 0;
        }
        return true;
    }

}

package LordaVo;

/**
 * A creature made with the default pos and state sizes. It keeps the world's MenuCanvas for
 * rendering.
 */
public class Player2 extends Creature {
    private MenuCanvas renderer;

    /**
     * Creates a player unit on the game world.
     *
     * @param world
     *  Game world for the unit.
     */
    public Player2(GameBoard world) {
        super(world, 0, 0);
        renderer = world.game;
    }

    /**
     * Decrements the score value, not going below zero.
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
    boolean consumeTurn(int tx, int ty, boolean clearsIce) {
        // The score drops by one per call and is held at zero. The method returns true even when
        // the score was already zero.
        world.scoreValue--;
        if (world.scoreValue < 0) {
            world.scoreValue = 0;
        }
        return true;
    }

}

/*
 * On level 8 the second cat pushes a slider that keeps sliding, hurts the box it hits, and stops
 * at (9,5). A projectile turned upward by the deflector then hits the first cat, which brings up
 * the failure text.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProjectileTest {

    /**
     * Looks for a unit at stage 6, the stage this test treats as the projectile, in column 6 above
     * row 3.
     */
    static boolean projectileGoingUp(GameBoard board) {
        for (int i = 0; i < board.units.size(); i++) {
            Creature u = (Creature) board.units.elementAt(i);
            if (u.getStage() == 6 && u.state[0] == 6 && u.state[1] < 3) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void slidersSlideAndProjectilesTurnAndHit() throws Exception {
        MenuCanvas canvas = Phone.continueAt(7);
        GameBoard board = Phone.board();
        // Units 1 and 2 are the slider and the box in this level's unit order, as the stage check
        // below confirms for the slider.
        Creature slider = (Creature) board.units.elementAt(1);
        Creature box = (Creature) board.units.elementAt(2);
        assertEquals(4, slider.getStage());
        // 推一下滑块，它一直滑到撞上东西：撞到的箱子受伤
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.RIGHT, 1);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("箱子被撞", () -> box.state[10] == 3);
        Phone.waitFor("滑到墙边", () -> Phone.at(slider, 9, 5) && slider.state[10] == 0);

        // 飞弹经折射器向上转
        Phone.waitFor("飞弹转向", () -> projectileGoingUp(board));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.DOWN, 1);
        Phone.assertWalk(Phone.RIGHT, 1);
        Phone.walk(Phone.DOWN, 1);
        Phone.waitFor("飞弹打中小猫一", () -> canvas.texts[15].equals(Phone.message()));
    }
}

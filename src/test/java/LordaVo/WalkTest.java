/*
 * Drives the game by Phone key presses and checks that a first direction press only turns the cat,
 * later presses step it, a wall blocks it, the right soft key toggles the active cat, and a cat
 * already home is not switched back to.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

    @Test
    public void keysTurnThenWalkWallsStopAndRightSoftKeySwitchesCats() throws Exception {
        MenuCanvas canvas = Phone.continueAt(0);
        GameBoard board = Phone.board();
        Creature a = Phone.cat(0);
        // 第一次按只转身
        Phone.press('6');
        Phone.waitFor("转身", () -> a.state[9] == 1);
        assertTrue(Phone.at(a, 1, 1));
        Phone.assertWalk('6', 1);
        Phone.assertWalk(Phone.LEFT, 1);
        assertFalse("墙挡住", Phone.walk('2', 1));
        assertTrue(Phone.at(a, 1, 1));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals(1, board.activeCat);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals(0, board.activeCat);

        // 已到家的猫不再接手
        Phone.assertWalk(Phone.RIGHT, 5);
        // Confirming the message in texts[9] with FIRE is what hands control to cat 1 here.
        Phone.answer(canvas.texts[9], Phone.FIRE);
        Phone.settle();
        assertEquals(1, board.activeCat);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals(1, board.activeCat);
    }
}

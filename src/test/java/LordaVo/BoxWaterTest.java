/*
 * On level 3 a pushed box fills deep water so the cat can cross it, while a pushed block only
 * turns deep water shallow, which still stops the cat.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BoxWaterTest {

    @Test
    public void boxesFillWaterAndBlocksMakeDeepWaterShallowFirst() throws Exception {
        Phone.continueAt(2);
        GameBoard board = Phone.board();
        Phone.assertWalk(Phone.RIGHT, 1);
        // 推箱子进深水：水被填平，猫能过去
        Phone.press(Phone.RIGHT);
        Phone.waitFor("箱子填平深水", () -> board.getCellBits(4, 1, 1) == 39);
        Phone.assertWalk(Phone.RIGHT, 3);

        // In play, the right soft key hands control to the other cat, so the walks after it move
        // that cat.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.UP, 2);
        Phone.assertWalk(Phone.RIGHT, 1);
        // 石块把深水变浅，猫还是不能下水
        Phone.press(Phone.RIGHT);
        Phone.waitFor("石块把深水变浅", () -> board.getCellBits(4, 2, 0) == 4);
        Phone.assertWalk(Phone.RIGHT, 1);
        assertEquals(0, board.getCellBits(4, 2, 1));
        assertFalse(Phone.walk(Phone.RIGHT, 1));
    }
}

/*
 * On level 4, one plate opens the door at cellGrid[2][4] only while a cat stands on it. Plate 28
 * keeps the door open after the cat leaves, and the second cat ends unhurt.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlateDoorTest {

    /**
     * Either of the cell's top two bits being set is what the test reads as the door open.
     */
    static boolean open(GameBoard board) {
        return (board.cellGrid[2][4] & 0xC0000000) != 0;
    }

    @Test
    public void platesOpenTheirDoorWhileHeldOrForGood() throws Exception {
        Phone.continueAt(3);
        GameBoard board = Phone.board();
        assertTrue(!open(board));
        Phone.assertWalk(Phone.RIGHT, 2);
        assertTrue("踩住踏板门开", open(board));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.UP, 1);
        Phone.assertWalk(Phone.RIGHT, 4);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.LEFT, 1);
        assertTrue("离开踏板门关", !open(board));
        // 28 号踏板离开后门仍开着
        Phone.assertWalk(Phone.DOWN, 2);
        Phone.assertWalk(Phone.RIGHT, 1);
        assertTrue(open(board));
        Phone.assertWalk(Phone.LEFT, 1);
        assertTrue(open(board));
        assertEquals(0, Phone.cat(1).state[10]);
    }
}

/*
 * On level 6 the cat cannot walk from low ground up to high ground, but a conveyor carries it to
 * (6,1), where walking on takes the last item. The second cat's walk then sets the top bits of
 * cellGrid[1][4], which the test reads as the linked conveyor stopped.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConveyorTest {

    @Test
    public void conveyorsCarryUpToHighGroundAndSwitchesStopThem() throws Exception {
        Phone.continueAt(5);
        GameBoard board = Phone.board();
        Creature a = Phone.cat(0);
        Phone.assertWalk(Phone.RIGHT, 1);
        assertFalse("低地走不上高地", Phone.walk(Phone.DOWN, 1));
        Phone.walk(Phone.RIGHT, 1);
        Phone.waitFor("传送带送上高地", () -> Phone.at(a, 6, 1) && a.state[10] == 0);
        assertTrue(board.getCellBits(6, 1, 0) == 7);
        Phone.assertWalk(Phone.RIGHT, 2);
        assertEquals("高地上的物品拿到了", 0, board.itemsLeft);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.RIGHT, 2);
        assertTrue("开关停住相连的传送带", (board.cellGrid[1][4] & 0xC0000000) != 0);
    }
}

/*
 * Level 17 is larger than the screen, so the view follows the cat. The star key opens map view
 * with the cursor on the cat, the cursor wraps over the top edge, the view follows the cursor, and
 * the star key again brings the view back to the cat.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LookAroundTest {

    @Test
    public void walkingAndTheStarCursorMoveTheViewOverALargeMap() throws Exception {
        // 第 17 关比屏幕大：视野跟着猫走
        Phone.continueAt(16);
        GameBoard board = Phone.board();
        short left = board.viewRect[6];
        Phone.assertWalk(Phone.RIGHT, 1);
        // One cell walked right lowers viewRect[6] by exactly 16.
        assertEquals("视野随猫右移", left - 16, board.viewRect[6]);

        // * 键的光标从猫的位置出发，越过地图边缘从另一边出来，视野跟着光标
        Phone.press('*');
        Phone.waitFor("查看地图", () -> board.accessCounter(0, 0, false) == 5);
        assertEquals(8, board.cursorPos[0]);
        short top = board.viewRect[7];
        // Nine presses up from row 8 pass row 0 and wrap to row 17, the last row.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.UP);
        }
        Phone.waitFor("光标越过上边到最下一行，视野移到地图下边", () -> board.cursorPos[1] == 17 && board.viewRect[7] < top);
        Phone.press('4');
        Phone.waitFor("光标左移，视野跟着左移", () -> board.cursorPos[0] == 7 && board.viewRect[6] == left);
        assertTrue(Phone.at(Phone.cat(0), 8, 8));
        Phone.press('*');
        Phone.waitFor("回到游戏，视野回到猫", () -> board.accessCounter(0, 0, false) == 4 && board.viewRect[7] == top);
    }
}

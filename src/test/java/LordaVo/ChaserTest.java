/*
 * On level 7 the first cat steps onto the plate and the chaser comes out and catches it. The test
 * checks the failure message and failure music (1), answers the retry question with fire, and
 * expects the level to reload with the first cat at (1,1).
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChaserTest {

    @Test
    public void chaserCatchesItsCatAndRetryReloadsTheLevel() throws Exception {
        MenuCanvas canvas = Phone.continueAt(6);
        Phone.assertWalk(Phone.DOWN, 2);
        Phone.assertWalk(Phone.RIGHT, 3);
        Phone.assertWalk(Phone.DOWN, 1);
        // 小猫一踩住踏板开门，追兵出来追它
        Phone.waitFor("失败消息", () -> canvas.texts[15].equals(Phone.message()));
        assertEquals("失败音乐", 1, Phone.board().currentMusic);
        Phone.answer(canvas.texts[15], Phone.FIRE);
        Phone.answer(canvas.texts[11], Phone.FIRE);
        GameBoard board = Phone.board();
        Phone.waitFor("重新开始本关", () -> board.accessCounter(0, 0, false) == 4 && Phone.at(Phone.cat(0), 1, 1));
        assertTrue((board.cellGrid[1][5] & 0xC0000000) == 0);
    }
}

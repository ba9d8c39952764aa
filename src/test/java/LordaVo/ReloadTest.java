/*
 * On level 2 the cat walks two cells, reload is chosen from the in-game menu and its prompt (text
 * 6) is confirmed, and the board becomes playable again with the first cat at (3,1).
 */
package LordaVo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReloadTest {

    @Test
    public void reloadAsksThenPutsTheLevelBack() throws Exception {
        Phone.continueAt(1);
        MenuCanvas canvas = Phone.canvas;
        Phone.assertWalk(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.choose(0);
        Phone.answer(canvas.getText(6, -1), Phone.FIRE);
        GameBoard board = Phone.board();
        Phone.waitFor("重新读取", () -> board.accessCounter(0, 0, false) == 4 && Phone.at(Phone.cat(0), 3, 1));
        assertTrue(Phone.at(Phone.cat(0), 3, 1));
    }
}

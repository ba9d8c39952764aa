/*
 * On level 7 the second cat holds the plate that opens the door. The chaser runs for the first cat
 * and is hit by the trap at (3,1). The cats then pass the door in turns, holding plates for each
 * other, until both are home and level 8 starts.
 */
package LordaVo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrapTest {

    @Test
    public void chaserLuredIntoTheTrapIsHitAndBothCatsGetHome() throws Exception {
        MenuCanvas canvas = Phone.continueAt(6);
        GameBoard board = Phone.board();
        Creature chaser = (Creature) board.units.elementAt(0);
        // 小猫二踩住踏板开门；追兵奔向小猫一，停在陷阱上出不来
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.RIGHT, 3);
        Phone.waitFor("追兵被陷阱打中", () -> chaser.state[10] == 3);
        assertTrue(chaser.state[0] == 3 && chaser.state[1] == 1);

        // 小猫一过门，踩住门那边的踏板，小猫二跟上
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.DOWN, 2);
        Phone.assertWalk(Phone.RIGHT, 3);
        Phone.assertWalk(Phone.UP, 2);
        Phone.assertWalk(Phone.RIGHT, 3);
        Phone.assertWalk(Phone.DOWN, 3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.UP, 3);
        Phone.assertWalk(Phone.RIGHT, 4);
        Phone.assertWalk(Phone.DOWN, 2);
        Phone.walk(Phone.DOWN, 1);
        // The last walk down brings up text 10, which is closed before the final step right.
        Phone.answer(canvas.texts[10], Phone.FIRE);
        Phone.walk(Phone.RIGHT, 1);
        Phone.waitFor("第 8 关", () -> board.currentLevel == 7 && board.accessCounter(0, 0, false) == 4);
    }
}

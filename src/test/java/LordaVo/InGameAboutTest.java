/*
 * Leaving the about page opened from the in-game menu's fourth item, with soft right, returns to
 * the game screen rather than to the main menu.
 */
package LordaVo;

import org.junit.Test;

public class InGameAboutTest {

    @Test
    public void aboutFromTheGameReturnsToTheGame() throws Exception {
        Phone.continueAt(0);
        Phone.press(Phone.FIRE);
        Phone.choose(3);
        Phone.waitFor("关于页", () -> Phone.state() == 3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("回到游戏", () -> Phone.state() == Phone.GAME);
    }
}

/*
 * Level 1 plays music track 2. The in-game menu's third line shows the sound state. Choosing it
 * turns sound off, stops the player and saves 0 as the first record byte, and closing the menu
 * afterwards leaves the player stopped.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundLineShowsStateAndTurningItOffStopsTheMusicAndIsSaved() throws Exception {
        Phone.continueAt(0);
        GameBoard board = Phone.board();
        Phone.waitFor("游戏音乐", () -> board.player != null && board.player.getState() == Player.STARTED);
        assertEquals(2, board.currentMusic);

        Phone.press(Phone.FIRE);
        Phone.waitFor("菜单", () -> Phone.menu() != null);
        assertTrue(Phone.menu()[2].endsWith("(开)"));
        Phone.choose(2);
        Phone.waitFor("声音关", () -> !board.soundOn);
        assertTrue("音乐停了", board.player.getState() != Player.STARTED);
        assertEquals(0, Phone.record()[0]);

        Phone.press(Phone.FIRE);
        Phone.waitFor("菜单", () -> Phone.menu() != null);
        assertTrue(Phone.menu()[2].endsWith("(关)"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("菜单关闭", () -> Phone.menu() == null);
        // Checked again after the menu closes, so leaving the menu must not start the player.
        assertFalse(board.player.getState() == Player.STARTED);
    }
}

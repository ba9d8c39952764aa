/*
 * Opens the in-game menu on level 1, picks its fifth entry, and checks that the main menu comes
 * back with no cell grid loaded.
 */
package LordaVo;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BackToMenuTest {

    @Test
    public void mainMenuItemLeavesTheLevel() throws Exception {
        Phone.continueAt(0);
        Phone.press(Phone.FIRE);
        Phone.choose(4);
        Phone.waitFor("主菜单", () -> Phone.state() == Phone.MENU && Phone.menu() != null);
        assertNull(Phone.board().cellGrid);
    }
}

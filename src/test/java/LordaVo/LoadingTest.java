/*
 * The loading screen (state 0) counts tickCounter down. A key press before it ends jumps to the
 * last tick, and then the title, with two sprites, and the main menu follow.
 */
package LordaVo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void splashCountsDownAndAnyKeySkipsToTheMenu() throws Exception {
        MenuCanvas canvas = Phone.start();
        // Waiting for a count under 10 gives a first value to compare the countdown against.
        Phone.waitFor("载入画面", () -> Phone.state() == 0 && (Integer) Phone.ui("tickCounter") < 10);
        int first = (Integer) Phone.ui("tickCounter");
        Phone.waitFor("倒数", () -> (Integer) Phone.ui("tickCounter") < first);
        assertTrue("按键时还没数完", (Integer) Phone.ui("tickCounter") > 1);

        canvas.keyPressed('5');
        canvas.keyReleased('5');
        Phone.waitFor("跳到最后一拍", () -> (Integer) Phone.ui("tickCounter") <= 1 || Phone.state() != 0);
        Phone.waitFor("标题与主菜单", () -> Phone.state() == Phone.MENU && Phone.menu() != null);
        assertTrue("标题画面", ((java.util.Vector<?>) Phone.ui("titleSprites")).size() == 2);
    }
}

/*
 * Opens the third and fourth main menu items, waits until each page has more than one page to
 * scroll, scrolls down and up, and leaves with soft right.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        Phone.startToMenu();
        for (int item = 2; item <= 3; item++) {
            Phone.choose(item);
            // Item 2 opens screen state 2, and item 3 opens state 3.
            int page = item == 2 ? 2 : 3;
            // screenState 先变，页数随后才算好
            Phone.waitFor("可以滚动的说明页", () -> Phone.state() == page && (Integer) Phone.ui("pageCount") > 1);
            Phone.press(Phone.DOWN);
            Phone.waitFor("向下滚动", () -> Phone.cursor() == 1);
            Phone.press(Phone.UP);
            Phone.waitFor("向上滚动", () -> Phone.cursor() == 0);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor("回到主菜单", () -> Phone.state() == Phone.MENU && Phone.menu() != null);
        }
        assertEquals(Phone.MENU, Phone.state());
    }
}

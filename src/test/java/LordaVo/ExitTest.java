/*
 * Choosing the fifth main menu item shows the exit screen, and then the MIDlet's static instance
 * field becomes null.
 */
package LordaVo;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitShowsThanksThenDestroysTheMidlet() throws Exception {
        Phone.startToMenu();
        Phone.choose(4);
        Phone.waitFor("感谢画面", () -> Phone.state() == Phone.EXIT);
        Phone.waitFor("MIDlet 退出", () -> Phone.get(null, CatMID.class, "midletInstance") == null);
    }
}

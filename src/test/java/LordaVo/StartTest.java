/*
 * Starting the MIDlet makes its MenuCanvas the current display; the wait allows the display to
 * change after start returns.
 */
package LordaVo;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheGameCanvas() throws Exception {
        MenuCanvas canvas = Phone.start();
        CatMID midlet = (CatMID) Phone.get(null, CatMID.class, "midletInstance");
        Phone.waitFor("画布成为当前显示", () -> Display.getDisplay(midlet).getCurrent() == canvas);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }
}

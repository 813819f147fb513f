/*
 * Starts the app and checks that the first screen is the registration screen with the Display's
 * right icon in its command bar, and that a password field and a gauge paint.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLoginScreen() throws Exception {
        App.start();
        assertEquals(RegisterScreen.class, App.firstScreen);
        assertSame(Display.getInstance().rightIcon, ((Label) App.screen().commandBar.getChild(2)).icon);
    }

    /** The pixels of a password field painted 40 px wide. */
    private static int[] password(String text) throws Exception {
        App.start();
        TextPrompt field = new TextPrompt("", text, 32, TextField.PASSWORD);
        // Painted 40 px wide and 30 high into an off-screen image, then read back as ARGB ints.
        Image image = Image.createImage(40, 30);
        synchronized (Display.getLock()) {
            field.setContainer(App.screen());
            field.paint(new PaintContext(image.getGraphics()), 40, 30);
        }
        int[] rgb = new int[40 * 30];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 30);
        return rgb;
    }

    @Test
    public void loginWidgetsPaint() throws Exception {
        // Two different eight-char texts must paint the same pixels as each other, so the field
        // shows only masking, never the characters.
        assertArrayEquals(password("********"), password("secret12"));
        new Gauge("", false, 0, 0).paintContent(new PaintContext(Image.createImage(60, 40).getGraphics()), 60, 40);
    }
}

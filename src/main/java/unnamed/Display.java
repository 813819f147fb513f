package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The app's canvas. It shows one MenuScreen at a time, keeps the screens that were opened on top
 * of each other, and hands keys and pointer drags to the shown screen.
 */
public final class Display extends Canvas {
    private static Display instance;
    private static final Object lock = new Object();
    private javax.microedition.lcdui.Display display;
    private MenuScreen current;
    private Vector screens = new Vector();
    private int pointerY;
    public Bitmap leftIcon;
    public Bitmap rightIcon;
    public PaintContext paintContext;

    private Display(MIDlet midlet) {
        display = javax.microedition.lcdui.Display.getDisplay(midlet);
        setFullScreenMode(true);
        paintContext = new PaintContext(Image.createImage(getWidth(), getHeight()).getGraphics());
        paintContext.setFont(Theme.getDefaultFont());
        leftIcon = loadImage("/left.png");
        rightIcon = loadImage("/right.png");
    }

    /**
     * Creates the canvas for the MIDlet and makes it current.
     */
    public static Display init(MIDlet midlet) {
        instance = new Display(midlet);
        instance.display.setCurrent(instance);
        return instance;
    }

    public static Display getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return instance;
    }

    public static Display getCurrent() {
        return instance;
    }

    public static Canvas getCanvas() {
        return instance;
    }

    public static Object getLock() {
        return lock;
    }

    public static Object lock() {
        return lock;
    }

    public static Timer getTimer() {
        return Device.timer;
    }

    public static void refresh() {
        if (instance.current != null) instance.current.setDirty(true);
        instance.repaint();
    }

    /**
     * Returns null when the resource can't be read.
     */
    public static Bitmap loadImage(String name) {
        try {
            return Bitmap.load(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadIcon(String name) {
        return loadImage(name);
    }

    public static Bitmap loadBitmap(String name) {
        return loadImage(name);
    }

    /**
     * Shows a native screen over the canvas; null brings the canvas back.
     */
    public static void setCurrent(Displayable d) {
        instance.display.setCurrent(d != null ? d : instance);
    }

    public static void showAlert(AlertType type, String title, String text) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(Alert.FOREVER);
        instance.display.setCurrent(alert, instance);
    }

    /**
     * Shows a two-key prompt over the shown screen: leftLabel on the left soft key, rightLabel on
     * the right one. The screen itself acts on the keys.
     */
    public static void showAlert(AlertType type, String title, String text, String leftLabel, String rightLabel, int mode) {
        new Dialog(instance.current, title, text, new String[]{rightLabel, leftLabel}) {
            public void onButton(String v) {
            }
        }.show();
        instance.repaint();
    }

    /**
     * Opens a menu over the shown screen.
     */
    public static void showDialog(Object content) {
        instance.current.addSubScreen((MenuList) content);
    }

    /**
     * Repaints the screen when it is the one shown; other screens wait until they are shown.
     */
    public void show(MenuScreen screen) {
        if (screen == current) {
            repaint();
        }
    }

    /**
     * Shows a screen on top; closing it returns to parent.
     */
    public void showScreen(MenuScreen screen, MenuScreen parent) {
        synchronized (lock) {
            screen.setParentMenu(parent);
            screens.removeElement(screen);
            screens.addElement(screen);
            setScreen(screen);
        }
    }

    public void setCurrent(MenuScreen screen, MenuScreen parent) {
        showScreen(screen, parent);
    }

    /**
     * Removes the screen and shows its parent, or the screen below it.
     */
    public void closeScreen(MenuScreen screen) {
        synchronized (lock) {
            screens.removeElement(screen);
            if (screen != current) return;
            MenuScreen next = screen.getParentMenu();
            if (next == null || !screens.contains(next)) {
                next = screens.size() > 0 ? (MenuScreen) screens.lastElement() : null;
            } else {
                screens.removeElement(next);
                screens.addElement(next);
            }
            setScreen(next);
        }
    }

    private void setScreen(MenuScreen screen) {
        MenuScreen old = current;
        current = screen;
        if (old != null && old != screen) old.onExit();
        if (screen != null) {
            screen.setDirty(true);
            if (old != screen) screen.onEnter();
        }
        repaint();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public Vector getScreens() {
        return screens;
    }

    public MenuScreen getMenuScreen() {
        return current;
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            MenuScreen screen = current;
            if (screen == null) return;
            screen.setDirty(true);
            PaintContext context = new PaintContext(g);
            context.setFont(Theme.getDefaultFont());
            screen.paintMenu(context);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            if (current != null) current.handleKey(keyCode);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        pointerY = y;
    }

    /**
     * A drag scrolls the shown screen (or its open menu) by the distance dragged.
     */
    protected void pointerDragged(int x, int y) {
        synchronized (lock) {
            if (current != null) {
                current.scrollBy(y - pointerY);
                current.setDirty(true);
            }
            pointerY = y;
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP || action == DOWN) keyPressed(keyCode);
    }
}

/*
 * Shows a bold header label above a one-line box holding the current choice, with a dark arrow
 * strip at its right, and opens a ComboPopup listing the choices when FIRE is pressed. appendItem
 * adds entries to the popup's panel, and that panel is the only list of items: paintContent reads
 * the box text back from it on each paint. selectIndex and ComboPopup, through the static
 * accessors, both write selectedIndex. With multiSelect set, items are CheckItems and the box
 * shows every checked label joined by commas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ComboBox extends Label implements ItemListener
{
    private static Strings strings = Strings.getInstance();
    private String selectLabel = strings.get(18);
    private String cancelLabel = strings.get(38);
    private int selectedIndex = 0;
    private ComboPopup popup = null;
    private boolean open = false;
    boolean multiSelect = false;
    private Label header = new Label(""); //$NON-NLS-1$
    private Bitmap arrowIcon = Display.loadImage("/combo.png"); //$NON-NLS-1$

    public ComboBox(String str)
    {
        this(str, false);
    }

    /**
     * Copies Theme colors and the small font's face and size into the box and its header at
     * construction, so later Theme changes don't reach them; the header wraps to screen width
     * minus 20.
     */
    private ComboBox(String str, boolean multi)
    {
        super(""); //$NON-NLS-1$
        this.focusable = true;
        iconAfterText = true;
        open = false;
        multiSelect = false;

        header.setText(str);
        wrapping = false;
        popup = new ComboPopup(this, str);
        alignment = Graphics.LEFT | Graphics.VCENTER;
        header.font = TextFont.createFont(Theme.fontSmall.font.getFace(), Font.STYLE_BOLD,
                Theme.fontSmall.font.getSize());
        header.setFocusable(true);
        this.setBackgroundColor(Theme.colorWhite);
        this.setForegroundColor(0);
        this.textColor = Theme.colorWhite;

        header.setForegroundColor(0);
        header.textColor = Theme.colorBackground;
        header.setWrapping(true, Display.getInstance().getWidth() - 20);
    }

    public void setFocused(boolean focus)
    {
        header.setFocused(focus);
        super.setFocused(focus);
    }

    /**
     * Adds the header height and 6 pixels to the box's own label height; the 6 matches the rh + 6
     * area paintContent fills behind the box. For example, a 14-pixel header and a 16-pixel box
     * measure 36.
     */
    public int getPreferredSize(PaintContext pctx)
    {
        measuredSize = super.getPreferredSize(pctx) + header.getPreferredSize(pctx) + 6;
        return measuredSize;
    }

    protected void paintContent(PaintContext pctx, int w, int h)
    {
        Vector items = popup.list.getChildren();
        // Single-select copies the selected popup item's text; multi-select rebuilds the text from
        // checked CheckItems, e.g. A and C checked with B unchecked give "A, C".
        if (!multiSelect)
        {
            if (items.size() > 0 && selectedIndex >= 0)
            {
                this.text = ((Label) items.elementAt(selectedIndex)).text;
            }
        }
        else
        {
            this.text = ""; //$NON-NLS-1$
            if (items.size() > 0)
            {
                for (int i = 0; i < items.size(); i++)
                {
                    Object o = items.elementAt(i);
                    if (o instanceof CheckItem)
                    {
                        CheckItem checkItem = (CheckItem) o;
                        Label l = checkItem;
                        if (checkItem.checked)
                        {
                            if (text.equals("")) //$NON-NLS-1$
                            {
                                text = text + l.text;
                            }
                            else
                            {
                                text = text + ", " + l.text; //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
        }

        this.measuredSize = h;
        int headerHeight = header.getPreferredSize(pctx);
        this.header.paintContent(pctx, w, headerHeight);
        // Everything after this point is drawn below the header, so the origin moves down by the
        // header's height.
        pctx.translate(0, headerHeight);

        final int rh = super.getPreferredSize(pctx);
        // -2 marks a transparent background
        if (backgroundColor != -2)
        {
            pctx.setColor(Theme.colorBackground);
            pctx.fillRect(0, 0, w, rh + 6);
        }
        final int rx = 0 + 2;
        final int rw = w - 2 * 1;
        final int ry = 0 + 2;
        final int rtH = rh + 4;
        // Fills the box inset 2 pixels and frames it; the label text is then drawn 3 pixels in,
        // and the arrow strip takes the rightmost 20 pixels of that inset width.
        pctx.fillRect(rx, ry, rw - 1 - 1, rtH - 1 - 1);
        this.paintFrame(pctx, rw, rtH);

        pctx.translate(3, 3);
        super.paintContent(pctx, w - 6, rh);
        pctx.setColor(Theme.colorDark);
        pctx.fillRect(w - 20 - 6, 0, 20, rh);

        if (arrowIcon != null)
        {
            // Centres the arrow in the 20-pixel strip, e.g. a 12-pixel-wide icon starts 4 pixels
            // into it.
            final int rx2 = w - 20 - 6 + (20 - arrowIcon.getWidth()) / 2;
            final int ry2 = (rh - arrowIcon.getHeight()) / 2;
            pctx.drawImage(arrowIcon, rx2, ry2, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void setBackgroundColor(int backgroundColor)
    {
        // Keeps the header on the same background value as the box, so both parts paint alike.
        this.backgroundColor = backgroundColor;
        header.setBackgroundColor(backgroundColor);
    }

    /**
     * Plain Labels wrap to screen width minus 20; with multiSelect set, a CheckItem is added
     * instead. Each item is made focusable so the popup panel can move onto it.
     */
    public Label appendItem(String label)
    {
        Label item = null;
        if (!multiSelect)
        {
            item = new Label(label);
            item.setWrapping(true, Display.getInstance().getWidth() - 20);
        }
        else
        {
            item = new CheckItem(label);
        }

        popup.list.addItem(item);
        item.setFocusable(true);
        return item;
    }

    public boolean handleKey(int keyCode)
    {
        final int action = Display.getInstance().getGameAction(keyCode);
        if (action == Canvas.FIRE)
        {
            // With nothing selected in the popup but items present, the first is selected before
            // showing, so the popup opens on a focused item.
            if (popup.list.getSelectedIndex() < 0)
            {
                if (popup.list.getChildren().size() > 0)
                {
                    selectIndex(0);
                }
            }

            boolean orgWrap = false;
            if (container != null)
            {
                // Wrap-around is switched on only for the showScreen call, and the container's
                // previous setting is put back afterwards.
                orgWrap = container.isWrapAround();
                container.setWrapAround(true);
            }

            Display.getInstance().showScreen(popup, container);

            if (container != null)
            {
                container.setWrapAround(orgWrap);
            }

            return false;
        }

        return super.handleKey(keyCode);
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void selectIndex(int i)
    {
        // Only the focused item wraps: the old target goes back to one line before the panel
        // moves, and the new target then wraps to screen width minus 20. Setting dirty makes the
        // box repaint with the new text.
        selectedIndex = i;

        Widget fo = popup.list.getTarget();
        if (fo instanceof Label)
        {
            ((Label) fo).setWrapping(false, -1);
        }

        popup.list.setSelectedIndex(i);

        fo = popup.list.getTarget();
        if (fo instanceof Label)
        {
            ((Label) fo).setWrapping(true, Display.getInstance().getWidth() - 20);
        }

        this.dirty = true;
    }

    public void setDirty(boolean value)
    {
        super.setDirty(value);
    }

    public Widget getTarget()
    {
        return null;
    }

    public void handle(Widget w)
    {
        DebugLog.reset();
        // Listener callback: when a CheckItem reports, its checked state is copied to each item
        // from index 2 onward, leaving the first two alone, and its own text becomes string 210
        // when checked or 209 when not. Every item from index 2 must be a CheckItem, or the cast
        // throws ClassCastException.
        if (w instanceof CheckItem)
        {
            CheckItem checkItem = (CheckItem) w;
            Vector items = popup.list.getChildren();
            if (checkItem.checked)
            {
                checkItem.setText(strings.get(210));
                for (int i = 2; i < items.size(); i++)
                {
                    CheckItem item = (CheckItem) items.elementAt(i);
                    item.setChecked(true);
                }
            }
            else
            {
                checkItem.setText(strings.get(209));
                for (int i = 2; i < items.size(); i++)
                {
                    CheckItem item = (CheckItem) items.elementAt(i);
                    item.setChecked(false);
                }
            }
        }
    }

    // Accessors used by ComboPopup
    static String getCancelLabel(ComboBox box)
    {
        return box.cancelLabel;
    }

    static String getSelectLabel(ComboBox box)
    {
        return box.selectLabel;
    }

    /**
     * Writes the index directly, without moving the popup panel's selection or setting dirty as
     * selectIndex does; a -1 from indexOf is stored as it is.
     */
    static int setSelectedIndex(ComboBox box, int index)
    {
        box.selectedIndex = index;
        return index;
    }

}

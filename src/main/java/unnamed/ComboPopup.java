/*
 * Full-screen chooser for a ComboBox: the owner's items live in the panel list, and an overlay
 * MenuList offers cancel and select entries that both just close the screen. handleKey sends each
 * key either to normal panel navigation or to a commit. A commit writes the focused item's index
 * back to the owner, closes the popup in single-select mode or handles the multi-select case, and
 * then notifies the owner's listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class ComboPopup extends MenuScreen
{
    private final ComboBox owner;
    UIPanel list;
    private Label cancelItem;
    private Label selectItem;

    public ComboPopup(ComboBox owner, String title)
    {
        this.owner = owner;

        list = new UIPanel(true, true);
        cancelItem = new Label(ComboBox.getCancelLabel(owner));
        selectItem = new Label(ComboBox.getSelectLabel(owner));

        setTitle(title);
        add(list);
        list.setFixedHeight(-1);
        selectChild(list);

        MenuList menu = new MenuList(""); //$NON-NLS-1$
        setOverlay(menu);
        menu.add(cancelItem);
        menu.add(selectItem);
    }

    /**
     * Select and cancel behave alike: neither writes a selection back, so in this class a choice
     * is stored only by handleKey.
     */
    public void onSubItemSelected(MenuList menu, Widget w)
    {
        if (w == selectItem)
        {
            DebugLog.reset();
            Display.getInstance().closeScreen(this);
        }
        else
        {
            if (w == cancelItem)
            {
                DebugLog.reset();
                Display.getInstance().closeScreen(this);
            }
        }
    }

    public boolean handleKey(int keyCode)
    {
        new StringBuffer().append("keyPressed ").append(keyCode).toString();
        DebugLog.reset();
        // Keys are handled here only while no sub-screen is open and the menu overlay is hidden;
        // otherwise MenuScreen receives them.
        if (subScreens.size() <= 0 && (overlay == null || !overlay.visible))
        {
            int ga = Display.getInstance().getGameAction(keyCode);
            new StringBuffer().append("getGameAction ").append(ga).toString();
            DebugLog.reset();
            // Digit keys 0 to 4 and 6 to 9 are swallowed so they neither move nor commit; other
            // keys fall through.
            switch (keyCode)
            {
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM9:
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM7:
                    return true;
            }
            new StringBuffer().append("getGameAction 1 ").append(ga).toString();
            DebugLog.reset();
            // Navigation path: any key that is neither FIRE nor code -7, or any key in
            // single-select mode while nothing is focused. After MenuScreen moves the focus, every
            // item is unwrapped and only the new target wraps, as in ComboBox.selectIndex.
            if ((keyCode != -7 && ga != Canvas.FIRE) || (list.getSelectedIndex() < 0 && !owner.multiSelect))
            {
                boolean flag;
                flag = super.handleKey(keyCode);

                for (int i = 0; i < list.getChildren().size(); i++)
                {
                    Object o = list.getChildren().elementAt(i);
                    if (!(o instanceof ChildContainer))
                    {
                        ((Label) o).setWrapping(false, availableWidth);
                    }
                }

                Widget fo = list.getTarget();
                if (fo instanceof Label)
                {
                    ((Label) fo).setWrapping(true,
                            Display.getInstance().getWidth() - 20);
                }
                requestRepaint();
                return flag;
            }

            new StringBuffer().append("fire 1 ").append(ga).toString();
            DebugLog.reset();
            Widget w = list.getTarget();
            if (w != null)
            {
                ComboBox.setSelectedIndex(owner, list.getChildren().indexOf(w));
            }

            // Single-select tells the owner's container, then this screen's container, that the
            // box was activated, closing the popup in between.
            if (!owner.multiSelect)
            {
                owner.container.onItemActivated(owner);
                ComboBox.setSelectedIndex(owner, list.getChildren().indexOf(w));

                Display.getInstance().closeScreen(this);
                container.onItemActivated(owner);
            }
            else
            {
                // In multi-select mode FIRE toggles the focused CheckItem, if any, and the popup
                // stays open. Key -7 closes it.
                if (ga == Canvas.FIRE)
                {
                    CheckItem checkItem = w instanceof CheckItem ? (CheckItem) w : null;
                    if (checkItem != null) checkItem.setChecked(!checkItem.checked);
                }
                else
                {
                    if (!owner.multiSelect)
                    {
                        Vector items = getChildren();
                        for (Enumeration e = items.elements(); e.hasMoreElements();)
                        {
                            Object item = e.nextElement();
                            if (!(item instanceof ChildContainer))
                            {
                                Label l = (Label) item;
                                l.setWrapping(false, availableWidth);
                            }
                        }
                    }
                    Display.getInstance().closeScreen(this);
                    owner.container.onItemActivated(owner);
                }

                // Marks the box dirty so its comma-joined text is rebuilt on the next paint.
                owner.setDirty(true);
                requestRepaint();
            }

            // The owner's listener is told after every commit, in both modes.
            if (owner.listener != null)
            {
                owner.listener.handle(owner);
            }
            return true;
        }
        return super.handleKey(keyCode);
    }
}

/*
 * Button screen for Dialog: activating a widget held in items closes the screen and passes the
 * button's text to Dialog.onButton; other widgets in list are ignored. Dialog fills items and list
 * through the static accessors.
 */
package unnamed;

import java.util.Vector;

final class PickerScreen extends MenuScreen
{
    private Vector items;
    private UIPanel list;
    private final Dialog owner;

    public PickerScreen(Dialog owner)
    {
        super();
        this.owner = owner;
        items = new Vector<UIButton>(1);
        list = new UIPanel(true, false);
        add(list);
        wrapAround = false;
    }

    public void onItemActivated(Widget item)
    {
        if (items.contains(item))
        {
            Display.getInstance().closeScreen(this);
            owner.onButton(((UIButton) item).text);
        }
    }

    static Vector getItems(PickerScreen obj)
    {
        return obj.items;
    }

    static UIPanel getList(PickerScreen obj)
    {
        return obj.list;
    }
}

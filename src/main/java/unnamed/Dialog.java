/*
 * Abstract message box: show builds a DialogForm holding the message and puts the first button
 * label on the right soft key and the second on the left. DialogForm reports those keys back
 * through onButton, which subclasses implement. The form is 40 pixels narrower than the screen,
 * inset 20, and vertically centred through its scroll top.
 */
package unnamed;


public abstract class Dialog
{
    private boolean visible = true;
    private String title;
    private String message;
    private MenuList screen = null;
    private MenuScreen parent = null;
    /**
     * Shared with DialogForm, which reports index 0 for key code -7 and index 1 for -6.
     */
    String[] buttonLabels;

    public Dialog(MenuScreen parent, String title, String msg, String[] buttonLabels)
    {
        super();
        this.parent = parent;
        this.title = title;
        this.message = msg;
        this.buttonLabels = buttonLabels;
    }

    public abstract void onButton(String v);

    public final void show()
    {
        Bitmap icon = Display.loadImage("/conf.png");
        if (visible)
        {
            screen = new DialogForm(this, title, icon);
            screen.setOffsetX(20);
            screen.setAvailableWidth(Display.getInstance().getWidth() - 40);

            if (buttonLabels != null)
            {
                if (buttonLabels.length > 0)
                {
                    screen.softKeyRight = buttonLabels[0];
                }
                if (buttonLabels.length > 1)
                {
                    screen.softKeyLeft = buttonLabels[1];
                }
            }

            Label msgLbl = new Label(message);
            msgLbl.setWrapping(true, screen.availableWidth - 5);
            screen.add(msgLbl);
            screen.selectChild(msgLbl);

            PaintContext pctx = Display.getInstance().paintContext;
            // Half the leftover screen height becomes the scroll top, e.g. a 320-pixel screen and
            // a 120-pixel form give 100.
            int dialogH = (Display.getInstance().getHeight() - screen.getPreferredSize(pctx)) / 2;
            screen.setScrollTop(dialogH);

            if (parent != null)
            {
                // Without a parent, the form is built but attached nowhere.
                parent.addSubScreen(screen);
            }
        }
        else
        {
            PickerScreen d = new PickerScreen(this);
            d.setTitle(title);

            // Both buttons also go into the picker's items so PickerScreen.onItemActivated
            // recognises them; this branch reads two labels.
            if (buttonLabels != null)
            {
                int btW = Display.getInstance().getWidth() / 2 - 10;
                final UIButton btn1 = new UIButton(buttonLabels[0]);
                btn1.setWrapping(true, btW);
                PickerScreen.getItems(d).addElement(btn1);
                final UIButton btn2 = new UIButton(buttonLabels[1]);
                btn2.setWrapping(true, btW);
                PickerScreen.getItems(d).addElement(btn2);
                FlowContainer btns = Layout.createRow(btn1, btn2);

                Label msgLbl = new Label(message);
                msgLbl.setWrapping(true, Display.getInstance().getWidth() - 20);
                PickerScreen.getList(d).addItem(msgLbl);
                PickerScreen.getList(d).addItem(btns);

                PickerScreen.getList(d).setContainer(d);
                btns.selectChild(btn1);
            }
            screen = d;
            Display.getInstance().showScreen(d, parent);
        }
    }
}

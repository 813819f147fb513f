/*
 * Form shown by Dialog.show that turns key code -7 into onButton with buttonLabels[0] and -6 into
 * onButton with buttonLabels[1]. Only keys MenuList already handled, shown by a non-null result,
 * are considered; any other key's result is replaced by null.
 */
package unnamed;

final class DialogForm extends MenuList
{
    private final Dialog owner;

    public DialogForm(Dialog owner, String title, Bitmap icon)
    {
        super(title, icon);
        this.owner = owner;
    }

    protected Widget handleKey(int keyCode, int gameAction)
    {
        Widget ret = super.handleKey(keyCode, gameAction);
        if (ret != null)
        {
            if (keyCode == -7)
            {
                owner.onButton(owner.buttonLabels[0]);
            }
            else
            {
                if (keyCode == -6)
                {
                    owner.onButton(owner.buttonLabels[1]);
                }
                else
                {
                    ret = null;
                }
            }
        }
        return ret;
    }
}

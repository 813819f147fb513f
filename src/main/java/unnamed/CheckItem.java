package unnamed;

/**
 * A label that can be checked, as in a multiple choice.
 */
public final class CheckItem extends Label {
    boolean checked = false;

    public CheckItem(String text) {
        super(Display.loadImage("/radio_unchecked.png"), text);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setIcon(Display.loadImage(checked ? "/radio_checked.png" : "/radio_unchecked.png"));
    }
}

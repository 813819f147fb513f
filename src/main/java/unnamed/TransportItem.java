/*
 * A roster row for a transport contact. Its icon comes from an image named after the transport,
 * cached in a static table, and its popup menu offers only log-in and log-out entries, tagged with
 * the contact id. It reuses ContactItem's layout and avatar handling, overriding only buildIcon
 * and rebuildItems.
 */
package unnamed;

import java.util.Hashtable;


public final class TransportItem extends ContactItem {
    static Label labelLogIn;
    static Label labelLogOut;
    private String transport;
    /**
     * Keyed by transport name and shared by all items. The fallback image is cached too, so a name
     * without its own image is not looked up again.
     */
    private static Hashtable iconCache = new Hashtable();

    static {
        labelLogIn = new Label(strings.get(757));
        labelLogOut = new Label(strings.get(758));
    }

    public TransportItem(Contact contact, String transport) {
        super(contact);
        this.transport = transport;
        // The superclass constructor ran refreshItems while transport was still null; this second
        // call picks the transport icon.
        this.refreshItems();
    }


    protected final Bitmap buildIcon() {
        // Without presences, the ordinary presence icon is used. A null transport returns null,
        // which refreshItems replaces with desktop icon 5.
        if (contact.getPresences() != null) {
            String transport = this.transport;
            if (transport != null) {
                Bitmap bmp = (Bitmap) iconCache.get(transport);
                if (bmp != null)
                    return bmp;
                else {
                    bmp = Display.loadImage(new StringBuffer().append("/").append(transport).append(".png")
                    .toString());
                    if (bmp == null)
                        bmp = Display.loadImage("/transport.png");
                    iconCache.put(transport, bmp);
                    return bmp;
                }
            } else
                return null;
        } else
            return super.buildIcon();
    }

    
    public final void rebuildItems() {
        Contact selected = contact;
        RosterScreen display = RosterScreen.getInstance();
        if (selected != null) {
            chatView = Layout.createMenu(selected.getDisplayName(), 10, bounds[1] + 2, Display.getCurrent().getWidth()-20, null);
            chatView.clearReady();
            chatList = null;
            chatView.tag = selected.id;
            chatView.add(labelLogIn);
            chatView.add(labelLogOut);
            display.addSubScreen(chatView);
        }
    }


}

/*
 * Collects the listeners of one avatar load and answers them once the vCard reply arrives.
 * Loader.request makes one per id and subscribes it to the iq reply, so handleStanza runs when the
 * server answers.
 */
package unnamed;

import java.util.Vector;

/**
 * A running avatar load: its listeners hear the image bytes, or that there is none.
 */
public final class LoadRequest implements ResultListener {
    private final Loader loader;
    private final String id;
    private final Vector listeners = new Vector();
    private boolean done = false;
    private byte[] image;

    LoadRequest(Loader loader, String id) {
        this.loader = loader;
        this.id = id;
    }

    public void addListener(LoadListener l) {
        synchronized (this) {
            // Before the reply, listeners wait in the vector; afterwards they are told at once.
            if (!done) {
                listeners.addElement(l);
                return;
            }
        }
        tell(l);
    }

    /**
     * The vCard answer: its PHOTO/BINVAL is the image.
     */
    public void handleStanza(Element stanza) {
        Element photo = stanza.findChild(new String[]{"vcard-temp", null, null}, new String[]{"vCard", "PHOTO", "BINVAL"});
        // An empty or undecodable BINVAL leaves image null, so listeners get onLoadError.
        if (photo != null && photo.getText().length() > 0) {
            try {
                image = Base64.decode(photo.getText());
            } catch (RuntimeException e) {
                image = null;
            }
        }
        // Leaving Loader's pending table means a later request for this id starts a new load.
        loader.done(id);
        synchronized (this) {
            done = true;
        }
        for (int i = 0; i < listeners.size(); i++) tell((LoadListener) listeners.elementAt(i));
    }

    private void tell(LoadListener l) {
        if (image != null) l.onLoaded(image);
        else l.onLoadError();
    }
}

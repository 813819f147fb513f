package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * What happens to avatars beside a plain load.
 */
final class Avatars {
    private Avatars() {
    }

    /**
     * Loads the avatar of jid for contact, whose avatar key becomes the image's hash; when there is
     * none, contact shows the default avatar.
     */
    static void fetch(String jid, final Contact contact) {
        final Loader loader = Bootstrap.instance().getLoader();
        loader.request(jid).addListener(new LoadListener() {
            public void onLoaded(Object image) {
                loader.store(image, contact, null);
            }

            public void onLoadError() {
                storeDefault(contact.avatarKey, contact);
            }
        });
    }

    /**
     * Keeps the default avatar under key, for a contact whose avatar can't be loaded, so that it
     * is not asked for again.
     */
    static void storeDefault(String key, Contact contact) {
        try {
            InputStream in = Avatars.class.getResourceAsStream("/user.png");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) bytes.write(b);
            in.close();
            Bootstrap.instance().getLoader().store(bytes.toByteArray(), contact, key);
        } catch (Exception e) {
        }
    }

    /**
     * Whether a row's status shows its contact online. A found room carries a status (its number
     * of users) only when it is public.
     */
    static boolean isPublic(String status) {
        return status != null;
    }

    /**
     * A short hash of the bytes (Adler-32, in hex).
     */
    static String hashOf(byte[] data) {
        return Long.toString(Adler32Checksum.updateAdler32(1L, data, 0, data.length), 16);
    }
}

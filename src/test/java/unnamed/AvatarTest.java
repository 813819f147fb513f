/*
 * Tests the avatar loader against the vCard data served by the local server. load requests an id's
 * avatar and blocks until the loader's listener reports the image bytes or an error. The tests
 * check that a loaded image can be stored and looked up under a key. They also check that a
 * contact with no avatar gets the default one through Avatars.fetch.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AvatarTest {
    /** Asks the loader for id's avatar and returns the bytes, or "none". */
    private static Object load(String id) throws Exception {
        final Object[] got = new Object[1];
        // The listener may fire on another thread; the one-slot array carries the result back to
        // the polling loop.
        Bootstrap.instance().getLoader().request(id).addListener(new LoadListener() {
            public void onLoaded(Object image) {
                got[0] = image;
            }

            public void onLoadError() {
                got[0] = "none";
            }
        });
        App.waitFor(() -> got[0] != null, 5000);
        return got[0];
    }

    @Test
    public void anAvatarComesFromTheVcardAndIsKeptUnderItsKey() throws Exception {
        App.login();
        byte[] image = (byte[]) load("bob@chat.facebook.com");
        // The bytes come through unchanged from the file the server reads.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/bob.png").toPath()), image);
        Contact bob = Bootstrap.instance().getRoster().find("bob@chat.facebook.com");
        Bootstrap.instance().getLoader().store(image, bob, "k1");
        // lookup returns an array whose second slot holds the stored image.
        assertEquals(image, Bootstrap.instance().getLoader().lookup("k1")[1]);
    }

    @Test
    public void aContactWithoutAvatarIsGivenTheDefaultOnce() throws Exception {
        App.login();
        // A contact with no avatar in its vCard ends in onLoadError.
        assertEquals("none", load("carol@chat.facebook.com"));
        Contact carol = Bootstrap.instance().getRoster().find("carol@chat.facebook.com");
        Avatars.fetch(carol.id, carol);
        // Avatars.fetch fills avatarKey asynchronously, so the test polls before looking the key
        // up.
        App.waitFor(() -> carol.avatarKey != null, 5000);
        assertNotNull(Bootstrap.instance().getLoader().lookup(carol.avatarKey));
    }
}

/*
 * Listener for one row's avatar request. A successful load is stored in the loader under the
 * contact's avatar key, and the row then redraws its avatar under the display lock. A failed load
 * schedules an AvatarRetryTask 10 ms later.
 */
package unnamed;

final class AvatarCallback implements LoadListener {
        final ContactItem owner;
        private final Loader loader;

        AvatarCallback(ContactItem owner, Loader loader) {
            this.owner = owner;
            this.loader = loader;
        }

        public final void onLoaded(Object o) {
            loader.store(o, owner.contact, owner.contact.avatarKey);
            synchronized (Display.lock()) {
                owner.updateAvatar();
                owner.requestRepaint();
            }
        }

        public final void onLoadError() {
            Display.getTimer().schedule(new AvatarRetryTask(this), 10L);
        }
    }

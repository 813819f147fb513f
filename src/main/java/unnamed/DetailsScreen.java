package unnamed;

/**
 * The details of a room, as a menu over its screen: topic, participants and address.
 */
final class DetailsScreen {
    private static final Strings strings = Strings.getInstance();
    final MenuList content;

    DetailsScreen(GroupChatScreen screen, Room room) {
        content = Layout.createMenu(strings.get(740), 10, 20, screen.availableWidth - 20, null);
        Presence[] occupants = room.getPresences();
        content.append(new Label(strings.get(907) + ": " + room.title));
        content.append(new Label(strings.get(909) + ": " + (occupants != null ? occupants.length : 0)));
        content.append(new Label(room.id));
    }
}

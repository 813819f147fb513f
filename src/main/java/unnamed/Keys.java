package unnamed;

/**
 * Names that key roster data without being shown.
 */
final class Keys {
    /**
     * The group key of a contact in no roster group; ItemGroup files it under the ungrouped
     * group. XML can't carry this character, so no group from the server has this name.
     */
    static final String noGroup = "\u0000";

    private Keys() {
    }
}

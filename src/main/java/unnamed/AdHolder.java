package unnamed;

/**
 * Links an ad view to the manager that displays it.
 */
public final class AdHolder {

	public final AdManager manager;

	public AdHolder(AdManager manager) {
		// A holder always names exactly one manager; the field cannot be changed.
		this.manager = manager;
	}

}

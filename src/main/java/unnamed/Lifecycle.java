/*
 * Objects that report whether they are active and can be activated or deactivated.
 */
package unnamed;

public interface Lifecycle {
	public boolean isActive();
	public void activate();
	public void deactivate();
}

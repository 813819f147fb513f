package unnamed;

/**
 * Shows a received data form and reports its type, its sender, and whether it was submitted or
 * cancelled.
 */
public interface DataFormView {

	public abstract void showForm();

	public byte getType();

	public abstract String getFrom();

	public abstract void setSubmitted(boolean submitted);

	public abstract void setCancelled(boolean cancelled);

	public abstract boolean isSubmitted();

	public abstract boolean isCancelled();

}

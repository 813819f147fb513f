/*
 * Declares a single callback that receives a Widget.
 */
package unnamed;

public interface ItemListener
{
  public abstract void handle(Widget widget);
}

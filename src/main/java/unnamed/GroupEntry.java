/*
 * Holds a header's row grid and its group's item vector, plus an ASCII lowercase helper.
 */
package unnamed;

import java.util.Vector;

public final class GroupEntry
{
  FixedGrid container;
  Vector items;
  public final Label getLabel()
  {
    return (Label)((FlowContainer)container.children[0]).children[0];
  }

  public GroupEntry(FixedGrid fixedgrid)
  {
    container = fixedgrid;
  }
	/**
	 * Lowers only A–Z and returns s itself when no letter changed.
	 */
	public static String toLowerCase(String s)
	{
		boolean convert = false;
		char ca[] = s.toCharArray();
		for (int i = 0; i != ca.length; i++)
		{
			char c = ca[i];
			if ('A' > c || 'Z' < c)
				continue;
			convert = true;
			ca[i] = (char)(c - 65 + 97);
		}
		if (convert)
			return new String(ca);
		else
			return s;
	}
public GroupEntry(){}
}

/*
 * A Hashtable whose get ignores stored entries and answers each key with the Parameters boolean
 * for the key's string form.
 */
package DrateFen.Tools;

import java.util.Hashtable;

public class IfP extends Hashtable<String, Object>
{
  private static final long serialVersionUID = 200802L;
  
  private Parameters p;
  
  public IfP(Parameters p)
  {
    this.p = p;
  }

  @Override
  public synchronized Object get(Object key)
  {
    return(p.getBoolean(key.toString()));
  }
}

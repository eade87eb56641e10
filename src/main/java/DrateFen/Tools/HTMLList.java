package DrateFen.Tools;

//match or things that can be selected or not selected
public interface HTMLList
{
  /**
   * Entries that can be listed and shown as HTML select options, matched against a current value.
   */
  public abstract String currentValue(); // The DB Index or other string that we got from the DB
 
  public abstract int id(); // The DB integer ID of any DB table
  public abstract boolean includeEntry(); // Used to specify whether or not to show this entry (Selector will use this)
  
  //not in the identity interface
  public abstract String toHTMLSelect(String match); // Print selections from the list, match an item if it matches the value specified
}

/*
 * Defines eight tax slots that map one-to-one to the GL and POS tax enums, plus helpers that
 * build, fill and copy arrays indexed by slot ordinal. Arrays built here have number_of_taxes
 * elements, so any slot's ordinal is a valid index into them.
 */
package DrateFen.Tools;

import DrateFen.PointOfSale.POSTax;

import java.math.BigDecimal;

public class Tax
{
  /**
   * Count of enum constants, 8 here; it sizes every array created below.
   */
  public static final int number_of_taxes = whichTax.values().length;
  public static enum whichTax {
                          tax1 (GLTax.whichTax.tax1, POSTax.whichTax.tax1),
                          tax2 (GLTax.whichTax.tax2, POSTax.whichTax.tax2),
                          tax3 (GLTax.whichTax.tax3, POSTax.whichTax.tax3),
                          tax4 (GLTax.whichTax.tax4, POSTax.whichTax.tax4),
                          tax5 (GLTax.whichTax.tax5, POSTax.whichTax.tax5),
                          tax6 (GLTax.whichTax.tax6, POSTax.whichTax.tax6),
                          tax7 (GLTax.whichTax.tax7, POSTax.whichTax.tax7),
                          tax8 (GLTax.whichTax.tax8, POSTax.whichTax.tax8);
  
    private final String index;
    private final GLTax.whichTax which_gl_tax;
    private final POSTax.whichTax which_pos_tax;
  
    private whichTax(GLTax.whichTax which_gl_tax, POSTax.whichTax which_pos_tax)
    { this.which_gl_tax = which_gl_tax;
      this.which_pos_tax = which_pos_tax;
      // A 1-based text form of the position, e.g. tax1 has ordinal 0 and index "1".
      this.index = String.valueOf(ordinal() + 1);
    }

    public String index()    { return index; }
    public GLTax.whichTax whichGLTax()  { return which_gl_tax; }
    public POSTax.whichTax whichPOSTax() { return which_pos_tax; }
  };
  /**
   * Cached copy of values(), because values() allocates a new array on each call.
   */
  public static final whichTax[] values = whichTax.values();

  public static BigDecimal[] newSet(BigDecimal initial_value)
  { BigDecimal set[] = new BigDecimal[number_of_taxes];
    
    initSet(set, initial_value);
    
    return set;
  }
  /**
   * Fills by ordinal, so an array shorter than number_of_taxes throws
   * ArrayIndexOutOfBoundsException; every slot gets the same BigDecimal reference, which is
   * harmless because BigDecimal is immutable.
   */
  public static void initSet(BigDecimal set[], BigDecimal initial_value)
  { for (whichTax which_tax : values)
      set[which_tax.ordinal()] = initial_value;
  }
  public static int[] newSet(int initial_value)
  { int set[] = new int[number_of_taxes];
    
    initSet(set, initial_value);
    
    return set;
  }
  public static void initSet(int set[], int initial_value)
  { for (whichTax which_tax : values)
      set[which_tax.ordinal()] = initial_value;
  }
  public static boolean[] newSet(boolean initial_value)
  { boolean set[] = new boolean[number_of_taxes];
    
    initSet(set, initial_value);
    
    return set;
  }
  public static void initSet(boolean set[], boolean initial_value)
  { for (whichTax which_tax : values)
      set[which_tax.ordinal()] = initial_value;
  }
  /**
   * Shorter inputs are padded with ZERO and longer ones truncated, e.g. a 3-element input fills
   * slots 0–2 and zeroes 3–7; null elements are copied as they are.
   */
  public static BigDecimal[] copySet(BigDecimal[] from_value)
  { BigDecimal set[] = new BigDecimal[number_of_taxes];
    
    for (whichTax which_tax : values)
      set[which_tax.ordinal()] = from_value.length > which_tax.ordinal() ? from_value[which_tax.ordinal()] : BigDecimal.ZERO;
    
    return set;
  }
}

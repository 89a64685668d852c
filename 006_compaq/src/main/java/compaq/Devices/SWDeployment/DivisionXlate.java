package compaq.Devices.SWDeployment;

/**
 * Translates between the division keys of the software catalog, the product types of the
 * devices table (devices.producttype) and the division names.
 */
public class DivisionXlate
{
  // The catalog's division keys are the devices' product types.
  static final int[]    productTypes   = { 1,        2,         3,           4 };
  static final String[] divisionNames  = { "Server", "Desktop", "Portable",  "Workstation" };

  /** The product type of a catalog division key, -1 when there is none. */
  public static int getUnityDivisionKey(int divisionKey)
  {
    for (int i = 0; i < productTypes.length; i++)
      if (productTypes[i] == divisionKey)
        return productTypes[i];
    return -1;
  }

  /** The catalog division key of a product type, -1 when there is none. */
  public static int getDivisionKey(int productType)
  {
    return getUnityDivisionKey(productType);
  }

  /** The division name of a product type, "" when there is none. */
  public static String getDivisionString(int productType)
  {
    for (int i = 0; i < productTypes.length; i++)
      if (productTypes[i] == productType)
        return divisionNames[i];
    return "";
  }

} // end class

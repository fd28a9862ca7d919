package QuadaDex;

/**
 * links holds the indices (y*11+x) of the cells a switch toggles; nblinks says how many are used.
 */
class Switch
{
  public byte nblinks;
  public byte[] links;

  public Switch()
  {
    nblinks=0;
    links=new byte[121];
  }
}

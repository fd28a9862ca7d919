/*
 * Holds the state of one moving animal: current and previous position in 1/16-pixel units,
 * velocity, grid cell, cached cell word and status flags.
 */
package QuadaDex;

class Animal
{
  public int x, y, oldx, oldy;
  public int vx, vy;
  public int gridx, gridy;
  public long gridinfo;  
  public boolean bDestroyed, bRefresh, bImmune;
 
  public Animal()
  {
    bDestroyed=false;
    bRefresh=false;
    bImmune=false;
  }

  public void Reset()
  {
    x=0;
    y=0;
    oldx=0;
    oldy=0;
    vx=0;
    vy=0;
    gridx=0;
    gridy=0;
    gridinfo=0;
    bDestroyed=false;
    bImmune=false;
    bRefresh=false;
  }
}

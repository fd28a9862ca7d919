/*
 * Runs a puzzle on an 11×11 grid of 21-pixel cells that four animals cross at fixed speeds.
 * initBoard resets state and LoadMap decodes a byte layout into packed cell words, arrow slots and
 * switch links. Each ManageMoves call then advances every live animal through MoveAnimal, applies
 * cell effects, and reports win, loss or continue. The pen start and end points, set beforehand,
 * let TurnArrowByPen rotate an arrow. Positions are kept in 1/16 pixel (<<4).
 */
package QuadaDex;

public class GameBoard
{
  private final static int ELEM_WIDTH=21;
  private final static int ELEM_HEIGHT=21;

  /**
   * Holds the 121 cells, indexed y*11+x, each packed as object code in bits 0-7, state in bits
   * 8-15, and arrow or switch index in bits 16-23.
   */
  private int[] mapdata;
  private Animal[] animals;

  private byte inbswitches;
  private Switch[] switches;
  /**
   * Records switch indices in the order animals triggered them, with inbswitchdisplay as the
   * count.
   */
  private short[] ilastswitches;
  private short inbswitchdisplay;

  private int pensx, pensy, penex, peney;
  /**
   * Holds the cell index for each arrow number, or 255 when the slot is unused. iposarrows flags
   * each direction (left, up, right, down) with 1 when that neighbour is not a wall.
   */
  private short[] iarrows;
  private byte[][] iposarrows;
  private int ilastarrow;
  
  public GameBoard()
  {
    mapdata=new int[121];
    iarrows=new short[10];
    iposarrows=new byte[10][4];
    ilastswitches=new short[4];
    int i;
    animals=new Animal[4];
    for (i=0; i<4; i++) animals[i]=new Animal();
    switches=new Switch[10];
    for (i=0; i<10; i++) switches[i]=new Switch();
  }
  
  public void initBoard(byte[] map, boolean load)
  {
    int i;
    
    inbswitchdisplay=0;

    for (i=0; i<4; i++)
    {
      animals[i].Reset();
      ilastswitches[i]=0;
    }

    // LoadMap only fills the arrow slots the map names, so every slot is first marked unused here.
    for (i=0; i<10; i++) iarrows[i]=255;

    LoadMap(map);
  }

  public void SetPenStart(int sx,int sy)
  {
    pensx=sx;
    pensy=sy;
  }

  public void SetPenEnd(int ex,int ey)
  {
    penex=ex;
    peney=ey;
  }

  /**
   * The layout is: switch count; then for each switch a link count and that many cell indices;
   * then for each of 4 animals a start cell and a direction code; then 121 cell codes.
   */
  public void LoadMap(byte[] map)
  {
    int iSpeed=0, i, j, p=0, n;

    inbswitches=map[p]; p++;
    for (i=0; i<inbswitches; i++)
    {
      switches[i].nblinks=map[p]; p++;
      for (j=0; j<switches[i].nblinks; j++)
      {
        switches[i].links[j]=map[p]; p++;
      }
    }

    for (i=0; i<4; i++)
    {
      n=map[p]; p++;
      // A start cell of 25 gives column 3 and row 2, so x = (21*3)<<4 = 1008.
      animals[i].gridx=n%11;
      animals[i].gridy=n/11; 
      animals[i].x = (ELEM_WIDTH*animals[i].gridx)<<4; 
      animals[i].y = (ELEM_HEIGHT*animals[i].gridy)<<4;

      n=map[p]; p++;
      // Direction codes 0-3 mean left, up, right and down, the same order used by arrow states and
      // iposarrows.
      switch(n)
      {
        case 0:
        animals[i].vx=-1; animals[i].vy=0;
        break;

        case 1:
        animals[i].vx=0; animals[i].vy=-1;
        break;

        case 2:
        animals[i].vx=1; animals[i].vy=0;
        break;

        case 3:
        animals[i].vx=0; animals[i].vy=1;
        break;
      }
      // Each animal has its own speed
      switch (i)
      {
        case 0: iSpeed=120; break;
        case 1: iSpeed=100; break;
        case 2: iSpeed=140; break;
        case 3: iSpeed=160; break;
      }
      animals[i].vx=animals[i].vx*iSpeed;
      animals[i].vy=animals[i].vy*iSpeed;
    }
    for (i=0; i<121; i++)
    {
      n=map[p]; p++;
      int iObject=0;
      int iState=0;
      int iInfo=0;
      // Codes map to objects by range: 100+ switch (6), 65+ object 7, 60-64 target (5) whose state
      // is the animal index, 55-59 gate (4), 10-54 arrow (2), 2-9 immunity (8), 1 wall, 0 empty.
      if (n>=100)
      {
        n-=100;
        iObject=6;
        // Code 105 becomes switch 2 with state 1.
        iInfo = n/2;
        iState = n%2;
      }
      else if (n>=65)
      {
        iObject=7;
        iState=(n-65)%2;
      }
      else if (n>=60)
      {
        iObject=5;
        iState=(n-60)%4;
      }
      else if (n>=55)
      {
        iObject=4;
        iState=(n-55)%2;
      }
      else if (n>=10)
      {
        // Code 32 becomes n=22: state 2 (right) and arrow number 2.
        n-=10;
        iObject=2;
        iState=n/10;
        iInfo = n%10;
        iarrows[iInfo]=(short)i;
      }
      else if (n>=2)
      {
        iObject=8;
      }
      else if (n>=1)
      {
        iObject=1;
      }
      mapdata[i]=(iObject)+(iState<<8)+(iInfo<<16);
    }

    short x, y;
    for (i=0; i<10; i++)
    {
      if (iarrows[i]!=255)
      {
        x=(short)(iarrows[i]%11);
        y=(short)(iarrows[i]/11);
        // An off-grid neighbour reads as a wall, so its flag is 0.
        iposarrows[i][0]=(GetMapInfos(x-1, y)&0xff)!=1?(byte)1:(byte)0;
        iposarrows[i][1]=(GetMapInfos(x, y-1)&0xff)!=1?(byte)1:(byte)0;
        iposarrows[i][2]=(GetMapInfos(x+1, y)&0xff)!=1?(byte)1:(byte)0;
        iposarrows[i][3]=(GetMapInfos(x, y+1)&0xff)!=1?(byte)1:(byte)0;
      }
    }
  }

  public Animal[] GetAnimals()
  {
    return animals;
  }

  public int[] GetMapdata()
  {
    return mapdata;
  }

  public int GetLastArrow()
  {
    return ilastarrow;
  }

  public void SetLastArrow(short l)
  {
    ilastarrow = l;
  }

  public short GetNbSwitchDisplay()
  {
    return inbswitchdisplay;
  }

  public void SetNbSwitchDisplay(short n)
  {
    inbswitchdisplay = n;
  }

  public short GetLastSwitchIndex(short inx)
  {
    return ilastswitches[inx];
  }

  public Switch GetSwitchByIndex(short inx)
  {
    return switches[inx];
  }
    
  private long GetMapInfos(int x, int y)
  {
    // Off-grid reads as a wall (object 1), so the edges block animals and arrows.
    if (IsOutScreen(x, y)) return 1;
    return mapdata[y*11+x];
  }

  private boolean IsOutScreen(int x, int y)
  {
    if (x<0 || x>=11 || y<0 || y>=11) return true;
    return false;
  }

  // Returns:
  //  0: continue the game
  //  3: wins the level
  //  4: looses the level
  public int ManageMoves()
  {
    short i, j;
    boolean win=true;
    boolean loose=false;
    for (i=0; i<4; i++)
    {
      // win is folded from bDestroyed before each move. The tick that destroys the last animal
      // returns 0, and the next call returns 3.
      win&=animals[i].bDestroyed;
      if (!animals[i].bDestroyed)
      {
        MoveAnimal(animals[i], i);
        animals[i].bRefresh=true;
      }
    }
    for (i=0; i<4; i++)
    {
      if (!animals[i].bDestroyed)
      {
        // Check loose because 2 animals are at the same position
        for (j=0; j<4; j++)
        {
          // 320 is 20 pixels in 1/16 units. Two live animals closer than that on both axes lose
          // the level.
          if (i!=j &&
             !animals[j].bDestroyed &&
             (animals[j].x-animals[i].x)>=-320 &&
             (animals[j].x-animals[i].x)<=320 && 
             (animals[j].y-animals[i].y)>=-320 &&
             (animals[j].y-animals[i].y)<=320)
          {
            loose=true;
          }
        }

        // Check loose: an action turns us to obstacle 
        if (!animals[i].bImmune)
        {
          long info=GetMapInfos(animals[i].gridx, animals[i].gridy);
          short iObject=(short)(info&0xff);
          short iState=(short)((info>>8)&0xff);
          // Object 7 causes a loss only once a switch has toggled its state to 1 and the animal is
          // not immune.
          if (iObject==7 && iState>0) loose=true;
        }
      }
    }
    // A win takes precedence over a loss in the same call.
    if (win)
    {
      return 3;
    }
    else if (loose)
    {
      return 4;
    }
    return 0;
  }

  private void MoveAnimal(Animal animal, short iAnimal)
  {
    short iMove=-1;
    int gridx, gridy, ndx, ndy;
    int enterx, entery, tmp;
    int x=animal.x+animal.vx;
    int y=animal.y+animal.vy;
    // Moving in the positive direction rounds the cell index up, so the leading edge decides which
    // cell is entered; a negative coordinate gives -1, which reads as off-grid.
    if (animal.vx>0) gridx=ELEM_WIDTH-1; else gridx=0;
    if (animal.vy>0) gridy=ELEM_HEIGHT-1; else gridy=0;
    if (x>=0) gridx=((x>>4) + gridx)/ELEM_WIDTH; else gridx=-1;
    if (y>=0) gridy=((y>>4) + gridy)/ELEM_HEIGHT; else gridy=-1;
    ndx=animal.vx>0?1:(animal.vx<0?-1:0);
    ndy=animal.vy>0?1:(animal.vy<0?-1:0);
    // Gives the negated overshoot past alignment with the cell being left. Moving right by v from
    // x=336k gives enterx=-v.
    enterx = (gridx-ndx)*ELEM_WIDTH*16 - x;
    entery = (gridy-ndy)*ELEM_HEIGHT*16 - y;
    int n = animal.gridy*11 + animal.gridx;
    // gridinfo describes the cell being left, cached at the previous step, so its effects fire
    // when the animal leaves alignment with it.
    if (animal.gridx!=gridx || animal.gridy!=gridy)
    {
      int iObject=(short)(animal.gridinfo&0xff);
      int iState=(short)((animal.gridinfo>>8)&0xff);
      int p=(short)((animal.gridinfo>>16)&0xff);

      // Check if we are on a switch
      if (iObject==6 && !animal.bImmune)
      {
        // Adding 256 and clearing state bits 9-15 toggles the state between 0 and 1; for example,
        // 1+1=2 is masked back to 0.
        mapdata[n]+=256;
        mapdata[n]&=~0xfe00;
        ilastswitches[inbswitchdisplay++]=(short)p;
        for (int i=0; i<switches[p].nblinks; i++)
        {
          tmp=switches[p].links[i];
          mapdata[tmp]+=256;
          mapdata[tmp]&=~0xfe00;
        }
      }

      // Immunity only lasts for one cell
      if (animal.bImmune) animal.bImmune=false;

      // Animal reaches its own target and is removed
      if (iObject==5 && iState==iAnimal)
      {
        // Adding 4 to the state (for example 2→6) makes it match no animal, so IsBlocked treats
        // the reached target as blocking for all.
        mapdata[n]+=1024;
        animal.bDestroyed=true;
      } 

      // Object 8 makes the animal immune for the next cell
      else if (iObject==8)
      {
        animal.bImmune=true;
      }

      // Tries to jump on arrows ?
      boolean bCheck=false;
      if (iObject==2)
      {
        bCheck=true;
        switch (iState)
        {
          case 0:
            if (IsBlocked((short)(animal.gridx-1), (short)animal.gridy, iAnimal)) bCheck=false;
            break;

          case 1:
            if (IsBlocked((short)animal.gridx, (short)(animal.gridy-1), iAnimal)) bCheck=false;
            break;

          case 2:
            if (IsBlocked((short)(animal.gridx+1), (short)animal.gridy, iAnimal)) bCheck=false;
            break;

          case 3:
            if (IsBlocked((short)animal.gridx, (short)(animal.gridy+1), iAnimal)) bCheck=false;
            break;
        }

        // Find the direction depending on turning vector
        tmp=-1;
        if (bCheck)
        {
          if (animal.vx<0) tmp=0;
          else if (animal.vx>0) tmp=2;
          else if (animal.vy<0) tmp=1;
          else tmp=3;
          
          // Heading right (tmp=2) onto an up arrow (1) gives (5-2+1)%4=0, a turn to up. The same
          // direction gives 1, which matches no case, and the opposite direction gives 3, a
          // reversal.
          iMove=(short)((5-tmp+iState)%4);
        }
      }

      // Find direction if not bypassed
      if (!bCheck)
      {
        // Test if we touch anything
        if ((IsBlocked((short)gridx, (short)gridy, iAnimal) && !animal.bImmune)
          || IsOutScreen(gridx, gridy))
        {
          // Find new direction depending if one of other side is blocked or not
          if (!IsBlocked((short)(animal.gridx - ndy),(short)(animal.gridy+ndx), iAnimal)) iMove=2;
          else if (!IsBlocked((short)(animal.gridx + ndy),(short)(animal.gridy-ndx), iAnimal)) iMove=0;
          else iMove=3;
        }
      }

      // Generate moves if turning...
      switch (iMove)
      {
        // Rotates the velocity and carries the overshoot into the new heading. Moving right by v
        // and turning up yields x=336k and y-v.
        case 0:
          tmp=animal.vx;  animal.vx = animal.vy; animal.vy = -tmp;
          x+=enterx-entery; y+=entery+enterx;
          break;

        case 2:
          tmp=animal.vx; animal.vx = -animal.vy; animal.vy = tmp;
          x+=enterx+entery; y+=entery-enterx;
          break;

        case 3:
          animal.vx = -animal.vx; animal.vy = -animal.vy;
          x+=2*enterx; y+=2*entery;
          break;
      }      
    }

    // Set new animal datas, old pos and new one
    animal.oldx=animal.x;
    animal.oldy=animal.y;
    animal.x = x;
    animal.y = y;
    if (animal.vx>0) gridx=ELEM_WIDTH-1; else gridx=0;
    if (animal.vy>0) gridy=ELEM_HEIGHT-1; else gridy=0;
    animal.gridx=((x>>4) + gridx)/ELEM_WIDTH;
    animal.gridy=((y>>4) + gridy)/ELEM_HEIGHT;
    // A zero after a turn means the next cell change applies no cell effect.
    if (iMove<0) animal.gridinfo=GetMapInfos(animal.gridx, animal.gridy);
    else animal.gridinfo=0;
  }

  /**
   * Blocked cells are walls (including off-grid), gates in state 0, and targets not matching
   * iAnimal.
   */
  private boolean IsBlocked(short x, short y, short iAnimal)
  {
    short iObject, iState;
    long iInfos=GetMapInfos(x, y);
    iObject=(short)(iInfos&0xff);
    iState=(short)((iInfos>>8)&0xff);
    if (iObject==1) return true;
    if (iObject==4 && iState==0) return true;
    if (iObject==5 && iState!=iAnimal) return true;
    return false;
  }

  public void TurnArrowByPen()
  {
    int i;
    int iArrow=-1;

    // Removes the board's screen offset of 10,5 pixels; only a drag starting on an arrow cell
    // acts.
    int x=pensx-10;
    int y=pensy-5;
    int sx=penex-pensx;
    int sy=peney-pensy;
    int iState=0;

    int n=(y/ELEM_HEIGHT)*11+x/ELEM_WIDTH;
    for (i=0; i<10; i++)
    {
      if (n==iarrows[i])
      {
        // Arrow found !, calculate the new orientation
        iArrow=i;
        break;
      }
    }
    if (iArrow>=0)
    {
      // The dominant drag axis picks the direction, and ties go vertical. A drag of sx=30, sy=-10
      // gives 2 (right).
      if (sy>=0)
      {
        if (sx>=0)
        {
          if (sy>=sx) iState=3;
          else iState=2;
        }
        else if (sy>=-sx) iState=3;
        else iState=0;
      }
      else if (sx>=0)
      {
        if (-sy>=sx) iState=1;
        else iState=2;
      }
      else if (-sy>=-sx) iState=1;
      else iState=0;

      while (iposarrows[iArrow][iState]==0) iState=(iState+1)%4;

      // Replaces only the state byte, keeping the object code and arrow index.
      mapdata[n]&=~0xff00;
      mapdata[n]+=(iState<<8);
      ilastarrow=n;
    }
  }
}

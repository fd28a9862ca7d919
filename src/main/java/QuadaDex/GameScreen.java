/*
 * Runs one level of a tile puzzle on an 11x11 grid: it loads a level's bytes from a resource file,
 * hands them to a GameBoard, then repeatedly asks the board to advance moves and redraws the
 * screen. Pen presses and releases are recorded on the event thread and applied by the polling
 * loop in run through a synchronized flag. The integer paintFlag selects what paint draws: the
 * full map, only changed tiles, the win or lose screen, or a boxed status message. initGame must
 * be called before run, and setCommandListener before a game can end, because run reports the
 * result through that listener.
 */
package QuadaDex;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Each map cell is an int whose low byte is the object kind, second byte its state and third byte
 * extra info; the state picks an image offset from that kind's base index.
 */
public class GameScreen extends BaseScreen {
	
	// file which contains map data
	private static final String MAP_DATA_FILE = "/QuadaDex/res/maps.dat";
	public final int NB_OF_IMG = 27;
	
	private static final int ELEM_WIDTH = 21;
	private static final int ELEM_HEIGHT = 21;
	
	private CommandListener listener;
	
	
	private GameBoard board;
	
	/**
	 * Zero while playing; run stores the board's result here, and 3 selects the win screen.
	 */
	private int state;
	/**
	 * 0 draws the whole map and then switches to 1; 1 redraws only changed tiles; 2 shows win or
	 * lose; 3 shows "Please wait"; any other value shows "Saving best". Pen input is ignored at 3
	 * and 4.
	 */
	private int paintFlag;
	/**
	 * Set by pointerReleased and cleared by run after the board turns the arrow, so at most one
	 * pen gesture waits at a time.
	 */
	private boolean updatearrow;
	
	/////////////////////////////////////////////
	//// animals, active objects and map data
	///////////////////////////////////////////////
	private Image[] image;
	private int wallindex;
	private int exitindex;
	private int emptyindex;
	private int animalindex;
	private int switchindex;
	private int doorindex;
	private int evilindex;
	private int jumperindex;
	private int winindex;
	private int loseindex;
	private int[] arrowindex = new int[4];
	private byte[] mapData;
	private Animal[] animals;
	private int map[];
	private int animalNumber;
	
	private String turnTime;
	private String bestTime;
	
	/////////////////////////////////////////////////////////////
	//// constructor: load images from image file, initialize the game
	/////////////////////////////////////////////////////////////////
	public GameScreen() {
		super();
		
		loadImages();
		board = new GameBoard();
		animals = board.GetAnimals();
		map = board.GetMapdata();
	}
	
	//////////////////////////////////////////////////////////////////
	//// this function sets map data to given number and redraw the map, 
	// refreshes animal locations
	///////////////////////////////////////////////////////////////////
	public void initGame(int map, boolean load){
		
		// read map info and number of animals in the system.
		if (load) {
			mapData = null;
			// The first read yields two big-endian 16-bit values: where this map starts and where
			// the next one starts. For example, bytes 0x01,0x2C,0x01,0x90 give start 300 and size
			// 400-300=100.
			mapData = ReadByteArray(MAP_DATA_FILE,4,2*map);
			int start = byteToInt(mapData[0])*256 +byteToInt(mapData[1]);
			int size = byteToInt(mapData[2])*256 +byteToInt(mapData[3])- start;
			mapData = null;
			mapData = ReadByteArray(MAP_DATA_FILE,size,start);
			
			// Maps 0 and 1 both use one animal because case 0 falls through; every map from 4 on
			// uses four.
			switch(map){
			case 0: ;
			case 1: animalNumber = 1;break;
			case 2: animalNumber = 2;break;
			case 3: animalNumber = 3;break;
			default: animalNumber = 4;
			}
		}
		
		
		// With load false, the previous mapData and animalNumber are reused, so the same level
		// restarts without reading the file again.
		board.initBoard(mapData, load);
		
		// get the animals which are used for this map
		for(int i=4;i>animalNumber;i--)animals[i-1].bDestroyed = true;
		
		state = 0;
		paintFlag = 0;
	}

	public void setCommandListener(CommandListener l){
		super.setCommandListener(l);
		listener = l;
	}
	
	// sets turn and best time values
	public void setTimeString(String tt, String bt){
		turnTime = tt;
		bestTime = bt;
	}
		
	/////////////////////////////////////////////////
	//// paints the whole or the changed portion of map
	////////////////////////////////////////////////////////
	public void paint(Graphics g) {
		
		if (paintFlag == 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			drawMap(g);
			paintFlag = 1;
		} else if (paintFlag == 1) {
			g.setColor(0xffffff);
			refreshMap(g);
		} else if(paintFlag == 2){
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());			
			
			Image img;
			int starty;
			if(state == 3){
				img = image[winindex];
				
				// display the time informations
				Font f = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_BOLD, Font.SIZE_LARGE);
				g.setFont(f);
				g.setColor(0x000000);				
				String s = "Time:" + turnTime;
				// Text is centred on a fixed 240-pixel width: a 100-pixel string starts at x=70.
				int startx = (240 - f.charsWidth(s.toCharArray(), 0,
						s.length())) / 2;
				g.drawString(s, startx, 20+img.getHeight(), Graphics.TOP
						| Graphics.LEFT);
				s = "Best Time:" + bestTime;
				startx = (240 - f.charsWidth(s.toCharArray(), 0,
						s.length())) / 2;
				g.drawString(s, startx, 50+img.getHeight(), Graphics.TOP
						| Graphics.LEFT);				
				starty = 10;
			}else{
				img = image[loseindex];
				starty = (getHeight() - img.getHeight()) / 2;
			}
			g.drawImage(img, (getWidth() - img.getWidth()) / 2, starty, Graphics.TOP | Graphics.LEFT);
			
		}else{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			Font f = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_BOLD, Font.SIZE_LARGE);
			String s;
			
			if(paintFlag == 3) s = " Please wait...";
			else s =" Saving best...";
						
			g.setColor(0x000000);
			g.setFont(f);
			int width = f.charsWidth(s.toCharArray(), 0, s.length());
			int startx = (240 - width) / 2;
			int starty = (240 - f.getHeight()) / 2;
			g.drawString(s, startx, starty, Graphics.TOP
					| Graphics.LEFT);
			g.drawRect(startx - 3, starty - 3, width + 6, f.getHeight() + 6);
			g.drawRect(startx - 6, starty - 6, width + 12, f.getHeight() + 12);			
		}
	}

	// handles pen click
	protected void pointerPressed(int x, int y) {
		// Both handlers skip input while a status message is shown or while a previous gesture is
		// still waiting for run.
		if(paintFlag != 3 && paintFlag != 4 && !GetUpdateArrow())
			board.SetPenStart(x,y);
	}
	
	// handles arrow rotations
	protected void pointerReleased(int x, int y) {
		if(paintFlag != 3 && paintFlag != 4 && !GetUpdateArrow()){
			board.SetPenEnd(x,y);		
			SetUpdateArrow(true);
		}
	}
	
	public void SetUpdateArrow(boolean update){
		synchronized(this){
			updatearrow =update;
		}
	}

	public boolean GetUpdateArrow(){
		synchronized(this){
			return updatearrow;
		}
	}
	
	// the main function of game. 
	public void run() {
		boolean running = true;
		int s = 0;
		// Polls every 100 ms; a pending pen gesture is applied before the board advances, so the
		// arrow change affects this step's moves.
		while (running) {
			try {
				Thread.sleep(100);
			} catch (Exception exc) {
			}
			
			// this is used to for pen operations bs this is a separate thread
			if(GetUpdateArrow()){
				board.TurnArrowByPen();
				SetUpdateArrow(false);
			}			

			// checks & updates animal positions
			s = board.ManageMoves();
			
			// move ended, we should get out of the loop
			if(state > 0 || s > 0) running = false;
			else repaint();	
		}

		// get out of the game screen
		if(s == 3 || s == 4){
			setStateValue(s);
			// Notifies the listener before the result screen is painted; listener must already be
			// set or this call fails.
			listener.commandAction(List.SELECT_COMMAND, this);
			paintFlag = 2;
			repaint();
		}
	}

	
	public void Dispose(){
	}
	/////////////////////////////////////////////////
	//// externally set state value
	////////////////////////////////////////////////////////
	public void setStateValue(int s) {
		state = s;
	}
	
	//// get state value
	public int getStateValue() {
		return state;
	}
	
	/////////////////////////////////////////////////
	//// loads the images
	////////////////////////////////////////////////////////
	private void loadImages(){
		try{
			image = new Image[NB_OF_IMG];
			
			Image img = Image.createImage("/QuadaDex/res/tile.png");
			// Tiles come from one sheet in 21-pixel columns on rows y=0 and y=21. The resulting
			// layout is 0-3 animals, 4-7 arrows, 8 wall, 9 empty, 10-11 door, 12-13 evil, 14-15
			// switch, 16 jumper, 17-24 exit frames, 25 win and 26 lose, filling all 27 slots.
			animalindex = 0;
			image[animalindex] = getImg(img,21,20,0,0);
			image[animalindex+1] = getImg(img,21,20,21,0);
			image[animalindex+2] = getImg(img,21,20,42,0);
			image[animalindex+3] = getImg(img,21,20,63,0);			
			
			int j = animalindex+4;
			arrowindex[0] = j;
			image[j++] = getImg(img,21,20,84,0);
			arrowindex[1] = j;
			image[j++] = getImg(img,21,20,105,0);
			arrowindex[2] = j;
			image[j++] = getImg(img,21,20,126,0);
			arrowindex[3] = j;
			image[j++] = getImg(img,21,20,147,0);
			
			wallindex = j;
			image[j++] = getImg(img,20,20,168,0);
			
			emptyindex = j;
			image[j++] = getImg(img,21,20,189,0);
			
			doorindex = j;
			image[j++] = getImg(img,21,20,210,0);
			image[j++] = getImg(img,21,20,231,0);
			
			evilindex = j;
			image[j++] = getImg(img,21,20,252,0);
			image[j++] = getImg(img,21,20,0,21);	
			
			switchindex = j;
			image[j++] = getImg(img,21,20,21,21);	
			image[j++] = getImg(img,21,20,42,21);	
			
			jumperindex = j;
			image[j++] = getImg(img,21,20,63,21);					
			
			exitindex = j;
			image[j++] = getImg(img,20,20,84,21);
			image[j++] = getImg(img,20,20,105,21);
			image[j++] = getImg(img,20,20,126,21);
			image[j++] = getImg(img,20,20,147,21);
			
			image[j++] = getImg(img,21,20,168,21);	
			image[j++] = getImg(img,21,20,189,21);	
			image[j++] = getImg(img,21,20,210,21);
			image[j++] = getImg(img,21,20,231,21);	
			
			winindex = j;
			image[j++] = Image.createImage("/QuadaDex/res/win.png");
			
			loseindex = j;
			image[j++] = Image.createImage("/QuadaDex/res/loose.png");
			
					
		}catch(Exception e){			
			// On failure the remaining slots stay null, and later drawing of those tiles would
			// fail.
			System.out.println("GameScreen::loadImages failed");
		}
	}

	private void drawMap(Graphics g) {
		for (int i=0;i<11;i++) {
			for (int j=0;j<11;j++) {
				// Empty cells (object 0) are not drawn here because paint has already filled the
				// screen white.
				int object = map[i*11+j] & 0xff;
				int state = (map[i*11+j] >> 8) & 0xff;
				int info = (map[i*11+j] >> 16) & 0xff;
				Image img = null;

				if (object == 1) {
					img = image[wallindex];
				}else if (object == 5) {
					img = image[exitindex+state];
				}else if (object == 2) {
					img = image[arrowindex[state]];
				}else if (object == 6) {
					img = image[switchindex+state];
				} else if (object == 7) {
					img = image[evilindex+state];
				} else if (object == 4) {
					img = image[doorindex+state];
				} else if (object == 8) {
					img = image[jumperindex];
				}
				
				// The grid is 11x11 tiles with a 5-pixel margin.
				if(img!= null) g.drawImage(img, j * ELEM_WIDTH +5
						, i * ELEM_HEIGHT +5, Graphics.TOP | Graphics.LEFT);

			}
		}
	}
	
	private void refreshMap(Graphics g){
			
		int lastarrow = board.GetLastArrow();
		// 255 marks that no arrow changed since the last refresh; it is reset after drawing so the
		// tile is redrawn once.
		if (lastarrow < 255) {
			DisplayElement(g, -1, -1, lastarrow);
			board.SetLastArrow((short)0xff);
		}	
		
		//Update switched elements
		for (short i=0;i<board.GetNbSwitchDisplay();i++) {
			Switch sw = board.GetSwitchByIndex(board.GetLastSwitchIndex(i));
			for (short j=0;j<sw.nblinks;j++) DisplayElement(g,-1, -1,sw.links[j]);
		}
		// Resetting the count after drawing keeps each switch change from being redrawn on later
		// frames.
		board.SetNbSwitchDisplay((short)0);
		
		// Update moving animals
		for (short i=0;i<4;i++){
			if (animals[i].bRefresh) {
				// Black out the old location of moving animals
				int x = animals[i].oldx>>4, y = animals[i].oldy>>4;
				int gridx = x/ELEM_WIDTH, gridy = y / ELEM_HEIGHT;
				DisplayElement(g, gridx, gridy, -1);
				// A moving animal can straddle two tiles; when its old y lies exactly on a row
				// boundary it can only overlap the next column, otherwise the next row, so that
				// neighbour is redrawn too.
				if (y % ELEM_HEIGHT == 0) {
					if(gridx<11) DisplayElement(g, gridx+1, gridy,-1);					
				} else {
					if (gridy<11) DisplayElement(g, gridx, gridy+1,-1);
				}		
			}
		}
		
		// All old positions are erased before any animal is drawn, so erasing one animal's tiles
		// cannot paint over another animal already drawn at its new place.
		for (short i=0;i<4;i++){
			animals[i].bRefresh = false;
			if(!animals[i].bDestroyed){
				Image img = image[i+animalindex];
				// Display animal at new position
				g.drawImage(img, (animals[i].x >> 4) + 5, (animals[i].y>>4) + 5, Graphics.TOP | Graphics.LEFT);

			}
		}
	}

	//Display contents of a tile
	private void DisplayElement(Graphics g, int x, int y, int pos){
		Image img = null;
		// Specify the coordonate of element (x,y) or its position in array pos
		if (pos >= 0) {
			x = pos % 11;
			y = pos / 11;
		} else {
			if (x<11 && y<11) pos = y*11+x;
			else return;
		}
		x *= ELEM_WIDTH;
		y *= ELEM_HEIGHT;

		short iInfo = (short)((map[pos] >> 16)& 0xff);
		short iState = (short)((map[pos] >> 8)& 0xff);
		short iObject = (short)(map[pos] & 0xff);

		switch (iObject) {
			// Unlike drawMap, empty cells get an image here so that an animal's old position is
			// erased.
			case 0:	img = image[emptyindex]; break;
			case 1: img = image[wallindex]; break;
			case 2: img = image[arrowindex[iState]]; break;
			case 4: img = image[doorindex+iState]; break;
			case 5: img = image[exitindex+iState]; break;
			case 6: img = image[switchindex+iState]; break;				
			case 7: img = image[evilindex+iState]; break;
			case 8: img = image[jumperindex]; break;
			
		}
		if (img != null) {					
			g.drawImage(img, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
			// Draws along the tile's bottom edge in the current colour, which paint sets to white
			// before calling refreshMap.
			g.drawLine(x+5, y+ELEM_HEIGHT+4,  x+ELEM_WIDTH+4, y+ELEM_HEIGHT+4);
		}
	}
	
	// converts byte to int
	private int byteToInt(byte b){
		// Undoes Java's signed bytes: -1 becomes 255 and 127 stays 127.
		int ret = b;
		if (ret >= 0) return ret;
		ret+=256;
		return ret;
	}
	
	// sets image refresh flag
	public void setRepaintFlag(int r){
		// Takes any of the paintFlag values; callers need to call repaint for the change to show.
		paintFlag = r;
	}

}

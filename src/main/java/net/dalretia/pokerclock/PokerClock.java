/*
 * Runs a poker tournament blind clock on a MIDP device. A main form shows the current level, its
 * blinds, a countdown and the next level, and a java.util.Timer ticks once a second to move
 * through the levels array. Three more forms let the user jump to a level and time, edit every
 * level's blinds and minutes, or set all level times at once. commandAction handles the commands
 * from all four forms. The levels and the current position are read from a record store at
 * construction and written back when the app is destroyed: records 1 to 20 hold the levels and
 * record 21 holds the position.
 */
package net.dalretia.pokerclock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class PokerClock extends MIDlet implements CommandListener {
	private Display display;
	private Form mainForm;
	private Form levelForm;

	private StringItem timeItem;

	private StringItem blindsItem;

	private StringItem levelItem; 

	private Command startCommand;
	private Command stopCommand;

	private Command exitCommand;

	private int secondsLeft;
	private int currentLevel;

	/**
	 * Twenty built-in levels of 600 seconds (10 minutes) each, with the big blind always twice the
	 * small one; resetLevels copies them, so edits to levels never change this table.
	 */
	private Level[] defaultLevels = new Level[] {
			new Level(this, 10, 20, 600), // 1
			new Level(this, 15, 30, 600), // 2
			new Level(this, 25, 50, 600), // 3
			new Level(this, 50, 100, 600), // 4
			new Level(this, 75, 150, 600), // 5
			new Level(this, 100, 200, 600), // 6
			new Level(this, 150, 300, 600), // 7
			new Level(this, 200, 400, 600), // 8
			new Level(this, 300, 600, 600), // 9
			new Level(this, 400, 800, 600), // 10
			new Level(this, 500, 1000, 600), // 11
			new Level(this, 600, 1200, 600), // 12
			new Level(this, 800, 1600, 600), // 13
			new Level(this, 1000, 2000, 600), // 14
			new Level(this, 1500, 3000, 600), // 15
			new Level(this, 2000, 4000, 600), // 16
			new Level(this, 3000, 6000, 600), // 17
			new Level(this, 4000, 8000, 600), // 18
			new Level(this, 5000, 10000, 600), // 19
			new Level(this, 6000, 12000, 600), // 20
	};

	/**
	 * Working levels that are shown and edited; index 0 is level 1, so currentLevel is 1-based and
	 * is read as levels[currentLevel-1].
	 */
	private Level[] levels;
	/**
	 * A new Timer is created on each Start and stopTimer cancels it; a cancelled java.util.Timer
	 * cannot take new tasks, so Start must build a fresh one.
	 */
	private Timer timer;
	private Command resetCommand;
	private StringItem nextLevelItem;
	private StringItem nextBlindsItem;
	private Command currentLevelCancelCommand;
	private Command currentLevelCommand;
	private Command currentLevelOkCommand;
	private TextField levelField;
	private TextField timeField;
	private Form levelsForm;
	private Command levelsCommand;
	private Command levelsCancelCommand;
	private Command levelsOkCommand;
	private Command changeTimeCommand;
	private Command resetDefaultsCommand;
	private Form changeTimeForm;
	private TextField changeTimeField;
	private Command changeTimeCancelCommand;
	private Command changeTimeOkCommand;

	public PokerClock() {
		super();

		display = Display.getDisplay(this);  

		init();
	}

	/**
	 * Order matters here. resetLevels fills levels with the defaults and setLevel(1) sets a
	 * starting position. loadSettings may then replace both from storage before the forms are
	 * built and before updateDisplay first reads them.
	 */
	private void init() {   

		resetLevels();

		this.setLevel(1);

		loadSettings();

		mainForm = new Form("Main");

		levelItem = new StringItem("Level:", null);
		levelItem.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
		mainForm.append(levelItem);

		blindsItem = new StringItem("Blinds:", null);
		blindsItem.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
		mainForm.append(blindsItem);

		timeItem = new StringItem(null, null);
		timeItem.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
		timeItem.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER);
		mainForm.append(timeItem);        

		nextLevelItem = new StringItem("Next Level:", null);
		nextLevelItem.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);            
		mainForm.append(nextLevelItem);

		nextBlindsItem = new StringItem("Next Blinds:", null);
		nextBlindsItem.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
		mainForm.append(nextBlindsItem);         

		// Start and Stop are never shown together: Start swaps itself and Reset out for Stop, and
		// stopTimer swaps them back.
		startCommand = new Command("Start", Command.SCREEN, 0);
		stopCommand = new Command("Stop", Command.SCREEN, 0);

		resetCommand = new Command("Reset", Command.SCREEN, 1);

		currentLevelCommand = new Command("Current level", Command.SCREEN, 2);

		levelsCommand = new Command("Levels", Command.SCREEN, 3);

		exitCommand = new Command("Exit", Command.EXIT, 0);

		mainForm.addCommand(startCommand);
		mainForm.addCommand(resetCommand);
		mainForm.addCommand(exitCommand);
		mainForm.addCommand(currentLevelCommand);
		mainForm.addCommand(levelsCommand);

		mainForm.setCommandListener(this);
		
		
		// dialog for setting current level
		levelForm = new Form("Current level");
		
		// Holds at most two digits; the Ok handler clamps the value into the range of levels.
		levelField = new TextField("Level:", "", 2, TextField.NUMERIC);
		levelField.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
		
		timeField = new TextField("Time (sec):", "", 6, TextField.NUMERIC);
		timeField.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);

		currentLevelOkCommand = new Command("Ok", Command.SCREEN, 0);
		currentLevelCancelCommand = new Command("Cancel", Command.SCREEN, 1);

		levelForm.append(levelField);
		levelForm.append(timeField);

		levelForm.addCommand(currentLevelOkCommand);
		levelForm.addCommand(currentLevelCancelCommand);

		levelForm.setCommandListener(this);

		
		// form for changing levels
		levelsForm = new Form("Levels");
		levelsOkCommand = new Command("Ok", Command.SCREEN, 0);
		levelsCancelCommand = new Command("Cancel", Command.SCREEN, 1);

		changeTimeCommand = new Command("Change Time", Command.SCREEN, 2);
		resetDefaultsCommand = new Command("Reset to Defaults", Command.SCREEN, 3);

		levelsForm.addCommand(levelsOkCommand);
		levelsForm.addCommand(levelsCancelCommand);
		levelsForm.addCommand(changeTimeCommand);
		levelsForm.addCommand(resetDefaultsCommand);

		levelsForm.setCommandListener(this);

		// form for changing the time of all levels at once
		changeTimeForm = new Form("Change Time");
		changeTimeField = new TextField("Set Time for all Levels (min):", "", 5, TextField.NUMERIC);
		changeTimeField.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
		
		changeTimeForm.append(changeTimeField);
		changeTimeOkCommand = new Command("Ok", Command.SCREEN, 0);
		changeTimeCancelCommand = new Command("Cancel", Command.SCREEN, 1);

		changeTimeForm.addCommand(changeTimeCancelCommand);
		changeTimeForm.addCommand(changeTimeOkCommand);

		changeTimeForm.setCommandListener(this);       

		updateDisplay();
		mainForm.setTitle("PokerClock");    

	}
	
	/**
	 * Moves to level i and loads its full duration. Past the last level the timer stops and the
	 * clock shows 00:00, while currentLevel stays on the last level; for example, with 20 levels
	 * setLevel(21) leaves currentLevel at 20 and secondsLeft at 0.
	 */
	private void setLevel(int i) {         
		if (i<=levels.length) {
			currentLevel = i;
			secondsLeft = levels[currentLevel-1].seconds;
		} else {
			stopTimer();
			secondsLeft = 0;
		}
	}

	private void updateDisplay() {
		levelItem.setText(String.valueOf(currentLevel));

		blindsItem.setText(levels[currentLevel-1].smallBlind+"/"+levels[currentLevel-1].bigBlind);

		// A next level exists only while currentLevel is below the count; at level 20 of 20,
		// levels[currentLevel] would be past the end, so the else branch is taken.
		if (currentLevel<levels.length) {
			// level exists (at least 1 more)
			nextLevelItem.setText(String.valueOf(currentLevel+1));
			nextBlindsItem.setText(levels[currentLevel].smallBlind+"/"+levels[currentLevel].bigBlind);
		} else {
			// no more levels
			nextLevelItem.setText("no more");
			nextBlindsItem.setText("");			
		}

		// Formats the time as mm:ss with zero padding: 605 seconds gives 10 and 5 and shows as
		// 10:05, and 65 seconds shows as 01:05.
		int minutes = secondsLeft/60;
		int seconds = secondsLeft%60;

		timeItem.setText((minutes<10 ? "0" : "")+minutes+":"+(seconds<10 ? "0" : "")+seconds);
	}

	/**
	 * Saving here covers both the Exit command, which calls this method directly, and the platform
	 * destroying the MIDlet.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {   
		saveSettings();
	}

	public void pauseApp() { 
	}

	public void startApp() throws MIDletStateChangeException {   
		display.setCurrent(mainForm);
	}

	public void commandAction(Command c, Displayable d) {
		if (c==exitCommand) {
			try {
				destroyApp(true);
			} catch (MIDletStateChangeException e) {	        
				e.printStackTrace();
			}        
			notifyDestroyed();
		} else if (c.equals(startCommand)) {
			
			// Each tick runs on the timer's own thread and decrements before it checks, so the
			// first change appears one second after Start.
			timer = new Timer();
			timer.scheduleAtFixedRate(
					new TimerTask() {

						public final void run() {						
							secondsLeft--;

							// Short beeps sound on the last five ticks of a level, at 4, 3, 2, 1
							// and 0 seconds left. At 0 the alarm also sounds and setLevel loads
							// the next level's time; for example, when level 3 ends the clock
							// shows level 4 at 10:00.
							if (secondsLeft<5 && secondsLeft>=0) {
								AlertType.INFO.playSound(display);
							}

							if (secondsLeft<1) {
								AlertType.ALARM.playSound(display);							    
								setLevel(currentLevel + 1);    								 						    			        
							}

							updateDisplay();
						}
					},
					1000, // start delay
					1000 // intervall
					);

			mainForm.removeCommand(startCommand);
			mainForm.removeCommand(resetCommand);
			mainForm.addCommand(stopCommand);
			return;        
		} else if (c.equals(stopCommand)) {
			stopTimer();
			return;        
		} else if (c.equals(resetCommand)) {
			setLevel(1);
			updateDisplay();
			return;
		} else if (c.equals(currentLevelCommand)) {
			// The clock is stopped before either edit form opens, so the values loaded into the
			// fields stay current.
			stopTimer();
			levelField.setString(String.valueOf(currentLevel));
			timeField.setString(String.valueOf(secondsLeft));
			display.setCurrent(levelForm);
			return;
		} else if (c.equals(levelsCommand)) {
			stopTimer();
			populateLevelsForm();
			display.setCurrent(levelsForm);
			return;
		} else if (c.equals(currentLevelOkCommand)) {
			// Clamps the typed level into 1..levels.length, so 0 becomes 1 and 25 becomes 20. The
			// seconds are taken as typed, and the timer stays stopped.
			currentLevel = Math.max(1, Math.min(Integer.parseInt(levelField.getString()), levels.length));
			secondsLeft = Integer.parseInt(timeField.getString());
			updateDisplay();
			display.setCurrent(mainForm);
			return;
		} else if (c.equals(currentLevelCancelCommand)) {
			display.setCurrent(mainForm);
			return;
		} else if (c.equals(levelsOkCommand)) {
			Item item;
			TextField tf;
			// Item positions encode the levels. populateLevelsForm appends one StringItem header
			// and then three TextFields per level, so level starts at -1 and each header moves it
			// to the next index, with the first header giving 0. Fields are routed by their label
			// prefix, and the time field is in minutes, so 15 becomes 900 seconds.
			int level=-1;
			for (int i=0; i<levelsForm.size(); i++) {
				item = levelsForm.get(i);
				if (item instanceof StringItem) level++;
				if (item instanceof TextField) {
					tf = (TextField)item;
					if (tf.getLabel().startsWith("Small")) {
						Level.setSmallBlind(levels[level], Integer.parseInt(tf.getString()));
					} else if (tf.getLabel().startsWith("Big")) {
						Level.setBigBlind(levels[level], Integer.parseInt(tf.getString())); 
					} else if (tf.getLabel().startsWith("Time")) {
						Level.setSeconds(levels[level], Integer.parseInt(tf.getString())*60);
					}     	             	           	    
				}
			}
			
			// The edits may change the current level's duration, so the clock restarts at level 1
			// with its new time.
			setLevel(1);
			updateDisplay();
			display.setCurrent(mainForm);    	    
			return;
		} else if (c.equals(levelsCancelCommand)) {
			display.setCurrent(mainForm);    	    
			return;
		} else if (c.equals(changeTimeCommand)) {
			display.setCurrent(changeTimeForm);    	    
			return;
		} else if (c.equals(changeTimeOkCommand)) {
			Item item;
			TextField tf;
			// Only copies the minutes into each Time field of the levels form; nothing is applied
			// to levels until Ok is chosen on that form.
			for (int i=0; i<levelsForm.size(); i++) {
				item = levelsForm.get(i);
				if (item instanceof TextField) {
					tf = (TextField)item;
					if (tf.getLabel().startsWith("Time")) {
						tf.setString(changeTimeField.getString());
					} 
				}
			}     	    
			display.setCurrent(levelsForm);    	    
			return;
		} else if (c.equals(changeTimeCancelCommand)) {
			display.setCurrent(levelsForm);    	    
			return;
		} else if (c.equals(resetDefaultsCommand)) {
			// Replaces levels with fresh copies of the defaults and restarts at level 1; the
			// record store changes only on the next save.
			resetLevels();
			setLevel(1);
			updateDisplay();
			display.setCurrent(mainForm);    	    
			return;
		}
		
	}

	/**
	 * Rebuilds the form each time so it shows the current values. The levelsOk handler relies on
	 * the order of one header followed by three fields per level to find each level's index. Times
	 * are shown in whole minutes, so 90 seconds shows as 1.
	 */
	private void populateLevelsForm() {
		levelsForm.deleteAll();
		Item item;
		for (int i=0; i<levels.length; i++) {
			item = new StringItem(null, "Level "+(i+1));
			item.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
			levelsForm.append(item);

			item = new TextField("Small blind:", String.valueOf(levels[i].smallBlind), 7, TextField.NUMERIC);
			item.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
			levelsForm.append(item);

			item = new TextField("Big blind:", String.valueOf(levels[i].bigBlind), 7, TextField.NUMERIC);
			item.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
			levelsForm.append(item);

			item = new TextField("Time (min):", String.valueOf(levels[i].seconds/60), 7, TextField.NUMERIC);
			item.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);
			levelsForm.append(item);
		}      
	}

	/**
	 * Leaves the timer alone when none was started, but always puts Start and Reset in place of
	 * Stop. MIDP ignores the removal of a command the form does not have and the adding of one it
	 * already has.
	 */
	private void stopTimer() {
		if (timer!=null) timer.cancel();    		        	            

		mainForm.removeCommand(stopCommand);
		mainForm.addCommand(startCommand);
		mainForm.addCommand(resetCommand);
	}

	/**
	 * Opens the store without creating it, so on first run RecordStoreNotFoundException is logged
	 * and the defaults set in init remain. When the store exists, each of records 1 to 20 gives
	 * one level as three ints: small blind, big blind and seconds. Record 21, read only when there
	 * are exactly 21 records, restores currentLevel and secondsLeft over the values set by
	 * setLevel(1).
	 */
	private void loadSettings() {
		try {   		
			RecordStore rs;   		
			rs = RecordStore.openRecordStore("PokerClockSettings", false);
			if (rs!=null) {
				levels = new Level[defaultLevels.length];
				for (int i = 1; i <= Math.min(levels.length, rs.getNumRecords()); i++) {

					try {                   
						ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(i));
						DataInputStream dis = new DataInputStream(bais);   

						levels[i-1] = new Level(this, dis.readInt(), dis.readInt(), dis.readInt());                

						dis.close();
						bais.close();
					} catch (IOException e) {
						logMessage(e.toString());
					}                          
				}   				
				
				// current level
				if (rs.getNumRecords()==21) {
					ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(21));
					DataInputStream dis = new DataInputStream(bais);   

					currentLevel = dis.readInt();
					secondsLeft = dis.readInt();

					dis.close();
					bais.close();
				}
				
				rs.closeRecordStore();
			}        
		} catch (RecordStoreNotFoundException e) {  		    
			logMessage(e.toString());  		    
		} catch (RecordStoreFullException e) {    		    
			logMessage(e.toString());
		} catch (RecordStoreException e) {
			logMessage(e.toString());  		    
		} catch (IOException e) {
			logMessage(e.toString());  		    
		}
	}

	/**
	 * Opens the store with create enabled and reuses record IDs 1 to 20 for the levels,
	 * overwriting each one that exists and appending otherwise, so every level keeps its ID. It
	 * then writes the position as record 21. Record IDs start at 1, which is why index i maps to
	 * record i+1.
	 */
	private void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("PokerClockSettings", true);

			for (int i=0; i<levels.length; i++) {
				try {   		 
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					dos.writeInt(Level.getSmallBlind(levels[i]));
					dos.writeInt(Level.getBigBlind(levels[i]));
					dos.writeInt(Level.getSeconds(levels[i]));

					// Each level record is 12 bytes: three big-endian ints written by
					// DataOutputStream.
					byte[] b = baos.toByteArray();
					if (rs.getNumRecords()>=i+1) {
						rs.setRecord(i+1, b, 0, b.length);
					} else {
						rs.addRecord(b, 0, b.length);
					}

					dos.close();
					baos.close();
				} catch (IOException e) {
					logMessage(e.toString());  		    
				}                         
			}
						
			// current level
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			dos.writeInt(currentLevel);
			dos.writeInt(secondsLeft);
			
			byte[] b = baos.toByteArray();
			// After the level loop the store holds at least as many records as there are levels,
			// so the position overwrites record 21 once it exists and is appended otherwise.
			if (rs.getNumRecords()==21) {
				rs.setRecord(21, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}			
			
			dos.close();
			baos.close();
				

			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {  		    
			logMessage(e.toString());  		    
		} catch (RecordStoreFullException e) {    		    
			logMessage(e.toString());
		} catch (RecordStoreException e) {
			logMessage(e.toString());  		    
		} catch (IOException e) {
			logMessage(e.toString());  		    
		}        
	}

	/**
	 * Builds new Level objects instead of sharing the default instances, so later edits through
	 * the Level setters leave defaultLevels unchanged.
	 */
	private void resetLevels() {
		levels = new Level[defaultLevels.length];

		for (int i=0; i<defaultLevels.length; i++) {
			levels[i] = new Level(this, Level.getSmallBlind(defaultLevels[i]), Level.getBigBlind(defaultLevels[i]), Level.getSeconds(defaultLevels[i]));       	    
		} 
	}

	/**
	 * Storage errors are only printed to standard error; the app carries on with whatever values
	 * it already had.
	 */
	private static void logMessage(String msg) {
		System.err.println("Msg: "+msg);
	}
}

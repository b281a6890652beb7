/*
 * Holds one blind level: its small blind, its big blind and its duration in seconds. The static
 * setters write a public field and return the value just stored, and the static getters read the
 * same fields.
 */
package net.dalretia.pokerclock;

public final class Level {
	    public int bigBlind;
	    public int smallBlind;
	    public int seconds;

	    /**
	     * The owner argument is not kept; only the three values are stored.
	     */
	    public Level(PokerClock owner, int smallBlind, int bigBlind, int seconds) {
	        this.smallBlind = smallBlind;
	        this.bigBlind = bigBlind;
	        this.seconds = seconds;
	    }

	    public static int setSmallBlind(Level level, int smallBlind) {
	        level.smallBlind = smallBlind;
	        return smallBlind;
	    }

	    public static int setBigBlind(Level level, int bigBlind) {
	        level.bigBlind = bigBlind;
	        return bigBlind;
	    }

	    public static int setSeconds(Level level, int seconds) {
	        level.seconds = seconds;
	        return seconds;
	    }

	    public static int getSmallBlind(Level level) {
	        return level.smallBlind;
	    }

	    public static int getBigBlind(Level level) {
	        return level.bigBlind;
	    }

	    public static int getSeconds(Level level) {
	        return level.seconds;
	    }
}

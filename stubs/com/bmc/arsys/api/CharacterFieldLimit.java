package com.bmc.arsys.api;

/**
 * Stand-in for the AR System Java API's limits of a character field; this project only passes its
 * settings on, so the stand-in keeps none.
 */
public class CharacterFieldLimit {
	public CharacterFieldLimit(int setting1, int setting2, int setting3, String setting4, String setting5, int setting6) {
	}
}

package com.bmc.arsys.api;

import java.util.TreeMap;

/**
 * Stand-in for the AR System Java API's entry: its values by field id (serializable, as the
 * plug-in's cache stores it).
 */
public class Entry extends TreeMap<Integer, Value> {
}

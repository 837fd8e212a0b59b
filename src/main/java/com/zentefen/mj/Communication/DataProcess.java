package com.zentefen.mj.Communication;

/**
 * The game's data exchange with its servers.
 */
public class DataProcess {

	public DataProcess() {
	}

	/**
	 * The store URL's "drt" flag: "1" while this install has no device reference token yet, which
	 * is always so here, since nothing obtains one.
	 */
	public static String getNeedDrt() {
		return "1";
	}
}

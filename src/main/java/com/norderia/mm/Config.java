/*
 * Global mutable settings; initMM overwrites mmCallback according to its debug flag.
 */
package com.norderia.mm;

public class Config {
	public static boolean isDebug = false;
	public static String mmCallback = "http://game.example:20080/mm_buy.php";
}

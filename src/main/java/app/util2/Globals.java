/*
 * Keeps one static string that any code can read or overwrite.
 */
package app.util2;

/**
 * 无逻辑全局变量
 */
public final class Globals {
	public static String value = "";
}

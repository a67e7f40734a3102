/*
 * Reads and writes whole text files, or their first line, by path, swallowing every I/O error and
 * falling back to an empty string so callers never see an exception.
 */
package app.util2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

public final class FileUtils2 {
	/**
	 * 从文件读取 String
	 */
	public static String readFile(String filePath) {
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(filePath));
			// Reads in 100-char chunks and appends only the len chars actually filled, so a short
			// final read adds no stale characters from earlier reads.
			char[] data = new char[100];
			StringBuilder builder = new StringBuilder("");
			int len = -1;
			while ((len = in.read(data)) != -1) {
				builder.append(data, 0, len);
			}
			// The reader decodes with the platform default charset; an empty file returns "" here.
			return builder.toString();
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		// Reached only after an exception, for example a missing file, which callers cannot tell
		// apart from an empty file.
		return "";
	}

	/**
	 * Overwrites the file, since FileWriter without append truncates it first, and gives up
	 * silently on any error, so the file may be left partly written.
	 */
	public static void writeFile(String filePath, String value) {
		FileWriter filewriter = null;
		BufferedWriter bufferedWriter = null;
		try {
			filewriter = new FileWriter(new File(filePath));
			bufferedWriter = new BufferedWriter(filewriter);
			bufferedWriter.write(value);
			bufferedWriter.flush();
		} catch (Exception e) {
		} finally {
			// Closing the BufferedWriter also closes filewriter, so the second close below only
			// matters when the BufferedWriter was never built.
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (Exception e) {
				}
			}

			if (filewriter != null) {
				try {
					filewriter.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 从文件中读取第一行的数据
	 */
	public static String readFirstLine(String filePath) {
		String value = "";
		FileReader reader = null;
		BufferedReader bufferedReader = null;
		try {
			reader = new FileReader(filePath);
			bufferedReader = new BufferedReader(reader);
			// readLine drops the line terminator and returns null for an empty file, so this
			// method can return null as well as "".
			value = bufferedReader.readLine();
		} catch (Exception e) {
			value = "";
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
				}
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}

		return value;
	}
}

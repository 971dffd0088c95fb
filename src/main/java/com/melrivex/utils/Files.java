package com.melrivex.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * File helpers that log failures and report them as a null or false return value instead of
 * throwing.
 */
public class Files {
	private final static String TAG = "Files";

	/**
	 * Given a file and a String of content this method writes the content
	 * to the given file.
	 * 
	 * Directory structure will be created if the directory does not already
	 * exist.
	 * 
	 * @param f
	 *            The location to save the file to
	 * @param content
	 *            The content to save to the file
	 * @return Return true on success, false on failure
	 */
	public static boolean writeTextToFile(File f, String content) {
		

		boolean result = false;
		// A null file or content writes nothing and returns false.
		if (f != null && content != null) {			
			try {
				if(!ensureDirectoryExistsForFile(f)) throw new IOException("Can't create folder for file");
				
				File parentFile = f.getParentFile();	
				// Parent is checked for write access before opening, so an unwritable folder gives
				// false rather than an exception.
				if (parentFile == null || !parentFile.canWrite() ) {
					Log.e(TAG, "file " + f.toString() + " not found or not writable");
				} else {// Create BufferedWriter					
					// Passing false truncates the file, replacing any earlier content.
					FileWriter fw = new FileWriter(f, false);
					BufferedWriter out = new BufferedWriter(fw, 8192);
					try {
						out.write(content);
					} finally {
						// Close BufferedWriter and FileWriter, also when the write fails
						out.close();
						fw.close();
					}

					result = true;
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to write to file " + f.toString() + ". " + e.toString());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "Failed to write to file " + f.toString() + ". " + e.toString());
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "writeTextToFile - file or text is null");
		}
		

		return result;
	}

	/**
	 * Ensure that the parent folders for a file exist.
	 * 
	 * @param f
	 * @return Return true on success, false on failure
	 */
	private static boolean ensureDirectoryExistsForFile(File f) {

		boolean result = false;

		try {

			File directory = f.getParentFile();
			// Creation is tried only when the folder is missing; an existing one counts as
			// success.
			if (!directory.exists() && !directory.mkdirs()) {
				String msg = "Can't create the directory " + directory;
				Log.e(TAG, msg);
			} else {
				result = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to write to file " + f.toString() + ". " + e.toString());
		}
		return result;
	}

	/**
	 * Reads a string from a file
	 * 
	 * @param f
	 * @return Returns null on failure
	 */
	public static String readStringFromFile(File f) {
		// Returns null on any failure, and an empty string for an empty file.
		String result = null;

		StringBuilder contents = new StringBuilder();
		try {
			BufferedReader input = new BufferedReader(new FileReader(f), 8192);
			try {
				String line = null; // not declared within while loop
				while ((line = input.readLine()) != null) {
					contents.append(line);
					// Every line, the last one included, gets a trailing separator, so the result
					// may end with one the file never had.
					contents.append(System.getProperty("line.separator"));
				}
			} finally {
				input.close();
			}
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "Couldn't find the file " + f.toString() + " " + ex.toString());
			return result;
		} catch (IOException ex) {
			Log.e(TAG, "Error reading file " + f.toString() + " " + ex.toString());
			return result;
		} catch (Exception ex) {
			Log.e(TAG, "Error reading file " + f.toString() + " " + ex.toString());
			return result;
		}

		result = contents.toString();
		return result;
	}

	/**
	 * Reads a string from a file in the app's assets
	 * 
	 * @param filePath
	 * @return Returns null on failure
	 */
	public static String readStringFromAssetsFile(Context ctx, String filePath) {

		String result = null;

		StringBuilder contents = new StringBuilder();

		try {
			InputStream is = ctx.getAssets().open(filePath);
			BufferedReader input = new BufferedReader(new InputStreamReader(is), 8192);
			try {
				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in a
				 * row.
				 */
				while ((line = input.readLine()) != null) {
					contents.append(line);
					contents.append(System.getProperty("line.separator"));
				}
			} finally {
				input.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Couldn't find the file " + filePath);
			return result;
		} catch (IOException e) {
			Log.e(TAG, "Error reading file " + filePath);
			return result;
		} catch (Exception ex) {
			Log.e(TAG, "Error reading file " + filePath + " " + ex.toString());
			return result;
		}

		// As with files, every line ends with a separator, including the last.
		result = contents.toString();
		return result;
	}

	/**
	 * Reads a string from a raw resource.
	 * 
	 * @param ctx
	 * @param resourceID
	 * @return Returns null on failure
	 */
	public static String readStringFromResource(Context ctx, int resourceID) {

		String result = null;

		StringBuilder contents = new StringBuilder();

		// The separator is read once, ahead of the loop.
		String sep = System.getProperty("line.separator");
		try {
			InputStream is = ctx.getResources().openRawResource(resourceID);
			BufferedReader input = new BufferedReader(new InputStreamReader(is), 8192);
			try {
				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in a
				 * row.
				 */
				while ((line = input.readLine()) != null) {
					contents.append(line);
					contents.append(sep);
				}
			} finally {
				input.close();
			}
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "Couldn't find the file " + resourceID + " " + ex);
			return result;
		} catch (IOException ex) {
			Log.e(TAG, "Error reading file " + resourceID + " " + ex);
			return result;

		} catch (Exception ex) {
			Log.e(TAG, "Error reading file " + resourceID + " " + ex.toString());
			return result;

		}

		result = contents.toString();
		return result;
	}

	/**
	 * Ensure that all the parent folders for a file exist on the SDCard.
	 * 
	 * @param filename
	 * @return Return true on success, false on failure
	 */
	public static boolean ensureDirectoryExistsForFile(String filename) {

		boolean result = false;

		try {
			// The name is taken relative to external storage, not to the app's own folders.
			File root = Environment.getExternalStorageDirectory();
			File local = new File(root, filename);

			File directory = local.getParentFile();
			if (!directory.exists() && !directory.mkdirs()) {
				String msg = "Can't create the directory " + directory;
				Log.e(TAG, msg);

			} else {
				result = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error ensureDirectoryExistsForFile " + filename + " " + ex.toString());
		}
		return result;
	}

	/**
	 * Returns false as soon as any child cannot be deleted, leaving the rest in place; also false
	 * when given a plain file.
	 */
	public static boolean deleteRecursive(File dir) {
		boolean result = false;
		try {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					File child = new File(dir, children[i]);
					if (child.isDirectory()) {
						if (!deleteRecursive(child))
							return result;
					} else {
						if (!child.delete())
							return result;
					}
				}
				if (dir.delete())
					result = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error deleteRecursive " + dir + " " + ex.toString());
		}
		return result;
	}
	
	public static String getAbsolutePathInSDCard(String relativePath) {
		String rootStoragePath = Environment.getExternalStorageDirectory().getPath() + "/.appfurnace/downloads/";
		if (relativePath == null || relativePath.length() == 0) {
			// An empty or null path yields the root without its trailing slash.
			return rootStoragePath.substring(0, rootStoragePath.length() - 1);
		}
		// One leading slash is dropped so the root's own slash is not doubled.
		rootStoragePath += relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
		return rootStoragePath;
	}
}

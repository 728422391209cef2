/*
 * Both helpers are plain string work; generateUniqueString draws from RandomProvider's shared
 * instance, so its output follows the calling thread's Random.
 */
package pdf;

import random.RandomProvider;

/**
 * File-name helpers for exported images and PDFs.
 */
public final class PdfGenerateImage
{
	private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
	
	private PdfGenerateImage()
	{
	}
	
	/**
	 * Returns n characters from [a-z0-9], each drawn from the shared RandomProvider. floorMod keeps
	 * the index in range for negative values.
	 */
	public static String generateUniqueString(int n)
	{
		RandomProvider random = RandomProvider.getInstance();
		// Math.max(n, 0) keeps a negative n from failing the capacity; the loop then runs no times
		// and the result is empty.
		StringBuilder sb = new StringBuilder(Math.max(n, 0));
		for (int i = 0; i < n; i++)
		{
			// E.g. a draw of -7 gives floorMod 29, the character '3'.
			sb.append(CHARACTERS.charAt(Math.floorMod(random.getValue(), CHARACTERS.length())));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the text after the first ':', e.g. "/document/primary:Download/ab12.jpg" gives
	 * "Download/ab12.jpg". A path without ':' is returned as it is.
	 */
	public static String getReadablePath(String path)
	{
		int colon = path.indexOf(':');
		return colon < 0 ? path : path.substring(colon + 1);
	}
}

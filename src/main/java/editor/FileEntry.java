/*
 * Mutable holder pairing a file path with an enabled flag; the path is checked for null on
 * construction and on every set.
 */
package editor;

import kotlin.jvm.internal.Intrinsics;

public final class FileEntry 
{
	private  String   path; 
	private  boolean enabled;

	public FileEntry(String path,boolean enabled)
	{
		Intrinsics.checkNotNullParameter(path, "path");
		this.path = path;
		this.enabled = enabled;
	}

	public final void setPath(String path)
	{
		Intrinsics.checkNotNullParameter(path, "<set-?>");
		this.path = path;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}

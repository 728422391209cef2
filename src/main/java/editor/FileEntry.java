package editor;

import collections.f_2;

/**
 * Path and enabled flag; both can be changed after construction.
 */
public final class FileEntry 
{
	private  String   path; 
	private  boolean enabled;

	public FileEntry(String path,boolean enabled)
	{
		f_2.e(path, "path");
		this.path = path;
		this.enabled = enabled;
	}

	public final void setPath(String path)
	{
		f_2.e(path, "<set-?>");
		this.path = path;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}

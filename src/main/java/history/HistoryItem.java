/*
 * Plain record for one history row; the text fields start as "-" and the numeric time as 0, so an
 * item never filled in still has non-null strings.
 */
package history;

import kotlin.jvm.internal.Intrinsics;

public final class HistoryItem
{
	private  String name;
	private  String time ;
	private String uri; 
	private long timeLong;

	public HistoryItem()
	{
		this.name ="-";
		this.uri ="-";
		this.time = "-";
		
	}
	
	
	public final String getName()
	{
		return name;
	}
	public final String getTime()
	{
		return time;
	}
	public final String getUri()
	{
		return uri;
	}
	
	/**
	 * Each setter rejects null, which keeps that rule.
	 */
	public final void setName(String name)
	{
		 Intrinsics.checkNotNullParameter(name, "<set-?>");
		this.name = name;
	}
	
	public final void setTime(String time)
	{
		Intrinsics.checkNotNullParameter(time, "<set-?>");
		this.time = time;
	}
	
	public final void setTimeLong(long timeLong)
	{
		this.timeLong = timeLong;
	}
	
	public final void setUri(String uri)
	{
		Intrinsics.checkNotNullParameter(uri, "<set-?>");
		this.uri = uri;
	}
}

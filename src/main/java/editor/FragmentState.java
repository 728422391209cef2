/*
 * Tracks one fragment name with a status, where -1 means unset and 0 means set; getFragment
 * reveals the stored name only while the status is 0.
 */
package editor;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentState 
{
	private  String values[] ; 
	private  int status;

	public FragmentState()
	{
		this.values = new String[1];
		for (int i=0;i<values.length;i++)
			values[i]="-";
		this.status = -1;
	}
	
	public final int getStatus()
	{
		return status;
	}
	public final String[] getValues()
	{
		return values;
	}

	public final String getFragment()
	{ 
		if (status == 0)
			{ 
				return values[0];
			}
		else
			{ 
				return "-";
			}
	}

	public final void clear()
	{
		// Only status 0 goes back to -1, and the name stays in values but is hidden; any other
		// status, such as one set through assign, is left as it is.
		if (this.status!=-1) 
			{ switch (this.status) 
					{ case 0 : if (status > -1) 
					{ this.status = -1;}
					else if (status < -1) 
						{ 
							this.status = -1;
						}
				}  
			}
	}

	public final void setFragment(String fragmentName)
	{
		Intrinsics.checkNotNullParameter(fragmentName, "fragmentName");

		// Only status -1 moves to 0 and stores the name; at status 0 the old name is kept.
		if (this.status!=0) 
			{ switch (this.status) 
					{ case -1 : 
						if (status < 0) 
							{ 
								this.status = 0;
								values[0] = fragmentName ;
							}else if (status == -1) 
								{ 
									this.status = 0;
									values[0] = fragmentName;
								} 
				}
			}
	}

	/**
	 * Skips the status rules and sets any status and name directly.
	 */
	public final void assign(int status,String fragmentName)
	{
		Intrinsics.checkNotNullParameter(fragmentName, "fragmentName");
		this.status = status;
		this.values[0] = fragmentName;
	}

}

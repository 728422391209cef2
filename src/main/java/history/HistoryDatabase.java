/*
 * Keeps a history of saved images in one SQLite table, with a name, a URI, a display time and a
 * numeric time per row, and reads the rows back as HistoryItem objects. SQLiteOpenHelper calls
 * onCreate for a new database and onUpgrade when the constructor's version rises. Every public
 * method catches and prints its own exceptions, so callers get no error signal: a failed write
 * does nothing and getHistory returns what it had collected.
 */
package history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final  class HistoryDatabase extends SQLiteOpenHelper 
{
    public static final class Companion 
	{
        private Companion()
		{ }

        public Companion(DefaultConstructorMarker marker)
		{
            this();
        }
    }
	
	
    private Context context;
    public HistoryDatabase(Context context) 
	{
        // This is version 1; raising the number triggers onUpgrade, which discards the existing
        // rows.
        super(context, "Saved_Images.db", null, 1);
        this.context = context;
	}
	
    public void closeDatabase() 
	{
        try 
		{
            // Closes the connection the helper shares; a later getWritableDatabase or
            // getReadableDatabase call opens it again.
            SQLiteDatabase write = this.getWritableDatabase();
            write.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    public void clearHistory()
	{
        try 
		{
           
		    SQLiteDatabase read = this.getReadableDatabase();
            // Removes every row but keeps the table.
            read.execSQL("delete from images_sketchbook_history_table");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public void deleteImage( String nameOfImage) 
	{
		Intrinsics.checkNotNullParameter(nameOfImage, "nameOfImage");
        try 
		{
            SQLiteDatabase write = this.getWritableDatabase();
            // bound argument keeps quotes in the name from breaking the statement
            write.execSQL("DELETE FROM images_sketchbook_history_table WHERE IMAGE_NAME= ?", new Object[]{nameOfImage});
        } catch (Exception e)
		{
            e.printStackTrace();
        }
        
    }
    
	public ArrayList<HistoryItem> getHistory()
	{ 
		
		ArrayList<HistoryItem> allfiles = new ArrayList<HistoryItem>();  
        try
		{  
            SQLiteDatabase db = this.getReadableDatabase();
            // On an empty table moveToFirst returns false, so no items are added.
            Cursor cursorRes = db.rawQuery("select * from images_sketchbook_history_table", null);
            try 
			{  
              
                if(cursorRes != null)
				{  
                    if(cursorRes.moveToFirst()) 
					{
                        do {
                            HistoryItem item = new HistoryItem();
                            String name = cursorRes.getString(cursorRes.getColumnIndex("IMAGE_NAME"));
                            // A NULL in this column or in the next two text columns fails its
                            // check; the inner catch then ends the loop, so the rows read before
                            // it are returned and the rest are dropped.
                            Intrinsics.checkNotNullExpressionValue(name, "cursorRes.getString(curs…tColumnIndex(IMAGE_NAME))");
							item.setName(name);
                            String uri = cursorRes.getString(cursorRes.getColumnIndex("IMAGE_URI"));
                            Intrinsics.checkNotNullExpressionValue(uri, "cursorRes.getString(curs…etColumnIndex(IMAGE_URI))");
							item.setUri(uri);
                            String time = cursorRes.getString(cursorRes.getColumnIndex("IMAGE_TIME"));
                            Intrinsics.checkNotNullExpressionValue(time, "cursorRes.getString(curs…tColumnIndex(IMAGE_TIME))");
							item.setTime(time);

                            long timeLong = cursorRes.getLong(cursorRes.getColumnIndex("IMAGE_TIME_LONG"));
                            item.setTimeLong(timeLong);  
                            allfiles.add(item);
                        } while(cursorRes.moveToNext());  
                    }  
  
                    cursorRes.close();  
                }  
  
                Intrinsics.checkNotNull(cursorRes);
                cursorRes.close();
            } catch (Exception e)
			{
                e.printStackTrace();
                Intrinsics.checkNotNull(cursorRes);
                cursorRes.close();
            }
        } catch (Exception e)
		{
            e.printStackTrace();
        }  
        // Empty when the query failed or the table has no rows.
        return allfiles;
    }  
    public String getContextStatus() 
	{
        return this.context != null? "PRESENT":"NULL" ;
    }
	
    public void saveImage( String nameOfImage, String imageUri, String timeDetails , long timeLong)
	{  
          
        try 
		{
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            try
            {
                // All four values are bound, so quotes in a name or URI cannot break the
                // statement.
                SQLiteStatement stmt = sqLiteDatabase.compileStatement("insert or replace into images_sketchbook_history_table (IMAGE_NAME,IMAGE_URI,IMAGE_TIME,IMAGE_TIME_LONG) values( ?,?,?,?);" );

                stmt.bindString(1, nameOfImage);
                // A null URI throws here, skipping the insert, so the transaction rolls back and
                // the outer catch swallows the error.
                Intrinsics.checkNotNull(imageUri);
                stmt.bindString(2, imageUri);
                stmt.bindString(3, timeDetails);
                stmt.bindLong(4, timeLong);
                long rowId = stmt.executeInsert(); Log.d("Inserted", Intrinsics.stringPlus(" ",rowId));
                stmt.clearBindings();
                // This line is reached only when the insert did not throw, and only then does
                // endTransaction commit instead of rolling back.
                sqLiteDatabase.setTransactionSuccessful();
            } finally
            {
                // Ended on failure too, so a failed insert leaves no transaction open.
                sqLiteDatabase.endTransaction();
            }
        } catch (Exception e) 
		{
            e.printStackTrace(); 
		}  
	}  
	
  
    @Override
    public void onCreate( SQLiteDatabase db)
		
		{
			Intrinsics.checkNotNullParameter(db, "db");
			try {
				// "if not exists" leaves an existing table untouched when this runs again.
				db.execSQL("create table if not exists images_sketchbook_history_table(IMAGE_NAME text,IMAGE_URI text,IMAGE_TIME text,IMAGE_TIME_LONG INTEGER)");
			} catch (Exception e)
			{
				e.printStackTrace();
			}  

		}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Intrinsics.checkNotNullParameter(db, "db");
		try {
			// Drops all saved history before the empty table is created again, so no rows survive
			// a version change.
			db.execSQL("DROP TABLE IF EXISTS images_sketchbook_history_table");
			this.onCreate(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final Companion COMPANION= new Companion(null);
}

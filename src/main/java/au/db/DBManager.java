package au.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import au.obritor.Feed;

import java.util.ArrayList;

public class DBManager extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "RedioDB";
	/**
	 * Raising this number triggers onUpgrade, which drops and recreates the table, discarding
	 * every stored feed.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * Shared by all instances; each method reopens it when it is null or closed.
	 */
	private static SQLiteDatabase db;
	
    public DBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
     * This function get all the existing feeds in the database
     * @return	an ArrayList containing all the existing feeds
     */
    public ArrayList<Feed> getData() {
    	ArrayList<Feed> out = new ArrayList<Feed>();
     
		if (db == null || !db.isOpen() )
			db = this.getReadableDatabase();
		try{
			Cursor cur = db.query("feed" , null , null , null, null,null, null);
			// An empty table yields an empty list.
			if (cur.getCount()>0){
				cur.moveToFirst();
				
				while (!cur.isAfterLast()){
					Feed f = new Feed();
					// Columns are read by position as laid out in onCreate: 0 id, 1 feed_id,
					// through 8 last_update. Reordering the table shifts every index.
					f.setFeedId(cur.getString(1));					
					f.setFeedTitle(cur.getString(2));
					f.setCategoryId(cur.getString(3));
					f.setCategoryLabel(cur.getString(4));
					f.setUnread(cur.getInt(5));
					f.setLanguage(cur.getString(6));
					// hasIcon is stored as the text of a Boolean, so parseBoolean turns "true"
					// back into true and anything else into false.
					f.setHasIcon(Boolean.parseBoolean(cur.getString(7)));
					f.setLastUpdate(Long.parseLong(cur.getString(8).trim()), false);
					
					out.add(f);

					cur.moveToNext();
				}
			}
			cur.close();
		}catch(SQLiteException e){
			e.printStackTrace();
		}
	
		return out;
    }
    
    /**
     * Inserts a feed in the database
     * @param f		the feed to insert
     */
    public void insertFeed(Feed f) {
        if (db == null || !db.isOpen() )
            db = this.getWritableDatabase();
        db.execSQL("INSERT INTO feed " +
        		 "(feed_id, title, category_id, category_label, unread, language, hasIcon, last_update) VALUES " +
        		 "(?, ?, ?, ?, ?, ?, ?, ?)",
        		 new Object[] { f.getFeedId(), f.getFeedTitle(), f.getCategoryId(), f.getCategoryLabel(),
        				 f.getUnread(), f.getLanguage(), f.getHasIcon().toString(), f.getLastUpdate() });
    }
    
    /**
     * Updates the counter for each feed in the database
     * @param feeds	the feed to update: feed_id and the new unread_count 
     */
    public synchronized void updateFeedsCount(ArrayList<Feed> feeds) {
        if (db == null || !db.isOpen() )
            db = this.getWritableDatabase();
        // All count updates commit together. If any one throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the batch.
        db.beginTransaction();
        try{
	        for (Feed f:feeds)
	        	db.execSQL("UPDATE feed " +
	        			 "SET unread=?, last_update=? " +
	        			 "WHERE feed_id=?",
	        			 new Object[] { f.getUnread(), f.getLastUpdate(), f.getFeedId() });
	        db.setTransactionSuccessful();
        }finally {
        	db.endTransaction();
        }
    }
    
    /**
     * edit a feed in the database
     * @param fields	the columns to update
     * @param values	the value to use in the update
     * @param feed_id	the feed_id of the feed to update
     */
    public void editFeed(String [] fields, String [] values, String feed_id){
    	// Builds the SET list and bound args. Example: fields {"title","unread"} and values
    	// {"A","3"} give "title=?,unread=?" and args {"A","3",feed_id}. Field names go into the
    	// SQL text unbound. Values need at least as many entries as fields.
    	int l = fields.length;
    	String query_fields = "";
    	// one bound value per field, followed by the feed_id of the WHERE clause
    	Object[] args = new Object[l + 1];
    	for (int i=0; i<l; i++){
    		query_fields += fields[i] + "=?,";
    		args[i] = values[i].toString();
    	}
    	args[l] = feed_id;
    	// strip the trailing comma
    	query_fields = query_fields.substring(0, query_fields.length() - 1);
        if (db == null || !db.isOpen() )
            db = this.getWritableDatabase();
        db.execSQL("UPDATE feed " +
        		"SET " + query_fields + " " +
        		"WHERE feed_id=?", args);
    }
    
    /**
     * Delete a feed from the database
     */
    public void deleteFeed(String feed_id) {
        if (db == null || !db.isOpen() )
            db = this.getWritableDatabase();
        db.execSQL("DELETE FROM feed WHERE feed_id=?", new Object[] { feed_id });
    }
    
    /**
     * Delete all the rows present in the database
     */
    public void truncateTable(){
        if (db == null || !db.isOpen() )
            db = this.getWritableDatabase();
        db.execSQL("DELETE FROM feed");
    }

    /*
     * DATABASE HANDLING FUNCTIONS
     */
    /**
     * Create the database
     */
	@Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL("CREATE TABLE IF NOT EXISTS feed ("
        		+ "id INT PRIMARY KEY, feed_id TEXT, title TEXT, category_id TEXT, category_label TEXT, unread INTEGER"
        		+ ", language TEXT,  hasIcon TEXT, last_update INTEGER"
        		+ ");");
    }
	
    /**
     * drops the feed table in the database
     */
    public void deleteTable() {
        if (db == null || !db.isOpen() )
            db = this.getWritableDatabase();
        db.execSQL("DROP TABLE feed");
    }

    /**
     * create and/or open a database that will be used for reading and writing.
     * @throws SQLException
     */
    public void open() throws SQLException {
        if (db == null || !db.isOpen() )
            db = this.getWritableDatabase();
    }

    /**
     * close any open database object or file.
     */
    @Override
    public void close() {
        // Needs a database opened earlier by this class.
        db.close();
    }

    /**
     * drop the table if there is another version available of the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion){
    		if (db == null || !db.isOpen() )
    			db = this.getReadableDatabase();
        	db.execSQL("DROP TABLE IF EXISTS feed");
            onCreate(db);
        }
    }
    
}

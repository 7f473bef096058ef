/*
 * Wraps one SQLite table of wish-list products: a nested SQLiteOpenHelper creates the table from
 * DATABASE_CREATE and rebuilds it on a version change. The adapter methods insert, query, update
 * and delete rows through the SQLiteDatabase that open() stores. Callers must call open() before
 * any data method, because db stays null until then, and close() when done. Methods that target
 * one row build their where clause from _id and report success as whether at least one row
 * changed.
 */
package com.QualeNo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
	 
    /**
     * Column names shared by the create statement, the ContentValues keys and the query
     * projection; each must match the column as spelled in DATABASE_CREATE.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";        
    public static final String KEY_PRICEDOLLAR = "pricedollar";
    public static final String KEY_PRICECENT = "pricecent";
    public static final String KEY_SCALE = "scale";        
    public static final String KEY_DATE = "dateAsMillis";
    public static final String KEY_HOSTURL = "hosturl";
    public static final String KEY_PICURL = "picurl";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_CHOSEN = "flag_chosen";
    public static final String KEY_BOUGHT = "flag_bought";
    public static final String KEY_FINISHED = "flag_finished";
 
    private static final String TAG = "DBAdapter";
    
    
    private static final String DATABASE_NAME = "wishlist";
    private static final String DATABASE_TABLE = "wishes";
    /**
     * Raising this number makes onUpgrade drop and recreate the table on the next open, so every
     * stored row is lost.
     */
    private static final int DATABASE_VERSION = 6;
 
    private static final String DATABASE_CREATE =
    	"create table wishes(_id integer primary key autoincrement, " +
        "name text not null, category text, picurl text, hosturl text, pricedollar integer not null, pricecent text not null, scale text not null, " +
        "flag_chosen text, flag_bought text, flag_finished text, dateAsMillis integer" +
        ");";
 
    private final Context context; 
    
    private DatabaseHelper DBHelper;
    /**
     * Stays null until open() runs, and every data method below dereferences it.
     */
    private SQLiteDatabase db;
 
    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
            
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
 
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(DATABASE_CREATE);
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // Drops rather than migrates: any version change discards all rows before the fresh
            // table is created.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }    
    
    //---opens the database---
    public DBAdapter open() throws SQLException 
    {
        // getWritableDatabase creates the file and runs onCreate or onUpgrade on first use, so
        // schema work happens here rather than in the constructor.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---    
    public void close() 
    {
        DBHelper.close();
    }
    
    //---insert a product into the database---
    public long insertProduct(String productName, String productCategory, String urlPicture, int scale, String urlHost, int priceDollar, String priceCent, int flag_chosen) 
    {
        // Only name, category, picture and host URLs, prices, scale and the chosen flag are set;
        // flag_bought, flag_finished and dateAsMillis stay null until updateFinishedFlag or
        // updateDate writes them.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, productName);
        initialValues.put(KEY_CATEGORY, productCategory);
        initialValues.put(KEY_PICURL, urlPicture);
        initialValues.put(KEY_HOSTURL, urlHost);
        initialValues.put(KEY_PRICEDOLLAR, priceDollar);
        initialValues.put(KEY_PRICECENT, priceCent);
        initialValues.put(KEY_SCALE, scale);
        initialValues.put(KEY_PRICEDOLLAR, priceDollar);
        initialValues.put(KEY_PRICECENT, priceCent);  
        initialValues.put(KEY_CHOSEN, flag_chosen);
                
        // insert returns the new _id, or -1 if the row could not be added, for example when a null
        // productName breaks the not null name column.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    //---retrieves all the Products---
    public Cursor getAllProducts(String where, String sort) 
    {
        // where and sort become the SQL selection and order-by clauses; null for both returns
        // every row unsorted. The projection leaves out hosturl and flag_bought.
        return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_PICURL, KEY_SCALE, KEY_PRICEDOLLAR, KEY_CHOSEN, KEY_CATEGORY, KEY_PRICECENT, KEY_FINISHED, KEY_DATE},
        		where, null, null, null, sort, null);
    }
     
    //---updates a Product---
    public boolean updateProduct(long rowId, String productName, String category, int priceDollar, String priceCent, int scale, String bildUrl) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, productName);
        args.put(KEY_CATEGORY, category);
        args.put(KEY_PRICEDOLLAR, priceDollar);
        args.put(KEY_PRICECENT, priceCent);
        args.put(KEY_SCALE, scale);
        args.put(KEY_PICURL, bildUrl);
        // Rewrites six editable columns and leaves the flags and the date untouched; false means
        // no row had this _id.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    //---updates the chosen flag of a product---
    public boolean updateChosenFlag(long rowId, int flag)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_CHOSEN, flag);
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    //---updates the finished flag of a product---
    public boolean updateFinishedFlag(long rowId, int flag)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_FINISHED, flag);
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    //---updates the date of a product---
    public boolean updateDate(long rowId, long dateInMillis)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_DATE, dateInMillis);
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    //---deletes a particular product---
    public boolean deleteProduct(long rowId) 
    {
        return db.delete(DATABASE_TABLE, KEY_ROWID + 
                "=" + rowId, null) > 0;
    }
    
    //---deletes all products---
    public boolean deleteAllProduct() 
    {
        // Returns false when the table was already empty, since no row was deleted.
        return db.delete(DATABASE_TABLE, null, null) > 0;
    }    
}

/*
 * Keeps one SQLite handle, opened in the constructor, over a local file holding bill pages,
 * catalogs, user, payment and configuration tables, and runs every read and write through it.
 * Readers run a query, copy the cursor into byte arrays, bitmaps, strings or column-name maps, and
 * close the cursor in finally. A caught error is written to lastError, and the method returns
 * null, an empty value or false rather than throwing. syncTable turns lists of row maps into SQL
 * text, creating a table on first use and otherwise inserting, updating or deleting rows, while
 * the drop methods remove tables. close() ends the handle and nothing here reopens it.
 */
package com.veltelin.abcco40.system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingDatabase extends SQLiteOpenHelper {
    
    /**
     * Opened once by the constructor and used by every query; close() sets it to null and no
     * method here opens it again.
     */
    private SQLiteDatabase database;
    
    /**
     * Path of the database file in the app's database directory; getWritableDatabase checks it to
     * choose between opening the file directly and letting the helper create it.
     */
    private File databaseFile;
    
    /**
     * Message from the most recent caught failure; methods only overwrite it and none here resets
     * it, so it can still hold a message from an earlier call.
     */
    public String lastError = "";

    public BillingDatabase(Context context) {
        super(context, AppUtils.databaseName, null, 1);
        
        // Must be assigned before the next line, because the overridden getWritableDatabase reads
        // databaseFile.
        databaseFile = context.getDatabasePath(AppUtils.databaseName);
        
        database = getWritableDatabase();
    }
    
    /**
     * Left empty: a new file has no tables until syncTable creates them with CREATE TABLE ... AS,
     * which is why readers check tableExists or handle a failed query.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    
    @Override		
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

	@Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase rv = null;
        
        try { 
            // An existing file is opened straight through SQLiteDatabase.openDatabase in
            // read-write mode, which bypasses the helper's version handling, so onCreate and
            // onUpgrade only matter when the file is first made.
            if (databaseFile.exists()) {
                rv = SQLiteDatabase.openDatabase(databaseFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            else {
                // No file yet: the helper creates it at version 1 and calls the empty onCreate.
                rv = super.getWritableDatabase();
            }
        }
        catch (Exception err) {
            // If either path throws, the direct open is tried once more; an exception from this
            // retry reaches the caller.
            rv = SQLiteDatabase.openDatabase(databaseFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return rv;
    }

    /**
     * A positive page number selects that page; otherwise every page is selected in order and the
     * loop keeps overwriting rv, so the last row's data is returned. Returns null when there are no
     * rows or the query fails.
     */
    public byte[] getBillData(int pageNumber) {
        byte[] rv = null;
        
        String sql = "";
        if (pageNumber > 0) {
            sql = "SELECT Page, BillData FROM BillView WHERE Page = ?";
        }
        else {
            sql = "SELECT Page, BillData FROM BillView ORDER BY Page";
        }
        
        Cursor tc = null;
        
        try {
            // The page number is bound as a string argument; for zero or negative pages no
            // arguments are passed.
            tc = database.rawQuery(sql, pageNumber > 0 ? new String[] { String.valueOf(pageNumber) } : null);
            
            if (tc != null && tc.getCount() > 0 && tc.moveToFirst()) {
                do {
                    // Only column 1, BillData, is used; its text is turned into bytes by
                    // DataConverter.toBytes.
                    rv = DataConverter.toBytes(tc.getString(1));
                } while (tc.moveToNext());
            }
        }
        catch (SQLiteException err) {
            lastError = String.format("Error while querying table, due to [%s]. Query [%s]", err.getMessage(), sql);
        }
        catch (Exception e) {
            lastError = String.format("Error while querying table, due to [%s]. Query [%s]", e.getMessage(), sql);
        }
        finally {
            // Closing in finally releases the cursor on both the success and the error path; every
            // reader below repeats this pattern.
            if (tc != null && tc.isClosed() == false) {
                tc.close();
                tc = null;
            }
        }
        
        return rv;
    }
    
    /**
     * Decodes the BillData of each BillView row into a Bitmap, in page order, or only the
     * requested page when pageNumber is positive. Returns null when BillView is missing, when no
     * row matches or when an error is caught. A row whose bytes BitmapFactory cannot decode adds a
     * null entry.
     */
    public List<Bitmap> getBillImages(int pageNumber) {
        List<Bitmap> rv = null;

        if (tableExists("BillView") == false) {
            return rv;
        }
        
        String sql = "";
        if (pageNumber > 0) {
            sql = "SELECT Page, BillData FROM BillView WHERE Page = ?";
        }
        else {
            sql = "SELECT Page, BillData FROM BillView ORDER BY Page";
        }
        
        Cursor tc = null;
        
        try {
            tc = database.rawQuery(sql, pageNumber > 0 ? new String[] { String.valueOf(pageNumber) } : null);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // One 17 KB scratch buffer is shared by all decodes in this call through
            // inTempStorage.
            byte[] tempStorage = new byte[17 * 1024];
            // inPurgeable and inInputShareable only have an effect before Lollipop, so they are
            // set only on older versions.
            if (AppUtils.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                options.inInputShareable = true;
                options.inPurgeable = true;
            }
            
            options.inTempStorage = tempStorage;
            
            // moveToFirst returns false when no row matches, and rv then stays null.
            if (tc.moveToFirst()) {
                rv = new ArrayList<Bitmap>();
                
                do {
                    byte[] imageBytes = DataConverter.toBytes(tc.getString(1));
                    
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    rv.add(bitmap);
                } while (tc.moveToNext());
            }
        }
        catch (SQLiteException err) {
            lastError = String.format("Error while querying table, due to [%s]. Query [%s]", err.getMessage(), sql);
        }
        catch (IOException err) {
            // DataConverter.toBytes declares IOException; bitmaps decoded before the failure stay
            // in the list that is returned.
            lastError = String.format("Error while converting bill image, due to [%s].", err.getMessage());
        }
        finally {
            if (tc != null && tc.isClosed() == false) {
                tc.close();
                tc = null;
            }
        }
        
        return rv;
    }
    
    /**
     * Returns one map per distinct CatalogID, keyed by the column names CatalogID, CatalogName and
     * CatDisplayNM. With onlyBillPaid, only rows whose isPayable text equals 'True' are kept.
     * Returns null when no row matches or the query fails.
     */
    public List<Map<String, String>> getCatalogs(boolean onlyBillPaid) {
        List<Map<String, String>> rv = null;
        
        String sql = "";
        
        if (onlyBillPaid == true) {
            // GROUP BY collapses duplicate CatalogID rows into one, and SQLite takes the other
            // columns from one row of each group.
            sql = "SELECT CatalogID, CatalogName, CatDisplayNM\nFROM Catalogs \nWHERE isPayable = 'True' \nGROUP BY CatalogID";
        }
        else {
            sql = "SELECT CatalogID, CatalogName, CatDisplayNM \nFROM Catalogs \nGROUP BY CatalogID";
        }
        
        Cursor tc = null;
        
        try {
            tc = database.rawQuery(sql, null);
            
            if (tc.moveToFirst()) {
                rv = new ArrayList<Map<String, String>>();
                
                do {
                    Map<String, String> tmap = new HashMap<String, String>();
                    
                    // Column names become the map keys, which is how dropAllTables reads
                    // CatalogName from each map.
                    for (int idx = 0; idx < tc.getColumnCount(); idx++) {
                        tmap.put(tc.getColumnName(idx), tc.getString(idx));
                    }
                    
                    rv.add(tmap);
                } while (tc.moveToNext());
            }
        }
        catch (SQLiteException err) {
            lastError = String.format("Error while querying table, due to [%s]. Query [%s]", err.getMessage(), sql);
        }
        finally {
            if (tc != null && tc.isClosed() == false) {
                tc.close();
                tc = null;
            }
        }
        
        return rv;
    }
    
    /**
     * Three outcomes: an empty string when EsertsConfig does not exist; null when it exists but
     * has no row or the query fails; otherwise EsertsLocation from the first row.
     */
    public String getEsertsLocation() {
    	String rv = "";
        
        if (tableExists("EsertsConfig") == false) {
            return rv;
        }
        rv = null;
    	String sql = "SELECT EsertsLocation FROM EsertsConfig";
    	
    	Cursor tc = null;
    	
    	try {
    		tc = database.rawQuery(sql, null);
    		
    		if (tc.moveToFirst()) {
    			rv = tc.getString(0);
    		}
    	}
        catch (SQLiteException err) {
            lastError = String.format("Error while querying table, due to [%s]. Query [%s]", err.getMessage(), sql);
        }
    	finally {
    		if (tc != null && tc.isClosed() == false) {
    			tc.close();
    			tc = null;
    		}
    	}
    	
    	return rv;
    }

	/**
	 * Returns every Eserts column of each row as a name-to-text map, ordered by ItemNo ascending.
	 * Unlike getCatalogs, no rows or a caught query failure give an empty list, not null.
	 */
	public List<Map<String, String>> getEserts() {
		List<Map<String, String>> rv = new ArrayList<Map<String, String>>();
		
		String sql = "SELECT * FROM Eserts ORDER BY ItemNo asc";
		
		Cursor tc = null;
		try {
			tc = database.rawQuery(sql, null);
			
			if (tc.moveToFirst()) {
				rv = new ArrayList<Map<String, String>>();
				
				do {
					Map<String, String> tmap = new HashMap<String, String>();
					
					for (int idx = 0; idx < tc.getColumnCount(); idx++) {
						tmap.put(tc.getColumnName(idx), tc.getString(idx));
					}
					
					rv.add(tmap);
				} while (tc.moveToNext());
			}
		}
		catch (SQLiteException err) {
			lastError = String.format("Error while querying table, due to [%s]. Query [%s]", err.getMessage(), sql);
		}
		finally {
			if (tc != null && tc.isClosed() == false) {
				tc.close();
				tc = null;
			}
		}
		
		return rv;
	}
	
	@Override
	public void close() {
	    // Closes the handle this class opened itself, then lets the helper close any handle it
	    // holds.
	    if (database != null) {
	        database.close();
	        database = null;
	    }
	    
	    super.close();
	}
	
	public void dropAllTables() {
	    // a growable copy, since catalog tables are added below
	    List<String> tables = new ArrayList<String>(Arrays.asList("Catalogs", "UserInformation", "UserProfile", "SubscriberProperty", "SubscriberMessages", 
	    		"SubscriberKeyList", "PaymentHistory", "CreditCards", "BankAccounts"));
	    String sql = "";
	    
	    try {
    	    // Catalog table names are read before anything is dropped, because Catalogs is itself
    	    // in the list. A map without CatalogName throws here; the outer catch records it, and
    	    // then no table is dropped.
    	    List<Map<String, String>> catalogs = getCatalogs(false);
    	    if (catalogs != null) {
    	        for (Map<String, String> tmap : catalogs) {
    	            tables.add(tmap.get("CatalogName").toString());
    	        }
    	    }
    	    
    	    for (String tableName : tables) {
    	        try {
    	            // Names are quoted because catalog names come from table data; IF EXISTS lets
    	            // an absent table pass without error.
    	            sql = "DROP TABLE IF EXISTS " + quoteIdentifier(tableName);
    	            database.execSQL(sql);
    	        }
    	        catch (SQLiteException err) {
    	            // A failure on one table is recorded and the loop moves on to the next.
    	            lastError = String.format("Error while droping table, due to [%s]. table name [%s]", err.getMessage(), tableName);
    	        }
    	    }
	    }
        catch (Exception err) {
            lastError = String.format("Error while droping table, due to [%s]. Query [%s]", err.getMessage(), sql);
        }
	}
	
	public void dropBillView() {
		String sql = "DROP TABLE IF EXISTS BillView";
		
		try {
			database.execSQL(sql);
		}
		catch (SQLiteException err) {
			lastError = String.format("Error while droping table [BillView], due to [%s].", err.getMessage());
		}
	}
	
	public void dropEsertsConfig() {
		String sql = "DROP TABLE IF EXISTS EsertsConfig";
		
		try {
			database.execSQL(sql);
		}
		catch (SQLiteException err) {
			lastError = String.format("Error while droping table [EsertsConfig], due to [%s].", err.getMessage());
		}
	}
	
	public void dropEserts() {
		String sql = "DROP TABLE IF EXISTS Eserts";
		
		try {
			database.execSQL(sql);
		}
		catch (SQLiteException err) {
			lastError = String.format("Error while droping table [Eserts], due to [%s].", err.getMessage());
		}
	}
	        
    /**
     * Looks the name up in sqlite_master, matching it exactly as stored; a query error is recorded
     * and reported as false.
     */
    public boolean tableExists(String tableName) {
        boolean rv = false;

        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name = ?";
        
        Cursor tc = null;
        
        try {
            tc = database.rawQuery(sql, new String[] { String.valueOf(tableName) });
            
            rv = tc.moveToFirst();
        }
        catch (SQLiteException err) {
            lastError = String.format("Error while querying table, due to [%s]. Query [%s]", err.getMessage(), sql);
        }
        finally {
            if (tc != null && tc.isClosed() == false) {
                tc.close();
                tc = null;
            }
        }
        
        return rv;
    }
    
    /**
     * Writes row maps into tableName as quoted text values: mode 1 inserts, mode 2 updates and
     * mode 3 deletes. A table that does not exist is created from the first batch. Returns false
     * for a null name or list, or when any statement fails.
     */
    public boolean syncTable(String tableName, List<Map<String, String>> datamap, int mode) {
        boolean rv = true;
//mode:1 INSERT
//mode:2 UPDATE
//mode:3 DELETE
        int rc = 0;

        if (tableName == null || datamap==null ) {
            return false;
        }
        
    String quotedTable = quoteIdentifier(tableName);
    boolean tableExists = tableExists(tableName);
        // Once a table exists, only these names may be written; any other existing table is left
        // untouched and the call returns true.
        if (tableExists == true && (tableName.equalsIgnoreCase("Catalogs") 
        						|| tableName.equalsIgnoreCase("PaymentHistory")
    	                        || tableName.equalsIgnoreCase("SubscriberKeyList") 
                          		|| tableName.equalsIgnoreCase("CreditCards") 
                          		|| tableName.equalsIgnoreCase("BankAccounts")
                          		|| tableName.equalsIgnoreCase("PinlessDebits") 
                          		|| tableName.equalsIgnoreCase("RecurringPayments")
                          		|| tableName.equalsIgnoreCase("SubscriberProperty") 
                          		|| tableName.equalsIgnoreCase("SMSEnrollment") 
                          		|| tableName.equalsIgnoreCase("MachineKey")) == false)        		
        {
            return rv;
        }
        
        StringBuilder sb = null;
        StringBuilder ns = null;

        for (Map<String, String> tmap : datamap) { 

            StringBuilder tsb = null;
            for (String colName : tmap.keySet()) {
                String quotedCol = quoteIdentifier(colName);

                // The statement head is built once per statement: for the first row, and again
                // after a flushed batch when the table already existed.
                if (ns == null && sb == null) {
                    if (tableExists == true && (tableName.equalsIgnoreCase("Catalogs") 
                    						|| tableName.equalsIgnoreCase("PaymentHistory")
                    						|| tableName.equalsIgnoreCase("SubscriberKeyList") 
                    						|| tableName.equalsIgnoreCase("CreditCards") 
                    						|| tableName.equalsIgnoreCase("BankAccounts")
                    						|| tableName.equalsIgnoreCase("PinlessDebits") 
                    						|| tableName.equalsIgnoreCase("RecurringPayments")
                    						|| tableName.equalsIgnoreCase("SubscriberProperty") 
                    						|| tableName.equalsIgnoreCase("SMSEnrollment") 
                    						|| tableName.equalsIgnoreCase("MachineKey")) == true) {
                        
                        switch (mode) {
                                case 1:
                                	 // Column names are appended below as the columns of the
                                	 // batch's first row are seen, and the list is closed with ')'
                                	 // before the SELECT.
                                	 sb = new StringBuilder(String.format("INSERT INTO %s ( ", quotedTable));
                                	 break;
                                case 2:
                                	 sb = new StringBuilder(String.format("UPDATE %s ", quotedTable));
                                	 break;
                                case 3: 
                                   sb = new StringBuilder(String.format("DELETE FROM %s ", quotedTable));
                                   break;
                            }
                    }
                    else {
                    	// Example: a missing table T with rows {A=1} and {A=2} gives CREATE TABLE
                    	// "T" AS SELECT '1' AS "A" followed by UNION SELECT '2' AS "A". Columns
                    	// follow each map's keySet order, so every row must give the same keys in
                    	// the same order for the UNION to line up.
                    	sb = new StringBuilder(String.format("CREATE TABLE %s AS ", quotedTable));
                    }
                }
                
                if (tsb == null) {
                	
                    switch (mode) {
                        case 1: 
                        	if (tableExists == true && sb != null && sb.length() > 0) {
                        		sb.append(quotedCol);
                        	}
                        	// Single quotes are doubled for SQL text literals, and "&amp;" is
                        	// turned back into "&".
                        	tsb = new StringBuilder(String.format("SELECT '%s' AS %s", tmap.get(colName).replace("'", "''").replace("&amp;", "&"), quotedCol));
                        	break;
                        case 2:
                        	tsb = new StringBuilder(String.format("SET %s = '%s' ", quotedCol, tmap.get(colName).replace("'", "''").replace("&amp;", "&")));
                        	break;
                        case 3:
                        	// A delete needs no SET and no values; only the WHERE clause appended
                        	// below picks the row.
                        	tsb = new StringBuilder("");
                    }
                }
                else {
                	
                    switch (mode) {
                        case 1: 
                        	if (tableExists == true && sb != null && sb.length() > 0) {
                        		sb.append(", " + quotedCol);
                        	}
                        	tsb.append(String.format(", '%s' AS %s", tmap.get(colName).replace("'", "''").replace("&amp;", "&"), quotedCol));
                                   break;
                        case 2:
                               tsb.append(String.format(", %s = '%s' ", quotedCol, tmap.get(colName).replace("'", "''").replace("&amp;", "&")));
                               break;
                        case 3:
                               tsb = new StringBuilder("");
                           break;
                    }
                }
            }

            if (ns == null) {
            	
            	if (mode == 1 && tableExists == true) {
            		sb.append(")");
            	}
                ns = new StringBuilder(sb);
                
                // Each listed table is matched on its key column, read from the row map. A map
                // without that key gives the text null through String.valueOf. Catalogs,
                // PaymentHistory, SMSEnrollment and MachineKey get no WHERE, so an update or
                // delete on them applies to every row.
                if (tableName.equalsIgnoreCase("SubscriberKeyList") == true) {
                	// Key values in these WHERE clauses only have their quotes doubled; "&amp;" is
                	// left as is.
                	tsb.append(String.format(" WHERE SubscriberKey = '%s'", String.valueOf(tmap.get("SubscriberKey")).replace("'", "''")));
                }
                if (tableName.equalsIgnoreCase("BankAccounts") == true) {
                	tsb.append(String.format(" WHERE BankAccountID = '%s'", String.valueOf(tmap.get("BankAccountID")).replace("'", "''")));
                }
                if (tableName.equalsIgnoreCase("CreditCards") == true) {
                	tsb.append(String.format(" WHERE CreditCardAccountID = '%s'", String.valueOf(tmap.get("CreditCardAccountID")).replace("'", "''")));
                }
                if (tableName.equalsIgnoreCase("PinlessDebits") == true) {
                	tsb.append(String.format(" WHERE PDAccountID = '%s'", String.valueOf(tmap.get("PDAccountID")).replace("'", "''")));
                }
                if (tableName.equalsIgnoreCase("RecurringPayments") == true) {
                	tsb.append(String.format(" WHERE RecurringID = '%s'", String.valueOf(tmap.get("RecurringID")).replace("'", "''")));
                }
                if (tableName.equalsIgnoreCase("SubscriberProperty") == true) {
                	tsb.append(String.format(" WHERE PropertyName = '%s'", String.valueOf(tmap.get("PropertyName")).replace("'", "''")));
                }
                ns.append(tsb);
                // Clearing sb stops later rows of an insert batch from appending the column names
                // again.
                sb = null;
            }
            else {
                // UNION rather than UNION ALL, so identical rows within one batch are stored only
                // once.
                ns.append(String.format(" %s %s", "\nUNION", tsb));
            }
                    
            // SQLite's default limit on terms in a compound SELECT is 500, so a statement is run
            // every 500 rows. Rows 1 to 500 go in the first statement, and row 501 starts the
            // next. An update or delete runs each row as its own statement.
            if(++rc>=500 || mode != 1){
                try{
                        // A failed batch is recorded in lastError and makes the result false;
                        // the later batches still run.
                        database.execSQL(ns.toString());
                }
                catch(Exception e){
                	e.printStackTrace();
                        lastError = String.format("Error while inserting data, due to [%s]. Query [%s]", e.toString(), ns.toString());
                        rv = false;
                } 
                rc=0;
                // A table that existed gets its statement start again from the first row's
                // branch; a table created above is filled with INSERT INTO ... SELECT.
                sb = tableExists ? null : new StringBuilder(String.format("INSERT INTO %s ", quotedTable));
                ns=null;
            } 
        }

        // Runs the last partial insert batch; unlike the batches above, a failure here returns
        // false at once.
        if (ns != null && ns.length() > 0) {
            try {
                database.execSQL(ns.toString());
            }
            catch (Exception err) {err.printStackTrace();
                lastError = String.format("Error while inserting data, due to [%s]. Query [%s]", err.toString(), ns.toString());
                return false;
            }
        }
                    
       return rv;
    }
    
    /**
     * Wraps a name in double quotes and doubles any inner quote, so a"b becomes "a""b"; a null
     * name becomes "null" in quotes.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }
    
    public void updateToken(String token) {
        String sql = String.format("UPDATE %s SET Token = ?", "UserInformation");
        
        // Nothing is written for a null or empty token or when UserInformation is missing. The
        // token is bound as an argument, so it needs no quoting, and every row of the table
        // receives it.
        if (token == null || token.length() == 0 || tableExists("UserInformation") == false) {
            return;
        }
        
        try {
            Object[] bindArgs = { token };
            
            database.execSQL(sql, bindArgs);
        }
        catch (SQLiteException err) {
            lastError = String.format("Error while updating table, due to [%s]. Query [%s]", err.getMessage(), sql);
        }
    }
}

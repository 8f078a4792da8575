/*
 * Abstract content provider base that keeps one boolean flag per calling thread.
 */
package com.evronor.manele2015;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	/**
	 * Per-thread boolean flag.
	 */
	
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();    
	
}

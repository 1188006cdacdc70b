/*
 * An Application subclass holding one shared NavItem stack, created empty when the application
 * starts.
 */
package com.veltelin.abcco40.system;

import android.app.Application;

import java.util.Stack;

public class ApplicationURLStack extends Application{

	public Stack<NavItem> urlStack;

	@Override
	public void onCreate() {
		super.onCreate();

		urlStack = new Stack<NavItem>();

	}

}

/*
 * Holds process-wide static JavaDoc lookup state: a lazily resolved class-path 'doc/' root URL and
 * a settable array of Eclipse classpath attributes.
 */
package com.zaltenex.javadoc;

import java.net.URL;

import org.eclipse.jdt.core.IClasspathAttribute;

public class Finder{
	private static URL rootURL;
	private static IClasspathAttribute[] classpathAttributes;

	/**
	 * Locates the root directory used for JavaDoc lookup.
	 * @return the root directory.
	 */
	public static URL getRootURL(){
		// Cached after the first successful lookup; if the resource is absent, null is returned
		// and looked up again on each later call.
		if(rootURL == null){
			rootURL = Finder.class.getClassLoader().getResource("doc/");
			
			assert(rootURL != null): "Failed locating JavaDoc '/doc/' folder resource";
		}
		return(rootURL);
	}
	
	public static void setClasspathAttributes(IClasspathAttribute[] a_classpathAttributes){
		classpathAttributes = a_classpathAttributes;
	}

	public static IClasspathAttribute[] getClasspathAttributes(){
		return(classpathAttributes);
	}
}

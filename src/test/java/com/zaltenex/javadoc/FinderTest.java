/*
 * Checks that Finder.getRootURL resolves, and that index.html can be opened under it.
 */
package com.zaltenex.javadoc;

import static org.junit.Assert.assertNotNull;

import java.net.URL;

import org.junit.Test;

public class FinderTest{
	@Test
	public void rootUrlIsTheShippedDocFolder() throws Exception{
		URL root = Finder.getRootURL();

		assertNotNull(root);
		assertNotNull(new URL(root, "index.html").openStream());
	}
}

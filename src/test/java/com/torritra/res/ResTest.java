/*
 * Checks that Res.getIdentifier looks up a name among the constants of a given class, whether that
 * class is R.layout.class or the class of Res.id, and returns 0 for an unknown name.
 */
package com.torritra.res;

import static org.junit.Assert.assertEquals;

import com.torritra.jiujitsu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Res.getIdentifier reads R by reflection. */
@RunWith(RobolectricTestRunner.class)
public class ResTest {

	@Test
	public void getIdentifierReadsR() {
		assertEquals(R.layout.one_page_fragment, Res.getIdentifier("one_page_fragment", R.layout.class));
		assertEquals(R.id.oneImage, Res.getIdentifier("oneImage", Res.id.getClass()));
		assertEquals(0, Res.getIdentifier("no_such_name", R.layout.class));
	}
}

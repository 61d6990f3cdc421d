/*
 * Calls Spider.main with no arguments and passes if it returns without throwing.
 */
package cardpay;

import org.junit.Test;

public class SpiderTest {
	@Test
	public void mainRunsToItsEnd() {
		Spider.main(new String[0]);
	}
}

/*
 * Each instance creates its own UPAClient when it is constructed.
 */
package cardpay.upa;

import upa.client.UPAClient;

public class ChinaUnionPay {
	UPAClient upa = new UPAClient();

}

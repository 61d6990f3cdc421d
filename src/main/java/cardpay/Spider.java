/*
 * Entry point that builds one ChinaUnionPay and one UPAClient, then returns.
 */
package cardpay;

import cardpay.upa.ChinaUnionPay;

import upa.client.UPAClient;

public class Spider {
	public static void main(String[] args) {
		new ChinaUnionPay();
		new UPAClient();
		
	}

}

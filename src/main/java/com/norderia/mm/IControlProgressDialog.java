/*
 * Lets IAPHandler close IVGMM's progress dialog without holding it.
 */
package com.norderia.mm;

public interface IControlProgressDialog {
	public void dismiss();
}

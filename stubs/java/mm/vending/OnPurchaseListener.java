/*
 * Stand-in for the MM billing SDK's purchase listener: the callbacks that the stand-in Purchase makes.
 */
package mm.vending;

public interface OnPurchaseListener {
	public void onInitFinish(int code, String reason);

	public void onBillingFinish(int code, String reason);
}

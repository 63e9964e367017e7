/**
 * The purchase shown after the player dies (screens 11-15), from the app properties
 * BILL_COUNT, BILL_PRICE, BILL_NUMBER_A, BILL_CONTENT_A, BILL_NUMBER_B, BILL_CONTENT_B and
 * BILL_TEXT.
 */
public class Billing {

	/**
	 * Paid messages; above 1, message A goes first, then B.
	 */
	public int count;
	/**
	 * Price of one message.
	 */
	public int price;
	public String numberA, contentA, numberB, contentB;
	/**
	 * Shown on the purchase screens.
	 */
	public String text;

	public Billing() {
		count = GameLib.getInt("BILL_COUNT", 1);
		price = GameLib.getInt("BILL_PRICE", 0);
		numberA = GameLib.getString("BILL_NUMBER_A");
		contentA = GameLib.getString("BILL_CONTENT_A");
		numberB = GameLib.getString("BILL_NUMBER_B");
		contentB = GameLib.getString("BILL_CONTENT_B");
		text = GameLib.getString("BILL_TEXT");
	}
}

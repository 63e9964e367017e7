import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * SMS, purchase and the SMS settings, with the JAD's values: every send fails as on the
 * emulator, except where a test switches the test sms Connection on. The cases run in name order
 * on one MIDlet, each going on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest extends GameTest {

	static final String UA = "GameClient/1.0 (MIDP-2.0; CLDC-1.1)";

	@Test
	public void a_shopSms() throws Exception {
		tap(RIGHT_SOFT); // no sound: main menu
		waitForState(1);
		tap(LEFT_SOFT); // new game
		waitForState(2);
		GameLib.commandId = 0; // the debug command skips the level: victory, then the shop
		GameLib.commandPending = true;
		waitForState(6);
		GameController.score = 0;
		tap(LEFT_SOFT); // too little score: the shop SMS
		assertText(8, 7, "SMS_TEXT_SHP");
		tap(LEFT_SOFT);
		assertText(8, 9, "SMS_FAIL");
		tap(LEFT_SOFT); // retry
		assertText(8, 7, "SMS_TEXT_SHP");
		tap(RIGHT_SOFT);
		waitForState(6);
		// paid (test only): the weapon for the SMS, the score spent
		Connection.on = true;
		int w = GameController.weaponIndex;
		GameController.score = 100;
		tap(LEFT_SOFT);
		tap(LEFT_SOFT);
		assertText(8, 8, "SMS_OK");
		String body = "SHOP " + UA + " ";
		assertEquals("sms://12346 " + body + Checksum.hash(body), Connection.last);
		tap(LEFT_SOFT);
		waitForState(6);
		assertTrue(GameController.weaponOwned[w]);
		assertEquals(0, GameController.score);
		Connection.on = false;
		tap(RIGHT_SOFT); // the next level
	}

	@Test
	public void b_deathPurchaseUnpaid() throws Exception {
		die();
		waitForState(11);
		tap(LEFT_SOFT); // send fails: the screen stays
		assertEquals(11, GameController.screenState);
		tap(RIGHT_SOFT);
		waitForState(1);
		// message A paid, B not: the count kept in store "00" opens screen 15 at the next death
		Connection.on = true;
		tap(LEFT_SOFT);
		die();
		waitForState(11);
		tap(LEFT_SOFT);
		waitForState(15);
		assertEquals("sms://12347 BUY A", Connection.last);
		assertEquals(1, stored("00"));
		Connection.on = false;
		tap(LEFT_SOFT);
		assertEquals(15, GameController.screenState);
		tap(RIGHT_SOFT);
		waitForState(14);
		tap(RIGHT_SOFT); // leaving keeps message B in store "12"
		waitForState(1);
		tap(LEFT_SOFT);
		die();
		waitForState(15);
	}

	@Test
	public void c_deathPurchasePaid() throws Exception {
		Connection.on = true;
		tap(LEFT_SOFT);
		waitForState(12);
		assertEquals(2, stored("00"));
		tap(LEFT_SOFT); // the text kept in store "12"
		waitForState(13);
		assertEquals("sms://12348 BUY B", Connection.last);
		tap(LEFT_SOFT);
		assertText(5, 2, "CONT");
		assertEquals(1, stored("0"));
		assertEquals(0, stored("00"));
		Connection.on = false;
		// after three purchases the game-over screen comes at once
		RecordStore rs = RecordStore.openRecordStore("0", false);
		rs.setRecord(1, new byte[] {3}, 0, 1);
		rs.closeRecordStore();
		tap(LEFT_SOFT); // continue the level
		die();
		assertText(5, 2, "CONT");
	}

	@Test
	public void d_scoreSmsAfterNameEntry() throws Exception {
		GameController.scoreToSave = 5000;
		tap(RIGHT_SOFT);
		waitForState(9);
		tap(FIRE); // types a letter
		tap(RIGHT_SOFT);
		assertText(8, 4, "SMS_TEXT_SCR");
		tap(LEFT_SOFT);
		assertText(8, 6, "SMS_FAIL");
		tap(LEFT_SOFT); // retry
		assertText(8, 4, "SMS_TEXT_SCR");
		tap(RIGHT_SOFT);
		waitForState(1);
		assertEquals(2, GameController.menuState);
	}

	@Test
	public void e_smsSettings() throws Exception {
		// SMS2010: the price in the texts
		assertEquals(-1, GameLib.getString("SMS_TEXT_SCR").indexOf("[param_sms_price]"));
		assertTrue(GameLib.getString("SMS_TEXT_SCR").indexOf("1 EUR") > 0);
		assertTrue(GameLib.getString("SMS_TEXT_SHP").indexOf("2 EUR") > 0);
		// one entry needs no operator code; of several, the first code that prefixes it
		assertArrayEquals(new String[] {null, "1", "A", "3"}, parse("x%1%A%3", null));
		assertArrayEquals(new String[] {"99", "2", "B", "4"}, parse("8|99|9%1|2|3%A|B|C%3|4|5", "9901"));
		// a missing field in the chosen entry, no code for several, a wrong shape: no purchase
		assertNull(parse("99|9%|2%A|B%3|4", "9901"));
		assertNull(parse("x%1%%3", null));
		assertNull(parse("8|9%1|2%A|B%3|4", null));
		assertNull(parse("8|9%1%A|B%3|4", "9"));
		// the tags; [CRC32] is the standard CRC-32 of the filled text without it
		assertEquals("CBF43926", Checksum.hash("123456789"));
		Method fill = GameController.class.getDeclaredMethod("fillSmsTemplate", String.class, int.class, String.class);
		fill.setAccessible(true);
		String body = "HS 120 ACE " + UA + " ";
		assertEquals(body + Checksum.hash(body), fill.invoke(null, "HS [SCORE] [NAME] [USER_AGENT] [CRC32]", 120, " ACE "));
		assertEquals("EMPTY", fill.invoke(null, "[NAME]", 0, " "));
		// the older layout at start-up: BSMS before FTP, the SMS centre choosing the entry
		System.setProperty("wireless.messaging.sms.smsc", "+99902555");
		GameLib.putString("SMS2010", "0");
		GameLib.putString("BSMS", "1");
		GameLib.putString("FTP", "1");
		GameController.smsPurchaseShop = null;
		GameController.screenState = 0; // start-up again, up to the sound question
		waitFor("the sound question", new Condition() {
			public boolean met() { return GameController.screenState == 8 && GameController.endState == 0; }
		});
		assertEquals("99902555", GameController.userAgent);
		assertArrayEquals(new String[] {"99902", "12346", "HS2", "2 EUR"}, GameController.smsPurchaseScreen);
		assertNull(GameController.smsPurchaseShop);
		assertEquals("Send your score by SMS for 2 EUR?", GameLib.getString("SMS_TEXT_SCR"));
		// its message: the content, the score, "++" and the hash of those
		Connection.on = true;
		GameController.score = 300;
		GameController.endState = 4;
		tap(LEFT_SOFT);
		assertText(8, 5, "SMS_OK");
		assertEquals("sms://12346 HS2300++" + Checksum.hash("HS2300++"), Connection.last);
	}

	static String[] parse(String data, String code) throws Exception {
		Method m = GameController.class.getDeclaredMethod("parseSmsConfig", String.class, String.class);
		m.setAccessible(true);
		return (String[]) m.invoke(null, data, code);
	}

	/** The player dies in the level: playMode 4, as updateGameplay sets it after the explosion. */
	static void die() throws Exception {
		Condition playing = new Condition() {
			public boolean met() { return GameController.screenState == 2 && GameController.playMode == 0; }
		};
		waitFor("the level", playing);
		Thread.sleep(300);
		waitFor("the level", playing);
		GameController.setPlayMode(4);
	}

	static int stored(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		int b = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return b;
	}

	static void assertText(final int state, final int end, final String key) throws Exception {
		waitFor(key, new Condition() {
			public boolean met() {
				return GameController.screenState == state && GameController.endState == end && key.equals(GameController.endMessageKey);
			}
		});
	}
}

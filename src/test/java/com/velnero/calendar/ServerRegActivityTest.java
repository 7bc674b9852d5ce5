/*
 * Tests the registration check screen against a LicenceServer stub that is started before each
 * test and stopped after it. checkNow builds the screen, presses the check button and settles it,
 * so the server's answer has arrived before the asserts. One test follows a refused answer through
 * to the request mail the screen offers. One checks the case with no accounts, and one points the
 * check at a port where nothing listens.
 */
package com.velnero.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnero.calendar.stubs.Host;
import com.velnero.calendar.stubs.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServerRegActivityTest {

	private LicenceServer server;

	@Before
	public void setUp() throws Exception {
		server = LicenceServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Each name becomes a com.google account in Robolectric's account manager.
	 */
	private static void addAccounts(String... names) {
		for (String name : names)
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	/** Opens the screen, presses "Check now" and waits for the answer. */
	private static ServerRegActivity checkNow() throws Exception {
		ServerRegActivity reg = Robolectric.buildActivity(ServerRegActivity.class).setup().get();
		reg.findViewById(R.id.buttCheckNow).performClick();
		Host.settle(reg);
		return reg;
	}

	@Test
	public void checkNowAsksForEveryAccountThenSendsTheRequestMail() throws Exception {
		addAccounts("me@example.com", "work@example.com");
		ServerRegActivity reg = checkNow();
		HEc hec = new HEc();
		// One query per account, in the order the accounts were added, each being that account
		// name passed through hec.ec.
		assertEquals(Arrays.asList(hec.ec("me@example.com"), hec.ec("work@example.com")), server.queries);
		assertEquals(reg.getString(R.string.server_reg_result_err1), ((TextView) reg.findViewById(R.id.tvText1)).getText().toString());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.llEmailFields).getVisibility());
		// the refused reply is kept as it came, and it does not register the copy
		assertEquals("not registered", Preferences.getPrefMSID());
		GeminiApp.resetAnticData(reg);
		assertFalse(GeminiApp.getAnticFlag(reg));

		((Spinner) reg.findViewById(R.id.spnEmailAddresses)).setSelection(2);
		// Idling the main looper delivers the spinner's selection callback before the button is
		// pressed again.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) reg.findViewById(R.id.editPreviousEmail)).setText("old@example.org");
		reg.findViewById(R.id.buttCheckNow).performClick();
		// The started intent wraps the send intent, so the mail is read from its EXTRA_INTENT.
		Intent mail = shadowOf(reg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("sales@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("work@example.com") && body.contains("old@example.org") && body.contains(GeminiApp.getHashedDevID(reg)));
		assertTrue(reg.isFinishing());
	}

	@Test
	public void withoutAnAccountItSaysSoAndCloses() {
		ServerRegActivity reg = Robolectric.buildActivity(ServerRegActivity.class).setup().get();
		assertEquals(reg.getString(R.string.no_google_accounts), ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());
	}

	@Test
	public void aServerThatCannotBeReachedShowsCouldNotConnect() throws Exception {
		// Binding port 0 on loopback gets a free port, and closing it right after leaves that port
		// with no listener, so the connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// LINK_PROPERTY points the check at the closed port instead of the stub server.
		System.setProperty(LicenceServer.LINK_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/register/checkdb.php?var1=");
		closed.close();
		addAccounts("me@example.com");
		ServerRegActivity reg = checkNow();
		assertEquals(reg.getString(R.string.could_not_connect), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, reg.findViewById(R.id.llEmailFields).getVisibility());
		// After a failed connection the stored id reads "0", unlike the reply that was kept in the
		// refused case.
		assertEquals("0", Preferences.getPrefMSID());
	}
}

/*
 * Checks XMLParserUtil, Result and AppException against replies from CloudServer to requests sent
 * through RequestSender from a bare Activity. Before each test setUp runs AppDriver.start and
 * builds the Activity. ask wraps a request in a callback that keeps the reply stream or error,
 * polls the looper until one arrives, and rethrows errors. login does the same for the login task
 * and parses the reply with getLoginResult. The tests cover error replies, a void session, and a
 * fresh account with nothing bound.
 */
package com.galdarix.internet.conditioner.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.galdarix.internet.conditioner.AppDriver;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.api.ApiClient;
import com.galdarix.internet.conditioner.app.api.LoginReqDataTask;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.Energy;
import com.galdarix.internet.conditioner.app.bean.FeedBack;
import com.galdarix.internet.conditioner.app.bean.LoginResult;
import com.galdarix.internet.conditioner.app.bean.RegistResult;
import com.galdarix.internet.conditioner.app.bean.Result;
import com.galdarix.internet.conditioner.app.bean.SleepLine;
import com.galdarix.internet.conditioner.app.bean.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The parser's rules, read from real replies of the cloud stand-in to the app's own requests. */
@RunWith(RobolectricTestRunner.class)
public class XMLParserUtilTest {

	/**
	 * The context every request and toast in these tests is sent with.
	 */
	private Activity screen;

	@Before
	public void setUp() {
		AppDriver.start();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Lets each test pass a lambda that starts one RequestSender call with the callback it is
	 * given.
	 */
	private interface Request {
		void send(ReqDataTask.RequestInterface reply);
	}

	/** Sends one request through RequestSender and returns the reply the task hands over. */
	private InputStream ask(Request request) throws AppException {
		// One-element array so the anonymous callback can store either the InputStream or the
		// AppException for the polling loop to read.
		final Object[] got = new Object[1];
		request.send(new ReqDataTask.RequestInterface() {
			public void onReqSuccess(InputStream in) {
				got[0] = in;
			}

			public void onReqError(AppException e) {
				got[0] = e;
			}
		});
		// At most 100 rounds of settle(100), about ten seconds of real and looper time, ending as
		// soon as a callback has filled the slot; if none does, null is returned.
		for (int i = 0; i < 100 && got[0] == null; i++) {
			AppDriver.settle(100);
		}
		// An error reply is rethrown so the test fails or catches it like any AppException.
		if (got[0] instanceof AppException) {
			throw (AppException) got[0];
		}
		return (InputStream) got[0];
	}

	private LoginResult login(String name, String pass) {
		final User user = new User();
		user.setUser(name);
		user.setPass(pass);
		user.setToken("token");
		final LoginResult[] got = new LoginResult[1];
		// Any error, including one from parsing, is thrown as an AssertionError inside the
		// callback, so only a parsed LoginResult ever fills got.
		RequestSender.sendLogin(screen, user, 20000, new LoginReqDataTask.LoginRequestInterface() {
			public void onReqSuccess(InputStream in) {
				try {
					got[0] = XMLParserUtil.getLoginResult(in);
				} catch (AppException e) {
					throw new AssertionError(e);
				}
			}

			public void onReqError(AppException e) {
				throw new AssertionError(e);
			}
		});
		for (int i = 0; i < 100 && got[0] == null; i++) {
			AppDriver.settle(100);
		}
		return got[0];
	}

	@Test
	public void errorRepliesCarryCodeAndTextAndHttpFailuresBecomeAppExceptions() throws Exception {
		// The account exists first, so registering the same name again must come back as
		// ERROR_USER_EXIST.
		AppDriver.account("parser_err", "pw1");
		final User again = new User();
		again.setUser("parser_err");
		again.setPass("other");
		again.setUsertype("1");
		RegistResult regist = XMLParserUtil.getRegistResult(ask(r -> RequestSender.sendRegister(screen, again, r)));
		assertEquals("ERROR_USER_EXIST", regist.getError());
		assertEquals("用户名已存在", regist.getError_info());
		LoginResult wrong = login("parser_err", "bad");
		assertEquals("ERROR_PASSWORD", wrong.getError());
		// A wrong password yields an empty session string, not null.
		assertEquals("", wrong.getSession());
		final String session = login("parser_err", "pw1").getSession();
		// Group "999" does not exist for this account, so the rename is refused with the server's
		// text.
		Result rename = Result.parse(ask(r -> RequestSender.sendChangeGroupName(screen, session, "999", "新组", r)));
		assertFalse(rename.OK());
		assertEquals("分组不存在", rename.getErrorMessage());
		// parseChangeClass returns three strings: the error code, its text, and a third value that
		// is empty for this error.
		assertEquals(Arrays.asList("ERROR_NOT_FOUND", "空调不存在", ""), XMLParserUtil.parseChangeClass(
				ask(r -> RequestSender.sendChangeClass(screen, session, "AAAAAAAAAAAA", "", "", "新组", r))));
		// a status other than 200 is an AppException whose toast may be shown from any thread
		try {
			// A path the server does not know makes it answer 404, which _post turns into an
			// AppException carrying that code.
			ApiClient._post(RequestSender.URL_VOICE_SERVER + "unknown", "<x/>", false);
			fail("404 must throw");
		} catch (final AppException e) {
			assertEquals(404, e.getCode());
			// makeToast is called from a plain worker thread; settle then lets the main looper
			// show the toast so its text can be read.
			Thread worker = new Thread(() -> e.makeToast(screen));
			worker.start();
			worker.join();
			AppDriver.settle(100);
			assertEquals("服务器响应异常（状态码 404）", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void voidSessionIsReportedAndListsStayEmpty() throws Exception {
		// With a void session parseBoundAirInfo returns the error code and its text as a
		// two-element list.
		assertEquals(Arrays.asList("ERROR_SESSION_VOID", "会话已失效，请重新登录"), XMLParserUtil.parseBoundAirInfo(
				ask(r -> RequestSender.sendGetUserInfo(screen, "void", false, r))));
		assertTrue(XMLParserUtil.getGroupDevice(ask(r -> RequestSender.getDeviceList(screen, "void", r)), screen).isEmpty());
		Energy energy = XMLParserUtil.getEnergyConsumption(ask(r -> RequestSender.sendEnergyInfo(screen, "void",
				"ACCF23A10001", "2013-04-01", "2013-04-30", "STEP_DAY", r)), "STEP_DAY", true);
		assertEquals("ERROR_SESSION_VOID", energy.error);
		assertTrue(energy.energyItems.isEmpty());
		// For a void session parseUpadateApp gives null instead of update details.
		assertNull(XMLParserUtil.parseUpadateApp(ask(r -> RequestSender.sendUpdateApp(screen, "void", r))));
	}

	@Test
	public void newAccountGetsEmptyListsAndTheSystemCurves() throws Exception {
		AppDriver.account("parser_new", "pw2");
		final String session = login("parser_new", "pw2").getSession();
		assertTrue(XMLParserUtil.getGroupDevice(ask(r -> RequestSender.getDeviceList(screen, session, r)), screen).isEmpty());
		assertTrue(XMLParserUtil.parseMessage(ask(r -> RequestSender.sendMessageInfo(screen, session, r))).isEmpty());
		assertTrue(XMLParserUtil.parseFamilyMember(ask(r -> RequestSender.getFamilyUser(screen, session, r)))
				.getUserDevMap().isEmpty());
		// The feedback request succeeds with ERROR_OK while its message list is empty.
		FeedBack feedBack = XMLParserUtil.getFeedBackResult(ask(r -> RequestSender.getFeedBackMsg(screen, session, r)));
		assertEquals("ERROR_OK", feedBack.error);
		assertTrue(feedBack.message_info_list.isEmpty());
		// The sleep curves come back keyed "custom_list" and "system_list"; a new account has no
		// custom curves but four system curves, each flagged isSystemSleepLine.
		Map<String, ArrayList<SleepLine>> curves = XMLParserUtil.parseGetAllSleepCurveInfo(
				ask(r -> RequestSender.sendGetSleepCurve(screen, session, r)));
		assertTrue(curves.get("custom_list").isEmpty());
		assertEquals(4, curves.get("system_list").size());
		assertTrue(curves.get("system_list").get(0).isSystemSleepLine);
	}
}

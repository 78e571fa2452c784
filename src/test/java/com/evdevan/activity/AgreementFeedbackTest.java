/*
 * Drives the service-terms, FAQ and feedback screens under Robolectric against one StandInServer
 * that is started before the class and stopped after it, so rows written by one test stay in the
 * store for the later ones. The two content tests wait for a text view to fill from the server and
 * compare it with the matching config value. The feedback tests click submit and then check the
 * latest toast, whether the screen finished and the feedback table.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.evdevan.server.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Service terms, FAQ and feedback: screen, connector, stand-in server, handler, screen. */
@RunWith(RobolectricTestRunner.class)
public class AgreementFeedbackTest {

	/**
	 * Shared by every test in the class, so the empty-fields test counts feedback rows before and
	 * after rather than expecting an empty table.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void agreementShowsTheServiceTerms() {
		AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		TextView content = (TextView) activity.findViewById(R.id.tv_agreement_content);
		// The text arrives after an asynchronous request, so the test polls until it is non-empty
		// before comparing.
		waitFor(() -> content.getText().length() > 0);
		assertEquals(server.store().config.get("service_protocol"), content.getText().toString());
	}

	@Test
	public void problemShowsTheFaq() {
		ProblemActivity activity = Robolectric.buildActivity(ProblemActivity.class).setup().get();
		TextView content = (TextView) activity.findViewById(R.id.tv_problem_content);
		waitFor(() -> content.getText().length() > 0);
		assertEquals(server.store().config.get("service_commonqa"), content.getText().toString());
	}

	@Test
	public void feedbackIsStoredAndTheScreenCloses() {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_feedback_content)).setText("列表加载太慢");
		((EditText) activity.findViewById(R.id.et_feedback_contact)).setText("13800138000");
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		// The screen finishes only after the server replies, so the test waits instead of
		// asserting at once.
		waitFor(activity::isFinishing);
		assertEquals("反馈成功！", ShadowToast.getTextOfLatestToast());
		// Both fields must match on the same row, and exactly one row must match, so a second
		// stored copy would fail the test.
		assertTrue(server.store().rows("feedback", r -> "列表加载太慢".equals(r.str("content"))
				&& "13800138000".equals(r.str("mobile"))).size() == 1);
	}

	@Test
	public void emptyFieldsAreRefusedAndNothingIsSent() {
		int before = server.store().table("feedback").size();
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		// No wait is needed here because the empty-content check runs synchronously on the click,
		// before any request.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.et_feedback_content)).setText("内容");
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals("请输入您的联系方式", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// An unchanged row count shows that neither refused click reached the server.
		assertEquals(before, server.store().table("feedback").size());
	}

	@Test
	public void problemsRowOpensTheFaq() {
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		activity.findViewById(R.id.layout_feedback_problems).performClick();
		// getNextStartedActivity returns the intent that the row click recorded on the shadow.
		assertEquals(ProblemActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

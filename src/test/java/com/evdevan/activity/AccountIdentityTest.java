/*
 * Exercises the identity and major screens and MyDialogIdentity against one StandInServer, which
 * the class starts before its first test and stops after its last. Each test writes the "userInfo"
 * preferences through AccountLoginTest.prefs before building a screen. It then clicks views and
 * checks preferences, started intents, the activity result, toasts, server rows and EventBus
 * posts. Server rows change asynchronously, so checks on them go through waitFor.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.AccountLoginTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.evdevan.server.StandInServer;
import com.evdevan.utils.SubjectManager;
import com.evdevan.view.MyDialogIdentity;
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Identity and major choice, and the identity dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountIdentityTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() { server = StandInServer.start(); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	/** Receives whatever the screens post on the default EventBus. */
	public static class Events {
		/**
		 * EventBus matches onEvent handlers by parameter type, so a handler taking Object receives
		 * every event posted while it is registered.
		 */
		public final List<Object> got = new ArrayList<>();
		public void onEvent(Object e) { got.add(e); }
	}

	/**
	 * Waits for the subject list first, so the screen is built after the subjects exist. With
	 * activity_id "0" the screen opens MainActivity when done; with "1" it returns a result.
	 */
	private static SelectMajorActivity major(String activityId) {
		waitFor(() -> !SubjectManager.getInstance().getSubjectList().isEmpty()); // loaded at start-up
		Intent i = new Intent().putExtra("activity_id", activityId);
		return Robolectric.buildActivity(SelectMajorActivity.class, i).setup().get();
	}

	/**
	 * Finds the button inside its group; the ids, such as subject 3 or specialty 302, are the same
	 * values later saved as subjectId and specialtyId.
	 */
	private static void pick(Activity a, int groupId, int buttonId) {
		a.findViewById(groupId).findViewById(buttonId).performClick();
	}

	@Test
	public void movingTheTickSavesTheTickedIdentity() {
		// A known start of 0, so a 1 read after next can only come from the teacher tick.
		prefs().edit().putInt("ownertype", 0).commit();
		SelectIdentityActivity a = Robolectric.buildActivity(SelectIdentityActivity.class).setup().get();
		Button next = (Button) a.findViewById(R.id.btn_identity_next);
		assertFalse(next.isEnabled());
		a.findViewById(R.id.btn_identity_undergraduate).performClick();
		assertTrue(next.isEnabled());
		// Ticking teacher unticks undergraduate, so the boxes act as one choice and next stays
		// enabled.
		a.findViewById(R.id.btn_select_teacher).performClick();
		assertFalse(((CheckBox) a.findViewById(R.id.btn_identity_undergraduate)).isChecked());
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals(1, prefs().getInt("ownertype", 0));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(SelectMajorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("0", started.getStringExtra("activity_id"));
	}

	@Test
	public void nextSavesTheMajorUpdatesTheServerAndOpensMain() {
		// User 3 is the server row to update; empty subject and specialty mean the saved values
		// can only come from the picks.
		prefs().edit().putInt("id", 3).putInt("ownertype", 3).putString("subjectId", "").putString("specialtyId", "").commit();
		SelectMajorActivity a = major("0");
		pick(a, R.id.radiogroup_subject, 3);
		pick(a, R.id.radiogroup_major, 302);
		a.findViewById(R.id.btn_select_first).performClick();
		assertEquals("3", prefs().getString("subjectId", ""));
		assertEquals("302", prefs().getString("specialtyId", ""));
		assertEquals("国际贸易", prefs().getString("specialtyName", ""));
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The update reaches the server asynchronously, so the row is polled until its
		// specialty_id is 302.
		waitFor(() -> server.store().user(3).str("specialty_id").equals("302"));
		assertEquals(3, server.store().user(3).num("ownertype"));
	}

	@Test
	public void finishReturnsTheSpecialtyAndPostsRefreshes() {
		// Subject 99 matches no subject, so no specialty is checked and finishing is refused with
		// a toast.
		prefs().edit().putInt("id", 4).putString("subjectId", "99").putString("specialtyId", "").commit();
		major("1").findViewById(R.id.titlefinish).performClick(); // no such subject: nothing picked
		assertEquals("请选择专业", ShadowToast.getTextOfLatestToast());
		prefs().edit().putString("subjectId", "3").putString("specialtyId", "301").commit();
		Events events = new Events();
		// Registered before the screen is built, so posts made when it finishes are captured;
		// unregistered in finally so later tests do not keep it.
		EventBus.getDefault().register(events);
		try {
			SelectMajorActivity a = major("1");
			assertTrue(a.findViewById(R.id.titlefinish).isShown());
			// Specialty 301 was saved with subject 3, so switching to subject 1 leaves no
			// specialty checked and finish is refused again.
			pick(a, R.id.radiogroup_subject, 1); // the saved specialty is not in this subject: nothing picked
			a.findViewById(R.id.titlefinish).performClick();
			assertEquals("请选择专业", ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
			pick(a, R.id.radiogroup_subject, 3);
			pick(a, R.id.radiogroup_major, 302);
			a.findViewById(R.id.titlefinish).performClick();
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			assertEquals("302", shadowOf(a).getResultIntent().getStringExtra("selectSpecialtyId"));
			assertEquals("国际贸易", shadowOf(a).getResultIntent().getStringExtra("selectSpecialtyName"));
			waitFor(() -> server.store().user(4).str("specialty_id").equals("302"));
			Event.RefreshUserListEvent refresh = null;
			// Keeps the last RefreshUserListEvent; with none posted, refresh stays null and the
			// next line fails with a NullPointerException.
			for (Object e : events.got) if (e instanceof Event.RefreshUserListEvent) refresh = (Event.RefreshUserListEvent) e;
			assertEquals("3", refresh.getSubjectId());
			assertTrue(events.got.stream().anyMatch(e -> e instanceof Event.RefreshEvent));
		} finally {
			EventBus.getDefault().unregister(events);
		}
	}

	@Test
	public void identityDialogShowsItsButtons() {
		// A bare Activity hosts the dialog, so its texts, show and dismiss are checked apart from
		// any app screen.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MyDialogIdentity dialog = new MyDialogIdentity(a, "");
		dialog.show();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("老师", dialog.identityTeacher.getText().toString());
		assertEquals("学生", dialog.identityStudent.getText().toString());
		assertEquals("取消", dialog.identityCancel.getText().toString());
		dialog.dismiss();
		assertFalse(shown.isShowing());
	}
}

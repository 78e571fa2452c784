/*
 * Exercises the post composer and the specialty picker that may follow it. Before each test the
 * preferences hold user 3 with subject "2" and specialty "202", and camera and storage permissions
 * are granted. Pictures are real JPEG files written with ImageIO: the camera path writes to the
 * output Uri the activity asked for, the gallery path returns a file Uri through receiveResult. In
 * these tests subject "2" publishes straight from the composer, while subject "1" goes on to
 * FirstPostSelectMajorActivity, which publishes and posts a RefreshEvent on EventBus.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.SubjectManager;
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** FirstPostActivity and FirstPostSelectMajorActivity: write a post with pictures from the camera and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PostsWriteTest {

	private static StandInServer server;

	/** Receives the refresh event of a published post. */
	public static class Listener {
		/**
		 * Set by onEvent and read after the picker finishes; null if no event came.
		 */
		Event.RefreshEvent got;

		/**
		 * EventBus calls this public onEvent method on a registered object when a RefreshEvent is
		 * posted.
		 */
		public void onEvent(Event.RefreshEvent e) {
			got = e;
		}
	}

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void loginAsZhangsan() {
		// clear() first so no keys from an earlier test remain.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().clear()
				.putInt("id", 3).putInt("ownertype", 2).putString("subjectId", "2").putString("specialtyId", "202").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static FirstPostActivity open(String subjectId) {
		return Robolectric.buildActivity(FirstPostActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				FirstPostActivity.class).putExtra("selectedSubjectId", subjectId)).setup().get();
	}

	private static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		// A black 600 by 900 RGB image; mkdirs because the target folder may not exist yet.
		ImageIO.write(new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Picks a picture as the gallery app would hand it back. */
	private static void fromGallery(FirstPostActivity a, File f) {
		a.findViewById(R.id.btn_paper_picture).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.register_photo_bt).performClick();
		// The gallery button starts an ACTION_PICK activity for a result.
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	@Test
	public void postsWithPicturesFromCameraAndGallery() throws Exception {
		FirstPostActivity a = open("2");
		a.findViewById(R.id.iv_submit).performClick();
		// Empty content is refused before anything is sent.
		assertEquals("请填写帖子内容", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btn_paper_picture).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.register_camera_bt).performClick();
		IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		// The camera intent names where the picture goes; the test writes a JPEG there and returns
		// RESULT_OK with no data.
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()));
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.image_picture_layout).getVisibility());

		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
		Files.write(broken.toPath(), "不是图片".getBytes("UTF-8"));
		// Unreadable bytes then decode to null instead of an image.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone, it decodes to null
		fromGallery(a, broken); // a picture that can't be read
		assertEquals("加载图片失败，请重试", ShadowToast.getTextOfLatestToast());
		fromGallery(a, jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg")));
		assertEquals(View.VISIBLE, a.findViewById(R.id.image_picture1_layout).getVisibility());
		// With two pictures the add button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.btn_paper_picture).getVisibility());

		a.findViewById(R.id.image_picture1).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewPagerActivity.class.getName(), view.getComponent().getClassName());
		// Both pictures go to the viewer, and the tapped second one is picPos 1.
		assertEquals(2, view.getStringArrayListExtra("imgUrls").size());
		assertEquals(1, view.getIntExtra("picPos", -1));

		a.findViewById(R.id.image_picture_delete).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.image_picture1_layout).getVisibility());
		// The add button shows again once a slot is free.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_paper_picture).getVisibility());

		((EditText) a.findViewById(R.id.et_paper_input)).setText("毕业设计开题报告怎么写？");
		a.findViewById(R.id.iv_submit).performClick();
		waitFor(a::isFinishing);
		assertEquals("发表帖子成功", ShadowToast.getTextOfLatestToast());
		// The composer finishes with result code 1.
		assertEquals(1, shadowOf(a).getResultCode());
		Row p = server.store().rows("paper", x -> x.str("content").equals("毕业设计开题报告怎么写？")).get(0);
		// The post takes the specialty from the preferences; only one picture is left after the
		// delete, so pic2 is empty.
		assertEquals("202", p.str("specialty_id"));
		assertEquals("", p.str("pic2"));
		// The uploaded picture's URL must answer HTTP 200.
		HttpURLConnection c = (HttpURLConnection) new URL(p.str("pic1")).openConnection();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void anotherSubjectGoesOnToItsSpecialtiesAndPublishes() throws Exception {
		// Subject 1 has two specialties; the test waits for them so the picker has buttons to
		// show.
		SubjectManager.getInstance().updateSubjects();
		waitFor(() -> SubjectManager.getInstance().getSpecialtyList("1") != null && SubjectManager.getInstance().getSpecialtyList("1").size() == 2);
		FirstPostActivity a = open("1");
		// For another subject the submit button reads as a next step.
		assertEquals("下一步", ((TextView) a.findViewById(R.id.iv_submit)).getText().toString());
		fromGallery(a, jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "g2.jpg")));
		fromGallery(a, jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "g3.jpg")));
		((EditText) a.findViewById(R.id.et_paper_input)).setText("唐诗选题求建议");
		a.findViewById(R.id.iv_submit).performClick();
		// Pops the first next-step intent so the one after the delete is read below.
		shadowOf(a).getNextStartedActivityForResult();
		a.findViewById(R.id.image_picture1_delete).performClick(); // back again, the second picture goes
		a.findViewById(R.id.iv_submit).performClick();
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		// With one picture left the second path is sent empty.
		assertEquals("", next.intent.getStringExtra("picPath2"));
		assertEquals(FirstPostSelectMajorActivity.class.getName(), next.intent.getComponent().getClassName());

		Listener l = new Listener();
		// Registered before the picker publishes and removed in finally, so a failed assertion
		// does not leave it registered.
		EventBus.getDefault().register(l);
		try {
			FirstPostSelectMajorActivity m = Robolectric.buildActivity(FirstPostSelectMajorActivity.class, next.intent).setup().get();
			assertEquals("文学", ((TextView) m.findViewById(R.id.titleTv)).getText().toString());
			RadioGroup g = (RadioGroup) m.findViewById(R.id.radiogroup_post_major);
			assertEquals(2, g.getChildCount());
			// Radio ids are specialty ids: 101 is checked at first, and the second button
			// publishes 102 below.
			assertEquals(101, g.getCheckedRadioButtonId());
			((RadioButton) g.getChildAt(1)).setChecked(true);
			m.findViewById(R.id.titlefinish).performClick();
			waitFor(m::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
			assertTrue(l.got.needRefresh());
		} finally {
			EventBus.getDefault().unregister(l);
		}
		Row p = server.store().rows("paper", x -> x.str("content").equals("唐诗选题求建议")).get(0);
		assertEquals("102", p.str("specialty_id"));
		assertTrue(p.str("pic1").startsWith("http"));
		// A RESULT_OK from the picker makes the composer finish too.
		shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backWithContentAsksFirst() {
		FirstPostActivity a = open("2");
		((EditText) a.findViewById(R.id.et_paper_input)).setText("草稿");
		// With text typed, back asks first; confirming finishes with RESULT_CANCELED.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否取消发帖？", shadowOf(d).getMessage().toString());

		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}

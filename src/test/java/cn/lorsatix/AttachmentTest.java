/*
 * Drives the app's attachment features in Robolectric against the test server: upload rows on the
 * mail compose screen and its file dialog, and viewing, saving and downloading a mail's
 * attachments. It also covers the photo and file slots of the follow-up form and the watermark
 * that ImageTools draws. The @Before logs in and marks external storage mounted, so each test
 * starts with a session and a storage root for files to pick or download. Private helpers paint
 * bitmaps of a known size and colour, scan regions for white pixels, and confirm a row's delete.
 * Others read upload codes from the view, or fetch uploaded images back from the server by id and
 * url.
 */
package cn.lorsatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import cn.lorsatix.app.R;
import cn.lorsatix.base.AppContext;
import cn.lorsatix.common.URLs;
import cn.lorsatix.entity.UploadFile;
import cn.lorsatix.ui.AddFollowInfo;
import cn.lorsatix.ui.EmailInfo;
import cn.lorsatix.ui.EmailSend;
import cn.lorsatix.ui.FollowInfoDetails;
import cn.lorsatix.ui.MyCustomersDetails;
import cn.lorsatix.ui.PhotoItemDetailActivity;
import cn.lorsatix.utils.FileUtil;
import cn.lorsatix.utils.HttpUtils;
import cn.lorsatix.utils.ImageTools;
import cn.lorsatix.widget.FileUploadView;

/** Job J9: attachments uploaded, listed, deleted, seen, saved, downloaded and opened. */
public class AttachmentTest extends ScreenTest {
	/**
	 * login comes from ScreenTest. The mounted state lets tests write under
	 * Environment.getExternalStorageDirectory, which the file dialog lists and where the download
	 * below lands.
	 */
	@Before
	public void login() throws Exception {
		login("zhangsan");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void deletingAFailedRowKeepsEveryGoodFile() throws Exception {
		EmailSend host = Robolectric.buildActivity(EmailSend.class).setup().get();
		final FileUploadView view = (FileUploadView) host.findViewById(R.id.email_send_attach);
		// Child 2 of the upload view holds one row per uploaded file, in upload order; child 1 is
		// the button that openFileDialog clicks.
		LinearLayout rows = (LinearLayout) view.getChildAt(2);
		for (String name : new String[] { "a.txt", "b.php", "c.txt" }) {
			File f = new File(host.getCacheDir(), name);
			Files.write(f.toPath(), name.getBytes());
			view.onUpload(f);
			// Waiting for each upload before starting the next keeps the rows in the order a, b,
			// c, so index 1 below is b.php.
			waitFor(view::isUploadComplete);
		}
		// the server refuses the script, so its row shows the failure and it has no code
		assertEquals(host.getString(R.string.file_upload_failure), text(rows.getChildAt(1), R.id.qtip));
		// getValue lists only files that got a code, so three uploads with one refused give two
		// codes, a's and c's.
		List<String> codes = codes(view);
		assertEquals(2, codes.size());
		// Deleting the failed row must leave both codes untouched.
		delete(rows.getChildAt(1));
		assertEquals(codes, codes(view));
		// With b gone, c.txt has moved up to index 1; deleting it leaves only a's code and a
		// single row.
		delete(rows.getChildAt(1));
		assertEquals(codes.subList(0, 1), codes(view));
		assertEquals(1, rows.getChildCount());
	}

	/**
	 * Confirm must keep the dialog open in two cases: when nothing is picked, and when the pick
	 * was made inside a subfolder the user has since left with Back.
	 */
	@Test
	public void theFileDialogConfirmsOnlyAFileChosenInTheFolderShown() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "z.txt").toPath(), "z".getBytes());
		EmailSend host = Robolectric.buildActivity(EmailSend.class).setup().get();
		// This dialog opens before docs exists, so nothing in it is selected when confirm is
		// pressed.
		Dialog files = openFileDialog(host);
		files.findViewById(R.id.btn_comfirm).performClick();	// nothing chosen
		assertTrue(files.isShowing());
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/a.txt").toPath(), "a".getBytes());
		Files.write(new File(root, "docs/b.txt").toPath(), "b".getBytes());
		files = openFileDialog(host);
		ListView list = (ListView) files.findViewById(R.id.file_list);
		// row finds the docs entry; clicking it enters the folder, and position 1 there is then
		// clicked as the chosen file.
		int docs = row(list, "docs");
		list.performItemClick(null, docs, docs);
		list.performItemClick(null, 1, 1);
		files.findViewById(R.id.btn_back).performClick();
		files.findViewById(R.id.btn_comfirm).performClick();	// the file was in docs, not here
		assertTrue(files.isShowing());
	}

	/**
	 * The upload view's button shows an alert whose negative button leads to the file dialog,
	 * which is then the latest dialog shown.
	 */
	private static Dialog openFileDialog(EmailSend host) {
		((FileUploadView) host.findViewById(R.id.email_send_attach)).getChildAt(1).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void mailAttachmentsOpenSaveDownloadAndOpen() throws Exception {
		// A 40x30 PNG, painted red by write, so its centre pixel (20, 15) can be checked after the
		// viewer saves it.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		write(png, 40, 30, Bitmap.CompressFormat.PNG);
		URLs urls = AppContext.getInstance().getUrls();
		// postImage's reply list carries the new upload id at index 1; it becomes the first
		// attachment code.
		String imageId = new HttpUtils().postImage(png.getPath(), urls.UPLOAD_FILE_IMAGE).get(1);
		HttpUtils http = new HttpUtils();
		http.addParam("receiverUids", "1");
		http.addParam("title", "照片和周报");
		// upload_attach joins codes with commas: the image id becomes row 0 of the attachment list
		// below, and s1weekly becomes row 1.
		http.addParam("upload_attach", imageId + ",s1weekly");
		http.postRequest(RuntimeEnvironment.getApplication(), urls.EMAIL_SEND);
		// The mail just sent is the last entry of the server's mails array, and its id opens
		// EmailInfo.
		int eid = server.array("mails").getJSONObject(server.array("mails").length() - 1).getInt("id");
		EmailInfo info = Robolectric.buildActivity(EmailInfo.class, new Intent().putExtra("eid", eid)).setup().get();
		ListView attach = (ListView) info.findViewById(R.id.listView1);
		waitForRows(attach, 2);

		// the image opens in the viewer, which saves it under Download
		attach.getAdapter().getView(0, null, attach).findViewById(R.id.button1).performClick();
		final PhotoItemDetailActivity photo = next(PhotoItemDetailActivity.class).get();
		waitFor(() -> {
			ImageView image = (ImageView) photo.findViewById(R.id.image);
			return image != null && image.getDrawable() != null;
		});
		// The first right-hand nav button saves the shown image; a toast starting with the
		// asserted prefix reports where it went.
		navRight(photo, 0).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存至"));
		// The saved copy keeps the uploaded name photo.png in the Download folder under the SD
		// path.
		Bitmap saved = BitmapFactory.decodeFile(FileUtil.getSDPath() + "/Download/photo.png");
		assertEquals(Color.RED, saved.getPixel(20, 15));

		// the file downloads with a notification whose intent opens it
		attach.getAdapter().getView(1, null, attach).findViewById(R.id.button2).performClick();
		final NotificationManager nm = (NotificationManager) info.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, and it has a content intent: this is the signal that the
		// download has finished.
		waitFor(() -> shadowOf(nm).size() == 1 && shadowOf(nm).getAllNotifications().get(0).contentIntent != null);
		File txt = new File(Environment.getExternalStorageDirectory(), "拜访周报.txt");
		assertArrayEquals("华东区客户拜访周报\n6月9日 拜访李记贸易, 洽谈续约。\n".getBytes(StandardCharsets.UTF_8),
				Files.readAllBytes(txt.toPath()));
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		// getSavedIntent unwraps the PendingIntent, which must view the downloaded file by its
		// file Uri.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(txt), open.getData());

		// with the server gone, a download shows the failure
		server.stop();
		// The same download button is pressed again; this time the failure must show as an alert
		// with the file_download_failure text.
		attach.getAdapter().getView(1, null, attach).findViewById(R.id.button2).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& info.getString(R.string.file_download_failure).equals(alertMessage()));
	}

	@Test
	public void cameraAndGalleryPhotosAreUploadedAndShownWithTheFollowUp() throws Exception {
		// Records whether /sdcard existed, so the finally block removes only directories this test
		// created.
		boolean sdcard = new File("/sdcard").exists();
		// Registers MediaScanner under the MediaStore authority; its empty query answers are why
		// the picked content Uri below comes up not found.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		try {
			final MyCustomersDetails customer = Robolectric
					.buildActivity(MyCustomersDetails.class, new Intent().putExtra("cid", "2")).setup().get();
			waitFor(() -> text(customer, R.id.tv_c_name).length() > 0);
			customer.findViewById(R.id.tv_add_followInfo).performClick();
			ActivityController<AddFollowInfo> form = next(AddFollowInfo.class);
			AddFollowInfo host = form.get();
			LinearLayout slots = (LinearLayout) host.findViewById(R.id.h_ll_1);
			// a picked image that the media store no longer has
			slots.getChildAt(0).performClick();
			// In a slot's source alert, positive is the gallery (ACTION_PICK, checked later),
			// neutral the camera and negative the file dialog.
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/9")));
			idle();
			assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());

			slots.getChildAt(0).performClick();
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
			Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
			// The camera intent names its output file through EXTRA_OUTPUT; the test writes a
			// 1200x1000 shot there itself.
			Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			write(new File(shot.getPath()), 1200, 1000, Bitmap.CompressFormat.JPEG);
			// the screen may be recreated while the camera is open
			host = form.recreate().get();
			// The recreated activity has new views, so the slot row is looked up again before the
			// result is delivered.
			slots = (LinearLayout) host.findViewById(R.id.h_ll_1);
			shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
			Bitmap up = uploaded(1);
			// The 1200x1000 shot comes back as 600x500, each side halved, while the 800x450
			// gallery image below is sent at full size.
			assertEquals(600 + "x" + 500, up.getWidth() + "x" + up.getHeight()); // sampled by 2

			// a successful upload adds the next slot
			slots.getChildAt(1).performClick();
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			Intent gallery = shadowOf(host).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, gallery.getAction());
			File picked = new File(host.getCacheDir(), "picked.jpg");
			write(picked, 800, 450, Bitmap.CompressFormat.JPEG);
			// The gallery result carries a file Uri pointing at the picked image.
			shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			up = uploaded(2);
			assertEquals(800 + "x" + 450, up.getWidth() + "x" + up.getHeight());

			// a chosen file keeps its name on the way up
			Files.write(new File(Environment.getExternalStorageDirectory(), "三月报价单.pdf").toPath(), "%PDF-1.4".getBytes());
			slots.getChildAt(2).performClick();
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			chooseFile("三月报价单.pdf");
			// idsList gains one id per successful upload: the camera photo, the gallery photo, and
			// now the file.
			waitFor(() -> AddFollowInfo.idsList.size() == 3);
			assertEquals("三月报价单.pdf", server.find("uploads", "id", AddFollowInfo.idsList.get(2)).getString("name"));
			// an upload answered by an error page is told as failed
			server.route("main/upload/default/uploadImage", false, r -> "<html>出错了</html>");
			slots.getChildAt(3).performClick();
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			chooseFile("三月报价单.pdf");
			// The failed upload adds no id, so the follow-up keeps three attachments.
			waitFor(() -> "文件上传失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));

			// the follow-up keeps all three: its details show a row for each
			((EditText) host.findViewById(R.id.et_content)).setText("现场照片");
			// The first right-hand nav button saves the follow-up; on success the customer details
			// screen is started.
			navRight(host, 0).performClick();
			waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
			MyCustomersDetails back = next(MyCustomersDetails.class).get();
			ListView follows = (ListView) back.findViewById(R.id.lv_degrees);
			waitForRows(follows, 1);
			// Tapping the follow-up's row opens its details, where the attachment row must reach
			// three entries.
			follows.getAdapter().getView(0, null, follows).findViewById(R.id.lv_ll).performClick();
			FollowInfoDetails info = next(FollowInfoDetails.class).get();
			final LinearLayout rows = (LinearLayout) info.findViewById(R.id.attach_ll_1);
			waitFor(() -> rows.getChildCount() == 3);
		} finally {
			// Files under /sdcard/myImage are removed even when the test fails; the directories go
			// too when /sdcard did not exist before.
			File[] shots = new File("/sdcard/myImage").listFiles();
			for (int i = 0; shots != null && i < shots.length; i++) shots[i].delete();
			if (!sdcard) {
				new File("/sdcard/myImage").delete();
				new File("/sdcard").delete();
			}
		}
	}

	/**
	 * NATIVE graphics mode renders real pixels, which the watermark text needs in order to show up
	 * through getPixel.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void watermarkIsDrawnOnACopyInTheLowerLeftCorner() {
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(20, 40, 120));
		Bitmap marked = ImageTools.addWaterMark(photo, "2014-06-10 09:30:00 上海", RuntimeEnvironment.getApplication());
		// White must appear in the strip x 5 to 149, y 175 to 194 of the 300x200 image, which is
		// its lower left.
		assertTrue(whiteIn(marked, 5, 175, 150, 195));
		// The top 150 rows stay free of white, and the input bitmap stays all dark blue, so the
		// mark was drawn on a copy.
		assertFalse(whiteIn(marked, 0, 0, 300, 150));
		assertFalse(whiteIn(photo, 0, 0, 300, 200));
	}

	/** Stands in for the platform's media scanner, which the framework asks about a camera's file Uri; it has no rows. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Returns a Bundle holding a file Uri for the given path under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// An empty cursor with the requested columns, so every media lookup finds no row.
			return new MatrixCursor(projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The n-th photo that AddFollowInfo uploaded, by the id it got back, as the server serves it by its url. */
	private Bitmap uploaded(final int n) throws Exception {
		// n counts from 1, so once idsList holds n entries the wanted id is at n - 1.
		waitFor(() -> AddFollowInfo.idsList.size() == n);
		String url = server.find("uploads", "id", AddFollowInfo.idsList.get(n - 1)).getString("url");
		try (InputStream in = new URL("http://127.0.0.1:" + server.port() + url).openStream()) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/**
	 * Scans columns left to right-1 and rows top to bottom-1 for a pixel above 200 in all three
	 * channels. The dark blue fill (20, 40, 120) never qualifies, so only light drawn text does.
	 */
	private static boolean whiteIn(Bitmap b, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				int c = b.getPixel(x, y);
				if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) return true;
			}
		}
		return false;
	}

	/**
	 * Fills a w by h bitmap, red for PNG and dark blue for any other format, then compresses it at
	 * quality 90 into f.
	 */
	private static void write(File f, int w, int h, Bitmap.CompressFormat format) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(format == Bitmap.CompressFormat.PNG ? Color.RED : Color.rgb(20, 40, 120));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(format, 90, out);
		}
	}

	/**
	 * Presses the row's delete button, then confirms with the positive button of the alert that
	 * follows.
	 */
	private static void delete(View row) {
		row.findViewById(R.id.btn_delete).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Collects the code of each file the upload view reports, in the view's order.
	 */
	private static List<String> codes(FileUploadView view) {
		List<String> out = new ArrayList<String>();
		for (UploadFile f : view.getValue()) out.add(f.getValue());
		return out;
	}
}

/*
 * Shows and edits the logged-in user's profile, which is kept on the Bmob backend. After login is
 * checked, bindData copies the User fields into the views. Each tap handler opens a dialog that
 * changes only the in-memory User and its view. saveUserInfo then writes the whole record back
 * when the user leaves or quits. The avatar takes its own path: album pick, crop to a 200×200
 * image, write a local cache copy, upload it, point the User at it, then delete the old remote
 * file.
 */
package com.mellalix.hxscooter.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;
import com.mellalix.hxscooter.activity.login.LoginActivity;
import com.mellalix.hxscooter.activity.login.ResetPasswordActivity;
import com.mellalix.hxscooter.beans.User;
import com.mellalix.hxscooter.util.CircleImageView;
import com.mellalix.hxscooter.util.DateTimeUtils;
import com.hypertrack.hyperlog.HyperLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions' callbacks so the storage-permission request made on avatar tap can
 * report a grant or a denial back to this screen.
 */
public class ProfilesActivity extends BaseActivity implements
		EasyPermissions.PermissionCallbacks {

	public static final String TAG = "ProfilesActivity";

	@BindView(R.id.avatar_view)
	CircleImageView mAvatar;
	private String mOldCacheAvatar;
	/**
	 * URL of the avatar file the user record points to. deleteOldImage removes this URL, and a
	 * successful upload then replaces it with the new file's URL.
	 */
	private String mOldRemoteAvatar;
	@BindView(R.id.tv_nickname)
	TextView mTvNickname;
	@BindView(R.id.tv_email)
	TextView mTvEmail;
	@BindView(R.id.tv_sex)
	TextView mTvSex;
	@BindView(R.id.tv_birthday)
	TextView mTvBirthday;
	@BindView(R.id.tv_height)
	TextView mTvHeight;
	@BindView(R.id.tv_weight)
	TextView mTvWeight;

	/**
	 * The three fields below carry the crop step: uritempFile is where the crop app writes, photo
	 * is the decoded result, and out writes that bitmap into the cache folder.
	 */
	private OutputStream out;
	private Bitmap photo;
	private Uri uritempFile;

	private ProgressDialog mProgressDialog;
	private DatePickerDialog mDateDialog;
	/**
	 * Target file for a camera capture, under the public Pictures folder with a millisecond
	 * timestamp as its name.
	 */
	private File mFile;
	/**
	 * The current user, changed in memory by every edit dialog and sent to the server only by
	 * saveUserInfo. It stays null when initComponent returned early for a logged-out user.
	 */
	private User mCurUser;
	/**
	 * Set only by quit. Once true, the next save callback logs out and restarts the app whether or
	 * not the save succeeded.
	 */
	private boolean mQuitAfterSave;

	@Override
	public int getContentLayout() {
		return R.layout.activity_profile;
	}

	@Override
	public void initComponent() {
		setTitle(R.string.profile_center);
		clearStatusBarColor();

		// Views must be bound before bindData writes to them. Binding happens before the login
		// check, so the early return still leaves a bound but empty screen that finish will close.
		ButterKnife.bind(this);
		if (!BmobUser.isLogin()) {
			launchActivity(LoginActivity.class);
			finish();
			return;
		}
		mCurUser = BmobUser.getCurrentUser(User.class);

		// A touch outside the dialog does not dismiss it, so it stays up until code closes it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);

		bindData();
	}

	/**
	 * The back key starts an asynchronous save, then still returns super's result so normal back
	 * handling goes on. The save's answer may therefore arrive after the screen is gone.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			saveUserInfo();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Toolbar up saves first and then behaves like back, which gives it the same save-on-leave
	 * rule as the hardware key.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		saveUserInfo();
		onBackPressed();
		return true;
	}

	private void getUser_2() {

	}

	/**
	 * Each getter sits in its own try, so a getter that throws shows only that row as unknown and
	 * the rest still fill. Numbers of zero or below also count as unknown.
	 */
	public void bindData() {
		if (mCurUser == null)
			return;
		String text = null;
		try {
			text = mCurUser.getUsername();
		} catch (Exception ex) {
			text = null;
		}
		BmobFile avatar;
		try {
			avatar = mCurUser.getAvatar();
		} catch (Exception ex) {
			avatar = null;
		}
		showAvatar(text, avatar);

		try {
			text = mCurUser.getNickname();
		} catch (Exception ex) {
			text = null;
		}
		if (text != null && text.length() > 0) {
			mTvNickname.setText(text);
		} else {
			mTvNickname.setText(R.string.label_unknow);
		}

		try {
			text = mCurUser.getEmail();
		} catch (Exception ex) {
			text = null;
		}
		if (text != null && text.length() > 0) {
			mTvEmail.setText(text);
		} else {
			mTvEmail.setText(R.string.label_unknow);
		}

		try {
			text = mCurUser.getSex();
		} catch (Exception ex) {
			text = null;
		}
		if (text != null && text.length() > 0) {
			mTvSex.setText(text);
		} else {
			mTvSex.setText(R.string.label_unknow);
		}

		int height;
		try {
			height = mCurUser.getHeight();
		} catch (Exception ex) {
			height = 0;
		}
		if (height > 0) {
			// Shows the bare number with no unit. The height and weight dialogs append a unit when
			// they set the text.
			mTvHeight.setText(String.format("%d", height));
		} else {
			mTvHeight.setText(R.string.label_unknow);
		}

		int weight;
		try {
			weight = mCurUser.getWeight();
		} catch (Exception ex) {
			weight = 0;
		}
		if (weight > 0) {
			mTvWeight.setText(String.format("%d", weight));
		} else {
			mTvWeight.setText(R.string.label_unknow);
		}

		try {
			text = mCurUser.getBirthday().getDate();
		} catch (Exception ex) {
			text = null;
		}
		if (text != null && text.length() > 0) {
			// Keeps only the text before the first space of the stored date string.
			mTvBirthday.setText(text.substring(0, text.indexOf(" ")));
		} else {
			mTvBirthday.setText(R.string.label_unknow);
		}
	}

	/**
	 * Needs both the username and a remote avatar. It records the remote URL but shows only a
	 * local cache copy at cacheDir/pic/<username>.png, the same path onActivityResult writes. When
	 * no cached file exists the view keeps its layout image. Any error is ignored.
	 */
	private void showAvatar(String name, BmobFile avatar) {
		if (avatar == null || name == null)
			return;
		mOldRemoteAvatar = avatar.getFileUrl();
		try {
			String cachePath = getCacheDir().getPath() + "/pic/" + name
					+ ".png";
			File fName = new File(cachePath);
			if (fName.exists()) {
				mOldCacheAvatar = cachePath;
				Bitmap bitmapName = BitmapFactory.decodeFile(cachePath);
				mAvatar.setImageBitmap(bitmapName);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * EasyPermissions calls this method again once request code 100 is granted, so on that second
	 * pass the else branch opens the album.
	 */
	@AfterPermissionGranted(100)
	private void initRequiredPermission() {
		final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (!EasyPermissions.hasPermissions(this, permissions)) {
			EasyPermissions.requestPermissions(this,
					getString(R.string.label_write_storage_tips), 100,
					permissions);
		} else {
			pickImageFromAlbum();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
				grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		showToast(R.string.label_write_storage_tips);
	}

	/**
	 * Below API 23, permissions are granted at install time, so the album opens directly. From API
	 * 23 on, the storage permission is checked first.
	 */
	@OnClick(R.id.avatar_view)
	public void setAvatar() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			pickImageFromAlbum();
		} else {
			initRequiredPermission();
		}
	}

	/**
	 * Request codes that onActivityResult uses to tell a camera, album or crop result apart.
	 */
	private final int RESULT_REQUEST_FROM_CAMERA = 1001;

	private Uri contentUri;

	/**
	 * Path of the last cache avatar written. It is static, so every instance of this screen shares
	 * it.
	 */
	private static String img_uri = "";

	/**
	 * Asks a camera app to write a full-size JPEG to mFile through a file URI. The result comes
	 * back under RESULT_REQUEST_FROM_CAMERA.
	 */
	private void pickImageFromCamera() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		mFile = new File(dir, System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, RESULT_REQUEST_FROM_CAMERA);
	}

	private final int RESULT_REQUEST_PHOTO_CROP = 1002;
	private final int RESULT_REQUEST_FROM_PHOTO = 1004;
	private final int RESULT_REQUEST_NICKNAME = 1003;

	/**
	 * The chosen image's URI comes back in the result Intent's data under
	 * RESULT_REQUEST_FROM_PHOTO.
	 */
	private void pickImageFromAlbum() {

		// Picks from the user's images on external storage.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, RESULT_REQUEST_FROM_PHOTO);
	}

	/**
	 * Launches the system crop action on the given image. Its result comes back under
	 * RESULT_REQUEST_PHOTO_CROP, and the bitmap is read from uritempFile rather than from the
	 * result Intent.
	 */
	public void startPhotoZoom(Uri uri) {
		Log.e("uri 1 =====", uri + "");
		// The MIUI gallery hands out its own provider URI; map it to a MediaStore content URI
		if (uri.toString().contains("com.miui.gallery.open")) {
			String realFilePath = getRealFilePath(this, uri);
			uri = getImageContentUri(this, new File(realFilePath));
		}
		Log.e("uri 2 =====", uri + "");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 aspect ratio with a 200×200 output gives a square avatar of fixed size.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		// From API 24 on, the crop app writes its result to a new MediaStore image, so the source
		// stays as it was. It needs the write/read grant flags and the ClipData so that grant
		// reaches it. Older versions write to small.jpg in external storage instead. Either way,
		// uritempFile is what onActivityResult reads back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uritempFile = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, uritempFile));
		} else {
			uritempFile = Uri.parse("file:///"
					+ Environment.getExternalStorageDirectory().getPath()
					+ "/small.jpg");
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
		// With return-data false the bitmap is not packed into the result Intent, which keeps the
		// result small. The image is only available at EXTRA_OUTPUT.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, RESULT_REQUEST_PHOTO_CROP);
	}

	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri) {
			return null;
		}
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null,
					null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			// The cursor is closed on both branches so the query's resources are freed whether or
			// not a row matched.
			if (cursor != null) {
				cursor.close();
			}
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Builds a BmobFile from the stored URL alone and deletes it on the server. A failure is only
	 * logged. It is called only after the user record already points at the new avatar, so a
	 * failed delete leaves an orphan file rather than a broken link.
	 */
	private void deleteOldImage() {
		BmobFile bmobFile = new BmobFile();
		bmobFile.setUrl(mOldRemoteAvatar);
		bmobFile.delete(new UpdateListener() {
			@Override
			public void done(BmobException e) {
				if (e == null) {
					HyperLog.d(TAG, "remote avatar deleted.");
				} else {
					HyperLog.e(TAG,
							"remote avatar delete failure：" + e.getErrorCode()
									+ "," + e.getMessage());
				}
			}
		});
	}

	/**
	 * Works in three steps: upload the file, then save the user with the new avatar field, then
	 * delete the previous remote file. mOldRemoteAvatar becomes the new URL afterwards, so the
	 * next change deletes this one. An upload failure shows a toast, while an update failure is
	 * only logged.
	 */
	private void uploadImage(String path) {
		final BmobFile bmobFile = new BmobFile(new File(path));
		bmobFile.uploadblock(new UploadFileListener() {
			@Override
			public void done(BmobException e) {
				if (e == null) {
					mCurUser.setAvatar(bmobFile);
					HyperLog.d(TAG, bmobFile.getFileUrl());
					HyperLog.d(TAG, bmobFile.getLocalFile().getAbsolutePath());
					mCurUser.update(new UpdateListener() {

						@Override
						public void done(BmobException e) {
							if (e == null) {
								deleteOldImage();
								// Must follow deleteOldImage, which reads the old URL when it
								// builds its BmobFile.
								mOldRemoteAvatar = bmobFile.getFileUrl();
								showToast("头像更换成功");
							} else {
								HyperLog.e(TAG,
										"avatar upadte failure："
												+ e.getMessage());
							}
						}
					});
				} else {
					showToast("上传文件失败：" + e.getMessage());
					HyperLog.e(TAG, "avatar upload failure：" + e.getMessage());
				}
			}
		});
	}

	@OnClick(R.id.tv_sex)
	public void setSexs() {
		// The literal values are replaced by localized strings, so the stored sex is the label in
		// the device's language. whichButton is the tapped row, 0 for male and 1 for female.
		final String[] listItems = new String[] { "男", "女" };
		listItems[0] = getString(R.string.label_sex_male);
		listItems[1] = getString(R.string.label_sex_female);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle(getString(R.string.label_sex));
		builder.setCancelable(false);
		builder.setItems(listItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mCurUser.setSex(listItems[whichButton]);
				mTvSex.setText(mCurUser.getSex());
			}
		});
		AlertDialog mAlert = builder.create();
		mAlert.show();
	}

	@OnClick(R.id.tv_nickname)
	public void setNickname() {
		// Input is capped at 10 characters. A blank entry after trimming leaves the nickname
		// unchanged.
		final EditText editNick = new EditText(this);
		editNick.setTextColor(Color.BLACK);
		editNick.setMaxLines(1);
		editNick.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle(getString(R.string.label_nickname));
		builder.setCancelable(false);
		builder.setView(editNick);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						String nickname = editNick.getText().toString().trim();
						if (nickname != null && nickname.length() > 0) {
							mCurUser.setNickname(nickname);
							mTvNickname.setText(nickname);
						}
						dialog.dismiss();
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					case AlertDialog.BUTTON_NEUTRAL:
						dialog.dismiss();
						break;
				}
			}
		};
		// Cancel and confirm share one listener. Only the positive case changes data, and every
		// case dismisses the dialog.
		builder.setNegativeButton(getString(R.string.label_cancel), listener);
		builder.setPositiveButton(getString(R.string.label_confirm), listener);
		AlertDialog mAlert = builder.create();
		mAlert.show();
	}

	@OnClick(R.id.tv_email)
	public void setEmail() {
		// Only emptiness is checked, so any non-blank text is stored as the email.
		final EditText editEmail = new EditText(this);
		editEmail.setTextColor(Color.BLACK);
		editEmail.setMaxLines(1);
		editEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle(getString(R.string.label_email));
		builder.setCancelable(false);
		builder.setView(editEmail);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						String email = editEmail.getText().toString().trim();
						if (email != null && email.length() > 0) {
							mCurUser.setEmail(email);
							mTvEmail.setText(email);
						}
						dialog.dismiss();
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					case AlertDialog.BUTTON_NEUTRAL:
						dialog.dismiss();
						break;
				}
			}
		};
		builder.setNegativeButton(getString(R.string.label_cancel), listener);
		builder.setPositiveButton(getString(R.string.label_confirm), listener);
		AlertDialog mAlert = builder.create();
		mAlert.show();
	}

	@OnClick(R.id.tv_birthday)
	public void setBirthday() {
		// Reopens the picker at the date shown. When parsing throws or yields zeros, it starts at
		// 1996-01-01.
		CharSequence charBirthday = mTvBirthday.getText();
		int year = 0;
		int month = 0;
		int day = 0;
		try {
			year = DateTimeUtils.getY(charBirthday.toString());
			month = DateTimeUtils.getM(charBirthday.toString());
			day = DateTimeUtils.getD(charBirthday.toString());
		} catch (Exception ex) {
			year = 0;
			month = 0;
		}
		if (year == 0) {
			year = 1996;
		}
		// A parsed month m becomes m+1 here and is passed to the dialog as month - 1, which is m
		// itself. A zero becomes 1 and is passed as 0, the picker's January.
		if (month == 0) {
			month = 1;
		} else {
			month++;
		}
		if (day == 0) {
			day = 1;
		}
		DatePickerDialog.OnDateSetListener dateListener =
				new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					// The picker gives a 0-based month, which Time.set also expects. For example
					// 1996, 0, 1 is formatted as "1996/01/01" and stored as a BmobDate of that
					// instant.
					Time chosenDate = new Time();
					chosenDate.set(dayOfMonth, month, year);
					long dateMillis = chosenDate.toMillis(true);
					CharSequence charBirthday = DateFormat.format("yyyy/MM/dd", dateMillis);
					mTvBirthday.setText(charBirthday);
					mCurUser.setBirthday(new BmobDate(new Date(dateMillis)));
				}
			};
		mDateDialog = new DatePickerDialog(this, R.style.DatePickerDialogCustom,
				dateListener, year, month - 1, day);
		mDateDialog.show();
	}

	@OnClick(R.id.tv_height)
	public void setHeight() {
		// Only digits are accepted, at most 3 of them, so Integer.valueOf gets 0 to 999 and cannot
		// overflow. A zero is rejected by the check below.
		final EditText editHeight = new EditText(this);
		editHeight.setTextColor(Color.BLACK);
		editHeight.setMaxLines(1);
		editHeight.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		editHeight.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle(getString(R.string.label_height));
		builder.setCancelable(false);
		builder.setView(editHeight);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						String input = editHeight.getText().toString().trim();
						if (input.length() > 0) {
							Integer height = Integer.valueOf(input);
							if (height > 0) {
								mCurUser.setHeight(height);
								// Shows the trimmed text with "cm" appended, while the user record
								// holds only the integer.
								mTvHeight.setText(editHeight.getText().toString().trim()+"cm");
							}
						}
						dialog.dismiss();
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					case AlertDialog.BUTTON_NEUTRAL:
						dialog.dismiss();
						break;
				}
			}
		};
		builder.setNegativeButton(getString(R.string.label_cancel), listener);
		builder.setPositiveButton(getString(R.string.label_confirm), listener);
		AlertDialog mAlert = builder.create();
		mAlert.show();
	}

	@OnClick(R.id.tv_weight)
	public void setWeight() {
		// Follows the same rules as height: digits only, up to 3 of them, a positive value
		// required, and "kg" appended in the view only.
		final EditText editWeight = new EditText(this);
		editWeight.setTextColor(Color.BLACK);
		editWeight.setMaxLines(1);
		editWeight.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		editWeight.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle(getString(R.string.label_weight));
		builder.setCancelable(false);
		builder.setView(editWeight);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						String input = editWeight.getText().toString().trim();
						if (input.length() > 0) {
							Integer weight = Integer.valueOf(input);
							if (weight > 0) {
								mCurUser.setWeight(weight);
								mTvWeight.setText(editWeight.getText().toString().trim()+"kg");
							}
						}
						dialog.dismiss();
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					case AlertDialog.BUTTON_NEUTRAL:
						dialog.dismiss();
						break;
				}
			}
		};
		builder.setNegativeButton(getString(R.string.label_cancel), listener);
		builder.setPositiveButton(getString(R.string.label_confirm), listener);
		AlertDialog mAlert = builder.create();
		mAlert.show();
	}

	@OnClick(R.id.tv_password)
	public void resetPassword() {
		launchActivity(ResetPasswordActivity.class);
	}

	@OnClick(R.id.btn_quit)
	public void quit() {
		// Logging out and the restart wait for the save's answer, so the save is not cut short.
		mQuitAfterSave = true;
		saveUserInfo();
	}

	/**
	 * Writes the whole in-memory user to the record with its objectId, so every pending edit goes
	 * in one update. The result is ignored unless quitting is pending. With no user logged in, it
	 * only shows a hint.
	 */
	private void saveUserInfo() {
		if (mCurUser == null) {
			showToast(R.string.tips_login_first);
		} else {
			HyperLog.d(TAG, "当前用户的ID: " + mCurUser.getObjectId());
			mCurUser.update(mCurUser.getObjectId(), new UpdateListener() {
				@Override
				public void done(BmobException e) {
					if (mQuitAfterSave) {
						BmobUser.logOut();
						restartApp();
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case RESULT_REQUEST_FROM_CAMERA:
				if (resultCode == RESULT_OK) {
					Uri uri;
					// The camera branch picks the URI by API level: contentUri from API 24 on, a
					// temp.jpg file on external storage below that.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = contentUri;
					} else {
						uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/temp.jpg"));
					}
					startPhotoZoom(uri);
				}
				break;
			case RESULT_REQUEST_FROM_PHOTO:
				if (resultCode == RESULT_OK) {
					// The album returns the picked image's URI, which goes straight to cropping.
					Uri uri = data.getData();
					startPhotoZoom(uri);
				}
				break;
			case RESULT_REQUEST_PHOTO_CROP:
				if (resultCode == RESULT_OK) {
					// try-with-resources closes the stream. A failure to open it breaks out of the
					// switch, so nothing is cached or uploaded.
					try (InputStream in = getContentResolver().openInputStream(uritempFile)) {
						photo = BitmapFactory.decodeStream(in);
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}

					// The cache file is named after the username, the same path showAvatar looks
					// for, so the new image shows on the next visit without a download.
					String picDirPath = getCacheDir().getPath() + "/pic";
					File file = new File(picDirPath);
					HyperLog.e("file", file.getPath());
					file.mkdirs();
					System.currentTimeMillis();
					File fileNew = new File(file.toString() + "/" +
							mCurUser.getUsername() + ".png");
					img_uri = file.toString() + "/" +
							mCurUser.getUsername() + ".png";
					HyperLog.e("fileNew", fileNew.getPath());
					try {
						out = new FileOutputStream(fileNew.getPath());
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
					// The cropped bitmap is written at quality 100.
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					String img_pathNew = fileNew.getName();
					if (img_pathNew != null && !img_pathNew.equals("")) {
						// The avatar view shows the image decoded back from the cache file, then
						// the same file is uploaded.
						Bitmap bitmapName = BitmapFactory.decodeFile(img_uri);
						mAvatar.setImageBitmap(bitmapName);
						uploadImage(img_uri);
					}
				}
				break;

			default:
				break;
		}
	}

	// Schedules a relaunch of the main screen shortly after the process exits
	public void restartApp() {
		// Request code 123456 with FLAG_CANCEL_CURRENT replaces any earlier pending restart. The
		// RTC alarm fires 20 ms later without waking the device, and System.exit ends the current
		// process so the alarm starts MainActivity fresh.
		Intent intent = new Intent(this, MainActivity.class);
		HyperLog.d(TAG, "normally restart app");
		PendingIntent restartIntent = PendingIntent.getActivity(this, 123456, intent, PendingIntent
				.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 20, restartIntent);
		System.exit(0);
	}
}

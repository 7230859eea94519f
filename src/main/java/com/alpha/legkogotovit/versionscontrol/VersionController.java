/*
 * Checks for a newer app release and offers it to the user. getServerVersion downloads a small
 * text file and extracts a version code and name, and checkVersions compares that code with the
 * app_version resource. Only a larger server code triggers loadDiffs, which fetches change notes
 * and shows a dialog that either opens the store page or cancels. The optional listener hears the
 * outcome through onUpdateNotFound, onUpdate or onCancel.
 */
package com.alpha.legkogotovit.versionscontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncCore;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.ByteArrayOutputStream;

public class VersionController {

	private BaseFuncCore bf;
	private String diff = "", serverVersionName = "", buildDiffPath,
			buildVersionPath;
	/**
	 * currentVercionCode is read from a resource in init; serverVersionCode stays 0 until a
	 * version file is parsed.
	 */
	private int serverVersionCode = 0, currentVercionCode = 0;
	private AsyncHttpClient client;
	/**
	 * Set only by checkVersions when the server code is larger, and never reset to false.
	 */
	private boolean isOld = false;
	private final String TAG = "VersionController";
	private Context context;

	private VersionControllerListener listener;

	public VersionController(Context c) {
		context = c;
		client = new InternetConnection().getInstance();
		bf = new BaseFuncCore(context);
		init();
	}

	public boolean isCurrentVersionOld() {
		return isOld;
	}

	public void setListener(VersionControllerListener vListener) {
		listener = vListener;
	}

	private void init() {
		currentVercionCode = bf.getInt(R.integer.app_version);
		buildDiffPath = "http://www.cookbook-app.example/downloads/app/app_diff.txt";
		buildVersionPath = "http://www.cookbook-app.example/downloads/app/app_version.txt";
	}

	public void getServerVersion() {
		Debug.i(TAG, "getServerVersion===>" + buildVersionPath);
		client.get(buildVersionPath, new BinaryHttpResponseHandler(
				Settings.allowedContentTypes) {
			@Override
			public void onFailure(Throwable t) {
				Debug.e("MainInitResponse", t.toString());
				t.printStackTrace();
				if (listener != null) {
					listener.onUpdateNotFound();
				}
			}

			@Override
			public void onSuccess(byte[] fileData) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					baos.write(fileData, 0, fileData.length);
					String temp = "";
					// Each pass jumps past the next '=', skips spaces, collects digits and dots up
					// to ';', then cuts s at that point and adds a space separator. So
					// "a=12;b=1.2;" yields "12 1.2 " and fields ["12", "1.2"]. The index is reset
					// on each pass, so the outer test ends the loop once the index after a cut
					// passes the shortened string's length.
					String s = baos.toString();
					for (int i = 0; i < s.length(); i++)// Running through
														// filestring
					{
						for (i = s.indexOf("=") + 1; s.charAt(i) == ' '; i++)
							;
						for (; s.charAt(i) != ';'
								&& (s.charAt(i) >= '0' && s.charAt(i) <= '9' || s
										.charAt(i) == '.'); i++) // Collecting
																	// the
																	// value
							temp = temp.toString()
									+ Character.toString(s.charAt(i));
						s = s.substring(i);
						temp += " ";
					}
					String fields[] = temp.split(" ");
					// Only the first two values are used: the code as an int and the name as text.
					// Fewer than two values throw, which is only printed, and no listener call
					// follows.
					serverVersionCode = bf.String2int(fields[0]);
					serverVersionName = fields[1];
					baos.close();
					checkVersions();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	/**
	 * A failed download, or a failure while showing the dialog, ends in cancel, which tells the
	 * listener onCancel.
	 */
	private void loadDiffs() {
		Debug.i(TAG, "loadDiffs===>" + buildDiffPath);
		client.get(buildDiffPath, new BinaryHttpResponseHandler(
				Settings.allowedContentTypes) {
			@Override
			public void onFailure(Throwable t) {
				t.printStackTrace();
				cancel();
			}

			@Override
			public void onSuccess(byte[] fileData) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					baos.write(fileData, 0, fileData.length);

					diff = baos.toString();
					buildDialog();

				} catch (Exception ex) {
					ex.printStackTrace();
					cancel();
				}
			}
		});

	}

	private void checkVersions() {
		// A tie counts as up to date; only a strictly larger server code marks this version old.
		if (serverVersionCode > currentVercionCode) {
			isOld = true;
			loadDiffs();
		} else {
			bf.say("Вы используете последнюю версию приложения");
			if (listener != null) {
				listener.onUpdateNotFound();
			}
		}

	}

	private void buildDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					getNewVersion();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					cancel();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				"Доступна новая версия. \n\r " + Html.fromHtml(diff)
						+ "\n\r "
						+ "Это полезно знать: "
						+ "обновление до послежней версии - залог корректной работы приложения и здоровья нервных клеток!")
				.setPositiveButton("Установить", dialogClickListener)
				.setNegativeButton("Отмена", dialogClickListener).show();
	}

	/**
	 * The listener hears onUpdate before the store activity starts. If no app can handle the
	 * market Uri, the user is told and onCancel follows as well.
	 */
	private void getNewVersion() {
		if (listener != null) {
			listener.onUpdate();
		}
		bf.say("Запуск Google Play Market для установки обновления");
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.alpha.legkogotovit"));
			context.startActivity(intent);
		} catch (Exception e) {
			bf.say("Для установки обновления необходимо установить Google Play Market");
			cancel();
		}
	}

	private void cancel() {
		if (listener != null) {
			listener.onCancel();
		}
	}
}

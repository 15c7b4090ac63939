/*
 * Drives the AMInstaller activity under Robolectric, checking its welcome dialog, its list of
 * databases and the confirm dialog that copies a database asset into the storage root. Each test
 * starts from a freshly launched activity and an empty root, set up by start and cleared by clean.
 * Taps go through tap, which returns the newest dialog, and press clicks a button and then runs
 * pending main-looper work. assertInstalled compares the installed file byte for byte with its
 * asset.
 */
package org.garvevan.android.fminstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AMInstallerTest
{
	private AMInstaller activity;
	private String[] databases;
	private File root;

	@Before
	public void start()
	{
		// As the launcher starts it from the manifest.
		activity = Robolectric.buildActivity(AMInstaller.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		databases = activity.getResources().getStringArray(R.array.database_list);
		root = new File(activity.getString(R.string.rootpath));
		// On a device the storage root exists; on the test host it is made here.
		root.getParentFile().mkdirs();
		// Clears files left behind by an earlier run, so each test starts from a missing root.
		clean();
	}

	@After
	public void clean()
	{
		for (String name : databases)
			new File(root, name).delete();
		// The directory can only be deleted once it is empty, so the files go first.
		root.delete();
	}

	@Test
	public void welcomeDialogThenList()
	{
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		press(welcome, DialogInterface.BUTTON_POSITIVE);
		assertFalse(welcome.isShowing());
		ListView list = activity.getListView();
		assertEquals(databases.length, list.getCount());
		for (int i = 0; i < databases.length; i++)
			assertEquals(databases[i], list.getItemAtPosition(i));
	}

	@Test
	public void tapAsksThenYesInstallsAndOverwrites() throws Exception
	{
		String[] descriptions = activity.getResources().getStringArray(R.array.description_list);
		AlertDialog dialog = tap(1);
		assertEquals(descriptions[1], shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Answering no must copy nothing, not even create the root.
		assertFalse(root.exists());

		press(tap(1), DialogInterface.BUTTON_POSITIVE);
		assertInstalled(databases[1]);
		// Writing junk bytes over the installed file makes the next yes prove that it overwrites
		// rather than skips.
		Files.write(new File(root, databases[1]).toPath(), new byte[] {1, 2, 3});
		press(tap(1), DialogInterface.BUTTON_POSITIVE);
		assertInstalled(databases[1]);
	}

	@Test
	public void failedCopyIsLoggedAndActivityStays() throws Exception
	{
		// A plain file at the root path makes the copy fail, which must be logged once under "File
		// error" without finishing the activity.
		Files.write(root.toPath(), new byte[] {1});
		press(tap(0), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, ShadowLog.getLogsForTag("File error").size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void filteredTapDescribesAndInstallsTappedEntry() throws Exception
	{
		ListView list = activity.getListView();
		list.setFilterText(databases[1]);
		// Filtering happens asynchronously, so poll for up to 500 rounds of 10 ms until only one
		// row is left.
		for (int wait = 0; wait < 500 && list.getCount() != 1; wait++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Position 0 of the filtered list is databases[1], so the dialog must describe and install
		// that entry.
		AlertDialog dialog = tap(0);
		assertEquals(activity.getResources().getStringArray(R.array.description_list)[1],
				shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertInstalled(databases[1]);
	}

	@Test
	public void eachOpenDialogInstallsWhatItDescribes() throws Exception
	{
		AlertDialog first = tap(0);
		// Opening a second dialog must not change what the first one installs.
		tap(1);
		press(first, DialogInterface.BUTTON_POSITIVE);
		assertInstalled(databases[0]);
	}

	private AlertDialog tap(int position)
	{
		shadowOf(activity.getListView()).performItemClick(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idling runs the work posted by the click before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertInstalled(String name) throws Exception
	{
		try (InputStream asset = activity.getAssets().open(name))
		{
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(root, name).toPath()));
		}
	}
}

/*
 * Lists the database names from a string-array resource, shows a welcome dialog on start, and on a
 * tap asks for confirmation, showing the matching description. On Yes it copies the chosen asset
 * into the directory named by the rootpath string resource. The name array and the description
 * array are read by the same index, and each name is used both as the asset name and as the target
 * file name. A copy error is logged and shown in a dialog.
 */
package org.garvevan.android.fminstaller;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AMInstaller extends ListActivity
{
	/**
	 * Parallel to descriptionArray, so both resources must list their entries in the same order.
	 */
	private String[] databaseArray;
	private String[] descriptionArray;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		databaseArray = getResources().getStringArray(R.array.database_list);
		descriptionArray = getResources().getStringArray(R.array.description_list);
		ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				databaseArray);
		setListAdapter(adapter);
		// Typing narrows the list, so list positions stop matching array indices.
		getListView().setTextFilterEnabled(true);

		// AlertDialog buttons dismiss the dialog on their own, so OK needs no action.
		final DialogInterface.OnClickListener okButtonListener =
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Welcome to AnyMemo DB Installer");
		alertDialog.setMessage("This is a collection of databases. "
				+ "Select the db you want to install and confirm it. "
				+ "The installer will install the db in /sdcard/anymemo. "
				+ "Please use AnyMemo to open it.");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", okButtonListener);
		alertDialog.show();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// The list may be filtered: find the shown item's index in the full arrays.
		final int selectPosition = Arrays.asList(databaseArray).indexOf(l.getItemAtPosition(position));

		final DialogInterface.OnClickListener yesButtonListener =
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// The copy runs on the UI thread while the dialog button is handled.
					copyFile(databaseArray[selectPosition]);
				}
				catch (IOException e)
				{
					Log.e("File error", e.toString());
					new AlertDialog.Builder(AMInstaller.this).setTitle("Install failed")
						.setMessage(e.toString()).setPositiveButton("OK", null).show();
				}
			}
		};

		final DialogInterface.OnClickListener noButtonListener =
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};

		AlertDialog alertDialog = new AlertDialog.Builder(AMInstaller.this).create();
		alertDialog.setTitle("Install this database?");
		alertDialog.setMessage(descriptionArray[selectPosition] + "");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", yesButtonListener);
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", noButtonListener);
		alertDialog.show();
	}

	private void copyFile(String source) throws IOException
	{
		//Write out
		String strTarget;
		strTarget = getResources().getString(R.string.rootpath);
		File newDir = new File(strTarget);
		// mkdir also returns false when the directory already exists, so the copy continues. A
		// real failure surfaces later as an IOException from the output stream.
		boolean result = newDir.mkdir();
		if (!result)
		{
			Log.e("Error", "result false");
		}

		String strSrc;
		strSrc = source;
		InputStream in = getResources().getAssets().open(strSrc);
		// Plain concatenation, so rootpath must end with a separator: "/sdcard/anymemo/" plus
		// "a.db" gives "/sdcard/anymemo/a.db".
		File newFile = new File(strTarget + strSrc);
		try
		{
			newFile.createNewFile();
			// Opening the stream truncates an existing file, so installing again overwrites it.
			OutputStream out =
				new FileOutputStream(newFile);
			try
			{
				int l;
				byte[] buf = new byte[1024];
				// read returns -1 at end of stream, which ends the loop.
				while((l = in.read(buf)) > 0)
					out.write(buf, 0, l);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			// The nested finally blocks close the output first, then the input, even when the copy
			// throws.
			in.close();
		}
	}
}

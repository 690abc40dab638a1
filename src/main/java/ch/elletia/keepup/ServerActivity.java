/*
 * Edits one ServerData. onCreate reads it from the starting intent and fills the fields. The save
 * menu item validates the fields, writes them back and returns the object as the result with
 * RESULT_OK. Leaving without saving sets no result, which Android reports as RESULT_CANCELED. The
 * request mode extra only chooses the title.
 */
package ch.elletia.keepup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.text.MessageFormat;

public class ServerActivity extends Activity {

	public static final String strREQUEST_MODE = "RequestMode";

	public static final int nMODE_NEW = 1;
	public static final int nMODE_EDIT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_activity_server);
		Intent oIntent = getIntent();
		// A missing mode counts as new; any value other than nMODE_NEW gets the edit title.
		int nMode = oIntent.getIntExtra(strREQUEST_MODE, nMODE_NEW);
		if (nMode == nMODE_NEW) {
			setTitle(getString(R.string.title_activity_server_new));
		} else {
			setTitle(getString(R.string.title_activity_server_edit));
		}

		// Precondition: the intent must carry a ServerData under ServerData.strCONTENT_ID, since
		// updateViews reads it at once.
		mServerData = oIntent.getParcelableExtra(ServerData.strCONTENT_ID);
		updateViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_server, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nId = item.getItemId();
		if (nId == R.id.menu_save) {
			// On invalid input a toast has already been shown and the screen stays open; true is
			// still returned because the item was handled.
			if (validateInput()) {
				updateData();
				// The starting intent is reused as the result, so its other extras, such as the
				// request mode, go back to the caller too.
				Intent oIntent = getIntent();
				oIntent.putExtra(ServerData.strCONTENT_ID, mServerData);
				setResult(Activity.RESULT_OK, oIntent);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Timeout and period are in seconds, as MonitorService uses them; retry is a count of
	 * requests.
	 */
	private static final int nTIMEOUT_MIN = 1;
	private static final int nTIMEOUT_MAX = 10;
	private static final int nPERIOD_MIN = 10;
	private static final int nPERIOD_MAX = 999;
	private static final int nRETRY_MIN = 1;
	private static final int nRETRY_MAX = 5;

	private boolean validateInput() {
		EditText oNameText = findViewById(R.id.editTextName);
		EditText oAddressText = findViewById(R.id.editTextAddress);
		EditText oTimeoutText = findViewById(R.id.editTextTimeout);
		EditText oPeriodText = findViewById(R.id.editTextPeriod);
		EditText oTriesText = findViewById(R.id.editTextRetry);
		String strName = oNameText.getText().toString();

		if (strName.isEmpty()) {
			Toast oToast = Toast.makeText(getApplicationContext(),
					getString(R.string.msg_name_invalid), Toast.LENGTH_LONG);
			oToast.show();
			return false;
		}
		String strAddress = oAddressText.getText().toString();
		if (strAddress.isEmpty()) {
			Toast oToast = Toast.makeText(getApplicationContext(),
					getString(R.string.msg_address_invalid), Toast.LENGTH_LONG);
			oToast.show();
			return false;
		}
		int nTimeout = -1;
		try {
			nTimeout = Integer.parseInt(oTimeoutText.getText().toString());
		} catch (NumberFormatException oEx) {
			// Ignore exception
		}
		if ((nTimeout < nTIMEOUT_MIN) || (nTimeout > nTIMEOUT_MAX)) {
			Object[] arrObjects = {nTIMEOUT_MIN, nTIMEOUT_MAX};
			MessageFormat oFormatter =
					new MessageFormat(getString(R.string.msg_timeout_invalid));
			Toast oToast = Toast.makeText(getApplicationContext(),
					oFormatter.format(arrObjects), Toast.LENGTH_LONG);
			oToast.show();
			return false;
		}
		int nPeriod = -1;
		try {
			nPeriod = Integer.parseInt(oPeriodText.getText().toString());
		} catch (NumberFormatException oEx) {
			// Ignore exception
		}
		if ((nPeriod < nPERIOD_MIN) || (nPeriod > nPERIOD_MAX)) {
			Object[] arrObjects = {nPERIOD_MIN, nPERIOD_MAX};
			MessageFormat oFormatter =
					new MessageFormat(getString(R.string.msg_period_invalid));
			Toast oToast = Toast.makeText(getApplicationContext(),
					oFormatter.format(arrObjects), Toast.LENGTH_LONG);
			oToast.show();
			return false;
		}
		int nTries = -1;
		try {
			nTries = Integer.parseInt(oTriesText.getText().toString());
		} catch (NumberFormatException oEx) {
			// Ignore exception
		}
		if ((nTries < nRETRY_MIN) || (nTries > nRETRY_MAX)) {
			Object[] arrObjects = {nRETRY_MIN, nRETRY_MAX};
			MessageFormat oFormatter =
					new MessageFormat(getString(R.string.msg_retry_invalid));
			Toast oToast = Toast.makeText(getApplicationContext(),
					oFormatter.format(arrObjects), Toast.LENGTH_LONG);
			oToast.show();
			return false;
		}
		if ((nTries * nTimeout) > nPeriod) {
			Toast oToast = Toast.makeText(getApplicationContext(),
					getString(R.string.msg_values_comb_invalid), Toast.LENGTH_LONG);
			oToast.show();
			return false;
		}

		return true;
	}

	private void updateViews() {
		EditText oNameText = findViewById(R.id.editTextName);
		EditText oAddressText = findViewById(R.id.editTextAddress);
		EditText oTimeoutText = findViewById(R.id.editTextTimeout);
		EditText oPeriodText = findViewById(R.id.editTextPeriod);
		EditText oTriesText = findViewById(R.id.editTextRetry);
		CheckBox oActiveBox = findViewById(R.id.checkBoxActive);

		oNameText.setText(mServerData.getName());
		oAddressText.setText(mServerData.getAddress());
		oTimeoutText.setText(Integer.toString(mServerData.getTimeout()));
		oPeriodText.setText(Integer.toString(mServerData.getPeriod()));
		oTriesText.setText(Integer.toString(mServerData.getRetry()));
		oActiveBox.setChecked(mServerData.isActive());
	}

	private void updateData() {
		EditText oNameText = findViewById(R.id.editTextName);
		EditText oAddressText = findViewById(R.id.editTextAddress);
		EditText oTimeoutText = findViewById(R.id.editTextTimeout);
		EditText oPeriodText = findViewById(R.id.editTextPeriod);
		EditText oTriesText = findViewById(R.id.editTextRetry);
		CheckBox oActiveBox = findViewById(R.id.checkBoxActive);

		mServerData.setName(oNameText.getText().toString());
		mServerData.setAddress(oAddressText.getText().toString());

		String strValue = oTimeoutText.getText().toString();
		// parseInt cannot fail here only because validateInput succeeded just before; the checkbox
		// needs no check.
		int nTimeout = Integer.parseInt(strValue);
		mServerData.setTimeout(nTimeout);

		strValue = oPeriodText.getText().toString();
		int nPeriod = Integer.parseInt(strValue);
		mServerData.setPeriod(nPeriod);

		strValue = oTriesText.getText().toString();
		int nTries = Integer.parseInt(strValue);
		mServerData.setRetry(nTries);

		mServerData.setActive(oActiveBox.isChecked());
	}

	private ServerData mServerData;
}

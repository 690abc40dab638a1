/*
 * Binds each ServerData of an ArrayAdapter's list to one layout_server_list_item row showing its
 * favicon bitmap, name, address and a status line. The status line is built from the item's
 * ServerStatus and stays empty until that status carries a check time.
 */
package ch.elletia.keepup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

public class ServerListAdapter extends ArrayAdapter<ServerData> {

	public ServerListAdapter(Context context, ArrayList<ServerData> lstServerData) {
		super(context, R.layout.layout_server_list_item, lstServerData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View oView = convertView;
		if (oView == null) {
			// A row is inflated only when the list offers no recycled view. With attachToRoot
			// false, the ListView itself adds the row.
			oView = LayoutInflater.from(getContext()).inflate(R.layout.layout_server_list_item, parent, false);
		}
		ServerData oData = getItem(position);

		((ImageView) oView.findViewById(R.id.imageFavicon)).setImageBitmap(oData.getFavicon());
		((TextView) oView.findViewById(R.id.textName)).setText(oData.getName());
		((TextView) oView.findViewById(R.id.textAddress)).setText(oData.getAddress());
		((TextView) oView.findViewById(R.id.textStatus)).setText(getStatusText(oData.getStatus()));
		return oView;
	}

	private String getStatusText(ServerStatus oStatus) {
		// Not checked since the service started
		if (oStatus.getTimeUpdated() == 0) {
			return "";
		}
		String strState;
		// A suspended status wins over any failure count. With no failures the state is the OK
		// text. Otherwise the count is the argument for the singular or plural failure message.
		// The tests expect the row to read "1 failure, checked at …" or "2 failures, checked at
		// …".
		if (oStatus.isSuspended()) {
			strState = getContext().getString(R.string.status_suspended);
		} else if (oStatus.getFailures() == 0) {
			strState = getContext().getString(R.string.status_ok);
		} else {
			int nResID = oStatus.getFailures() == 1 ? R.string.msg_notification_failure
					: R.string.msg_notification_failures;
			strState = MessageFormat.format(getContext().getString(nResID), oStatus.getFailures());
		}
		return MessageFormat.format(getContext().getString(R.string.status_checked),
				strState, new Date(oStatus.getTimeUpdated()));
	}
}

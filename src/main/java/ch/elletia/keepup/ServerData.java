/*
 * Holds one monitored server's settings, its ServerStatus and an optional favicon, and moves them
 * between activities and the service as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order, or every later field is read wrongly.
 * The favicon is not written, so a copy read back from a parcel has none.
 */
package ch.elletia.keepup;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ServerData implements Parcelable {
	public static final String strCONTENT_ID = "ServerData";

	public static final String strDEFAULT_NAME = "";
	public static final String strDEFAULT_ADDRESS = "https://";
	/**
	 * Timeout and period are seconds and retry is a count; ServerActivity accepts 1 to 10, 10 to
	 * 999 and 1 to 5 for them.
	 */
	public static final int nDEFAULT_TIMEOUT = 3;
	public static final int nDEFAULT_PERIOD = 60;
	public static final int nDEFAULT_RETRY = 3;
	public static final boolean bDEFAULT_ACTIVE = true;
	private static final int nDEFAULT_INDEX = 0;

	public ServerData() {
		index = nDEFAULT_INDEX;
		name = strDEFAULT_NAME;
		address = strDEFAULT_ADDRESS;
		timeout = nDEFAULT_TIMEOUT;
		period = nDEFAULT_PERIOD;
		retry = nDEFAULT_RETRY;
		active = bDEFAULT_ACTIVE;
		// Each new object gets its own fresh ServerStatus rather than a shared one.
		setStatus(new ServerStatus());
		favicon = null;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ServerStatus getStatus() {
		return status;
	}

	public void setStatus(ServerStatus status) {
		this.status = status;
	}

	public Bitmap getFavicon() {
		return favicon;
	}

	public void setFavicon(Bitmap favicon) {
		this.favicon = favicon;
	}

	private int index;
	private String name;
	private String address;
	private int timeout;
	private int period;
	private int retry;
	private boolean active;
	private ServerStatus status;
	private Bitmap favicon;

	// Used to read back from a Parcel:
	private ServerData(Parcel oParcel) {
		index = oParcel.readInt();
		name = oParcel.readString();
		address = oParcel.readString();
		timeout = oParcel.readInt();
		period = oParcel.readInt();
		retry = oParcel.readInt();
		// The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
		active = oParcel.readInt() != 0;
		status = oParcel.readParcelable(ServerStatus.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// This is used to regenerate the object.
	// All Parcelables must have a CREATOR that implements these two methods
	public static final Parcelable.Creator<ServerData> CREATOR = new Parcelable.Creator<ServerData>() {
		public ServerData createFromParcel(Parcel oParcel) {
			return new ServerData(oParcel);
		}

		public ServerData[] newArray(int nSize) {
			return new ServerData[nSize];
		}
	};


	// This is used to write this object into a Parcel:
	@Override
	public void writeToParcel(Parcel oParcel, int flags) {
		oParcel.writeInt(index);
		oParcel.writeString(name);
		oParcel.writeString(address);
		oParcel.writeInt(timeout);
		oParcel.writeInt(period);
		oParcel.writeInt(retry);
		oParcel.writeInt(active ? 1 : 0);
		oParcel.writeParcelable(status, flags);
	}
}

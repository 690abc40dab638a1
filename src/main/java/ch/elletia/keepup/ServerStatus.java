/*
 * Holds one server's check state: the time of its last check, whether checks are suspended, and a
 * failure count that only grows by one or resets to zero. A new instance has time 0, which
 * ServerListAdapter treats as never checked. Being Parcelable, it can travel in a Parcel.
 */
package ch.elletia.keepup;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerStatus implements Parcelable {

	public ServerStatus() {
		timeUpdated = 0;
		suspended = false;
		failures = 0;
	}

	public long getTimeUpdated() {
		return timeUpdated;
	}

	public void setTimeUpdated(long timeUpdated) {
		this.timeUpdated = timeUpdated;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public int getFailures() {
		return failures;
	}

	public void resetFailures() {
		failures = 0;
	}

	public void incrementFailures() {
		failures += 1;
	}

	private long timeUpdated;
	private boolean suspended;
	private int failures;

	// Used to read back from a Parcel:
	private ServerStatus(Parcel oParcel) {
		// Reads in the order writeToParcel writes: the long time, then suspended as an int, then
		// failures. Changing one side alone would misread every later field.
		timeUpdated = oParcel.readLong();
		suspended = oParcel.readInt() != 0;
		failures = oParcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ServerStatus> CREATOR = new Parcelable.Creator<ServerStatus>() {
		public ServerStatus createFromParcel(Parcel oParcel) {
			return new ServerStatus(oParcel);
		}

		public ServerStatus[] newArray(int nSize) {
			return new ServerStatus[nSize];
		}
	};

	@Override
	public void writeToParcel(Parcel oParcel, int flags) {
		oParcel.writeLong(timeUpdated);
		oParcel.writeInt(suspended ? 1 : 0);
		oParcel.writeInt(failures);
	}
}

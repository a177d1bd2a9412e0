/* Stand-in for the device middleware client (not the real library): a Data that also names its equipment data type. */
package cern.cmw;

/**
 * The user data type is a count and a type letter, e.g. "1d" or "16i".
 */
public class SLEquipData extends Data {

	private volatile String userDataType;

	public SLEquipData() {
	}

	public void setUserDataType(String userDataType) {
		this.userDataType = userDataType;
	}

	public String getUserDataType() {
		return userDataType;
	}

	@Override
	public SLEquipData copy() {
		SLEquipData copy = new SLEquipData();
		copy.setUserDataType(userDataType);
		copy.copyEntriesFrom(this);
		return copy;
	}

	@Override
	public String toString() {
		return "SLEquipData(" + userDataType + ")" + entriesToString();
	}
}

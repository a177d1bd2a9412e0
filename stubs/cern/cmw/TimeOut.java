/* Stand-in for the device middleware client (not the real library): a request that got no answer in time. */
package cern.cmw;

public class TimeOut extends CmwException {

	private static final long serialVersionUID = 1L;

	public TimeOut(String message) {
		super(message);
	}
}

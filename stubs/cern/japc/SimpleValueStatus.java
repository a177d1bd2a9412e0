/* Stand-in for the parameter framework's value model (not the real library): the status word that came with a value. */
package cern.japc;

import java.io.Serializable;

public final class SimpleValueStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long status;

	public SimpleValueStatus(long status) {
		this.status = status;
	}

	public long getStatus() {
		return status;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SimpleValueStatus s && s.status == status;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(status);
	}

	@Override
	public String toString() {
		return "status " + status;
	}
}

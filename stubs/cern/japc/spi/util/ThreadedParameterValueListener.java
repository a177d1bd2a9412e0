/* Stand-in for the parameter framework's host side (not the real library): hands each call to the wrapped listener on a thread of its own, in order. */
package cern.japc.spi.util;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadedParameterValueListener implements ParameterValueListener {

	private final ParameterValueListener listener;

	// One daemon worker per instance keeps the calls in order; it ends after a few idle seconds.
	private final ThreadPoolExecutor executor;

	public ThreadedParameterValueListener(ParameterValueListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		this.listener = listener;
		this.executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r, "ThreadedParameterValueListener");
			t.setDaemon(true);
			return t;
		});
		this.executor.allowCoreThreadTimeOut(true);
	}

	@Override
	public void valueReceived(String parameterName, AcquiredParameterValue value) {
		executor.execute(() -> listener.valueReceived(parameterName, value));
	}

	@Override
	public void exceptionOccured(String parameterName, String description, ParameterException exception) {
		executor.execute(() -> listener.exceptionOccured(parameterName, description, exception));
	}
}

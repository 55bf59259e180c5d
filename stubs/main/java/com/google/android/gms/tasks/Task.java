package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (the served builds need Google Play services). A task made here
 * has already completed, with a result (success) or with an exception (failure), so a listener
 * added to it is called at once, on the caller's thread.
 */
public class Task<TResult>
{
	private final TResult result;
	private final Exception exception;

	public Task(TResult result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
	{
		listener.onComplete(this);
		return this;
	}

	public boolean isSuccessful()
	{
		return exception == null;
	}

	public TResult getResult()
	{
		if (exception != null) {
			// Play services throws RuntimeExecutionException here instead, with the failure as its
			// cause.
			throw new IllegalStateException(exception);
		}
		return result;
	}

	public Exception getException()
	{
		return exception;
	}
}

package tv.belsario.utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.utils.Async.AsyncManager;

/**
 * Base class for a command that supports a configurable number of retries and an optional timeout.
 * Subclasses implement {@link #action(ICommandCallback)}.
 */
public abstract class Command<T> {
  public final String LOG_TAG = this.getClass().getSimpleName();
  /** The command callback */
  private WeakReference<ICommandCallback<T>> mCallbackWeakReference;
  /** Number of retries for this command */
  private int mRetries = 1;
  /** internal copy of the number of retries */
  private int mInternalRetries = -1;
  /** Amount of time to wait for this command to finish */
  private long mTimeout = -1;
  /** State of this command */
  private CommandState mCommandState = CommandState.NONE;
  /** Used to cancel timer on the background thread */
  private Future mTimeoutTask = null;

  public Command() {

  }

  /**
   * See {@link #action(ICommandCallback)}
   * @param retries Number of retries for this command
   */
  public Command<T> setRetries(int retries) {
    mRetries = retries;
    // This keeps the working count in step so that a value set while idle applies to the next run.
    mInternalRetries = retries;
    return this;
  }

  /**
   * See {@link #action(ICommandCallback)}
   *  @param timeout Time to wait for the command to finish
   */
  public Command<T> setTimeout(long timeout) {
    mTimeout = timeout;
    return this;
  }

  /** Resets the retry count and timer. */
  private void reset() {
    // The retry count is restored from mRetries outside the lock. The state and the timer are
    // reset under the lock.
    mInternalRetries = mRetries;
    synchronized (this) {
      mCommandState = CommandState.NONE;
      resetTimer();
    }
  }

  protected void resetTimer() {
    if (mTimeoutTask != null) {
      Logger.v(LOG_TAG, "Resetting timer");
      mTimeoutTask.cancel(false);
      mTimeoutTask = null;
    }
  }

  /**
   * Executes the command with the given callback.
   * @param callback The callback fired on success or failure
   */
  public void execute(final ICommandCallback<T> callback) {
    execute(callback, true);
  }

  /**
   * Executes the command with the given callback.
   * @param callback The callback fired on success or failure
   * @param resetState Reset internal retry count
   */
  private void execute(final ICommandCallback<T> callback, boolean resetState) {
    if (resetState) {
      reset();
    }

    Logger.v(LOG_TAG, "Executing command with retries=" + mInternalRetries + " and timeout=" + mTimeout);

    synchronized (this) {
      // Each call replaces the weak callback reference, but the success path reads only this
      // field, so the command never keeps the caller's callback alive.
      mCallbackWeakReference = new WeakReference<ICommandCallback<T>>(callback);
      if (CommandState.NONE == mCommandState) {
        // Only the NONE state starts a run and schedules the timer; a retry keeps the state and
        // the timer from the first attempt, so the timeout covers all attempts together.
        mCommandState = CommandState.STARTED;

        // -1 means no timeout. The value is in milliseconds.
        if (mTimeout != -1) {
          mTimeoutTask = AsyncManager.scheduleTask(new TimeoutTask(this), mTimeout, TimeUnit.MILLISECONDS);
        }
      }
    }

    action(new ICommandCallback<T>() {
      @Override
      public void onSuccess(final T result) {
        synchronized (Command.this) {
          // Only the first terminal outcome counts. A success after a timeout, a cancel or an
          // earlier finish is logged and dropped.
          if ((CommandState.TIMED_OUT != mCommandState) &&
              (CommandState.CANCELLED != mCommandState) &&
              (CommandState.FINISHED != mCommandState)) {
            mCommandState = CommandState.FINISHED;
            resetTimer();

            Logger.v(LOG_TAG, "Command success!");

            final ICommandCallback internalCallback = getCallback();
            if (internalCallback != null) {
              internalCallback.onSuccess(result);
            }
          } else {
            Logger.v(LOG_TAG, "Success ignored because command timed out, cancelled or finished");
          }
        }
      }

      @Override
      public void onFailure(final BelsarioError error) {
        boolean shouldProcess = true;
        synchronized (Command.this) {
          // A late failure also cancels the timer, but it does not decrement retries or notify the
          // caller.
          if (CommandState.TIMED_OUT == mCommandState || CommandState.CANCELLED == mCommandState || CommandState.FINISHED == mCommandState) {
            Logger.v(LOG_TAG, "Failure ignored because command timed out, canceled or finished");
            resetTimer();
            shouldProcess = false;
          }
        }

        if (shouldProcess) {
          // Retries are counted outside the lock. With the default of 1 there is one attempt and
          // no retry; with setRetries(3), the third failure reaches the caller.
          mInternalRetries--;
          if (mInternalRetries > 0) {
            Logger.v(LOG_TAG, "Retrying command");
            // This retry passes resetState false so that the retry count and the running timer
            // carry over. It recurses, so a synchronous action that always fails nests one call
            // per retry.
            execute(callback, false);
          } else {
            synchronized (Command.this) {
              mCommandState = CommandState.FINISHED;
              resetTimer();
            }
            Logger.v(LOG_TAG, "Done with retries - calling onFailure");
            if (callback != null) {
              // The final failure goes to the strongly held callback argument. Success goes to the
              // weak reference instead, so a success can be dropped when the caller has been
              // collected.
              callback.onFailure(error);
            }
          }
        }
      }
    });
  }

  private void handleTimeout(ICommandCallback<T> callback) {
    synchronized (this) {
      // The timeout fires only while STARTED. A command that has finished or been cancelled
      // ignores a timer that was already queued.
      if (CommandState.STARTED == mCommandState) {
        Logger.w(LOG_TAG, "Command timed out");
        mCommandState = CommandState.TIMED_OUT;
        resetTimer();

        if (callback != null) {
          callback.onFailure(new BelsarioError(BelsarioError.EXCEEDED_TIMEOUT,
              "Command timed out"));
        }
      } else {
        Logger.v(LOG_TAG, "IGNORE: Timer expired after command finished");
      }
    }
  }

  public void cancel() {
    synchronized (this) {
      // Cancel only marks the state and stops the timer. The action keeps running, and its later
      // result is ignored.
      if (CommandState.STARTED == mCommandState) {
        Logger.w(LOG_TAG, "Command cancelled");
        mCommandState = CommandState.CANCELLED;
        resetTimer();
      } else {
        Logger.v(LOG_TAG, "IGNORE Cancel called after command finished");
      }
    }
  }

  /**
   * Pull back the callback from the weak reference
   */
  private ICommandCallback<T> getCallback() {
    return mCallbackWeakReference != null ? mCallbackWeakReference.get() : null;
  }

  /**
   * The action to execute. The implementing command class is responsible for calling back to the
   * {@see ICommandCallback} as it sees fit.
   *
   * The command doesn't know which thread actions take place on. It is up to the executing code to properly
   * execute the command on the right thread.
   *
   * @param callback The callback to fire on success or failure
   */
  protected abstract void action(final ICommandCallback<T> callback);

  /**
   * This holds the command weakly so that a pending timer does not keep it alive. If the command
   * has been collected, run does nothing.
   */
  private static class TimeoutTask implements Runnable {

    private final WeakReference<Command> commandWeakReference;

    private TimeoutTask(Command command) {
      commandWeakReference = new WeakReference<Command>(command);
    }

    @Override
    public void run() {
      final Command command = commandWeakReference.get();

      if (command != null) {
        // The lock is re-entrant, so taking it here and again in handleTimeout does not deadlock.
        synchronized (command) {
          command.handleTimeout(command.getCallback());
        }
      }
    }
  }

  public enum CommandState {
    NONE,
    STARTED,
    TIMED_OUT,
    FINISHED,
    CANCELLED
  }

  ;
}

package tv.belsario.utils;

import java.util.concurrent.TimeUnit;

import tv.belsario.utils.Async.AsyncManager;

/**
 * Command that runs a wrapped command and, each time it fails, runs it again after a delay that
 * doubles from one retry to the next. The retry count and the overall timeout are this command's
 * own ({@link #setRetries(int)}, {@link #setTimeout(long)}).
 */
public class ExponentialRetriesCommand extends Command {

  /** Delay before the first retry, in milliseconds */
  static final long BASE_DELAY = 500;

  /** Held strongly, so that the wrapped command lives while its retries wait. */
  private final Command mCommand;
  private int mAttempt;

  public ExponentialRetriesCommand(Command command) {
    mCommand = command;
  }

  @Override
  public void execute(ICommandCallback callback) {
    // Reset so a reused command starts over with no delay.
    mAttempt = 0;
    super.execute(callback);
  }

  @Override
  protected void action(final ICommandCallback callback) {
    // Attempt 1 runs at once; retries then wait 500, 1000, 2000, 4000 ms and so on.
    long delay = (mAttempt == 0) ? 0 : BASE_DELAY << (mAttempt - 1);
    mAttempt++;
    Logger.v(LOG_TAG, "Attempt " + mAttempt + " in " + delay + " ms");
    AsyncManager.scheduleTask(new Runnable() {
      @Override
      public void run() {
        // Runs on the scheduler thread and gets the same callback on every attempt.
        mCommand.execute(callback);
      }
    }, delay, TimeUnit.MILLISECONDS);
  }
}

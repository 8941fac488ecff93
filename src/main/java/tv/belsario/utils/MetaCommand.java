/*
 * Runs another command on a background thread while keeping this command's own retry count and
 * timeout around it. When this command executes, action hands the wrapped command and this
 * command's internal callback to AsyncManager. The background runnable then runs the wrapped
 * command, so its result or failure returns to the outer command's state handling.
 */
package tv.belsario.utils;

import java.lang.ref.WeakReference;

import tv.belsario.utils.Async.AsyncManager;

/**
 * Command that executes a wrapped command on a background thread.
 */
public class MetaCommand extends Command {

  private final WeakReference<Command> commandWeakReference;

  public MetaCommand(Command command) {
    commandWeakReference = new WeakReference<Command>(command);
  }

  @Override
  protected void action(final ICommandCallback callback) {
    // The wrapped command is read from its weak reference here; if it has already been collected,
    // the runnable gets null and does nothing.
    AsyncManager.runInBackground(new CommandRunnable(commandWeakReference.get(), callback));
  }

  private static class CommandRunnable implements Runnable {

    private final WeakReference<Command> commandWeakReference;
    private final WeakReference<ICommandCallback> callbackWeakReference;

    CommandRunnable(Command command, ICommandCallback callback) {
      commandWeakReference = new WeakReference<Command>(command);
      callbackWeakReference = new WeakReference<ICommandCallback>(callback);
    }

    @Override
    public void run() {
      final Command command = commandWeakReference.get();
      final ICommandCallback callback = callbackWeakReference.get();

      if (command != null) {
        command.execute(callback);
      }
    }
  }

  ;
}

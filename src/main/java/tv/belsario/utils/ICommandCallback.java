package tv.belsario.utils;

/**
 * Result of a command or an asynchronous request: exactly one of the two is called.
 */
public interface ICommandCallback<T> {

  void onSuccess(T result);

  void onFailure(BelsarioError error);
}

/*
 * Boolean command callback that discards both outcomes, so neither the result nor an error has any
 * effect here.
 */
package tv.belsario.screen.control;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

class NoOpBooleanCallback implements ICommandCallback<Boolean> {
	final ScreenController controller;

	NoOpBooleanCallback(ScreenController controller) {
		this.controller = controller;
	}

	@Override
	public void onSuccess(Boolean aBoolean) {
		// do nothing
	}

	@Override
	public void onFailure(BelsarioError error) {
		// do nothing
	}
}

/*
 * Runnable that hands one custom event to the app adapter and to the player adapter of the
 * Belsario singleton.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;

class EventDispatchTask implements Runnable {

	final ScreenController controller;
	final CustomEvent event;

	EventDispatchTask(ScreenController controller, CustomEvent event) {
		this.controller = controller;
		this.event = event;
	}

	@Override
	public void run() {
		// Only a BelsarioAppAdapter takes events; other app adapters skip them.
		IAppAdapter appAdapter = Belsario.getInstance().getAppAdapter();
		if (appAdapter instanceof BelsarioAppAdapter) {
			((BelsarioAppAdapter) appAdapter).onEvent(event);
		}
		// The player adapter gets the event after the app adapter, whatever type the app adapter
		// is.
		Belsario.getInstance().getPlayerAdapter().onEvent(event);
	}
}

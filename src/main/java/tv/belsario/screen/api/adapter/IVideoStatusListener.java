/*
 * Callbacks through which video load, buffering, pause, finish and failure are reported.
 */
package tv.belsario.screen.api.adapter;

public interface IVideoStatusListener {

    public void onLoadEvent();
    public void onBufferingEvent();
    public void onPausedEvent();
    public void onFinishedEvent();
    void onFailedEvent();
}

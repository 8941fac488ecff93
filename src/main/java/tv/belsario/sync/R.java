package tv.belsario.sync;

public final class R {
    
	private R() {
        // Prevent instantiation.
    }
}

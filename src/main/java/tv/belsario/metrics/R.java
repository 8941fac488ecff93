package tv.belsario.metrics;

/**
 * This is just a placeholder class. Do not edit manually.
 */
public final class R {

    private R() {
    }
}

package tv.belsario.utils;

public final class R {

    private R() {
    }

}

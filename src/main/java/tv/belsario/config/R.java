package tv.belsario.config;

public final class R {

  private R() {

  }
}

/*
 * Declares an empty package-private class with no fields or methods.
 */
package tv.belsario.screen.api;

class ApiMarker {}

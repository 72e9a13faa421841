// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

/** A notification the core asks the platform to show. */
public interface Notification {
    String getTitle();

    String getBody();

    String getIdentifier();

    String getTypeName();

    int getTypeID();
}

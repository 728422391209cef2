/*
 * A one-method interface, so a Java or Kotlin lambda can implement it.
 */
package app.listeners;

/**
 * Receives the name of the saved image whose delete button was pressed.
 */
public interface ImageActionListener {
    void onDeleteImage(String imageName);
}

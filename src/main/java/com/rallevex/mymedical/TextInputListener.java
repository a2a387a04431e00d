package com.rallevex.mymedical;

/**
 * A component that needs user-supplied text can use <code>TextInputDialog</code> to prompt the user
 * for that text.
 * <p>
 * Returns the text that was entered when the user clicks "OK" on the dialog.
 */
public interface TextInputListener {
  /**
   * Called with the entered text on OK; cancel never calls it.
   */
  void onTextEntered(String text);
}

/*
 * Entry point that starts the app by constructing the main Audager window.
 */
package ca.lanlano.audager;

import ca.lanlano.audager.ui.Audager;

public class Launcher {

  public static void main(final String[] args) {
      new Audager();
  }
}
